package com.fenvilia.printer.charset;

/**
 * Stand-in for the Windows1256 charset of the Bixolon SDK (package-renamed, no artifact): the
 * Arabic Windows code page 1256, done by the platform's "windows-1256" charset.
 * EscapeSequenceBuilder picks its text path by this class.
 */
public final class Windows1256 extends PlatformCharset {

    public Windows1256() {
        super("BXL-Windows1256", "windows-1256");
    }
}
