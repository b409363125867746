package app.core;

/**
 * Mutable invoice totals; rate defaults to 1 and every amount to 0.
 */
public final class InvoiceData {
    public String guid      = "00000000-0000-0000-0000-000000000000";
    public String groupGuid = "00000000-0000-0000-0000-000000000000";

    public double amount   = 0;
    public double discount = 0;
    public int    type     = 0;
    public double rate     = 1;
    public String note     = "";

    public double subtotal = 0;
    public double tax      = 0;
    public double net      = 0;
    public double cost     = 0;
    public double profit   = 0;
    public double balance  = 0;
}
