package app.core;

/**
 * One row of a tree or grid list (AccountTree's accounts, RowAdapter's open orders): its record
 * GUID, texts, status and the card it belongs to. mode tells what the row came from: 0 an
 * account, 1 an order.
 */
public final class LicenseInfo {
    public final int mode;
    public String guid = "00000000-0000-0000-0000-000000000000";
    public String cardGuid = "00000000-0000-0000-0000-000000000000";
    public String name = "";
    public String code = "";
    public String notes = "";
    public int status = 0;
    public boolean active = false;

    public LicenseInfo(int mode) {
        this.mode = mode;
    }
}
