package app.core;

public final class LocationRecord {
    /**
     * One tax group of an invoice. Defaults until filled in: VAT rate -1, zero VAT and net, empty name and an all-zero guid.
     */
    public double vatRate = -1.0;
    public double vat = 0.0;
    public double net = 0.0;
    public String name = "";
    public String guid = "00000000-0000-0000-0000-000000000000";
}
