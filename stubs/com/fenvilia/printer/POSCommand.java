package com.fenvilia.printer;

/**
 * Stand-in for the paper cut constants of the Bixolon SDK (package-renamed, no artifact): the
 * ESC/POS GS V commands their names say, as byte arrays.
 */
public final class POSCommand {

    // GS V m: cut at the current position
    public static final byte[] SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT = {0x1D, 0x56, 0x31};
    public static final byte[] SELECT_CUT_MODE_CUT_PAPER_EXECUTE_FULL_CUT_BS = {0x1D, 0x56, 0x00};
    public static final byte[] SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT_BS = {0x1D, 0x56, 0x01};

    // GS V m n: feed to the cutting position, then cut
    public static final byte[] SELECT_CUT_MODE_CUT_PAPER_FEED_PAPER_EXECUTE_FULL_CUT_BS = {0x1D, 0x56, 0x41, 0x00};
    public static final byte[] SELECT_CUT_MODE_CUT_PAPER_FEED_PAPER_EXECUTE_PARTIAL_CUT_BS = {0x1D, 0x56, 0x42, 0x00};
}
