/*
 * Keeps the application's settings in public static fields and moves them between memory, the
 * store inherited from SettingsStore and the settings screen. loadSettings is the entry point for
 * reading. It resets the fields in setDefaultSettings and reloads the store. It then reads the
 * per-user part in loadUserSettings, which ends by writing the value under branchDef into the
 * Hosts row of this host, and reads the rest, most getters taking the field's current value as
 * fallback. saveSettings writes the fields back under the same keys and scopes. The activity also
 * binds tagged controls to the fields by reflection, saves or restores the tagged views of a
 * layout under a key prefix, and asks whether to save before it closes.
 */
package acc.app.accapp;

import app.pos.AppContext;
import app.pos.ConfirmClickListener;
import app.pos.LanguageOptionListener;
import app.pos.PosAppHelper;
import app.pos.ReloadThread;

import app.core.AppHelper;
import app.core.EventSpinner;
import app.core.SettingsStore;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.TimeEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.SearchEditText;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SettingsActivity extends SettingsStore {

    // ─── Static fields ───────────────────────────────────────────────────────────
    public static int maxActDay = 35;
    /**
     * Field initializers hold only until setDefaultSettings runs at the start of loadSettings, and
     * several differ from what it assigns: groupCountMenu starts at 5 but defaults to 2,
     * materialCountMenu 4 against 3, lastActDay 350 against 0, and isShowCalculatorBank and
     * isBanningSaleZeroPrice true against false. They are public statics, so a change made by
     * bindSetting's listeners is seen by every reader at once.
     */
    public static int groupCountMenu = 5;
    public static boolean isPrintRemoteSystem;
    public static int lastActDay = 350;
    public static int groupCount = 5;
    public static boolean isPrintOrdersDepartments;
    public static boolean isActHideTransfer;
    public static int materialCountMenu = 4;
    public static boolean isAllowModifyAfterPrinting;
    public static boolean isUsePrinterEpsonOld;
    public static int screenCountOrder = 3;
    public static boolean isShowTotalNet = true;
    public static boolean isUsePrinterSunmiOld;
    public static boolean isTrueSetting;
    public static boolean isSaveOrdersQuickly = true;
    public static boolean isSearchWindowClosePrompt;
    public static int materialCount = 4;
    public static boolean isSaveOrdersAdministrator = true;
    public static boolean isShowNameReportSend = true;
    public static int maximumRoleSystem2 = 11;
    public static boolean isSaveOrdersPassword;
    public static boolean isShowButtonSavePos = true;
    public static int typeRoleSystem;
    public static boolean isChangeTables = true;
    public static String accEndPeriodInventory = "95124C29-8EF8-462B-8A56-5540646CA31F";
    public static int tableCount = 5;
    public static boolean isUseBarcodeCard;
    public static String accLastTimeGoods = "280C65EE-D462-45F1-A169-5F4AD3ED9210";
    public static int priceCount = 4;
    public static boolean isFieldCustomerPos = true;
    public static boolean isTableTransferPrint;
    public static int groupHeight = 10;
    public static boolean isShowMergeTable = true;
    public static boolean isUsePriceLastCardReport = true;
    public static int detailsWidth = 10;
    public static boolean isShowGiftPos = true;
    public static boolean isUsePriceLastCardCost;
    public static int indexViewRest = 4;
    public static boolean isAllowModifyAfterClosed = true;
    public static boolean isPermanenceHR;
    public static int indexViewBill = 1;
    public static boolean isOffersDiscountPos;
    public static boolean isActivationOptions;
    public static int countPrint = 1;
    public static boolean isOffersDiscountBill;
    public static boolean isCloseAfterDeliver;
    public static int countPrintOrder = 1;
    public static boolean isAccountSaveBill = true;
    public static boolean isShowCalculatorBank = true;
    public static double numberAddQty = 1.0;
    public static boolean isOffersMaterials;
    public static boolean isShowPrice = true;
    public static int maxDaily = 100;
    public static boolean isOffersTotalMaterials;
    public static boolean isShowHost = true;
    public static int indexBackup;
    public static boolean isOffersMoreMats;
    public static boolean isPrintPreview = true;
    public static String barcodeExample = "";
    public static boolean isOffersShowUnity;
    public static boolean isScreenServiceMat = true;
    public static String barcodeBegin = "";
    public static boolean isShowAddressCust;
    public static int colorScreenLCD = 65280;
    public static int barcodeCode;
    public static boolean isShowCalculatorAfterPrinting;
    public static double limitAmountAlert2;
    public static int barcodeQty;
    public static boolean isShowCalculatorAfterMaterial;
    public static boolean isShowClosePos;
    public static int barcodePrice;
    public static boolean isShowPaymentPrint;
    public static boolean isShowPosScreen = true;
    public static int barcodeProprty;
    public static boolean isShowTypeBillPrint;
    public static boolean isAutoBackup = true;
    public static int barcodeProprtyColor;
    public static boolean isRestartNumberDay;
    public static boolean isZipBackup;
    public static String accountBox = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
    public static boolean isQuickPriceTotal = true;
    public static boolean isShowGroupsOneScreen;
    public static String accountBank = "35FEBB40-3C8C-4128-B25F-57DA55DB125A";
    public static boolean isNotShowGroups;
    public static boolean isShowGroupsOneScreenMenu = true;
    public static String accountExpenses = "00000000-0000-0000-0000-000000000000";
    public static boolean isPrintLatinDefault;
    public static boolean isShowBalancesQuick = true;
    public static String accountRevenue = "00000000-0000-0000-0000-000000000000";
    public static boolean isUsePosRequestsOnly;
    public static boolean isShowManualInventory;
    public static String openTableMaterials1 = "00000000-0000-0000-0000-000000000000";
    public static boolean isSaveLocation;
    public static boolean isGiftTaxtPrint;
    public static String openTableMaterials2 = "00000000-0000-0000-0000-000000000000";
    public static int updateTime = 30;
    public static boolean isPrintLatinOrderDef;
    public static String posPatternsDef = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
    public static String clinicEmail = "";
    public static boolean isShowAdditionalBill;
    public static String assemblePosDef = "9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2";
    public static String clinicMobile = "";
    public static boolean isShowAdditionalBond;
    public static String disassemblyPosDef = "9DC8CE8C-9377-9CD9-B2DD-88FD3D813CF3";
    public static String clinicPhone = "";
    public static String showroomsDef = "00000000-0000-0000-0000-000000000000";
    public static String parentCustomerSupplierDef = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    public static String specialization = "";
    public static String groupsPosDef = "00000000-0000-0000-0000-000000000000";
    public static String parentSupplierDef = "1A1C59D1-7CED-409A-87F6-FA7580CADADB";
    public static String clinicAddress = "";
    public static boolean isAllowCustNameRepeat;
    public static String parentEmployeeDef = "EFBA7AFC-7FAC-47DA-8AEC-4A2FD5489C48";
    public static String doctorName = "";
    public static boolean isCloseAfterDrawer;
    public static String partDef = "00000000-0000-0000-0000-000000000000";
    public static boolean isManufacturedMaterial;
    public static boolean isShowOpenDrawer;
    public static String patternsReadyProductIn = "8DC7CE8C-5279-5CD9-B2DD-89FD4D713CF2";
    public static boolean isUseUnityOneSales = true;
    public static boolean isShowButtonPaid;
    public static String patternsRawProductsOut = "8DC7CE8C-527A-5CD9-B2DD-89FD4D713CF2";
    public static boolean isMatWorthlessWarning;
    public static boolean isAllowNegativeStocks;
    public static String patternsStoreIn = "8DC7CE8C-5277-5CD9-B2DD-89FD4D713CF2";
    public static boolean isBanningSaleZeroPrice = true;
    public static String patternsStoreOut = "8DC7CE8C-5278-5CD9-B2DD-89FD4D713CF2";
    public static boolean isChangePriceTotalAcc = true;
    public static boolean isPrintBill = true;
    public static boolean isChangePriceTotalPos;
    public static boolean isSaveDatePrinting = true;
    public static boolean isAccumulationMaterial = true;
    public static boolean isSavePrint;
    public static boolean isAccumulationMaterialInPrinter;
    public static int timerScreenSaver = 10;
    public static boolean isActiveCallLog;
    public static int defSearchMaterialPOS = 1;
    public static boolean isTestPrintersStartup;
    public static boolean isSaveCallLog;
    public static int startMonthBackup;
    public static boolean isPrintBalanceCust = true;
    public static boolean isShowCallLog;
    public static String printerBarcodeGUID = "00000000-0000-0000-0000-000000000000";
    public static boolean isPrintBalanceAcc = true;
    public static int typeMatTaxSa25;
    public static int qtyDef = 1;
    public static boolean isPrintBalanceOffline;
    public static double maxActBalance = 2500.0;
    public static int phoneLengthDef;
    public static boolean isUseBranchNumber;

    /**
     * Shows the restart notice on every toggle, in either direction, and stores nothing, so the
     * value itself has to be written elsewhere. bindSetting replaces a CheckBox's checked-change
     * listener, so if this listener is attached to a box that bindSettings binds later, only the
     * binding's listener remains.
     */
    public CompoundButton.OnCheckedChangeListener restartListener =
            (buttonView, isChecked) -> AppHelper.showMessage(R.string.mes_modification_needs_restart);

    // ─── Static helpers ──────────────────────────────────────────────────────────

    public static void showDisplayNameDialog(SettingsActivity activity, boolean checked) {
        // Not cancelable. OK goes to ConfirmClickListener, and Cancel hands the checked value to
        // LanguageOptionListener, which stores its negation.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getLang(R.string.mes_you_change_display_name));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getLang(R.string.acc_ok), new ConfirmClickListener(activity));
        builder.setNegativeButton(activity.getLang(R.string.cancel), new LanguageOptionListener(activity, checked));
        builder.create().show();
    }

    /**
     * Returns the date of January 1 of the current year in yyyy-MM-dd format.
     */
    public static String getYearStartDate() {
        try {
            Date date = new Date();
            // Only the letters yyyy form a pattern here, and SimpleDateFormat copies the digits
            // and dashes literally, so for a current year Y the result is Y followed by -01-01.
            // Locale.US fixes western digits for the year whatever the device locale is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-01-01", Locale.US);
            return dateFormat.format(date);
        } catch (Exception e) {
            // Only the formatting is guarded; on any exception the error is logged and a fixed
            // literal is returned instead of a value built from the current year.
            ArbGlobal.addError("Acc326", e);
            return "2021-01-01";
        }
    }

    /** Returns true if materials warehouse is hidden in POS or in general. */
    public static boolean isWarehouseHidden() {
        // isMatWarehouseHideAcc is loaded and saved alongside these two flags but takes no part in
        // this test.
        return isMatWarehouseHidePos || isMatWarehouseHide;
    }

    // ─── loadSettings: read all settings ─────────────────────────────────────

    public static void loadSettings() {
        try {
            ArbGlobal.addMes("reloadSetting: " + getCurrentUserGuid());
            // The order matters. setDefaultSettings first puts the fields it names back to
            // built-in values, so the reads below fall back to those values rather than to what an
            // earlier load left. The store is cleared and reloaded before anything is read, and
            // loadUserSettings runs before the block that follows. A key read both there and below
            // would end with the value from the later block.
            setDefaultSettings();
            clearMemorySettings();
            reloadMemorySettings();
            loadUserSettings();

            // From here on most values are read with the same fixed GUID argument rather than the
            // logged-in user's GUID, with the field's current value as fallback. saveSettings
            // writes these keys with the same argument through the matching setXForUser call.
            isAccumulationMaterialInPrinter = getBoolForUser("isAccumulationMaterialInPrinter", isAccumulationMaterialInPrinter, "00000000-0000-0000-0000-000000000000");
            // isModifiedBillDB and, on the next line, indexPrintQrType fall back to defaults that
            // setDefaultSettings chose by tax region. The same missing key therefore gives
            // different values depending on the region.
            isModifiedBillDB = getBoolForUser("isModifiedBillDB", isModifiedBillDB, "00000000-0000-0000-0000-000000000000");
            indexPrintQrType = getIntForUser("indexPrintQrType", indexPrintQrType, "00000000-0000-0000-0000-000000000000");
            isCostByWarehouse = getBoolForUser("isCostByWarehouse", isCostByWarehouse, "00000000-0000-0000-0000-000000000000");
            isCostByCostCenter = getBoolForUser("isCostByCostCenter", isCostByCostCenter, "00000000-0000-0000-0000-000000000000");
            colorScreenLCD = getIntForUser("colorScreenLCD", colorScreenLCD, "00000000-0000-0000-0000-000000000000");
            limitAmountAlert2 = getDoubleForUser("limitAmountAlert2", limitAmountAlert2, "00000000-0000-0000-0000-000000000000");
            indexLangPrint = getIntForUser("indexLangPrint", indexLangPrint, "00000000-0000-0000-0000-000000000000");
            indexLangPrinter = getIntForUser("indexLangPrinter", indexLangPrinter, "00000000-0000-0000-0000-000000000000");
            // Unlike its neighbours, this read falls back to the literal 0, and startLangDB falls
            // back to true, instead of to the field, so a missing key resets it whatever an
            // earlier load held. loadUserSettings has already run and used the value indexLangDB
            // had before this line as its fallback for indexLangUser.
            indexLangDB = getIntForUser("indexLangDB", 0, "00000000-0000-0000-0000-000000000000");
            startLangDB = getBoolForUser("startLangDB", true, "00000000-0000-0000-0000-000000000000");
            isAccountSaveBill = getBoolForUser("isAccountSaveBill", isAccountSaveBill, "00000000-0000-0000-0000-000000000000");
            // The key differs from the field name: allowImageEdit is stored as isSaveImageMSSQL,
            // and saveSettings writes it under that same key. Renaming only one side would lose
            // the stored value.
            allowImageEdit = getBoolForUser("isSaveImageMSSQL", allowImageEdit, "00000000-0000-0000-0000-000000000000");
            roundPriceMaterialPos = getDoubleForUser("roundPriceMaterialPos", roundPriceMaterialPos, "00000000-0000-0000-0000-000000000000");
            roundPriceMaterialOtherCurrencyPos = getDoubleForUser("roundPriceMaterialOtherCurrencyPos", roundPriceMaterialOtherCurrencyPos, "00000000-0000-0000-0000-000000000000");
            lastFastBalance = getDoubleForUser("lastFastBalance", lastFastBalance, "00000000-0000-0000-0000-000000000000");
            maxActBalance = getDoubleForUser("maxActBalance", maxActBalance, "00000000-0000-0000-0000-000000000000");
            maxActDay = getIntForUser("maxActDay", maxActDay, "00000000-0000-0000-0000-000000000000");
            lastActDay = getIntForUser("lastActDay", lastActDay, "00000000-0000-0000-0000-000000000000");
            isActHideTransfer = getBoolForUser("isActHideTransfer", isActHideTransfer, "00000000-0000-0000-0000-000000000000");
            decimalNumberPrice = getIntForUser("decimalNumberPrice", decimalNumberPrice, "00000000-0000-0000-0000-000000000000");
            // openTableMaterials1 and 2, assemblePosDef, disassemblyPosDef, the two inventory
            // account GUIDs and companyInfoGUID are read through getStrGlobalUpper. saveSettings
            // writes them back through setGlobalString, not through the fixed-GUID calls used
            // around them.
            openTableMaterials1 = getStrGlobalUpper("openTableMaterials1", openTableMaterials1);
            openTableMaterials2 = getStrGlobalUpper("openTableMaterials2", openTableMaterials2);
            decimalNumberQty = getIntForUser("decimalNumberQty", decimalNumberQty, "00000000-0000-0000-0000-000000000000");
            showUnityCount = getIntForUser("showUnityCount", showUnityCount, "00000000-0000-0000-0000-000000000000");
            isSavePrint = getBoolForUser("isSavePrint", isSavePrint, "00000000-0000-0000-0000-000000000000");
            isUseSpecialDesignDeliveryBill = getBoolForUser("isUseSpecialDesignDeliveryBill", isUseSpecialDesignDeliveryBill, "00000000-0000-0000-0000-000000000000");
            isPrintBillByGroupsPos = getBoolForUser("isPrintBillByGroupsPos", isPrintBillByGroupsPos, "00000000-0000-0000-0000-000000000000");
            // The key is the literal string true, and saveSettings writes isTrueSetting under the
            // same key.
            isTrueSetting = getBoolForUser("true", isTrueSetting, "00000000-0000-0000-0000-000000000000");
            isPrintImageA4 = getBoolForUser("isPrintImageA4", isPrintImageA4, "00000000-0000-0000-0000-000000000000");
            isExchangeMaterialsPOS = getBoolForUser("isExchangeMaterialsPOS", isExchangeMaterialsPOS, "00000000-0000-0000-0000-000000000000");
            isIncludeQtyBalancePOS = getBoolForUser("isIncludeQtyBalancePOS", isIncludeQtyBalancePOS, "00000000-0000-0000-0000-000000000000");
            assemblePosDef = getStrGlobalUpper("assemblePosDef", assemblePosDef);
            disassemblyPosDef = getStrGlobalUpper("disassemblyPosDef", disassemblyPosDef);
            // isPatternsCodePrint only changes the fallback. When it is set, isUseBranchNumber
            // becomes true before the next line reads the stored isUseBranchNumber, so a stored
            // true or false still decides.
            if (getBool("isPatternsCodePrint", false)) isUseBranchNumber = true;
            isUseBranchNumber = getBoolForUser("isUseBranchNumber", isUseBranchNumber, "00000000-0000-0000-0000-000000000000");
            isPartSizeProperties = getBoolForUser("isPartSizeProperties", isPartSizeProperties, "00000000-0000-0000-0000-000000000000");
            isPartColorProperties = getBoolForUser("isPartColorProperties", isPartColorProperties, "00000000-0000-0000-0000-000000000000");
            isUsePriceLastCardReport = getBoolForUser("isUsePriceLastCardReport", isUsePriceLastCardReport, "00000000-0000-0000-0000-000000000000");
            isUsePriceLastCardCost = getBoolForUser("isUsePriceLastCardCost", isUsePriceLastCardCost, "00000000-0000-0000-0000-000000000000");
            isTableTransferPrint = getBoolForUser("isTableTransferPrint", isTableTransferPrint, "00000000-0000-0000-0000-000000000000");
            indexPrintFont = getIntForUser("indexPrintFont", indexPrintFont, "00000000-0000-0000-0000-000000000000");
            timerScreenSaver = getIntForUser("timerScreenSaver", timerScreenSaver, "00000000-0000-0000-0000-000000000000");
            isMatWorthlessWarning = getBoolForUser("isMatWorthlessWarning", isMatWorthlessWarning, "00000000-0000-0000-0000-000000000000");
            typeMatTaxSa25 = getIntForUser("typeMatTaxSa25", typeMatTaxSa25, "00000000-0000-0000-0000-000000000000");
            isShowBillNumber = getBoolForUser("isShowBillNumber", isShowBillNumber, "00000000-0000-0000-0000-000000000000");
            isUseMarginsPrintAndroid = getBoolForUser("isUseMarginsPrintAndroid", isUseMarginsPrintAndroid, "00000000-0000-0000-0000-000000000000");
            isOffersMoreMats = getBoolForUser("isOffersMoreMats", isOffersMoreMats, "00000000-0000-0000-0000-000000000000");
            isOffersShowUnity = getBoolForUser("isOffersShowUnity", isOffersShowUnity, "00000000-0000-0000-0000-000000000000");
            startMonthBackup = getIntForUser("startMonthBackup", startMonthBackup, "00000000-0000-0000-0000-000000000000");
            // A nonzero beginYear builds the start date from the year alone, so a stored year Y
            // gives the string Y-01-01, while 0 keeps the default from getYearStartDate. The
            // beginningDate read that follows wins whenever that key has a value, so beginYear
            // acts only as its fallback.
            int beginYear = getIntForUser("beginYear", 0, "00000000-0000-0000-0000-000000000000");
            if (beginYear != 0) fiscalYearStart = beginYear + "-01-01";
            fiscalYearStart = getStrGlobal("beginningDate", fiscalYearStart);
            fiscalYearEnd = getStrGlobal("closingDate", fiscalYearEnd);
            // The date and lock fields use keys unlike their names: fiscalYearStart is
            // beginningDate, fiscalYearEnd is closingDate, lockDate is freezeDate, lockLevel is
            // typeFreeze and lockType is policyFreeze. saveSettings uses these same keys.
            lockDate = getStrGlobal("freezeDate", lockDate);
            lockLevel = getIntForUser("typeFreeze", lockLevel, "00000000-0000-0000-0000-000000000000");
            lockType = getIntForUser("policyFreeze", lockType, "00000000-0000-0000-0000-000000000000");
            isShowLatinScreen = getBoolForUser("isShowLatinScreen", isShowLatinScreen, "00000000-0000-0000-0000-000000000000");
            // showLatinName is stored as isShowLatinName and showCode as isShowCodeCard, the same
            // keys saveSettings writes.
            showLatinName = getBoolForUser("isShowLatinName", showLatinName, "00000000-0000-0000-0000-000000000000");
            showCode = getBoolForUser("isShowCodeCard", showCode, "00000000-0000-0000-0000-000000000000");
            isShowCodeCust = getBoolForUser("isShowCodeCust", isShowCodeCust, "00000000-0000-0000-0000-000000000000");
            isAutoBackup = getBoolForUser("isAutoBackup", isAutoBackup, "00000000-0000-0000-0000-000000000000");
            isZipBackup = getBoolForUser("isZipBackup", isZipBackup, "00000000-0000-0000-0000-000000000000");
            isMemoryBackup = getBoolForUser("isMemoryBackup", isMemoryBackup, "00000000-0000-0000-0000-000000000000");
            isDriveBackup = getBoolForUser("isDriveBackup", isDriveBackup, "00000000-0000-0000-0000-000000000000");
            isOneBackup = getBoolForUser("isOneBackup", isOneBackup, "00000000-0000-0000-0000-000000000000");
            isOfflineBackup = getBoolForUser("isOfflineBackup", isOfflineBackup, "00000000-0000-0000-0000-000000000000");
            // lockAll is kept under the key isLockFiscalYear on both the read and the write side.
            lockAll = getBoolForUser("isLockFiscalYear", lockAll, "00000000-0000-0000-0000-000000000000");
            isMatWarehouseAuto = getBoolForUser("isMatWarehouseAuto", isMatWarehouseAuto, "00000000-0000-0000-0000-000000000000");
            isMatWarehouseHide = getBoolForUser("isMatWarehouseHide", isMatWarehouseHide, "00000000-0000-0000-0000-000000000000");
            isMatWarehouseWarning = getBoolForUser("isMatWarehouseWarning", isMatWarehouseWarning, "00000000-0000-0000-0000-000000000000");
            isChangePriceTotalAcc = getBoolForUser("isChangePriceTotalAcc", isChangePriceTotalAcc, "00000000-0000-0000-0000-000000000000");
            isChangePriceTotalPos = getBoolForUser("isChangePriceTotalPos", isChangePriceTotalPos, "00000000-0000-0000-0000-000000000000");
            accEndPeriodInventory = getStrGlobalUpper("accEndPeriodInventory", accEndPeriodInventory);
            accLastTimeGoods = getStrGlobalUpper("accLastTimeGoods", accLastTimeGoods);
            // resizeCardImages is kept under the key isAutoSizeImage on both the read and the
            // write side.
            resizeCardImages = getBoolForUser("isAutoSizeImage", resizeCardImages, "00000000-0000-0000-0000-000000000000");
            isPartPos = getBoolForUser("isPartPos", isPartPos, "00000000-0000-0000-0000-000000000000");
            // partPosType is first derived from the boolean key isPartRestaurant: true gives 1,
            // false gives 0, and a missing key counts as true. It is then replaced by the integer
            // key partPosType when that key exists. Example: with only isPartRestaurant=false
            // stored, the result is 0. saveSettings writes both keys, the boolean as partPosType
            // == 1, so the two agree.
            partPosType = getBoolForUser("isPartRestaurant", true, "00000000-0000-0000-0000-000000000000") ? 1 : 0;
            partPosType = getIntForUser("partPosType", partPosType, "00000000-0000-0000-0000-000000000000");
            isPartCurrency = getBoolForUser("isPartCurrency", isPartCurrency, "00000000-0000-0000-0000-000000000000");
            isPartCostCenter = getBoolForUser("isPartCostCenter", isPartCostCenter, "00000000-0000-0000-0000-000000000000");
            isPartHR = getBoolForUser("isPartHR", isPartHR, "00000000-0000-0000-0000-000000000000");
            isPartEMR = getBoolForUser("isPartEMR", isPartEMR, "00000000-0000-0000-0000-000000000000");
            isPartAppointments = getBoolForUser("isPartAppointments", isPartAppointments, "00000000-0000-0000-0000-000000000000");
            isGiftTaxtPrint = getBoolForUser("isGiftTaxtPrint", isGiftTaxtPrint, "00000000-0000-0000-0000-000000000000");
            isUsePartialTranslations = getBoolForUser("isUsePartialTranslations", isUsePartialTranslations, "00000000-0000-0000-0000-000000000000");
            isShowTotalNet = getBoolForUser("isShowTotalNet", isShowTotalNet, "00000000-0000-0000-0000-000000000000");
            isConsolidateNumberPOS = getBoolForUser("isConsolidateNumberPOS", isConsolidateNumberPOS, "00000000-0000-0000-0000-000000000000");
            isConsolidateNumDayPOS = getBoolForUser("isConsolidateNumDayPOS", isConsolidateNumDayPOS, "00000000-0000-0000-0000-000000000000");
            isConsolidateTypePOS = getBoolForUser("isConsolidateTypePOS", isConsolidateTypePOS, "00000000-0000-0000-0000-000000000000");
            isConsolidateTypeAcc = getBoolForUser("isConsolidateTypeAcc", isConsolidateTypeAcc, "00000000-0000-0000-0000-000000000000");
            isShowPayCreditCard = getBoolForUser("isShowPayCreditCard", isShowPayCreditCard, "00000000-0000-0000-0000-000000000000");
            isShowPayGiftCard = getBoolForUser("isShowPayGiftCard", isShowPayGiftCard, "00000000-0000-0000-0000-000000000000");
            isShowPayPaypal = getBoolForUser("isShowPayPaypal", isShowPayPaypal, "00000000-0000-0000-0000-000000000000");
            isImposeTaxCardMaterial = getBoolForUser("isImposeTaxCardMaterial", isImposeTaxCardMaterial, "00000000-0000-0000-0000-000000000000");
            isRestartNumberDay = getBoolForUser("isRestartNumberDay", isRestartNumberDay, "00000000-0000-0000-0000-000000000000");
            roundPrint = getDoubleForUser("roundPrint", roundPrint, "00000000-0000-0000-0000-000000000000");
            isQuickPriceTotal = getBoolForUser("isQuickPriceTotal", isQuickPriceTotal, "00000000-0000-0000-0000-000000000000");
            isAllowNamesRepeat = getBoolForUser("isAllowNamesRepeat", isAllowNamesRepeat, "00000000-0000-0000-0000-000000000000");
            isAllowPhoneRepeat = getBoolForUser("isAllowPhoneRepeat", isAllowPhoneRepeat, "00000000-0000-0000-0000-000000000000");
            isAllowCustNameRepeat = getBoolForUser("isAllowCustNameRepeat", isAllowCustNameRepeat, "00000000-0000-0000-0000-000000000000");
            indexManufactureCast = getIntForUser("indexManufactureCast", indexManufactureCast, "00000000-0000-0000-0000-000000000000");
            isManufacturedMaterial = getBoolForUser("isManufacturedMaterial", isManufacturedMaterial, "00000000-0000-0000-0000-000000000000");
            isUseUnityOneSales = getBoolForUser("isUseUnityOneSales", isUseUnityOneSales, "00000000-0000-0000-0000-000000000000");
            companyInfoGUID = getStrGlobalUpper("companyInfoGUID", companyInfoGUID);
            phoneLengthDef = getIntForUser("phoneLengthDef", phoneLengthDef, "00000000-0000-0000-0000-000000000000");
            countAdditionalCode = getIntForUser("countAdditionalCode", countAdditionalCode, "00000000-0000-0000-0000-000000000000");
            countCodeMaterials = getIntForUser("countCodeMaterials", countCodeMaterials, "00000000-0000-0000-0000-000000000000");
            isForceCostCustAuto = getBoolForUser("isForceCostCustAuto", isForceCostCustAuto, "00000000-0000-0000-0000-000000000000");
            isUseBranchNamePrint = getBoolForUser("isUseBranchNamePrint", isUseBranchNamePrint, "00000000-0000-0000-0000-000000000000");
            mergeTime = getStrForUser("mergeTime", mergeTime, "00000000-0000-0000-0000-000000000000");
            isUserStatus = getBoolForUser("isUserStatus", isUserStatus, "00000000-0000-0000-0000-000000000000");
            isActivationOptions = getBoolForUser("isActivationOptions", isActivationOptions, "00000000-0000-0000-0000-000000000000");
            isPermanenceHR = getBoolForUser("isPermanenceHR", isPermanenceHR, "00000000-0000-0000-0000-000000000000");
            isUploadLogoImagesDB = getBoolForUser("isUploadLogoImagesDB", isUploadLogoImagesDB, "00000000-0000-0000-0000-000000000000");
            isUsePrinterEpsonOld = getBoolForUser("isUsePrinterEpsonOld", isUsePrinterEpsonOld, "00000000-0000-0000-0000-000000000000");
            isUsePrinterSunmiOld = getBoolForUser("isUsePrinterSunmiOld", isUsePrinterSunmiOld, "00000000-0000-0000-0000-000000000000");
            isShowNameReportSend = getBoolForUser("isShowNameReportSend", isShowNameReportSend, "00000000-0000-0000-0000-000000000000");
            isConsolidateNumberAcc = getBoolForUser("isConsolidateNumberAcc", isConsolidateNumberAcc, "00000000-0000-0000-0000-000000000000");
            isConsolidateNumberBranch = getBoolForUser("isConsolidateNumberBranch", isConsolidateNumberBranch, "00000000-0000-0000-0000-000000000000");
            isDeleteFinalDB = getBoolForUser("isDeleteFinalDB", isDeleteFinalDB, "00000000-0000-0000-0000-000000000000");
            maxDaily = getIntForUser("maxDaily", maxDaily, "00000000-0000-0000-0000-000000000000");
            // Lower bound on maxDaily: a stored 10 or any negative value becomes 25, and anything
            // from 25 up is kept. saveSettings applies the same bound before writing.
            if (maxDaily < 25) maxDaily = 25;
        } catch (Exception e) {
            // Any exception stops reading at the failing key. Fields already assigned keep their
            // new values, and the rest keep what setDefaultSettings or an earlier load gave them;
            // only a log entry shows that it happened.
            ArbGlobal.addError("Acc328", e);
        }
    }

    // ─── loadUserSettings: read all settings for the logged in user ──────────

    public static void loadUserSettings() {
        ArbGlobal.addMes("reloadSettingUser: " + getCurrentUserGuid());
        // Nothing is read when getCurrentUserGuid equals the fixed GUID literal. The branch step
        // at the end is skipped too, and every field keeps its current value.
        if (getCurrentUserGuid().equals("00000000-0000-0000-0000-000000000000")) return;

        // When the user differs from the last one recorded, the new GUID is stored and persisted
        // through savePreferences. reloadMemorySettings then runs before any read below, so the
        // getters work on the reloaded store; when called from loadSettings, this is a second
        // reload.
        if (!lastLoginUserGUID.equals(getCurrentUserGuid())) {
            lastLoginUserGUID = getCurrentUserGuid();
            savePreferences();
            reloadMemorySettings();
        }
        try {
            // Only styleIndex is read with the current user's GUID. The other values in this
            // method use the plain getters, or getStrUpper for GUIDs, and saveSettings pairs them
            // with the plain setters or with setUserString.
            styleIndex = getIntForUser("styleIndex", styleIndex, getCurrentUserGuid());
            indexLangUser = getInt("indexLangUser", indexLangDB);
            isUseLatinName = getBool("isUseLatinName", isUseLatinName);
            // The fallbacks chain: indexLangUser falls back to indexLangDB, and isUseRightLang
            // falls back to whether indexLangUser is 1. Example: with no stored keys and
            // indexLangDB equal to 1, indexLangUser becomes 1 and isUseRightLang becomes true.
            isUseRightLang = getBool("isUseRightLang", indexLangUser == 1);
            isAlignRightAuto = getBool("isAlignRightAuto", isAlignRightAuto);
            isReportCenter = getBool("isReportCenter", isReportCenter);
            isFormatNumSystem = getBool("isFormatNumSystem", isFormatNumSystem);
            isThousandsCommas = getBool("isThousandsCommas", isThousandsCommas);
            isUseWhatsappBusiness = getBool("isUseWhatsappBusiness", isUseWhatsappBusiness);
            isShowCode = getBool("isShowCode", isShowCode);
            isNewAfterAdd = getBool("isNewAfterAdd", isNewAfterAdd);
            isNewAfterModified = getBool("isNewAfterModified", isNewAfterModified);
            isNewAfterPrint = getBool("isNewAfterPrint", isNewAfterPrint);
            isShowProcesses = getBool("isShowProcesses", isShowProcesses);
            isUsePriceDistribution = getBool("isUsePriceDistribution", isUsePriceDistribution);
            isShowButtonSavePos = getBool("isShowButtonSavePos", isShowButtonSavePos);
            isKeepScreen = getBool("isKeepScreen", isKeepScreen);
            // isSyncStartup is kept under the key isSyncStartup2, which saveSettings also uses.
            isSyncStartup = getBool("isSyncStartup2", isSyncStartup);
            isSyncFast = getBool("isSyncFast", isSyncFast);
            isSaveLocation = getBool("isSaveLocation", isSaveLocation);
            isPrintBoldFont = getBool("isPrintBoldFont", isPrintBoldFont);
            isUseLatinPrintAll = getBool("isUseLatinPrintAll", isUseLatinPrintAll);
            isSortSearchName = getBool("isSortSearchName", isSortSearchName);
            isQuestionCloseSearchWindow = getBool("isQuestionCloseSearchWindow", isQuestionCloseSearchWindow);
            isCloseAfterDeliver = getBool("isCloseAfterDeliver", isCloseAfterDeliver);
            isShowPrice = getBool("isShowPrice", isShowPrice);
            isShowQty = getBool("isShowQty", isShowQty);
            isShowHost = getBool("isShowHost", isShowHost);
            isPrintPreview = getBool("isPrintPreview", isPrintPreview);
            isPrintBill = getBool("isPrintBill", isPrintBill);
            isSaveDatePrinting = getBool("isSaveDatePrinting", isSaveDatePrinting);
            isAccumulationMaterial = getBool("isAccumulationMaterial", isAccumulationMaterial);
            isTestPrintersStartup = getBool("isTestPrintersStartup", isTestPrintersStartup);
            isActiveCallLog = getBool("isActiveCallLog", isActiveCallLog);
            isSaveCallLog = getBool("isSaveCallLog", isSaveCallLog);
            isShowCallLog = getBool("isShowCallLog", isShowCallLog);
            isPrintBalanceCust = getBool("isPrintBalanceCust", isPrintBalanceCust);
            isPrintBalanceAcc = getBool("isPrintBalanceAcc", isPrintBalanceAcc);
            isPrintBalanceOffline = getBool("isPrintBalanceOffline", isPrintBalanceOffline);
            isPrintRemoteSystem = getBool("isPrintRemoteSystem", isPrintRemoteSystem);
            isAllowModifyAfterPrinting = getBool("isAllowModifyAfterPrinting", isAllowModifyAfterPrinting);
            isSaveOrdersQuickly = getBool("isSaveOrdersQuickly", isSaveOrdersQuickly);
            isShowUnitySearch = getBool("isShowUnitySearch", isShowUnitySearch);
            isSaveOrdersAdministrator = getBool("isSaveOrdersAdministrator", isSaveOrdersAdministrator);
            isSaveOrdersPassword = getBool("isSaveOrdersPassword", isSaveOrdersPassword);
            isChangeTables = getBool("isChangeTables", isChangeTables);
            isUseBarcodeCard = getBool("isUseBarcodeCard", isUseBarcodeCard);
            isFieldCustomerPos = getBool("isFieldCustomerPos", isFieldCustomerPos);
            isShowMergeTable = getBool("isShowMergeTable", isShowMergeTable);
            isShowGiftPos = getBool("isShowGiftPos", isShowGiftPos);
            // showNavigation is kept under the key isShowArrowsMoveRecords on both the read and
            // the write side.
            showNavigation = getBool("isShowArrowsMoveRecords", showNavigation);
            isAllowModifyAfterClosed = getBool("isAllowModifyAfterClosed", isAllowModifyAfterClosed);
            isOffersMaterials = getBool("isOffersMaterials", isOffersMaterials);
            isOffersDiscountPos = getBool("isOffersDiscountPos", isOffersDiscountPos);
            isOffersDiscountBill = getBool("isOffersDiscountBill", isOffersDiscountBill);
            isCloseAfterDrawer = getBool("isCloseAfterDrawer", isCloseAfterDrawer);
            isShowOpenDrawer = getBool("isShowOpenDrawer", isShowOpenDrawer);
            isShowButtonPaid = getBool("isShowButtonPaid", isShowButtonPaid);
            isAllowNegativeStocks = getBool("isAllowNegativeStocks", isAllowNegativeStocks);
            isBanningSaleZeroPrice = getBool("isBanningSaleZeroPrice", isBanningSaleZeroPrice);
            isBigScreenSearch = getBool("isBigScreenSearch", isBigScreenSearch);
            isOffersTotalMaterials = getBool("isOffersTotalMaterials", isOffersTotalMaterials);
            isShowAddressCust = getBool("isShowAddressCust", isShowAddressCust);
            isShowCalculatorAfterPrinting = getBool("isShowCalculatorAfterPrinting", isShowCalculatorAfterPrinting);
            isShowCalculatorBank = getBool("isShowCalculatorBank", isShowCalculatorBank);
            isShowCalculatorAfterMaterial = getBool("isShowCalculatorAfterMaterial", isShowCalculatorAfterMaterial);
            isShowPaymentPrint = getBool("isShowPaymentPrint", isShowPaymentPrint);
            isShowTypeBillPrint = getBool("isShowTypeBillPrint", isShowTypeBillPrint);
            isPrintCustBranch = getBool("isPrintCustBranch", isPrintCustBranch);
            isPrintLatinDefault = getBool("isPrintLatinDefault", isPrintLatinDefault);
            isPrintBillServer = getBool("isPrintBillServer", isPrintBillServer);
            isPrintOrdersServer = getBool("isPrintOrdersServer", isPrintOrdersServer);
            isScreenServiceMat = getBool("isScreenServiceMat", isScreenServiceMat);
            isShowClosePos = getBool("isShowClosePos", isShowClosePos);
            isShowPosScreen = getBool("isShowPosScreen", isShowPosScreen);
            isShowBalancesQuick = getBool("isShowBalancesQuick", isShowBalancesQuick);
            isShowManualInventory = getBool("isShowManualInventory", isShowManualInventory);
            isPrintLatinOrderDef = getBool("isPrintLatinOrderDef", isPrintLatinOrderDef);
            indexCustScreen = getInt("indexCustScreen", indexCustScreen);
            indexPriceScreen = getInt("indexPriceScreen", indexPriceScreen);
            // countPrint and, a few lines down, countPrintOrder are raised to 1 when the stored
            // value is 0 or negative, so a stored 0 prints once. saveSettings writes both values
            // as they are, without this bound.
            countPrint = getInt("countPrint", countPrint); if (countPrint<=0) countPrint=1;
            countPrintOrder = getInt("countPrintOrder", countPrintOrder);
            printResolutionA4 = getDouble("printResolutionA4", printResolutionA4);
            printResolutionSticker = getDouble("printResolutionSticker", printResolutionSticker);
            printMaximumPages = getInt("printMaximumPages", printMaximumPages);
            resolutionFontPrint = getDouble("resolutionFontPrint", resolutionFontPrint);
            if (countPrintOrder<=0) countPrintOrder=1;
            groupCountMenu = getInt("groupCountMenu", groupCountMenu);
            materialCountMenu = getInt("materialCountMenu", materialCountMenu);
            screenCountOrder = getInt("screenCountOrder", screenCountOrder);
            isShowGroupsOneScreenMenu = getBool("isShowGroupsOneScreenMenu", isShowGroupsOneScreenMenu);
            groupCount = getInt("groupCount", groupCount);
            materialCount = getInt("materialCount", materialCount);
            isShowGroupsOneScreen = getBool("isShowGroupsOneScreen", isShowGroupsOneScreen);
            maximumRoleSystem2 = getInt("maximumRoleSystem2", maximumRoleSystem2);
            typeRoleSystem = getInt("typeRoleSystem", typeRoleSystem);
            tableCount = getInt("tableCount", tableCount);
            priceCount = getInt("priceCount", priceCount);
            groupHeight = getInt("groupHeight", groupHeight);
            detailsWidth = getInt("detailsWidth", detailsWidth);
            portSQL = getInt("portSQL", portSQL);
            portHosts = getInt("portHosts", portHosts);
            updateTime = getInt("updateTime", updateTime);
            clinicEmail = getStr("clinicEmail", clinicEmail);
            clinicMobile = getStr("clinicMobile", clinicMobile);
            clinicPhone = getStr("clinicPhone", clinicPhone);
            specialization = getStr("specialization", specialization);
            clinicAddress = getStr("clinicAddress", clinicAddress);
            doctorName = getStr("doctorName", doctorName);
            indexScreenFont = getInt("indexScreenFont", indexScreenFont);
            numberMaxBox = getInt("numberMaxBox", numberMaxBox);
            barcodeExample = getStr("barcodeExample", barcodeExample);
            barcodeBegin = getStr("barcodeBegin", barcodeBegin);
            barcodeCode = getInt("barcodeCode", barcodeCode);
            barcodeQty = getInt("barcodeQty", barcodeQty);
            barcodePrice = getInt("barcodePrice", barcodePrice);
            barcodeProprty = getInt("barcodeProprty", barcodeProprty);
            barcodeProprtyColor = getInt("barcodeProprtyColor", barcodeProprtyColor);
            isAutoTextSizePrint = getBool("isAutoTextSizePrint", isAutoTextSizePrint);
            isThermalLineDraw = getBool("isThermalLineDraw", isThermalLineDraw);
            numberAddQty = getDouble("numberAddQty", numberAddQty);
            indexViewRest = getInt("indexViewRest", indexViewRest);
            indexViewBill = getInt("indexViewBill", indexViewBill);
            indexBackup = getInt("indexBackup", indexBackup);
            // The account, parent, part, pattern, printer, showroom and group defaults are GUID
            // strings read with getStrUpper and written by saveSettings with setUserString.
            // bindSetting upper-cases such a field before looking it up among the GUIDs of a
            // setRows spinner.
            accountBox = getStrUpper("accountBox", accountBox);
            accountBank = getStrUpper("accountBank", accountBank);
            accountExpenses = getStrUpper("accountExpenses", accountExpenses);
            accountRevenue = getStrUpper("accountRevenue", accountRevenue);
            partDef = getStrUpper("partDef", partDef);
            // The fallback is parentCustomerDef as it stands before the next line reloads it, not
            // parentCustomerSupplierDef itself. With no stored key, this field therefore takes the
            // customer parent value.
            parentCustomerSupplierDef = getStrUpper("parentCustomerSupplierDef", parentCustomerDef);
            parentCustomerDef = getStrUpper("parentCustomerDef", parentCustomerDef);
            parentSupplierDef = getStrUpper("parentSupplierDef", parentSupplierDef);
            parentEmployeeDef = getStrUpper("parentEmployeeDef", parentEmployeeDef);
            posPatternsDef = getStrUpper("posPatternsDef", posPatternsDef);
            printersDef = getStrUpper("printersDef", printersDef);
            // printerLatinBillsDef falls back to printersDef, which was just read, so without its
            // own key it follows the general printer default.
            printerLatinBillsDef = getStrUpper("printerLatinBillsDef", printersDef);
            printerReportsDef = getStrUpper("printerReportsDef", printerReportsDef);
            printerOrdersDef = getStrUpper("printerOrdersDef", printerOrdersDef);
            showroomsDef = getStrUpper("showroomsDef", showroomsDef);
            groupsPosDef = getStrUpper("groupsPosDef", groupsPosDef);
            patternsStoreIn = getStrUpper("patternsStoreIn", patternsStoreIn);
            patternsStoreOut = getStrUpper("patternsStoreOut", patternsStoreOut);
            patternsReadyProductIn = getStrUpper("patternsReadyProductIn", patternsReadyProductIn);
            patternsRawProductsOut = getStrUpper("patternsRawProductsOut", patternsRawProductsOut);
            showMaxSearch = getInt("showMaxSearch", showMaxSearch);
            qtyDef = getInt("qtyDef", qtyDef);
            isShowImagePOS = getBool("isShowImagePOS", isShowImagePOS);
            isShowImageCard = getBool("isShowImageCard", isShowImageCard);
            isFileMangerOut9 = getBool("isFileMangerOut9", isFileMangerOut9);
            isShowAdditionalBill = getBool("isShowAdditionalBill", isShowAdditionalBill);
            isShowAdditionalBond = getBool("isShowAdditionalBond", isShowAdditionalBond);
            isReduceServerConnection = getBool("isReduceServerConnection", isReduceServerConnection);
            isDefReportToday = getBool("isDefReportToday", isDefReportToday);
            isNotShowGroups = getBool("isNotShowGroups", isNotShowGroups);
            isUsePosRequestsOnly = getBool("isUsePosRequestsOnly", isUsePosRequestsOnly);
            currencyScreen = getStrUpper("currencyScreen", currencyScreen);
            isUseDateServer = getBool("isUseDateServer", isUseDateServer);
            isUseReportServer = getBool("isUseReportServer", isUseReportServer);
            isShowBalanceMainAccount = getBool("isShowBalanceMainAccount", isShowBalanceMainAccount);
            isShowPrivateBillOnlyDelivery = getBool("isShowPrivateBillOnlyDelivery", isShowPrivateBillOnlyDelivery);
            isPrintOrdersDepartments = getBool("isPrintOrdersDepartments", isPrintOrdersDepartments);
            isMatWarehouseHideAcc = getBool("isMatWarehouseHideAcc", isMatWarehouseHideAcc);
            isMatWarehouseHidePos = getBool("isMatWarehouseHidePos", isMatWarehouseHidePos);
            printerBarcodeGUID = getStrUpper("printerBarcodeGUID", printerBarcodeGUID);
            isShowIcon = getBool("isShowIcon", isShowIcon);
            isIconDelete = getBool("isIconDelete", isIconDelete);
            customerMes = getStr("customerMes", customerMes);
            isFavMain = getBool("isFavMain", isFavMain);
            logAutoDefault = getBool("logAutoDefault", logAutoDefault);
            defSearchMaterialPOS = getInt("defSearchMaterialPOS", defSearchMaterialPOS);
            // loadStoreSettings runs inside the same try, so an exception above skips it. On the
            // write side, saveSettings calls saveStoreSettings.
            loadStoreSettings();
        } catch (Exception e) {
            ArbGlobal.addError("Acc328", e);
        }
        // This call is outside the try, so the branch step runs even when reading stopped early on
        // an exception.
        applyBranchSetting();
    }

    // ─── saveLastFastBalance: store last fast-balance value ──────────────────

    public static void saveLastFastBalance(double balance) {
        // Only appType 15 keeps a fast balance, and only while AppHelper.isFastBalanceDisabled is
        // false; otherwise neither the field nor the stored value changes. The value is written
        // with the same fixed GUID argument that loadSettings uses to read lastFastBalance.
        if (PosAppHelper.appType != 15) return;
        if (AppHelper.isFastBalanceDisabled) return;
        lastFastBalance = balance;
        setDoubleForUser("lastFastBalance", balance, "00000000-0000-0000-0000-000000000000");
    }

    public static void saveStylePos(String layoutName, int styleIndex) {
        // One integer is stored per layout name, under stylePos_ followed by the name; for
        // example, layout name main gives the key stylePos_main.
        setInt("stylePos_" + layoutName, styleIndex);
    }

    // ─── Layout sync: save, restore or delete the values of tagged views ─────

    public static void syncLayoutInBackground(BaseActivity activity, int layoutResId, String prefix,
                                              boolean isSave, boolean isDelete) {
        try {
            // The work runs on a new plain thread, so this returns at once and the caller gets no
            // signal when the sync ends. The try here covers only creating and starting the
            // thread; failures during the sync are logged inside syncLayoutById. Control values
            // are read on this background thread, and only the restore setters are posted back to
            // the UI thread.
            new Thread() {
                @Override public void run() {
                    syncLayoutById(activity, layoutResId, prefix, isSave, isDelete);
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc323", e);
        }
    }

    public static void syncLayoutChildren(BaseActivity activity, LinearLayout layout,
                                          String prefix, boolean isSave, boolean isDelete) {
        try {
            // Walks the layout depth first, descending only into LinearLayout children. A tagged
            // control inside any other kind of container is never reached, and a tagged container
            // that is not a LinearLayout matches none of the control types and is left alone.
            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                if (child instanceof LinearLayout) {
                    // The recursive call has its own try, so a failure inside a nested layout
                    // stops only that nested layout, and this loop continues with the next child.
                    syncLayoutChildren(activity, (LinearLayout) child, prefix, isSave, isDelete);
                } else if (child.getTag() != null) {
                    // The key joins prefix and tag with an underscore; for example, prefix report
                    // and tag from give report_from. The cast needs a String tag. Any other tag
                    // type throws, the outer catch logs it, and the remaining children of this
                    // layout are skipped.
                    String key = prefix + "_" + (String) child.getTag();
                    // Delete mode is tested first and overrides isSave. It removes the key of
                    // every tagged leaf, including SearchEditText controls that the save and
                    // restore branches skip.
                    if (isDelete) {
                        ArbGlobal.addMes("Delete Reg: " + key);
                        deleteSetting(key);
                    } else {
                        // The type tests run in this order and the first match wins, so a control
                        // that is an instance of two listed types goes to the earlier branch. Each
                        // restore reads the stored value with the control's current value as
                        // fallback, so a missing key leaves the control as it is. Each setter is
                        // posted with its own try, so one failing control does not stop the
                        // others.
                        if (child instanceof CalendarEdit) {
                            CalendarEdit ce = (CalendarEdit) child;
                            // A CalendarEdit is stored as the string from getDateTime and restored
                            // with setDateTime; a TimeEdit does the same with getTime and setTime.
                            if (isSave) setStr(key, ce.getDateTime());
                            else { String dt = getStr(key, ce.getDateTime()); activity.runOnUiThread(() -> { try { ce.setDateTime(dt);} catch (Exception e) { ArbGlobal.addError("Acc458",e);} }); }
                        } else if (child instanceof TimeEdit) {
                            TimeEdit te = (TimeEdit) child;
                            if (isSave) setStr(key, te.getTime());
                            else { String t = getStr(key, te.getTime()); activity.runOnUiThread(() -> { try { te.setTime(t);} catch (Exception e) { ArbGlobal.addError("Acc458",e);} }); }
                        } else if (child instanceof EventSpinner) {
                            EventSpinner es = (EventSpinner) child;
                            // An EventSpinner is saved as its getIndex position and restored by
                            // passing that position to setSelection.
                            if (isSave) setInt(key, es.getIndex());
                            else { int idx = getInt(key, es.getIndex()); activity.runOnUiThread(() -> { try { es.setSelection(idx);} catch (Exception e) { ArbGlobal.addError("Acc458",e);} }); }
                        } else if (child instanceof SearchEditText) {
                            SearchEditText se = (SearchEditText) child;
                            // When defaultImage is false, this control is neither saved nor
                            // restored; continue moves straight to the next child.
                            if (!se.defaultImage) continue;
                            if (isSave) setStr(key, se.getGUID());
                            else { String guid = getStr(key, se.getGUID()); activity.runOnUiThread(() -> { try { se.setGUID(guid);} catch (Exception e) { ArbGlobal.addError("Acc458",e);} }); }
                        } else if (child instanceof ArbDBEditText) {
                            ArbDBEditText de = (ArbDBEditText) child;
                            if (isSave) setStr(key, de.getStr());
                            else { String s = getStr(key, de.getStr()); activity.runOnUiThread(() -> { try { de.setText(s);} catch (Exception e) { ArbGlobal.addError("Acc458",e);} }); }
                        } else if (child instanceof CheckBox) {
                            CheckBox cb = (CheckBox) child;
                            if (isSave) setBool(key, cb.isChecked());
                            else { boolean b = getBool(key, cb.isChecked()); activity.runOnUiThread(() -> { try { cb.setChecked(b);} catch (Exception e) { ArbGlobal.addError("Acc458",e);} }); }
                        } else if (child instanceof RadioButton) {
                            // A CheckBox and a RadioButton each store only their own checked state
                            // as a boolean under their own tag, so a radio button is saved and
                            // restored alone, not as part of a group.
                            RadioButton rb = (RadioButton) child;
                            if (isSave) setBool(key, rb.isChecked());
                            else { boolean b = getBool(key, rb.isChecked()); activity.runOnUiThread(() -> { try { rb.setChecked(b);} catch (Exception e) { ArbGlobal.addError("Acc458",e);} }); }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc458", e);
        }
    }

    public static void syncLayoutById(BaseActivity activity, int layoutResId, String prefix,
                                      boolean isSave, boolean isDelete) {
        try {
            // The cast requires the resource to be a LinearLayout; any other type throws, which is
            // logged here, and nothing is synced. A missing view gives null, which fails inside
            // syncLayoutChildren and is logged there, and setEndHistory is still posted
            // afterwards.
            LinearLayout layout = (LinearLayout) activity.findViewById(layoutResId);
            syncLayoutChildren(activity, layout, prefix, isSave, isDelete);
            // setEndHistory is posted after the traversal has posted all restore setters.
            // runOnUiThread runs at once when already on the UI thread and otherwise queues in
            // order, so either way it runs after the restored values are in the views.
            activity.runOnUiThread(() -> {
                try { activity.setEndHistory(); } catch (Exception e) { ArbGlobal.addError("Acc458", e); }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc323", e);
        }
    }

    // ─── setDefaultSettings: built-in default values for all settings ────────

    public static void setDefaultSettings() {
        // Overwrites every field listed here with a fixed value, then applies adjustments that
        // depend on the tax region, the connection type and PosAppHelper.appType. Later lines
        // override earlier ones, so the order of the final blocks decides the result. Fields not
        // named here, such as indexLangPrint, keep whatever they held.
        styleIndex = 1;
        // styleIndex defaults to 1, and to 0 for appType 14.
        if (PosAppHelper.appType == 14) styleIndex = 0;

        isUseLatinName = false;
        showLatinName = false;
        isShowLatinScreen = true;
        showCode = true;
        isShowCodeCust = true;
        isUseRightLang = false;
        isAlignRightAuto = true;
        isReportCenter = true;
        isNewAfterAdd = true;
        isNewAfterModified = true;
        isNewAfterPrint = true;
        isShowProcesses = false;
        isUsePriceDistribution = false;
        isKeepScreen = true;
        isShowIcon = true;
        isShowBalanceMainAccount = false;
        isShowPrivateBillOnlyDelivery = false;
        isIconDelete = true;
        isFileMangerOut9 = true;
        isSyncStartup = true;
        isSyncFast = true;
        isUserStatus = false;
        isSaveLocation = false;
        isPrintBoldFont = false;
        isChangePriceTotalAcc = true;
        isChangePriceTotalPos = false;
        resizeCardImages = true;
        isShowAdditionalBill = false;
        isShowAdditionalBond = false;
        isAllowNamesRepeat = false;
        isAllowPhoneRepeat = false;
        isAllowCustNameRepeat = false;
        isShowBillNumber = true;
        isDeleteFinalDB = false;
        isModifiedBillDB = false;
        isCostByWarehouse = false;
        isCostByCostCenter = true;
        isReduceServerConnection = true;
        isThermalLineDraw = false;
        isTrueSetting = false;
        isPrintImageA4 = false;
        isAutoTextSizePrint = false;
        isFormatNumSystem = true;
        isThousandsCommas = false;
        allowImageEdit = false;
        isShowCode = true;
        dataFolders = "Data;";
        currencyScreen = "00000000-0000-0000-0000-000000000000";
        numberAddQty = 1.0;
        maxDaily = 100;
        isPartSizeProperties = false;
        isPartColorProperties = false;
        openTableMaterials1 = "00000000-0000-0000-0000-000000000000";
        openTableMaterials2 = "00000000-0000-0000-0000-000000000000";
        isUseDateServer = true;
        isUseReportServer = true;
        isConsolidateNumberAcc = false;
        isConsolidateNumberBranch = false;
        isDefReportToday = false;
        isUsePrinterEpsonOld = false;
        isUsePrinterSunmiOld = false;
        isShowNameReportSend = true;
        isShowButtonSavePos = true;
        isSortSearchName = false;
        isUseLatinPrintAll = false;
        isUseMarginsPrintAndroid = false;
        isPermanenceHR = false;
        isSearchWindowClosePrompt = false;
        isUploadLogoImagesDB = false;
        isQuestionCloseSearchWindow = true;
        isActivationOptions = false;
        isCloseAfterDeliver = false;
        isForceCostCustAuto = false;
        isUseBranchNamePrint = false;
        isFavMain = false;
        logAutoDefault = false;
        isShowPrice = true;
        isShowQty = false;
        isShowHost = true;
        isPrintPreview = true;
        isScreenServiceMat = true;
        isShowClosePos = false;
        colorScreenLCD = 65280;
        limitAmountAlert2 = 0.0;
        isShowPosScreen = true;
        isAutoBackup = true;
        isZipBackup = false;
        isUseWhatsappBusiness = false;
        isMemoryBackup = false;
        isDriveBackup = false;
        isOneBackup = false;
        isOfflineBackup = false;
        isMatWarehouseAuto = false;
        isMatWarehouseHide = false;
        isMatWarehouseHideAcc = false;
        isMatWarehouseHidePos = false;
        isMatWarehouseWarning = false;
        isAccumulationMaterial = true;
        isAccumulationMaterialInPrinter = false;
        isShowGroupsOneScreen = false;
        isShowGroupsOneScreenMenu = true;
        isShowBalancesQuick = true;
        isShowManualInventory = false;
        lockAll = false;
        isGiftTaxtPrint = false;
        isPrintLatinOrderDef = false;
        isManufacturedMaterial = false;
        isUseUnityOneSales = true;
        accEndPeriodInventory = "95124C29-8EF8-462B-8A56-5540646CA31F";
        accLastTimeGoods = "280C65EE-D462-45F1-A169-5F4AD3ED9210";
        indexCustScreen = 0;
        indexPriceScreen = 6;
        // fiscalYearStart and lockDate both start from getYearStartDate. The end date below is
        // built with the same literal-pattern method.
        fiscalYearStart = getYearStartDate();
        // Default closing date is December 31 of the current year
        String yearEndDate;
        try {
            Date date = new Date();
            // Only yyyy is a pattern letter, so the current year Y yields Y-12-31; on failure, the
            // catch logs the error and uses a fixed literal instead.
            yearEndDate = new SimpleDateFormat("yyyy-12-31", Locale.US).format(date);
        } catch (Exception e) {
            ArbGlobal.addError("Acc326", e);
            yearEndDate = "2021-12-31";
        }
        fiscalYearEnd = yearEndDate;
        lockDate = getYearStartDate();
        lockLevel = 0;
        lockType = 0;
        portSQL = 3309;
        portHosts = 2528;
        indexManufactureCast = -1;
        groupCount = 5;
        materialCount = 4;
        materialCountMenu = 3;
        screenCountOrder = 3;
        groupCountMenu = 2;
        maximumRoleSystem2 = 11;
        typeRoleSystem = 0;
        tableCount = 5;
        priceCount = 4;
        groupHeight = 10;
        detailsWidth = 10;
        roundPriceMaterialPos = 0.0;
        roundPriceMaterialOtherCurrencyPos = 0.0;
        lastFastBalance = 0.0;
        maxActBalance = 2500.0;
        maxActDay = 35;
        lastActDay = 0;
        isActHideTransfer = false;
        indexViewRest = 4;
        indexViewBill = 1;
        decimalNumberPrice = 2;
        decimalNumberQty = 3;
        showUnityCount = 3;
        showMaxSearch = 100;
        qtyDef = 1;
        phoneLengthDef = 0;
        defSearchMaterialPOS = 1;
        startMonthBackup = 0;
        printerBarcodeGUID = "00000000-0000-0000-0000-000000000000";
        countAdditionalCode = 2;
        countCodeMaterials = 2;
        isShowUnitySearch = false;
        indexPrintQrType = 3;
        countPrint = 1;
        countPrintOrder = 1;
        printResolutionA4 = 1.5;
        printResolutionSticker = 2.0;
        printMaximumPages = 10;
        resolutionFontPrint = 1.0;
        roundPrint = 0.0;
        accountBox = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
        accountBank = "35FEBB40-3C8C-4128-B25F-57DA55DB125A";
        accountExpenses = "00000000-0000-0000-0000-000000000000";
        accountRevenue = "00000000-0000-0000-0000-000000000000";
        posPatternsDef = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
        assemblePosDef = "9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2";
        disassemblyPosDef = "9DC8CE8C-9377-9CD9-B2DD-88FD3D813CF3";
        printersDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
        printerLatinBillsDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
        printerReportsDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
        printerOrdersDef = "00000000-0000-0000-0000-000000000000";
        showroomsDef = "00000000-0000-0000-0000-000000000000";
        groupsPosDef = "00000000-0000-0000-0000-000000000000";
        parentCustomerSupplierDef = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
        parentCustomerDef = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
        parentSupplierDef = "1A1C59D1-7CED-409A-87F6-FA7580CADADB";
        parentEmployeeDef = "EFBA7AFC-7FAC-47DA-8AEC-4A2FD5489C48";
        companyInfoGUID = "8A17E273-2DB1-44A6-BEB7-66318D4F9A39";
        partDef = "00000000-0000-0000-0000-000000000000";
        patternsReadyProductIn = "8DC7CE8C-5279-5CD9-B2DD-89FD4D713CF2";
        patternsRawProductsOut = "8DC7CE8C-527A-5CD9-B2DD-89FD4D713CF2";
        patternsStoreIn = "8DC7CE8C-5277-5CD9-B2DD-89FD4D713CF2";
        patternsStoreOut = "8DC7CE8C-5278-5CD9-B2DD-89FD4D713CF2";
        isPrintBill = true;
        isSaveDatePrinting = true;
        isSavePrint = false;
        isUseSpecialDesignDeliveryBill = true;
        isExchangeMaterialsPOS = false;
        isIncludeQtyBalancePOS = true;
        indexPrintFont = 0;
        indexScreenFont = 0;
        timerScreenSaver = 10;
        isActiveCallLog = false;
        isSaveCallLog = false;
        isShowCallLog = false;
        typeMatTaxSa25 = 0;
        isTestPrintersStartup = false;
        isPrintBalanceCust = true;
        isPrintBalanceOffline = false;
        isPrintBalanceAcc = true;
        isUseBranchNumber = false;
        isPrintRemoteSystem = false;
        isPrintOrdersDepartments = false;
        isAllowModifyAfterPrinting = false;
        isSaveOrdersQuickly = true;
        isShowTotalNet = true;
        isBigScreenSearch = false;
        isSaveOrdersAdministrator = true;
        isSaveOrdersPassword = false;
        isChangeTables = true;
        isUseBarcodeCard = false;
        isFieldCustomerPos = true;
        isShowMergeTable = true;
        isShowGiftPos = true;
        isAllowModifyAfterClosed = true;
        isOffersMaterials = false;
        isCloseAfterDrawer = false;
        isOffersDiscountPos = false;
        isOffersDiscountBill = false;
        isAccountSaveBill = true;
        isShowOpenDrawer = false;
        isShowButtonPaid = false;
        isAllowNegativeStocks = false;
        isBanningSaleZeroPrice = false;
        isOffersTotalMaterials = false;
        isOffersMoreMats = false;
        isOffersShowUnity = false;
        isShowAddressCust = false;
        isConsolidateNumberPOS = true;
        isConsolidateNumDayPOS = true;
        isConsolidateTypePOS = true;
        isConsolidateTypeAcc = false;
        isShowPayCreditCard = false;
        isShowPayGiftCard = false;
        isShowPayPaypal = false;
        isImposeTaxCardMaterial = false;
        isMatWorthlessWarning = false;
        isShowImagePOS = true;
        isShowImageCard = true;
        isRestartNumberDay = false;
        isQuickPriceTotal = true;
        isNotShowGroups = false;
        isUsePosRequestsOnly = false;
        isShowCalculatorAfterPrinting = false;
        isShowCalculatorBank = false;
        isShowCalculatorAfterMaterial = false;
        isShowPaymentPrint = false;
        isShowTypeBillPrint = false;
        isPrintBillServer = false;
        isPrintCustBranch = false;
        isPrintLatinDefault = false;
        isUsePriceLastCardReport = true;
        isUsePriceLastCardCost = false;
        isTableTransferPrint = false;
        isPrintOrdersServer = true;
        isPartPos = true;
        partPosType = 1;
        isPartCurrency = false;
        isPartCostCenter = false;
        isPartHR = false;
        isPartEMR = false;
        isPartAppointments = false;
        updateTime = 30;
        clinicEmail = "";
        clinicMobile = "";
        clinicPhone = "";
        specialization = "";
        clinicAddress = "";
        doctorName = "";
        customerMes = "";
        indexBackup = 0;
        mergeTime = "00:00";
        barcodeExample = "";
        barcodeBegin = "";
        barcodeCode = 0;
        barcodeQty = 0;
        barcodePrice = 0;
        barcodeProprty = 0;
        barcodeProprtyColor = 0;
        isUsePartialTranslations = false;

        // Tax region type 3 gets indexPrintQrType 4 instead of 3, a limitAmountAlert2 of 1000000
        // and isImposeTaxCardMaterial turned on. Every other region instead turns isModifiedBillDB
        // on and keeps limitAmountAlert2 at 0.
        if (AppHelper.getTaxRegionType(false) == 3) {
            indexPrintQrType = 4;
            limitAmountAlert2 = 1000000.0;
            isImposeTaxCardMaterial = true;
        } else {
            isModifiedBillDB = true;
        }

        // These three lines replace the fixed values assigned above. isKeepScreen comes from
        // AppHelper.isKeepScreenDefault. isAutoBackup and isShowProcesses are opposites tied to
        // the connection type: SQLite2 turns auto backup on and hides processes, and any other
        // type does the reverse.
        isKeepScreen = AppHelper.isKeepScreenDefault();
        isAutoBackup = AppHelper.connection.type == ArbSQLClass.TypeSQL.SQLite2;
        isShowProcesses = AppHelper.connection.type != ArbSQLClass.TypeSQL.SQLite2;

        int appType = PosAppHelper.appType;
        // appType decides several defaults: isMatWarehouseAuto for 12 and 13, no print preview for
        // 2, 3, 5 and 14, quick order saving only for 2, 3 and 5, and showUnityCount 1 instead of
        // 3 for 11, 13 and 14. partPosType is set to 1 here for every type except 12 and 13, which
        // are set to 0 a few lines down.
        isMatWarehouseAuto = appType == 12 || appType == 13;
        isPrintPreview = appType != 2 && appType != 3 && appType != 5 && appType != 14;
        isSaveOrdersQuickly = appType == 2 || appType == 3 || appType == 5;
        if (appType != 12 && appType != 13) partPosType = 1;
        if (appType == 13 || appType == 11 || appType == 14) showUnityCount = 1;

        // Replaces the earlier true: orders print through the server unless the connection is
        // SQLite2, MySQL or Web.
        isPrintOrdersServer = AppHelper.connection.type != ArbSQLClass.TypeSQL.SQLite2
                && AppHelper.connection.type != ArbSQLClass.TypeSQL.MySQL
                && AppHelper.connection.type != ArbSQLClass.TypeSQL.Web;

        // Holds the same value as before. The block that follows sets numberMaxBox only for the
        // listed types: 0 for 12, 13 and 14, 25 for 4, and 50 for 2, 3 and 5. Any other type keeps
        // the value numberMaxBox already had.
        appType = PosAppHelper.appType;
        if (appType == 12 || appType == 13) { isPartPos = false; partPosType = 0; numberMaxBox = 0; }
        if (appType == 14) { isPartPos = false; numberMaxBox = 0; isShowCalculatorAfterPrinting = true; showCode = false; isShowCode = false; }
        if (appType == 4) { numberMaxBox = 25; isShowCode = false; }
        if (appType == 5) numberMaxBox = 50;
        if (appType == 2) numberMaxBox = 50;
        if (appType == 3) numberMaxBox = 50;
        // appType 6 also lowers groupCount to 3 and forces isKeepScreen on, overriding
        // isKeepScreenDefault. Types 9 and 10 set isShowPrice, which is already true from above.
        if (appType == 6) { isShowPrice = true; groupCount = 3; isKeepScreen = true; }
        if (appType == 9) isShowPrice = true;
        if (appType == 10) isShowPrice = true;
        // This line comes last, so an MSSQL connection turns isMatWarehouseAuto on whatever
        // appType chose, and turns off printing of customer and account balances. Example: appType
        // 2 on MSSQL ends with isMatWarehouseAuto true, although the appType rule had set it
        // false.
        if (AppHelper.connection.type == ArbSQLClass.TypeSQL.MSSQL) { isMatWarehouseAuto = true; isPrintBalanceCust = false; isPrintBalanceAcc = false; }
    }

    // ─── applyBranchSetting ───────────────────────────────────────────────────

    public static void applyBranchSetting() {
        ArbGlobal.addMes("startSettingBranch:00");
        int appType = PosAppHelper.appType;
        // Runs only for appType 2, 3, 5, 6, 8 and 9, and only when AppHelper.hostGuid differs from
        // the fixed GUID literal; otherwise it returns without reading branchDef.
        if (appType != 2 && appType != 5 && appType != 3
                && appType != 6 && appType != 8 && appType != 9) return;
        if (AppHelper.hostGuid.equals("00000000-0000-0000-0000-000000000000")) return;

        try {
            // When branchDef differs from the fixed GUID literal, the Hosts row of this host gets
            // that value as BranchGUID. The key is then written back to the literal, so the next
            // call does nothing, and the current user's branchGuid takes the same value. If
            // execSQL throws, neither the key nor the user's branch changes, so a later call tries
            // again.
            String guid = getStrUpper("branchDef", "00000000-0000-0000-0000-000000000000");
            ArbGlobal.addMes("branchGUID:" + guid);
            if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
                ArbGlobal.addMes("update Hosts set BranchGUID = '" + guid + "' where GUID = '" + AppHelper.hostGuid + "'");
                // Both GUIDs are placed inside quotes in the statement text. The same text is
                // logged just before, so the log shows exactly what ran.
                AppHelper.getSqlDatabase().execSQL("update Hosts set BranchGUID = '" + guid + "' where GUID = '" + AppHelper.hostGuid + "'");
                setUserString("branchDef", "00000000-0000-0000-0000-000000000000");
                PosAppHelper.currentUser.branchGuid = guid;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc328", e);
        }
    }

    public final void finishWithChangeSetting() {
        // Lets AppContext.current react through changeSetting, then closes through super.finish,
        // which skips the confirmation dialog of the overridden finish.
        AppContext.current.changeSetting();
        super.finish();
    }

    // ─── Finish with confirmation dialog ────────────────────────────────────

    @Override
    public final void finish() {
        // With no database, the activity closes at once without the dialog.
        if (AppHelper.getSqlDatabase() == null) {
            super.finish();
            return;
        }
        try {
            // Back and outside touches cannot dismiss the dialog, so OK, Cancel and No are the
            // only ways out. OK without the setting permission shows a message and closes through
            // finishWithChangeSetting, which does not call saveSettings. With the permission, a
            // progress dialog stays up while ReloadThread runs with this activity and that dialog.
            // Cancel leaves the activity open, and No closes it through quit.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.meg_want_save_changes));
            builder.setCancelable(false);
            builder.setPositiveButton(getLang(R.string.acc_ok), (dialog, which) -> {
                if (!PosAppHelper.canView("setting")) {
                    AppHelper.showMessage(R.string.mes_you_permission_modification);
                    finishWithChangeSetting();
                } else {
                    ProgressDialog pd = ProgressDialog.show(this, "",
                            getLang(R.string.meg_save_please_wait), true);
                    new ReloadThread(this, pd).start();
                }
            });
            builder.setNeutralButton(getLang(R.string.cancel), new CancelClickListener());
            builder.setNegativeButton(getLang(R.string.acc_no), (dialog, which) -> quit());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc458", e);
        }
    }

    // ─── quit ───────────────────────────────────────────────────────────────

    @Override
    public final boolean quit() {
        // Closes directly through super.finish, skipping the dialog of the overridden finish, and
        // returns true.
        super.finish();
        return true;
    }

    // ─── saveSettings: persist all settings ──────────────────────────────────

    public final void saveSettings() {
        // Writes the fields back under the keys and scopes that loadSettings and loadUserSettings
        // read them with. Plain setters serve values read by plain getters, setUserString serves
        // GUIDs read by getStrUpper, setXForUser with the fixed GUID serves values read that way,
        // and setGlobalString serves the global strings. saveSetting covers the fiscal and lock
        // dates and mergeTime.
        setInt("styleIndex", styleIndex);
        setInt("indexLangUser", indexLangUser);
        setBool("isUseLatinName", isUseLatinName);
        setBool("isUseRightLang", isUseRightLang);
        setBool("isAlignRightAuto", isAlignRightAuto);
        setBool("isReportCenter", isReportCenter);
        setBool("isFormatNumSystem", isFormatNumSystem);
        setBool("isThousandsCommas", isThousandsCommas);
        setBool("isUseWhatsappBusiness", isUseWhatsappBusiness);
        setBool("isShowCode", isShowCode);
        setBool("isNewAfterAdd", isNewAfterAdd);
        setBool("isNewAfterModified", isNewAfterModified);
        setBool("isNewAfterPrint", isNewAfterPrint);
        setBool("isShowProcesses", isShowProcesses);
        setBool("isUsePriceDistribution", isUsePriceDistribution);
        setBool("isShowButtonSavePos", isShowButtonSavePos);
        setBool("isKeepScreen", isKeepScreen);
        setBool("isSyncStartup2", isSyncStartup);
        setBool("isSyncFast", isSyncFast);
        setBool("isSaveLocation", isSaveLocation);
        setBool("isCloseAfterDeliver", isCloseAfterDeliver);
        setBool("isPrintBoldFont", isPrintBoldFont);
        setBool("isUseLatinPrintAll", isUseLatinPrintAll);
        setBool("isSortSearchName", isSortSearchName);
        setBool("isQuestionCloseSearchWindow", isQuestionCloseSearchWindow);
        setInt("defSearchMaterialPOS", defSearchMaterialPOS);
        setBool("isShowPrice", isShowPrice);
        setBool("isShowQty", isShowQty);
        setBool("isShowHost", isShowHost);
        setBool("isPrintPreview", isPrintPreview);
        setBool("isPrintBill", isPrintBill);
        setBool("isSaveDatePrinting", isSaveDatePrinting);
        setBool("isAccumulationMaterial", isAccumulationMaterial);
        setBool("isTestPrintersStartup", isTestPrintersStartup);
        setBool("isActiveCallLog", isActiveCallLog);
        setBool("isSaveCallLog", isSaveCallLog);
        setBool("isShowCallLog", isShowCallLog);
        setBool("isPrintBalanceCust", isPrintBalanceCust);
        setBool("isPrintBalanceAcc", isPrintBalanceAcc);
        setBool("isPrintBalanceOffline", isPrintBalanceOffline);
        setBool("isPrintRemoteSystem", isPrintRemoteSystem);
        setBool("isAllowModifyAfterPrinting", isAllowModifyAfterPrinting);
        setBool("isSaveOrdersQuickly", isSaveOrdersQuickly);
        setBool("isShowUnitySearch", isShowUnitySearch);
        setBool("isSaveOrdersAdministrator", isSaveOrdersAdministrator);
        setBool("isSaveOrdersPassword", isSaveOrdersPassword);
        setBool("isChangeTables", isChangeTables);
        setBool("isUseBarcodeCard", isUseBarcodeCard);
        setBool("isFieldCustomerPos", isFieldCustomerPos);
        setBool("isShowMergeTable", isShowMergeTable);
        setBool("isShowGiftPos", isShowGiftPos);
        setBool("isShowArrowsMoveRecords", showNavigation);
        setBool("isAllowModifyAfterClosed", isAllowModifyAfterClosed);
        setBool("isOffersMaterials", isOffersMaterials);
        setBool("isOffersDiscountPos", isOffersDiscountPos);
        setBool("isOffersDiscountBill", isOffersDiscountBill);
        setBool("isCloseAfterDrawer", isCloseAfterDrawer);
        setBool("isShowOpenDrawer", isShowOpenDrawer);
        setBool("isShowButtonPaid", isShowButtonPaid);
        setBool("isAllowNegativeStocks", isAllowNegativeStocks);
        setBool("isBanningSaleZeroPrice", isBanningSaleZeroPrice);
        setBool("isBigScreenSearch", isBigScreenSearch);
        setBool("isQuestionCloseSearchWindow", isQuestionCloseSearchWindow);
        setBool("isOffersTotalMaterials", isOffersTotalMaterials);
        setBool("isShowAddressCust", isShowAddressCust);
        setBool("isShowCalculatorAfterPrinting", isShowCalculatorAfterPrinting);
        setBool("isShowCalculatorBank", isShowCalculatorBank);
        setBool("isShowCalculatorAfterMaterial", isShowCalculatorAfterMaterial);
        setBool("isShowPaymentPrint", isShowPaymentPrint);
        setBool("isShowTypeBillPrint", isShowTypeBillPrint);
        setBool("isPrintCustBranch", isPrintCustBranch);
        setBool("isPrintLatinDefault", isPrintLatinDefault);
        setBool("isPrintBillServer", isPrintBillServer);
        setBool("isPrintOrdersServer", isPrintOrdersServer);
        setBool("isScreenServiceMat", isScreenServiceMat);
        setBool("isShowClosePos", isShowClosePos);
        setBool("isShowPosScreen", isShowPosScreen);
        setBool("isShowGroupsOneScreen", isShowGroupsOneScreen);
        setBool("isShowGroupsOneScreenMenu", isShowGroupsOneScreenMenu);
        setBool("isShowBalancesQuick", isShowBalancesQuick);
        setBool("isShowManualInventory", isShowManualInventory);
        setBool("isPrintLatinOrderDef", isPrintLatinOrderDef);
        setInt("indexCustScreen", indexCustScreen);
        setInt("indexPriceScreen", indexPriceScreen);
        setInt("countPrint", countPrint);
        setInt("countPrintOrder", countPrintOrder);
        setDouble("printResolutionA4", printResolutionA4);
        setDouble("printResolutionSticker", printResolutionSticker);
        setInt("printMaximumPages", printMaximumPages);
        setDouble("resolutionFontPrint", resolutionFontPrint);
        setInt("groupCount", groupCount);
        setInt("materialCount", materialCount);
        setInt("groupCountMenu", groupCountMenu);
        setInt("materialCountMenu", materialCountMenu);
        setInt("screenCountOrder", screenCountOrder);
        setInt("maximumRoleSystem2", maximumRoleSystem2);
        setInt("typeRoleSystem", typeRoleSystem);
        setInt("tableCount", tableCount);
        setInt("priceCount", priceCount);
        setInt("groupHeight", groupHeight);
        setInt("detailsWidth", detailsWidth);
        setInt("portSQL", portSQL);
        setInt("portHosts", portHosts);
        setInt("updateTime", updateTime);
        setStr("clinicEmail", clinicEmail);
        setStr("clinicMobile", clinicMobile);
        setStr("clinicPhone", clinicPhone);
        setStr("specialization", specialization);
        setStr("clinicAddress", clinicAddress);
        setStr("doctorName", doctorName);
        setInt("indexScreenFont", indexScreenFont);
        setInt("numberMaxBox", numberMaxBox);
        setDouble("numberAddQty", numberAddQty);
        setBool("isThermalLineDraw", isThermalLineDraw);
        setBool("isAutoTextSizePrint", isAutoTextSizePrint);
        setStr("barcodeExample", barcodeExample);
        setStr("barcodeBegin", barcodeBegin);
        setInt("barcodeCode", barcodeCode);
        setInt("barcodeQty", barcodeQty);
        setInt("barcodePrice", barcodePrice);
        setInt("barcodeProprty", barcodeProprty);
        setInt("barcodeProprtyColor", barcodeProprtyColor);
        setUserString("accountBox", accountBox);
        setUserString("accountBank", accountBank);
        setUserString("accountExpenses", accountExpenses);
        setUserString("accountRevenue", accountRevenue);
        setUserString("partDef", partDef);
        setUserString("parentCustomerSupplierDef", parentCustomerSupplierDef);
        setUserString("parentCustomerDef", parentCustomerDef);
        setUserString("parentSupplierDef", parentSupplierDef);
        setUserString("parentEmployeeDef", parentEmployeeDef);
        setUserString("posPatternsDef", posPatternsDef);
        setUserString("printersDef", printersDef);
        setUserString("printerLatinBillsDef", printerLatinBillsDef);
        setUserString("printerReportsDef", printerReportsDef);
        setUserString("printerOrdersDef", printerOrdersDef);
        setUserString("showroomsDef", showroomsDef);
        setUserString("groupsPosDef", groupsPosDef);
        setUserString("patternsStoreIn", patternsStoreIn);
        setUserString("patternsStoreOut", patternsStoreOut);
        setUserString("patternsReadyProductIn", patternsReadyProductIn);
        setUserString("patternsRawProductsOut", patternsRawProductsOut);
        setInt("showMaxSearch", showMaxSearch);
        setInt("qtyDef", qtyDef);
        setBool("isShowImagePOS", isShowImagePOS);
        setBool("isShowImageCard", isShowImageCard);
        setBool("isFileMangerOut9", isFileMangerOut9);
        setBool("isShowAdditionalBill", isShowAdditionalBill);
        setBool("isShowAdditionalBond", isShowAdditionalBond);
        setBool("isReduceServerConnection", isReduceServerConnection);
        setBool("isDefReportToday", isDefReportToday);
        setBool("isNotShowGroups", isNotShowGroups);
        setBool("isUsePosRequestsOnly", isUsePosRequestsOnly);
        setBool("isUseDateServer", isUseDateServer);
        setBool("isUseReportServer", isUseReportServer);
        setBool("isShowBalanceMainAccount", isShowBalanceMainAccount);
        setBool("isShowPrivateBillOnlyDelivery", isShowPrivateBillOnlyDelivery);
        setStr("customerMes", customerMes);
        setBool("isFavMain", isFavMain);
        setBool("logAutoDefault", logAutoDefault);
        setBoolForUser("isLockFiscalYear", lockAll, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isChangePriceTotalAcc", isChangePriceTotalAcc, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isChangePriceTotalPos", isChangePriceTotalPos, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUseMarginsPrintAndroid", isUseMarginsPrintAndroid, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowBillNumber", isShowBillNumber, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isOffersMoreMats", isOffersMoreMats, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isOffersShowUnity", isOffersShowUnity, "00000000-0000-0000-0000-000000000000");
        setIntForUser("startMonthBackup", startMonthBackup, "00000000-0000-0000-0000-000000000000");
        setIntForUser("countAdditionalCode", countAdditionalCode, "00000000-0000-0000-0000-000000000000");
        setIntForUser("countCodeMaterials", countCodeMaterials, "00000000-0000-0000-0000-000000000000");
        setIntForUser("indexPrintQrType", indexPrintQrType, "00000000-0000-0000-0000-000000000000");
        setIntForUser("phoneLengthDef", phoneLengthDef, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isQuickPriceTotal", isQuickPriceTotal, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUseBranchNamePrint", isUseBranchNamePrint, "00000000-0000-0000-0000-000000000000");
        setIntForUser("indexLangPrint", indexLangPrint, "00000000-0000-0000-0000-000000000000");
        setIntForUser("indexLangPrinter", indexLangPrinter, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isAutoBackup", isAutoBackup, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isZipBackup", isZipBackup, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isMemoryBackup", isMemoryBackup, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isExchangeMaterialsPOS", isExchangeMaterialsPOS, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isIncludeQtyBalancePOS", isIncludeQtyBalancePOS, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isAccumulationMaterialInPrinter", isAccumulationMaterialInPrinter, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUsePriceLastCardReport", isUsePriceLastCardReport, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUsePriceLastCardCost", isUsePriceLastCardCost, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isTableTransferPrint", isTableTransferPrint, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUseBranchNumber", isUseBranchNumber, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPartSizeProperties", isPartSizeProperties, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPartColorProperties", isPartColorProperties, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isDriveBackup", isDriveBackup, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isOneBackup", isOneBackup, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isOfflineBackup", isOfflineBackup, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isMatWarehouseAuto", isMatWarehouseAuto, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isMatWarehouseHide", isMatWarehouseHide, "00000000-0000-0000-0000-000000000000");
        // The Acc and Pos warehouse flags use plain keys, while isMatWarehouseHide and
        // isMatWarehouseWarning go through the fixed-GUID variant, matching how each is read.
        setBool("isMatWarehouseHideAcc", isMatWarehouseHideAcc);
        setBool("isMatWarehouseHidePos", isMatWarehouseHidePos);
        setBoolForUser("isMatWarehouseWarning", isMatWarehouseWarning, "00000000-0000-0000-0000-000000000000");
        setIntForUser("decimalNumberPrice", decimalNumberPrice, "00000000-0000-0000-0000-000000000000");
        setIntForUser("decimalNumberQty", decimalNumberQty, "00000000-0000-0000-0000-000000000000");
        setIntForUser("showUnityCount", showUnityCount, "00000000-0000-0000-0000-000000000000");
        setGlobalString("openTableMaterials1", openTableMaterials1);
        setGlobalString("openTableMaterials2", openTableMaterials2);
        setGlobalString("assemblePosDef", assemblePosDef);
        setGlobalString("disassemblyPosDef", disassemblyPosDef);
        setIntForUser("indexPrintFont", indexPrintFont, "00000000-0000-0000-0000-000000000000");
        setIntForUser("timerScreenSaver", timerScreenSaver, "00000000-0000-0000-0000-000000000000");
        setDoubleForUser("limitAmountAlert2", limitAmountAlert2, "00000000-0000-0000-0000-000000000000");
        setUserString("printerBarcodeGUID", printerBarcodeGUID);
        setBool("isShowIcon", isShowIcon);
        setBool("isIconDelete", isIconDelete);
        setUserString("currencyScreen", currencyScreen);
        setBoolForUser("isUseSpecialDesignDeliveryBill", isUseSpecialDesignDeliveryBill, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPrintBillByGroupsPos", isPrintBillByGroupsPos, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isSavePrint", isSavePrint, "00000000-0000-0000-0000-000000000000");
        saveSetting("beginningDate", fiscalYearStart, "00000000-0000-0000-0000-000000000000");
        saveSetting("closingDate", fiscalYearEnd, "00000000-0000-0000-0000-000000000000");
        saveSetting("freezeDate", lockDate, "00000000-0000-0000-0000-000000000000");
        setIntForUser("typeFreeze", lockLevel, "00000000-0000-0000-0000-000000000000");
        setIntForUser("policyFreeze", lockType, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowLatinName", showLatinName, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowLatinScreen", isShowLatinScreen, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowCodeCard", showCode, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowCodeCust", isShowCodeCust, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("true", isTrueSetting, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPrintImageA4", isPrintImageA4, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isAccountSaveBill", isAccountSaveBill, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isSaveImageMSSQL", allowImageEdit, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isAutoSizeImage", resizeCardImages, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isConsolidateNumberPOS", isConsolidateNumberPOS, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isConsolidateNumDayPOS", isConsolidateNumDayPOS, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isConsolidateTypePOS", isConsolidateTypePOS, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isConsolidateTypeAcc", isConsolidateTypeAcc, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowPayCreditCard", isShowPayCreditCard, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowPayGiftCard", isShowPayGiftCard, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowPayPaypal", isShowPayPaypal, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isImposeTaxCardMaterial", isImposeTaxCardMaterial, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isMatWorthlessWarning", isMatWorthlessWarning, "00000000-0000-0000-0000-000000000000");
        setIntForUser("typeMatTaxSa25", typeMatTaxSa25, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPartPos", isPartPos, "00000000-0000-0000-0000-000000000000");
        // Both the boolean isPartRestaurant and the integer partPosType are written. loadSettings
        // reads the boolean first and the integer second, so it gets the same result either way.
        setBoolForUser("isPartRestaurant", partPosType == 1, "00000000-0000-0000-0000-000000000000");
        setIntForUser("partPosType", partPosType, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPartCurrency", isPartCurrency, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPartCostCenter", isPartCostCenter, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPartHR", isPartHR, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPartEMR", isPartEMR, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPartAppointments", isPartAppointments, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isGiftTaxtPrint", isGiftTaxtPrint, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUserStatus", isUserStatus, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUsePartialTranslations", isUsePartialTranslations, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowTotalNet", isShowTotalNet, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isRestartNumberDay", isRestartNumberDay, "00000000-0000-0000-0000-000000000000");
        setBool("isPrintOrdersDepartments", isPrintOrdersDepartments);
        setDoubleForUser("roundPrint", roundPrint, "00000000-0000-0000-0000-000000000000");
        setIntForUser("indexManufactureCast", indexManufactureCast, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isManufacturedMaterial", isManufacturedMaterial, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUseUnityOneSales", isUseUnityOneSales, "00000000-0000-0000-0000-000000000000");
        setGlobalString("companyInfoGUID", companyInfoGUID);
        setGlobalString("accEndPeriodInventory", accEndPeriodInventory);
        setGlobalString("accLastTimeGoods", accLastTimeGoods);
        setBoolForUser("isAllowNamesRepeat", isAllowNamesRepeat, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isAllowPhoneRepeat", isAllowPhoneRepeat, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isAllowCustNameRepeat", isAllowCustNameRepeat, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isPermanenceHR", isPermanenceHR, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUploadLogoImagesDB", isUploadLogoImagesDB, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUsePrinterEpsonOld", isUsePrinterEpsonOld, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isUsePrinterSunmiOld", isUsePrinterSunmiOld, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isShowNameReportSend", isShowNameReportSend, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isConsolidateNumberAcc", isConsolidateNumberAcc, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isConsolidateNumberBranch", isConsolidateNumberBranch, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isDeleteFinalDB", isDeleteFinalDB, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isModifiedBillDB", isModifiedBillDB, "00000000-0000-0000-0000-000000000000");
        setInt("indexViewRest", indexViewRest);
        setInt("indexViewBill", indexViewBill);
        setDoubleForUser("roundPriceMaterialPos", roundPriceMaterialPos, "00000000-0000-0000-0000-000000000000");
        setDoubleForUser("roundPriceMaterialOtherCurrencyPos", roundPriceMaterialOtherCurrencyPos, "00000000-0000-0000-0000-000000000000");
        setDoubleForUser("lastFastBalance", lastFastBalance, "00000000-0000-0000-0000-000000000000");
        setDoubleForUser("maxActBalance", maxActBalance, "00000000-0000-0000-0000-000000000000");
        setIntForUser("maxActDay", maxActDay, "00000000-0000-0000-0000-000000000000");
        setIntForUser("lastActDay", lastActDay, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isActHideTransfer", isActHideTransfer, "00000000-0000-0000-0000-000000000000");
        saveSetting("mergeTime", mergeTime, "00000000-0000-0000-0000-000000000000");
        // Same lower bound of 25 as on load, applied to the field itself before it is written, so
        // a value below 25 typed on the screen ends up as 25 both in memory and in the store.
        if (maxDaily < 25) maxDaily = 25;
        setIntForUser("maxDaily", maxDaily, "00000000-0000-0000-0000-000000000000");
        // Read by loadSettings / loadUserSettings under the same keys and scopes.
        setIntForUser("colorScreenLCD", colorScreenLCD, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isCostByWarehouse", isCostByWarehouse, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isCostByCostCenter", isCostByCostCenter, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isForceCostCustAuto", isForceCostCustAuto, "00000000-0000-0000-0000-000000000000");
        setBoolForUser("isActivationOptions", isActivationOptions, "00000000-0000-0000-0000-000000000000");
        setInt("indexBackup", indexBackup);
        // The store-specific values are written last among the settings, savePreferences runs
        // after every write, and the message appears only then. An exception from any setter ends
        // the method before the message is shown.
        saveStoreSettings();

        savePreferences();
        AppHelper.showMessage(R.string.meg_save_setting);
    }

    /**
     * Has an empty body, so calling it has no effect in this class.
     */
    public void onSettingsSaved() {}

    // ─── Controls bound to settings ───────────────────────────────────────────────

    /**
     * Binds every control under root whose tag names a setting, that is a public static field of
     * this class or of SettingsStore / AppSettings: a CheckBox to a boolean, an EditText to an int,
     * a double or a String, a Spinner to an int (the position chosen) or, filled by setRows, to a
     * String (the GUID of the row chosen). The control shows the setting and writes each change
     * back to it; saveSettings stores it. A Spinner gets its labels (setChoices, setRows) before
     * this runs.
     */
    public void bindSettings(View root) {
        try {
            Object tag = root.getTag();
            // Class.getField finds public fields of this class and of its superclasses, so a tag
            // may name a field declared in SettingsStore. A String tag that names no public field
            // throws NoSuchFieldException. The catch below then skips this view and everything
            // under it, while the caller's loop continues with the next sibling.
            if (tag instanceof String)
                bindSetting(root, SettingsActivity.class.getField((String) tag));
            // The children of an AdapterView are item views built by its adapter, so they are not
            // walked.
            if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
                ViewGroup group = (ViewGroup) root;
                for (int i = 0; i < group.getChildCount(); i++)
                    bindSettings(group.getChildAt(i));
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7100", e);
        }
    }

    public void bindSetting(View view, final Field field) throws Exception {
        if (view instanceof CheckBox) {
            CheckBox check = (CheckBox) view;
            // The fields are static, so the reflective calls take null as the instance. The box is
            // set before the listener is attached, so showing the value does not write it back,
            // and setOnCheckedChangeListener replaces any earlier listener. A tag naming a
            // non-boolean field makes getBoolean throw, which bindSettings logs.
            check.setChecked(field.getBoolean(null));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    try {
                        field.setBoolean(null, checked);
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc7101", e);
                    }
                }
            });
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            // rowGuids holds a list only for spinners filled by setRows. setRows must therefore
            // run before bindSettings for a spinner to bind to a GUID field; otherwise the field
            // is treated as an int position.
            final ArrayList<String> rows = rowGuids.get(spinner);
            // With a GUID list, the field is upper-cased and looked up in it. A GUID missing from
            // the list gives -1, which Math.max turns into 0, the first entry. Example: for the
            // list EMPTY_GUID, A, B and a field holding b, position 2 is selected. A null String
            // field throws here.
            int index = rows == null ? field.getInt(null) : Math.max(0, rows.indexOf(((String) field.get(null)).toUpperCase()));
            // Positions outside the spinner's items are ignored; for example, an int field of 7
            // with five labels leaves the current selection as it is.
            if (index >= 0 && index < spinner.getCount())
                spinner.setSelection(index);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                    try {
                        // Stores the position itself for a plain choice spinner, and otherwise the
                        // GUID at that position. The list's GUIDs are upper-case, so after any
                        // selection the field holds an upper-case GUID.
                        if (rows == null)
                            field.setInt(null, position);
                        else
                            field.set(null, rows.get(position));
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc7102", e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            final Class<?> type = field.getType();
            // String.valueOf shows the field as Java prints it, e.g. an int 3 as 3 and a double
            // 2.5 as 2.5. The text is set before the watcher is added, so it is not written back
            // at once.
            edit.setText(String.valueOf(field.get(null)));
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Every edit is written through at once, parsed by ArbConvert for int and
                        // double fields. Any other type receives the raw text: a String field
                        // takes it unchanged, and a boolean field makes set throw, which is logged
                        // here.
                        if (type == int.class)
                            field.setInt(null, ArbConvert.StrToInt(s.toString()));
                        else if (type == double.class)
                            field.setDouble(null, ArbConvert.StrToDouble(s.toString()));
                        else
                            field.set(null, s.toString());
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc7103", e);
                    }
                }
            });
        }
    }

    /** The spinner's items: the string resources labels, in the user's language, in order. */
    public void setChoices(Spinner spinner, int[] labels) {
        try {
            // An item's position equals its index in labels, which is the value an int field bound
            // by bindSetting stores. An empty array leaves the spinner with no items.
            String[] texts = new String[labels.length];
            for (int i = 0; i < labels.length; i++)
                texts[i] = getLang(labels[i]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, texts);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7104", e);
        }
    }

    /** The GUIDs of the rows each spinner filled by setRows shows, in its order. */
    public HashMap<Spinner, ArrayList<String>> rowGuids = new HashMap<Spinner, ArrayList<String>>();

    /** The spinner's items: none (the zero GUID), then the rows of the table by number. */
    public ArrayList<String> setRows(Spinner spinner, String table) {
        // The returned list starts with AppHelper.EMPTY_GUID and then holds the rows read before
        // any failure, in adapter order.
        ArrayList<String> guids = new ArrayList<String>();
        ArbDbCursor cursor = null;
        try {
            ArrayList<String> names = new ArrayList<String>();
            guids.add(AppHelper.EMPTY_GUID);
            names.add(getLang(R.string.none));
            // The table name and the name column from AppHelper.getNameField are joined into the
            // query text, so table must name a table that has GUID, Number and that name column.
            // Rows come ordered by Number, and each GUID is upper-cased to match the upper-casing
            // in bindSetting.
            cursor = AppHelper.getDb().rawQuery("select GUID, " + AppHelper.getNameField() + " as Name from " + table + " order by Number");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                guids.add(cursor.getGuid("GUID").toUpperCase());
                names.add(cursor.getStr("Name"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The spinner is registered in rowGuids only after its adapter is set, so after a
            // failure it keeps its earlier adapter and mapping. Calling again for the same spinner
            // replaces both. List index and adapter position match, including the none entry at 0.
            rowGuids.put(spinner, guids);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7190", e);
        } finally {
            // The cursor is closed on every path, including after a failed query or read.
            if (cursor != null)
                cursor.close();
        }
        return guids;
    }

    // ─── Listeners ───────────────────────────────────────────────────────────────

    /** Neutral button of the save dialog: keeps the activity open. */
    public final class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {}
    }

    /** Closes activity through the save confirmation. */
    public final class CloseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            finish();
        }
    }
}
