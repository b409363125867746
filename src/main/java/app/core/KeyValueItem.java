package app.core;

/**
 * The parts read from a scale or fashion barcode (AppContext.parseScaleBarcode): the material
 * code, the size and colour codes, and the quantity and price texts. Every part is a String, ""
 * when the barcode has none.
 */
public final class KeyValueItem {
    public Object code = "";
    public Object sizeCode = "";
    public Object colorCode = "";
    public Object qty = "";
    public Object price = "";
}
