/*
 * Holds the application's settings as public static fields that any screen reads directly. Each
 * field starts from its initializer, or from Java's zero value when it has none, until a load
 * replaces it. loadStoreSettings reads a fixed list of keys through the inherited getters, and
 * saveStoreSettings writes the same keys back through the matching setters. The accessor methods
 * at the end mostly return one field, either from this class or from SettingsActivity. A few of
 * them invert that field, compare it or combine it with the live connection state. Because all of
 * this is static, every screen shares one copy, and a change made by any caller is seen by all.
 */
package app.core;

import acc.app.accapp.SettingsActivity;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * The application settings as static fields: AppSettings' preference and Options-table API plus
 * the setting values the screens read (SettingsStore.X). SettingsActivity extends it and fills
 * most of these fields in loadSettings / loadUserSettings and writes them in saveSettings; the
 * settings only this class knows are read and written by loadStoreSettings / saveStoreSettings,
 * which SettingsActivity calls at the end of those two.
 */
public class SettingsStore extends AppSettings {

    // ─── Loaded and saved by SettingsActivity (defaults as in its setDefaultSettings) ─────
    public static String companyInfoGUID = "8A17E273-2DB1-44A6-BEB7-66318D4F9A39";
    public static int countAdditionalCode = 2;
    public static int countCodeMaterials = 2;
    public static String currencyScreen = "00000000-0000-0000-0000-000000000000";
    public static String customerMes = "";
    public static String dataFolders = "Data;";
    /**
     * Both decimal counts are plain ints; nothing in this class checks their range, so any stored
     * value reaches the screens as it stands.
     */
    public static int decimalNumberPrice = 2;
    public static int decimalNumberQty = 3;
    /**
     * Fields with no initializer start at 0 or false and keep that value until a load assigns
     * them.
     */
    public static int indexCustScreen;
    public static int indexLangPrint;
    public static int indexLangPrinter;
    public static int indexManufactureCast = -1;
    public static int indexPriceScreen = 6;
    public static int indexPrintFont;
    public static int indexPrintQrType = 3;
    public static int indexScreenFont;
    public static boolean isAlignRightAuto = true;
    public static boolean isAllowNamesRepeat;
    public static boolean isAllowPhoneRepeat;
    public static boolean isAutoTextSizePrint;
    public static boolean isBigScreenSearch;
    public static boolean isConsolidateNumDayPOS = true;
    public static boolean isConsolidateNumberAcc;
    public static boolean isConsolidateNumberBranch;
    public static boolean isConsolidateNumberPOS = true;
    public static boolean isConsolidateTypeAcc;
    public static boolean isConsolidateTypePOS = true;
    public static boolean isCostByCostCenter = true;
    public static boolean isCostByWarehouse;
    public static boolean isDefReportToday;
    public static boolean isDeleteFinalDB;
    public static boolean isDriveBackup;
    public static boolean isExchangeMaterialsPOS;
    public static boolean isFavMain;
    public static boolean isFileMangerOut9 = true;
    public static boolean isForceCostCustAuto;
    public static boolean isFormatNumSystem = true;
    public static boolean isIconDelete = true;
    public static boolean isImposeTaxCardMaterial;
    public static boolean isIncludeQtyBalancePOS = true;
    public static boolean isKeepScreen = true;
    public static boolean isMatWarehouseAuto;
    public static boolean isMatWarehouseHide;
    public static boolean isMatWarehouseHideAcc;
    public static boolean isMatWarehouseHidePos;
    public static boolean isMatWarehouseWarning;
    public static boolean isMemoryBackup;
    public static boolean isModifiedBillDB;
    public static boolean isNewAfterAdd = true;
    public static boolean isNewAfterModified = true;
    public static boolean isNewAfterPrint = true;
    public static boolean isOfflineBackup;
    public static boolean isOneBackup;
    public static boolean isPartAppointments;
    public static boolean isPartColorProperties;
    public static boolean isPartCostCenter;
    public static boolean isPartCurrency;
    public static boolean isPartEMR;
    public static boolean isPartHR;
    public static boolean isPartPos = true;
    public static boolean isPartSizeProperties;
    public static boolean isPrintBillByGroupsPos;
    public static boolean isPrintBillServer;
    public static boolean isPrintBoldFont;
    public static boolean isPrintCustBranch;
    public static boolean isPrintImageA4;
    public static boolean isPrintOrdersServer = true;
    public static boolean isQuestionCloseSearchWindow = true;
    public static boolean isReduceServerConnection = true;
    public static boolean isReportCenter = true;
    public static boolean isShowBalanceMainAccount;
    public static boolean isShowBillNumber = true;
    public static boolean isShowCode = true;
    public static boolean isShowCodeCust = true;
    public static boolean isShowIcon = true;
    public static boolean isShowImageCard = true;
    public static boolean isShowImagePOS = true;
    public static boolean isShowLatinScreen = true;
    public static boolean isShowPayCreditCard;
    public static boolean isShowPayGiftCard;
    public static boolean isShowPayPaypal;
    public static boolean isShowPrivateBillOnlyDelivery;
    public static boolean isShowProcesses;
    public static boolean isShowQty;
    public static boolean isShowUnitySearch;
    public static boolean isSortSearchName;
    public static boolean isSyncFast = true;
    public static boolean isSyncStartup = true;
    public static boolean isThermalLineDraw;
    public static boolean isThousandsCommas;
    public static boolean isUploadLogoImagesDB;
    public static boolean isUseBranchNamePrint;
    public static boolean isUseDateServer = true;
    public static boolean isUseLatinName;
    public static boolean isUseLatinPrintAll;
    public static boolean isUseMarginsPrintAndroid;
    public static boolean isUsePartialTranslations;
    public static boolean isUsePriceDistribution;
    public static boolean isUseReportServer = true;
    public static boolean isUseRightLang;
    public static boolean isUseSpecialDesignDeliveryBill = true;
    public static boolean isUseWhatsappBusiness;
    public static boolean isUserStatus;
    public static double lastFastBalance;
    public static String mergeTime = "00:00";
    public static int numberMaxBox;
    public static String parentCustomerDef = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    // 1 is the restaurant part (tables), 0 the plain POS part.
    public static int partPosType = 1;
    public static int portHosts = 2528;
    public static int portSQL = 3309;
    public static int printMaximumPages = 10;
    public static double printResolutionA4 = 1.5;
    public static double printResolutionSticker = 2.0;
    public static String printerLatinBillsDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
    public static String printerOrdersDef = "00000000-0000-0000-0000-000000000000";
    public static String printerReportsDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
    public static String printersDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
    public static double resolutionFontPrint = 1.0;
    public static double roundPriceMaterialOtherCurrencyPos;
    public static double roundPriceMaterialPos;
    public static double roundPrint;
    public static int showMaxSearch = 100;
    public static int showUnityCount = 3;
    public static boolean startLangDB = true;
    public static int styleIndex = 1;

