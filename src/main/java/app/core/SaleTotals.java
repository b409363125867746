/*
 * Per-sale payment amounts with an owner GUID, name and closed flag.
 */
package app.core;

public final class SaleTotals {
    public String guid = "00000000-0000-0000-0000-000000000000";
    public String name = "";
    public double cash = 0.0;
    public double card = 0.0;
    public double check = 0.0;
    public double voucher = 0.0;
    public double discount = 0.0;
    public double tax = 0.0;
    public double tip = 0.0;
    public boolean closed = false;

    /**
     * Adds all seven amounts, discount included. For example, cash 10 plus card 5 plus tax 1.5
     * gives 16.5.
     */
    public final double getTotal() {
        return cash + card + check + voucher + discount + tax + tip;
    }
}
