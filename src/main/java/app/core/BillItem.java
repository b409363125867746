package app.core;

/**
 * One line of a bill being posted to its journal entry (ImportTool.loadBill, postBillItems): the
 * material, quantity in the line's unit, price, discount, extra, taxes and bonus.
 */
public final class BillItem {
    public String materialGuid = "00000000-0000-0000-0000-000000000000";
    public String materialName = "";
    public String costGuid = "00000000-0000-0000-0000-000000000000";
    public double quantity = 0;
    public double price = 0;
    public double factor = 1;
    public double discount = 0;
    public double extra = 0;
    public double vat = 0;
    public double taxPrice = 0;
    public double bonusQty = 0;
    public double bonusPrice = 0;
    public int taxType = 0;
    public int unityId = 0;
}
