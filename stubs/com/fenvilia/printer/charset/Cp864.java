package com.fenvilia.printer.charset;

/**
 * Stand-in for the Cp864 charset of the Bixolon SDK (package-renamed, no artifact): the Arabic DOS
 * code page 864, done by the platform's "IBM864" charset. EscapeSequenceBuilder picks its text path
 * by this class.
 */
public final class Cp864 extends PlatformCharset {

    public Cp864() {
        super("BXL-Cp864", "IBM864");
    }
}
