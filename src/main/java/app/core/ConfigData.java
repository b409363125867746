package app.core;

/**
 * One line of a transaction, bond or entry list (TransactionDetailsAdapter and its subclasses,
 * EntryBondAdapter). The adapters reuse the fields for their own columns; BondDetailsAdapter and
 * EntryBondAdapter say which field holds what.
 */
public final class ConfigData {
    public String title = "";
    public String notes = "00000000-0000-0000-0000-000000000000";
    public String image = "";
    public String description = "";
    public String code = "";
    public String prefix = "";
    public String barcode = "";
    public String unit = "";
    public String unitGuid = "00000000-0000-0000-0000-000000000000";
    public String groupGuid = "00000000-0000-0000-0000-000000000000";
    public String parentGuid = "00000000-0000-0000-0000-000000000000";
    public String categoryCode = "";
    public double price = 0;
    public double discount = 0;
    public double tax = 0;
    public double rate = 1;
    public double cost = 0;
    public double weight = 0;
    public int quantityStep = 0;
    public int typeNumber = 0;
    public int sortIndex = 0;
    public boolean isActive = false;
    public boolean isVisible = true;
    public boolean isTaxable = false;

    /**
     * The account column of a bond or entry row: the account name (code), preceded by the
     * account code (prefix) when the settings show codes with names, e.g. "101- Cash".
     */
    public final String displayName() {
        if (SettingsStore.isShowCode && !prefix.equals(""))
            return prefix + "- " + code;
        return code;
    }
}
