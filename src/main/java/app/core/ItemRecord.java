/*
 * Plain mutable record of an item's fields, with no behaviour. active starts false, numbers start
 * at zero and strings at null.
 */
package app.core;

public final class ItemRecord {
    public String code;
    public String title;
    public String category;
    public double unitPrice;
    public double unitCost;
    public double quantity;
    public double width;
    public double height;
    public String imagePath;
    public String notes;
    public int sortOrder;
    public boolean active = false;
    public String phone;
    public String email;
    public String address;
}
