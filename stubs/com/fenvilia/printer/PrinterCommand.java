package com.fenvilia.printer;

/**
 * Stand-in for the printer command constants of the Bixolon SDK (package-renamed, no artifact):
 * the ESC/POS commands their names say, as byte arrays.
 */
public final class PrinterCommand {

    // LF
    public static final byte[] PRINT_LINE_FEED = {0x0A};

    // ESC a n
    public static final byte[] LEFT_ALIGNMENT = {0x1B, 0x61, 0x00};
    public static final byte[] CENTER_ALIGNMENT = {0x1B, 0x61, 0x01};
    public static final byte[] RIGHT_ALIGNMENT = {0x1B, 0x61, 0x02};

    // ESC M n
    public static final byte[] SELECT_CHARACTER_FONT_A = {0x1B, 0x4D, 0x00};
    public static final byte[] SELECT_CHARACTER_FONT_B = {0x1B, 0x4D, 0x01};
    public static final byte[] SELECT_CHARACTER_FONT_C = {0x1B, 0x4D, 0x02};

    // GS ! n (the size byte follows)
    public static final byte[] SELECT_CHARACTER_SIZE = {0x1D, 0x21};

    // ESC G n
    public static final byte[] TURN_DOUBLE_STRIKE_MODE_ON = {0x1B, 0x47, 0x01};
    public static final byte[] TURN_DOUBLE_STRIKE_MODE_OFF = {0x1B, 0x47, 0x00};

    // ESC E n
    public static final byte[] TURN_EMPHASIZED_MODE_ON = {0x1B, 0x45, 0x01};
    public static final byte[] TURN_EMPHASIZED_MODE_OFF = {0x1B, 0x45, 0x00};

    // GS B n
    public static final byte[] TURN_REVERSE_PRINT_MODE_ON = {0x1D, 0x42, 0x01};
    public static final byte[] TURN_REVERSE_PRINT_MODE_OFF = {0x1D, 0x42, 0x00};

    // ESC - n
    public static final byte[] TURN_UNDERLINE_MODE_OFF = {0x1B, 0x2D, 0x00};
    public static final byte[] TURN_UNDERLINE_MODE_ON_2DOT_THICK = {0x1B, 0x2D, 0x02};

    // GS ( L pL pH m fn: print the NV graphics whose two key code bytes follow, then the x and y scale
    public static final byte[] PRINT_SPECIFIED_NV_GRAPHICS_DATA = {0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x45};
    public static final byte[] PRINT_SPECIFIED_NV_FOOTER = {0x01, 0x01};
}
