package app.core;

/**
 * A POS pattern (PosPatterns, with its bill pattern's card, gift and PayPal accounts) as the sales
 * screen uses it; PosBillActivity.loadPatternSettings fills it.
 */
public final class BillSettings {
    // Pattern
    public String name = "";
    public int type = 0;
    public int typeMerge = 0;

    // Accounts, stores and defaults (GUIDs; the zero GUID for none)
    public String branchGuid = "00000000-0000-0000-0000-000000000000";
    public String currencyGuid = "00000000-0000-0000-0000-000000000000";
    public String defCustomerGuid = "00000000-0000-0000-0000-000000000000";
    public String defGroupGuid = "00000000-0000-0000-0000-000000000000";
    public String internalVatGuid = "00000000-0000-0000-0000-000000000000";
    public String posReturnGuid = "00000000-0000-0000-0000-000000000000";
    public String printerGuid = "00000000-0000-0000-0000-000000000000";
    public String storeGuid = "00000000-0000-0000-0000-000000000000";

    // Whether the bill pattern has a card, gift and PayPal account
    public boolean hasCardAcc = false;
    public boolean hasGiftAcc = false;
    public boolean hasPaypalAcc = false;

    // Currency: isOtherCurrency when it is not the local one; currencyCode with a leading space
    public String currencyCode = "";
    public double currencyRate = 1;
    public boolean isOtherCurrency = false;

    // Defaults: defUnit is DefUnit - 1 (-1 none); defPrice0..3 are AppPaths.priceLevels indexes
    // and priceField0..3 their Materials columns
    public int defUnit = -1;
    public int defPrice0 = 0;
    public int defPrice1 = 0;
    public int defPrice2 = 0;
    public int defPrice3 = 0;
    public String priceField0 = "";
    public String priceField1 = "";
    public String priceField2 = "";
    public String priceField3 = "";
    public int defPayType = 0;
    public int defPayCust = 0;
    public int defTypeBill = 0;
    public int defStateBill = 0;
    public int defStateExternal = 0;
    public double defDisc = 0;
    public double defExtra = 0;
    public double defTax = 0;
    public int color2 = 0;

    // Item fields: unit, barcode, size, colour, notes, bonus; VAT, discount and extra as value and
    // rate; isCalVat takes the material's tax, isReadOnlyVat keeps it fixed
    public boolean isUnity = false;
    public boolean isBarcode = false;
    public boolean isFieldSize = false;
    public boolean isFieldColor = false;
    public boolean isNotes = false;
    public boolean isFieldBonusQty = false;
    public boolean isVat = false;
    public boolean isVatRate = false;
    public boolean isDiscValue = false;
    public boolean isDiscRate = false;
    public boolean isExtraValue = false;
    public boolean isExtraRate = false;
    public boolean isCalVat = false;
    public boolean isReadOnlyVat = false;
    public boolean isChangePrice = false;
    public boolean isUseQuickPrice = false;

    // Bill totals shown, and whether the discount, extra and tax are entered as a ratio
    public boolean isShowDisc = false;
    public boolean isShowExtra = false;
    public boolean isShowTax = false;
    public boolean isShowDiscTable = false;
    public boolean isShowExtraTable = false;
    public boolean isShowPayFirst = false;
    public boolean isShowPayFirstBank = false;
    public boolean isShowPayFirstPoints = false;
    public boolean isPayFirstBank = false;
    public boolean isShowPayType = false;
    public boolean isUseDiscRatio = false;
    public boolean isUseExtraRatio = false;
    public boolean isUseTaxRatio = false;

    // Screen parts shown
    public boolean isShowBarcode = false;
    public boolean isShowCloseBills = false;
    public boolean isShowDate = false;
    public boolean isShowDelivery = false;
    public boolean isShowEditor = false;
    public boolean isShowGift = false;
    public boolean isShowGroupMaster = false;
    public boolean isShowHoldBills = false;
    public boolean isShowHost = false;
    public boolean isShowLocation = false;
    public boolean isShowMerge = false;
    public boolean isShowNumberRegester = false;
    public boolean isShowOrder = false;
    public boolean isShowPrint = false;
    public boolean isShowRooms = false;
    public boolean isShowSearch = false;
    public boolean isShowSerachDetails = false;
    public boolean isShowState = false;
    public boolean isShowStateBill = false;
    public boolean isShowTable = false;
    public boolean isShowType = false;
    public boolean isShowUserOnlyBills = false;

    // Behaviour
    public boolean isAddress = false;
    public boolean isAllowCancel = false;
    public boolean isButDelivery = false;
    public boolean isCloseAfterPrint = false;
    public boolean isDeleteFinal = false;
    public boolean isMandatoryAccCurrency = false;
    public boolean isMandatoryDeliver = false;
    public boolean isNewAfterOrder = false;
    public boolean isPrintOrdersAuto = false;
    public boolean isTable = false;
    public boolean isTableUsed = false;
    public boolean isValidationNumberRegester = false;
    public boolean isMandatoryNumberRegester = false;
    public boolean isAllowRepeatNumberRegester = false;

    // Set by CustomerDisplay alone
    public boolean unityLocked = false;
    public boolean notesLocked = false;
}
