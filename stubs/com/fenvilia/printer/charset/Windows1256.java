package com.fenvilia.printer.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Stand-in for the Windows1256 charset of the Bixolon SDK (package-renamed, no artifact): the
 * Arabic Windows code page 1256, done by the platform's "windows-1256" charset.
 * EscapeSequenceBuilder picks its text path by this class.
 */
public final class Windows1256 extends Charset {

    private static final Charset BASE = Charset.forName("windows-1256");

    public Windows1256() {
        super("BXL-Windows1256", null);
    }

    @Override
    public boolean contains(Charset cs) {
        return BASE.contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder() {
        return BASE.newDecoder();
    }

    @Override
    public CharsetEncoder newEncoder() {
        return BASE.newEncoder();
    }
}
