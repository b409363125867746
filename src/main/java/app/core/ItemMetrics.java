package app.core;

/**
 * Totals of the counted item lines (ItemsAdapter.computeTotals). All fields start at zero or false.
 */
public final class ItemMetrics {

    public boolean hasItems = false;
    public double qtyItems = 0;// quantities plus bonus quantities
    public double totalMats = 0;// qty × price of every line, plus VAT of the opposite sign
    public double total = 0;// sum of the line totals
    public int count = 0;// counted lines
    public double vat = 0;

}
