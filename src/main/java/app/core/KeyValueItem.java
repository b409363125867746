package app.core;

/**
 * The parts read from a scale or fashion barcode (AppContext.parseScaleBarcode): the material
 * code, the size and colour codes, and the quantity and price texts. Every part is a String, ""
 * when the barcode has none.
 */
public final class KeyValueItem {
    public String code = "";
    public String sizeCode = "";
    public String colorCode = "";
    public String qty = "";
    public String price = "";
}
