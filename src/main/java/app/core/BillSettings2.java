package app.core;

/**
 * An accounting bill pattern (BillsPatterns) as the bill screens (BillEditActivity and
 * BillEditActivity2, BillItemsAdapter) use it: its kind, accounts, defaults, the item columns
 * shown and the totals in use.
 */
public final class BillSettings2 {
    public String name = "";
    /** 0 purchase, 1 sale, 2 purchase return, 3 sale return. */
    public int billType = 0;
    public int patternKind = 0;
    public int patternMode = 0;
    /** Bills of the pattern add to stock. */
    public boolean isInput = false;

    // Accounts (the zero GUID for none)
    public String cashAccountGuid = "00000000-0000-0000-0000-000000000000";
    public String bankAccountGuid = "00000000-0000-0000-0000-000000000000";
    public String cardAccountGuid = "00000000-0000-0000-0000-000000000000";
    public String giftAccountGuid = "00000000-0000-0000-0000-000000000000";
    public String paypalAccountGuid = "00000000-0000-0000-0000-000000000000";
    public String pointsAccGuid = "00000000-0000-0000-0000-000000000000";
    public String discAccGuid = "00000000-0000-0000-0000-000000000000";
    public String extraAccGuid = "00000000-0000-0000-0000-000000000000";
    public String taxAccGuid = "00000000-0000-0000-0000-000000000000";
    public String vatAccGuid = "00000000-0000-0000-0000-000000000000";

    // Defaults
    public String defaultCostGuid = "00000000-0000-0000-0000-000000000000";
    public String defaultStoreGuid = "00000000-0000-0000-0000-000000000000";
    /** The materials group the bill's material field offers. */
    public String groupGuids = "00000000-0000-0000-0000-000000000000";
    /** The Materials price column the pattern sells at. */
    public String priceField = "";
    public int defaultPayType = 0;
    public int defaultUnitIndex = 0;
    public double discDefault = 0;
    public double extraDefault = 0;
    public double taxDefault = 0;
    public boolean isDiscountRateDefault = false;
    public boolean isExtraRateDefault = false;
    public boolean isTaxRateDefault = false;

    // Saving
    public boolean autoPost = false;
    public boolean autoEntry = false;
    public boolean hasEntry = false;
    public boolean deletePermanently = false;
    public boolean keepEditor = false;
    public boolean allowEditDate = false;
    public boolean allowEditPosted = false;
    public boolean allowDuplicateReference = false;
    public boolean lockAccount = false;
    public boolean customerRequired = false;
    public boolean costRequired = false;
    public boolean referenceRequired = false;
    public boolean originalRequired = false;

    // Item columns shown; useMaterialTax takes each line's tax from its material
    public boolean showUnity = false;
    public boolean showPrice = false;
    public boolean showQty = false;
    public boolean showNotes = false;
    public boolean showVat = false;
    public boolean showVatRate = false;
    public boolean showDisc = false;
    public boolean showDiscRate = false;
    public boolean showExtra = false;
    public boolean showExtraRate = false;
    public boolean showBonusQty = false;
    public boolean showCost = false;
    public boolean showStore = false;
    public boolean showNumberRegister = false;
    public boolean showOriginalBills = false;
    public boolean useMaterialTax = false;
    public boolean hideItemVat = false;
    public boolean totalEditable = false;
    /** Row colours of the items list; -1 keeps the app's. */
    public int rowColor = -1;
    public int alternateRowColor = -1;

    // Totals in use
    public boolean simpleTotals = false;
    public boolean usePayCash = false;
    public boolean usePayBank = false;
    public boolean usePayPoints = false;
    public boolean useDiscount = false;
    public boolean useDiscTable = false;
    public boolean useExtra = false;
    public boolean useExtraTable = false;
    public boolean useTax = false;
}