    // ─── Loaded and saved by loadStoreSettings / saveStoreSettings ──────────────────────
    public static boolean useBranch;
    /**
     * Each field in this group has a read line in loadStoreSettings and a write line in
     * saveStoreSettings under a key equal to its name. Adding a setting therefore takes a line in
     * both methods with the same key, or the value will not survive a restart.
     */
    public static boolean useBranchPrices;
    public static boolean useStores = true;
    public static boolean usePriceNull;
    public static boolean enableOptionB;
    public static boolean enableOptionH;
    public static boolean enableOptionM;
    public static boolean reloadEnabled;
    public static boolean mainActivity;
    public static boolean isArabic;
    public static boolean isReadOnly;
    public static boolean isDistributeCost;
    public static boolean convertFlag;
    public static boolean reserveExtraHeight;
    public static boolean fixedDecimals;
    public static int scalePriceDecimals;
    public static boolean confirmLangChange = true;
    public static boolean showLabels = true;
    public static boolean styleTitle;
    public static boolean showCurrencyViews;
    public static boolean showStockValue;
    public static boolean clearOnRemoteChange;
    public static boolean clearOnRemoteDelete;
    public static boolean closeAfterPrint;
    public static boolean invertShowList;
    public static int barcodeMode;
    public static int listPageSize = 20;
    /**
     * Read through getStrUpper, so after a load the GUID is upper-cased. saveStoreSettings writes
     * it back through setUserString as it stands, so a lower-case value set in memory is stored as
     * lower case.
     */
    public static String defaultReportGuid = "00000000-0000-0000-0000-000000000000";

