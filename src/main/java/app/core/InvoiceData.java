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

    // One bill line, as PosAppHelper.createBill writes it and getAssembleItems returns the parts of
    // an assembled material: quantity in the unit (fact is the unit's factor), price, taxes,
    // discount, extra and bonus.
    public String materialGuid = "00000000-0000-0000-0000-000000000000";
    public String vatGuid      = "00000000-0000-0000-0000-000000000000";
    public String notes        = "";
    public double qty          = 0;
    public double price        = 0;
    public double fact         = 1;
    public int    unity        = 1;
    public double vat          = 0;
    public double vatInclusive = 0;
    public double vatExclusive = 0;
    public double disc         = 0;
    public double extra        = 0;
    public double bonusQty     = 0;
}
