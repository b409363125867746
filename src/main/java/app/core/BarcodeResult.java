package app.core;

/**
 * What BarcodeParser reads from a scanned code: the part to look up in the five Materials barcode
 * columns, "" when the code is to be used as it is.
 */
public final class BarcodeResult {
    public String barcode = "";
}