    /** Reads the settings above and the card-editor options of AppSettings for the current user. */
    public static void loadStoreSettings() {
        // A single try surrounds every read. If one getter throws, the reads after it are skipped,
        // and those fields keep whatever value they held before the call.
        try {
            // Each read passes the field's current value as its second argument, so the
            // initializer above, or the last loaded value, is what the read starts from. For
            // example, useStores starts as true.
            useBranch = getBool("useBranch", useBranch);
            useBranchPrices = getBool("useBranchPrices", useBranchPrices);
            useStores = getBool("useStores", useStores);
            usePriceNull = getBool("usePriceNull", usePriceNull);
            enableOptionB = getBool("enableOptionB", enableOptionB);
            enableOptionH = getBool("enableOptionH", enableOptionH);
            enableOptionM = getBool("enableOptionM", enableOptionM);
            reloadEnabled = getBool("reloadEnabled", reloadEnabled);
            mainActivity = getBool("mainActivity", mainActivity);
            isArabic = getBool("isArabic", isArabic);
            isReadOnly = getBool("isReadOnly", isReadOnly);
            isDistributeCost = getBool("isDistributeCost", isDistributeCost);
            convertFlag = getBool("convertFlag", convertFlag);
            reserveExtraHeight = getBool("reserveExtraHeight", reserveExtraHeight);
            fixedDecimals = getBool("fixedDecimals", fixedDecimals);
            // The three int settings go through getInt rather than getBool; the types must match
            // the setInt calls in saveStoreSettings.
            scalePriceDecimals = getInt("scalePriceDecimals", scalePriceDecimals);
            confirmLangChange = getBool("confirmLangChange", confirmLangChange);
            showLabels = getBool("showLabels", showLabels);
            styleTitle = getBool("styleTitle", styleTitle);
            showCurrencyViews = getBool("showCurrencyViews", showCurrencyViews);
            showStockValue = getBool("showStockValue", showStockValue);
            clearOnRemoteChange = getBool("clearOnRemoteChange", clearOnRemoteChange);
            clearOnRemoteDelete = getBool("clearOnRemoteDelete", clearOnRemoteDelete);
            closeAfterPrint = getBool("closeAfterPrint", closeAfterPrint);
            invertShowList = getBool("invertShowList", invertShowList);
            barcodeMode = getInt("barcodeMode", barcodeMode);
            listPageSize = getInt("listPageSize", listPageSize);
            defaultReportGuid = getStrUpper("defaultReportGuid", defaultReportGuid);
            // These four fields are not declared in this class; they are inherited from
            // AppSettings and are stored under keys equal to their names.
            forceTabLayout = getBool("forceTabLayout", forceTabLayout);
            checkStockAlways = getBool("checkStockAlways", checkStockAlways);
            clearAfterSaveFailed = getBool("clearAfterSaveFailed", clearAfterSaveFailed);
            keepLatinName = getBool("keepLatinName", keepLatinName);
        } catch (Exception e) {
            // The failure is logged under DB501 and not rethrown, so callers of the load cannot
            // tell whether every key was read.
            ArbGlobal.addError("DB501", e);
        }
    }

