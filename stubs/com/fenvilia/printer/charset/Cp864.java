package com.fenvilia.printer.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Stand-in for the Cp864 charset of the Bixolon SDK (package-renamed, no artifact): the Arabic DOS
 * code page 864, done by the platform's "IBM864" charset. EscapeSequenceBuilder picks its text path
 * by this class.
 */
public final class Cp864 extends Charset {

    private static final Charset BASE = Charset.forName("IBM864");

    public Cp864() {
        super("BXL-Cp864", null);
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
