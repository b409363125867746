package app.core;

/**
 * A bill's totals as the sales and bill screens compute them before saving: the items, the
 * discount, extra and tax (each as an amount and a rate), the payments, and net, what remains
 * after the payments (Bills.TotalNet).
 */
public final class BillTotals {
    public double qtyItems = 0;
    public double totalMats = 0;
    public double total = 0;
    public double disc = 0;
    public double discRate = 0;
    public double discTable = 0;
    public double discTableRate = 0;
    public double extra = 0;
    public double extraRate = 0;
    public double tax = 0;
    public double taxRate = 0;
    public double totalFinal = 0;
    public double payCash = 0;
    public double payBank = 0;
    public double payPoints = 0;
    public double net = 0;
}
