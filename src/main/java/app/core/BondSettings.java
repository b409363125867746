package app.core;

/**
 * A voucher pattern as the voucher screen (BondActivity, BondDetailsAdapter) uses it: the columns
 * that can be edited, the VAT mode, the default account and the grid colours.
 */
public final class BondSettings {
    public boolean isQuickSave = false;
    /** Post the voucher's journal entry when it is saved. */
    public boolean entryFlag = false;
    public boolean debitEnabled = true;
    public boolean creditEnabled = true;
    public boolean currencyEnabled = false;
    public boolean costEnabled = false;
    public boolean accountsEnabled = true;
    public boolean notesEnabled = true;
    public boolean vatValueEnabled = false;
    public boolean vatRateEnabled = false;
    public boolean vatInclusive = false;
    /** Write no counter-entry line for the default account. */
    public boolean noCounterEntry = false;
    public String defaultGuid = "00000000-0000-0000-0000-000000000000";
    /** Grid colours; -1 keeps the app's. */
    public int gridColor = -1;
    public int altRowColor = -1;
}
