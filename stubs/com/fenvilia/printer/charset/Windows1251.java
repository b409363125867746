package com.fenvilia.printer.charset;

/**
 * Stand-in for the Windows1251 charset of the Bixolon SDK (package-renamed, no artifact): the
 * Cyrillic Windows code page 1251, done by the platform's "windows-1251" charset.
 * EscapeSequenceBuilder picks its text path by this class.
 */
public final class Windows1251 extends PlatformCharset {

    public Windows1251() {
        super("BXL-Windows1251", "windows-1251");
    }
}
