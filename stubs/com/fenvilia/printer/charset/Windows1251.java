package com.fenvilia.printer.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Stand-in for the Windows1251 charset of the Bixolon SDK (package-renamed, no artifact): the
 * Cyrillic Windows code page 1251, done by the platform's "windows-1251" charset.
 * EscapeSequenceBuilder picks its text path by this class.
 */
public final class Windows1251 extends Charset {

    private static final Charset BASE = Charset.forName("windows-1251");

    public Windows1251() {
        super("BXL-Windows1251", null);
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