    /** Writes what loadStoreSettings reads, under the same keys and user. */
    public static void saveStoreSettings() {
        // As in the load, one try covers all writes. An exception part-way through leaves the
        // earlier keys written and the later ones not, then logs the error under DB502.
        try {
            setBool("useBranch", useBranch);
            setBool("useBranchPrices", useBranchPrices);
            setBool("useStores", useStores);
            setBool("usePriceNull", usePriceNull);
            setBool("enableOptionB", enableOptionB);
            setBool("enableOptionH", enableOptionH);
            setBool("enableOptionM", enableOptionM);
            setBool("reloadEnabled", reloadEnabled);
            setBool("mainActivity", mainActivity);
            setBool("isArabic", isArabic);
            setBool("isReadOnly", isReadOnly);
            setBool("isDistributeCost", isDistributeCost);
            setBool("convertFlag", convertFlag);
            setBool("reserveExtraHeight", reserveExtraHeight);
            setBool("fixedDecimals", fixedDecimals);
            setInt("scalePriceDecimals", scalePriceDecimals);
            setBool("confirmLangChange", confirmLangChange);
            setBool("showLabels", showLabels);
            setBool("styleTitle", styleTitle);
            setBool("showCurrencyViews", showCurrencyViews);
            setBool("showStockValue", showStockValue);
            setBool("clearOnRemoteChange", clearOnRemoteChange);
            setBool("clearOnRemoteDelete", clearOnRemoteDelete);
            setBool("closeAfterPrint", closeAfterPrint);
            setBool("invertShowList", invertShowList);
            setInt("barcodeMode", barcodeMode);
            setInt("listPageSize", listPageSize);
            // The only string setting, written with setUserString to match the getStrUpper read in
            // the load.
            setUserString("defaultReportGuid", defaultReportGuid);
            setBool("forceTabLayout", forceTabLayout);
            setBool("checkStockAlways", checkStockAlways);
            setBool("clearAfterSaveFailed", clearAfterSaveFailed);
            setBool("keepLatinName", keepLatinName);
        } catch (Exception e) {
            ArbGlobal.addError("DB502", e);
        }
    }

    // ─── Settings read through a method ────────────────────────────────────────────────

    public static boolean allowDeleteFinal() {
        return isDeleteFinalDB;
    }

    /**
     * Reads a SettingsActivity field, not one of this class, so it follows whatever that activity
     * last loaded.
     */
    public static boolean canEditPrinted() {
        return SettingsActivity.isAllowModifyAfterPrinting;
    }

    /**
     * Delegates to canEditPrinted, so both names always return the same answer.
     */
    public static boolean allowEditPrinted() {
        return canEditPrinted();
    }

    public static boolean isActiveModifiedBill() {
        return isModifiedBillDB;
    }

    /** Kitchen (department) order printing. */
    public static boolean isPrintOrders() {
        // Returns SettingsActivity.isPrintOrdersDepartments unchanged, not the isPrintOrdersServer
        // field of this class.
        return SettingsActivity.isPrintOrdersDepartments;
    }

    /**
     * Inverted: a stored true for allowing negative stock makes this return false, and the
     * reverse.
     */
    public static boolean isPreventNegativeStock() {
        return !SettingsActivity.isAllowNegativeStocks;
    }

    /** Tables belong to the restaurant part. */
    public static boolean isTablesEnabled() {
        // True only for partPosType 1. With the default of 1, tables are on until a load stores
        // another value, for example 0.
        return partPosType == 1;
    }

    public static boolean useCostCenter() {
        return isPartCostCenter;
    }

    public static boolean useLatinNames() {
        return isUseLatinName;
    }

    public static boolean useServerDate() {
        return isUseDateServer;
    }

    /** A server database is set up and its connection is live. */
    public static boolean isServerConnected() {
        // The && evaluates AppContext.isConnected only when isServerSQLReady returns true, so both
        // must hold for a true result.
        return isServerSQLReady() && AppContext.isConnected();
    }

    /** The SD-card document tree that backups are copied to, or "" when that is off. */
    public static String getDocumentFolder() {
        // Passes on getDocumentSDCard's result unchanged; callers compare it with "" to tell
        // whether copying is off.
        return getDocumentSDCard();
    }

    /** Language index of a report file: the same choice as getLangIndexFor. */
    public static int getLanguage(boolean isLatin) {
        // isLatin selects the Latin-side index and false the other one; the choice itself is made
        // by getLangIndexFor.
        return getLangIndexFor(isLatin);
    }
}
