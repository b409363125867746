package com.fenvilia.printer.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Part of the stand-in for the Bixolon SDK's charsets (package-renamed, no artifact): a code page
 * of the SDK done by the platform's charset of that code page.
 */
abstract class PlatformCharset extends Charset {

    private final Charset base;

    PlatformCharset(String name, String platformName) {
        super(name, null);
        base = Charset.forName(platformName);
    }

    @Override
    public boolean contains(Charset cs) {
        return base.contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder() {
        return base.newDecoder();
    }

    @Override
    public CharsetEncoder newEncoder() {
        return base.newEncoder();
    }
}
