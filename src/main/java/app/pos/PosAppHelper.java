/*
 * Holds the shared POS session state (current user copy, permission table, visible pattern lists,
 * licence info, branch defaults) and the static helpers that read it, plus instance methods that
 * write bills, entry bonds and accounts into the local database. loadUserPermissions must run
 * before the permission checks: it sets isAdmin, fills userPowers from UserPower rows and then
 * builds the visible pattern lists by calling canView, which reads those rows through
 * getPermission. Licence state flows from reloadPermissions or checkLicenseKey through
 * buildDeviceKey, getManualSerial and getDeviceInfo into validateLicenseKey, which rewrites
 * licenseInfo for isLicenseExpired and getLicenseStatusText. Amount, price and quantity text all
 * pass through formatNumber, which first runs fixDoubleRounding2. createBill combines pattern
 * lookup, getAssembleItems, stock updates, createEntryBond and BillPoster into one save.
 */
package app.pos;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import app.core.AccessLevel;
import app.core.AppHelper;
import app.core.AppPaths;
import app.core.BillPoster;
import app.core.ConfigData2;
import app.core.FileHelper;
import app.core.FileUtils;
import app.core.InvoiceData;
import app.core.LicenseInfo2;
import app.core.MaterialPrices;
import app.core.SaleTotals;
import app.core.SettingsStore;
import app.core.StatusHolder;
import app.currency.AmountFormatter;
import app.currency.CurrencyInfo;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbDateTime;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbSecurity;

import com.Q_Link.smartpos.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class PosAppHelper {

    /**
     * One entry per UserPower row of the current non-admin user, filled by loadUserPermissions;
     * null until then, in which case getPermission answers Allow. getPermission scans it in order
     * and the first entry whose label matches wins, so duplicate keys after the first are never
     * read.
     */
    public static StatusHolder[] userPowers;
    /**
     * Product code read by getAppName, the four isXxxType checks, isActivationActive,
     * createAccount and getUserSalesTotals. Because getAppName feeds buildDeviceKey, changing this
     * value changes the device key and so which licence serials validateLicenseKey will accept.
     */
    public static int appType = 1;
    public static String extraText = "";
    public static String appGuid = "YOUR-APP-GUID";
    public static String[] tableNames = new String[]{
            "Users",
            "Currency",
            "Accounts",
            "Customers",
            "Hosts",
            "Tables",
            "Showrooms",
            "Printers",
            "Prices",
            "Parts",
            "Groups",
            "Materials",
            "Cost",
            "Stores",
            "Notes",
            "NotesCancel",
            "Gallery",
            "Taxes",
            "Serial",
            "BillsPatterns",
            "BondsPatterns",
            "PosPatterns",
            "PosBondsPatterns",
            "EntryBonds",
            "EntryBondsItems",
            "Bills",
            "BillItems",
            "Pos",
            "PosItems",
            "PosBonds",
            "Bonds",
            "TransferPatterns",
            "TransferOperation",
            "UserPower",
            "Patients",
            "Appointments",
            "TypeApp",
            "Reviews",
            "SalarySystems",
            "Shifts",
            "Jobs",
            "HrParts",
            "Employees",
            "Permanences",
            "OrdersWeb",
            "OrdersItemsWeb",
            "PaymentsWeb",
            "CurrencyBulletin",
            "UserStatus",
            "Options",
            "UserAcc",
            "Network",
            "StoresInventory",
            "StoresPos",
            "LocationUser",
            "OffersForm",
            "OffersFormItems",
            "OffersFormWithout",
            "OffersFormSource",
            "Branchs",
            "AssemblePatterns",
            "Fav",
            "PriceBranch",
            "Addy",
            "AssembleMaterial",
            "Reservations",
            "BillExtra",
            "Subscriptions",
            "SubscriptionBonds",
            "SubscriptionBondItems",
            "SubscriptionSystem",
            "PosSeparate",
            "AssembleOperation",
            "BarcodeMat",
            "Banknotes",
            "CostItems",
            "BalanceReconciliation",
            "RoleSystem",
            "PaymentTerms",
            "ListOptions",
            "Translation",
            "AccountItems",
            "PartItems",
            "Property",
            "PropertyItems",
            "InventoryStore",
    };


    /**
     * Replaced, not edited, by loadUserPermissions with a copy of selected fields. Several fields
     * act as policy inputs here: zoomPercent is the discount limit in canApplyDiscount, debugMode,
     * sessionGuid, companyGuid and offlineMode drive getUserAccountFilter and createAccount, and
     * checkUpdates gates the branch filter in getUserSalesTotals.
     */
    public static ConfigData2 currentUser = new ConfigData2();
    /**
     * These four lists are either empty or a parenthesised, comma-separated list of quoted GUIDs
     * such as ('a','b'), ready to follow an SQL "in". They stay empty for admins and when no
     * pattern of that kind passes canView, so callers must test for "" before using them.
     */
    public static String visiblePosPatternGuids = "";
    public static String visiblePosBondsPatternGuids = "";
    public static String visibleBillsPatternGuids = "";
    public static String visibleBondsPatternGuids = "";
    /**
     * Starts true, so every getPermission call answers Allow until loadUserPermissions sets the
     * real value for the signed-in user.
     */
    public static boolean isAdmin = true;
    /**
     * Set for a user who may see only the bills they made; the POS then has no "own bills only"
     * switch to offer.
     */
    public static boolean isUserOnly = false;
    /**
     * Reset and filled by validateLicenseKey; read by isLicenseExpired, isUnlicensed and
     * getLicenseStatusText; reloadPermissions swaps in a fresh instance when key checking throws.
     */
    public static LicenseInfo2 licenseInfo = new LicenseInfo2();
    /**
     * The POS defaults of the user's branch (AppHelper.branchInfo holds its name and contacts); a
     * zero GUID means the branch sets no default store or price list.
     */
    public static Branch branch = new Branch();

    /**
     * A branch's POS defaults: the store its bills use and the price list it sells at.
     */
    public static final class Branch {
        public String storeGuid = "00000000-0000-0000-0000-000000000000";
        public String priceGuid = "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Null becomes the zero GUID; a value whose length is not 36 is logged but still quoted as
     * given, so "abc" returns 'abc' plus a log line. The text between the quotes is not altered.
     */
    public static String quoteGuid(String guid) {
        String quoted = "00000000-0000-0000-0000-000000000000";
        if (guid != null) {
            quoted = guid;
        }
        if (quoted.length() != 36) {
            ArbGlobal.addMes("/////////////////quotedGuid: " + quoted);
        }
        return "'" + quoted + "'";
    }

    /**
     * Same quoting as quoteGuid without the length log; null still becomes the quoted zero GUID
     * rather than SQL NULL.
     */
    public static String quoteGuidOrNull(String guid) {
        String quoted = "00000000-0000-0000-0000-000000000000";
        if (guid != null) {
            quoted = guid;
        }
        return "'" + quoted + "'";
    }

    /**
     * Blank input (only spaces) gives "", longer input keeps its first 16 characters, so
     * "abcdefghijklmnopqrst" gives "abcdefghijklmnop". A null argument throws inside the try, is
     * swallowed, and null is returned.
     */
    public static String truncateToSixteen(String text) {
        try {
            if (text.trim().equals("")) {
                return "";
            }
            if (text.length() > 16) {
                return text.substring(0, 16);
            }
        } catch (Exception exception) {
        }
        return text;
    }

    /**
     * Reads the integer on the last line of the file named by AppPaths.appFolder plus getDbName on
     * external storage, then writes that same value back as the whole file. A missing file or an
     * unreadable line leaves 0, so the first run creates the file holding "0". Read failures log
     * DB422, write failures DB423.
     */
    public static int readRunCounter() {
        int value = 0;
        try {
            if (FileUtils.canWriteExternalStorage()) {
                File dir_SD = FileUtils.getExternalStorage();

                String fileName = "";
                fileName = AppPaths.appFolder + AppPaths.getDbName();
                File file_SD = new File(dir_SD, fileName);
                if (file_SD.exists()) {
                    InputStream inputStream = new FileInputStream(file_SD);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inputStreamReader);

                    try {
                        String line;
                        // Every line is parsed and overwrites value, so only the last line counts.
                        while ((line = reader.readLine()) != null) {
                            value = ArbConvert.StrToInt(line);
                        }
                    } finally {
                        inputStream.close();
                        reader.close();
                    }
                }
            }
        } catch (Exception exception) {
            ArbGlobal.addError("DB422", exception);
        }

        // The write step runs even when the read step failed, which is what creates the file on a
        // first run.
        try {

            String fileName = "";
            fileName = AppPaths.appFolder + AppPaths.getDbName();

            File dir_SD = FileUtils.getExternalStorage();
            if (!FileUtils.canWriteExternalStorage()) {
                return value;
            }
            // The folder must exist before FileOutputStream opens the file, otherwise the open
            // throws and only DB423 is logged.
            FileHelper.ensureExternalDirectory(AppPaths.appFolder);
            File file_SD = new File(dir_SD, fileName);
            FileOutputStream bwriter = new FileOutputStream(file_SD);
            OutputStreamWriter writer = new OutputStreamWriter(bwriter, "UTF-8");
            writer.append(Integer.toString(value));
            writer.flush();
            writer.close();

        } catch (Exception ex) {
            ArbGlobal.addError("DB423", ex);
        }
        return value;

    }

    /**
     * True only when the last line of the backup-named file parses to exactly 1. A missing file or
     * a failed storage check leaves value at 0 and gives false; read errors log DB424.
     */
    public static boolean readLicenseFlag() {
        int value = 0;
        try {
            if (FileUtils.canWriteExternalStorage()) {
                File dir_SD = FileUtils.getExternalStorage();

                String fileName = "";
                fileName = AppPaths.appFolder + AppPaths.getBackupDbName();
                File file_SD = new File(dir_SD, fileName);
                if (file_SD.exists()) {
                    InputStream inputStream = new FileInputStream(file_SD);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inputStreamReader);

                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            value = ArbConvert.StrToInt(line);
                        }
                    } finally {
                        inputStream.close();
                        reader.close();
                    }
                }
            }
        } catch (Exception exception) {
            ArbGlobal.addError("DB424", exception);
        }
        return value == 1;
    }

    /**
     * Counterpart of readLicenseFlag on the same file: false deletes the file so the next read
     * gives false, true writes "1" and a newline. Returns without doing anything when external
     * storage is not writable.
     */
    public static void saveLicenseFlag(boolean flag) {
        try {

            String fileName = "";
            fileName = AppPaths.appFolder + AppPaths.getBackupDbName();

            File dir_SD = FileUtils.getExternalStorage();
            if (!FileUtils.canWriteExternalStorage()) {
                return;
            }
            FileHelper.ensureExternalDirectory(AppPaths.appFolder);
            File file_SD = new File(dir_SD, fileName);
            if (!flag) {
                if (file_SD.exists()) {
                    file_SD.delete();
                }
                return;
            }
            FileOutputStream bwriter = new FileOutputStream(file_SD);
            OutputStreamWriter writer = new OutputStreamWriter(bwriter, "UTF-8");
            writer.append(Integer.toString(1));
            writer.append("\n");
            writer.flush();
            writer.close();

        } catch (Exception exception) {
            ArbGlobal.addError("DB425", exception);
        }
    }

    /**
     * For strings of at least 16 characters returns characters 11 to 15, the hour and minute slot
     * of a "yyyy-MM-dd HH:mm:ss" text, so "yyyy-MM-dd 13:45:10" gives "13:45". Blank gives "",
     * shorter text comes back unchanged, and null is swallowed and returned.
     */
    public static String extractTime(String value) {
        try {
            if (value.trim().equals("")) {
                return "";
            }
            if (value.length() >= 16) {
                return value.substring(11, 16);
            }
        } catch (Exception exception) {
        }
        return value;
    }

    /**
     * Only AccessLevel.Allow counts as permission; a stored Low, Medium or High level returns
     * false here.
     */
    public static boolean canAddRecord(String formsCaption) {
        return getPermission("AddID", formsCaption) == AccessLevel.Allow;
    }

    public static boolean canModify(String formsCaption) {
        return getPermission("ModifiedID", formsCaption) == AccessLevel.Allow;
    }

    /**
     * Equivalent to canView("allow_price_change"); admins always pass because getPermission
     * returns Allow for them.
     */
    public static boolean canChangePrice() {
        if (!canView("allow_price_change")) {
            return false;
        }
        return true;
    }

    /**
     * Gives the SQL bit text used for flags: true is "1", false "0".
     */
    public static String boolToString(boolean value) {

        if (value) {
            return "1";
        }

        return "0";
    }

    /**
     * A flag as SQL text (bit values and procedure arguments): true gives "1", false "0".
     */
    public static String boolToFlag(boolean value) {
        return boolToString(value);
    }

    /**
     * Checks a discount and an extra charge against the user's limit held in
     * currentUser.zoomPercent. A discount percentage is discValue*100/total when discValue is
     * positive, else discPercenteage; total 200 with discValue 30 gives 15, which fails a limit of
     * 10 with a message. Any exception is logged as DB162 and the change is allowed.
     */
    public static boolean canApplyDiscount(double total, double discValue, double discPercenteage, double extraValue, double extraPercentage) {
        try {
            double percentage;
            if (isAdmin) {
                return true;
            }
            // A limit of exactly 100 allows any discount without computing percentages.
            if (currentUser.zoomPercent == 100.0) {
                return true;
            }
            // When the user lacks view permission for "allow_modife_disc" the limit is not applied
            // and the change is accepted.
            if (!canView("allow_modife_disc")) {
                return true;
            }
            // A zero total returns before the divisions below, which would otherwise give an
            // infinite or undefined percentage.
            if (total == 0.0) {
                return true;
            }
            if (discValue != 0.0 || discPercenteage != 0.0) {
                // A negative or zero discValue falls back to the percentage argument, so discValue
                // -5 with discPercenteage 8 is checked as 8.
                percentage = discValue > 0.0 ? discValue * 100.0 / total : discPercenteage;
                if (percentage > currentUser.zoomPercent) {
                    AppHelper.showMessage(R.string.meg_have_authority_discount1);
                    return false;
                }
            }
            if (extraValue != 0.0 || extraPercentage != 0.0) {
                // The extra is measured against the grown total: total 200 with extraValue 50
                // gives 50*100/250 = 20 percent.
                percentage = extraValue > 0.0 ? extraValue * 100.0 / (total + extraValue) : extraPercentage;
                if (percentage > currentUser.zoomPercent) {
                    AppHelper.showMessage(R.string.meg_have_authority_discount1);
                    return false;
                }
            }
        } catch (Exception exception) {
            ArbGlobal.addError("DB162", exception);
        }
        return true;
    }

    /**
     * Null becomes the empty SQL literal ''; other text is wrapped in single quotes as it is.
     */
    public static String quoteText(String formsCaption) {
        String text = formsCaption;
        if (text == null) {
            text = "";
        }
        return "'" + text + "'";
    }

    /**
     * The key may be a screen name or, as loadUserPermissions uses it, a pattern GUID; admins and
     * users with no loaded rows get true for keys without a matching row, except the blocked list
     * in getPermission.
     */
    public static boolean canView(String formsCaption) {
        return getPermission("ViewID", formsCaption) == AccessLevel.Allow;
    }

    /**
     * Zero yields "" because keepZero is false; use formatAmountWithSettings with true where "0"
     * must show.
     */
    public static String formatAmount(double value) {
        return formatAmountWithSettings(value, false);
    }


    /**
     * A negative price-decimals setting is clamped to 0 and written back to SettingsStore, so the
     * fix persists for later calls; the thousands separator follows isThousandsCommas.
     */
    public static String formatAmountWithSettings(double value, boolean keepZero) {

        if (SettingsStore.decimalNumberPrice < 0) {
            SettingsStore.decimalNumberPrice = 0;
        }
        return formatNumber(value, keepZero, SettingsStore.decimalNumberPrice, SettingsStore.isThousandsCommas);
    }

    public static String formatAmountText(String text) {
        double value = ArbConvert.StrToDouble(text);
        return formatAmountWithSettings(value, false);
    }

    /**
     * Rounds by formatting and parsing back, so the rounding rule is formatNumber's: with
     * fixedDecimals off and 2 decimals, 1.239 becomes "1.23" and then 1.23 (truncated); with
     * fixedDecimals on and no separators String.format gives 1.24.
     */
    public static double roundAmount(double value) {
        String stringValue = formatAmountWithSettings(value, true);
        return ArbConvert.StrToDouble(stringValue);
    }

    /**
     * Price text uses the price decimals but never a thousands separator, unlike formatAmount.
     */
    public static String formatPrice(double value) {
        return formatPriceWithFlag(value, false);
    }

    public static String formatPriceWithFlag(double value, boolean keepZero) {
        if (SettingsStore.decimalNumberPrice < 0) {
            SettingsStore.decimalNumberPrice = 0;
        }
        return formatNumber(value, keepZero, SettingsStore.decimalNumberPrice, false);
    }


    public static String formatPriceText(String text) {
        double value = ArbConvert.StrToDouble(text);
        return formatPriceWithFlag(value, false);
    }

    /**
     * Quantities use the quantity decimals setting and no thousands separator; a negative setting
     * is clamped to 0 and written back.
     */
    public static String formatQty(double value, boolean keepZero) {
        if (SettingsStore.decimalNumberQty < 0) {
            SettingsStore.decimalNumberQty = 0;
        }
        return formatNumber(value, keepZero, SettingsStore.decimalNumberQty, false);
    }

    /**
     * Parses the text and formats it as a quantity, so "2.50" with zero quantity decimals and
     * fixedDecimals off gives "2".
     */
    public static String formatNumberText(String text) {
        double value = ArbConvert.StrToDouble(text);
        return formatQty(value, false);
    }

    /**
     * Builds display text for a number: fixDoubleRounding2 first, then either a fixed-decimal
     * format or a truncated Double.toString, then removal of trailing fraction zeros in both
     * modes, so fixed mode also shows 12.5 rather than 12.50. "-0" becomes "0", and "0" becomes ""
     * unless keepZero. Any exception gives "0".
     */
    public static String formatNumber(double value, boolean keepZero, int decimals, boolean useThousandsSep) {
        String result;
        String newPattern;
        value = fixDoubleRounding2(value);
        result = "";
        try {
            int i;

            if (SettingsStore.fixedDecimals) {

                boolean tempFlag = useThousandsSep;

                // Only the thousands-separator case uses DecimalFormat with US symbols; the
                // pattern "#,###" plus "." and the decimals zeros gives "#,###.00" for 2 decimals
                // and rounds 1234.5678 to "1,234.57".
                if (tempFlag) {
                    String s = "";
                    for (i = 0; i < decimals; i++) {
                        s = s + "0";
                    }
                    if (!s.equals("")) {
                        s = "." + s;
                    }
                    newPattern = "#,###" + s;

                    if (!useThousandsSep) {
                        newPattern = newPattern.replace(",", "");
                    }

                    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "US"));
                    decimalFormat.applyPattern(newPattern);
                    result = decimalFormat.format(value);
                    // DecimalFormat prints zero as ".00" with this pattern because no integer
                    // digit is required; matching the bare fraction restores "0".
                    if (result.equals(s)) {
                        result = "0";
                    }
                } else {
                    // String.format with Locale.US rounds to the given decimals and always uses a
                    // dot, so 1.239 with 2 decimals gives "1.24".
                    result = String.format(Locale.US, "%." + Integer.toString(decimals) + "f", value);
                }

            } else {
                // Non-fixed mode truncates rather than rounds: 1234.5678 with 2 decimals gives
                // "1234.5678", the dot sits at 4, 4 is less than 9 - 3, so the text is cut to
                // "1234.56".
                result = Double.toString(value);
                i = result.indexOf("E");
                // Double.toString switches to exponent form for large and tiny values, such as
                // "1.0E7"; the default-locale number format without grouping replaces that form
                // before the fraction is cut.
                if (i > 0) {
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setGroupingUsed(false);
                    result = nf.format(value);
                }
                if (result.indexOf(".") > 0) {
                    i = result.indexOf(".");
                    if (i > 0) {
                        if (i < result.length() - (1 + decimals)) {
                            result = result.substring(0, i + (1 + decimals));
                        }
                    }
                }
            }

            // These three checks drop a whole-zero fraction such as "10.0" or "10.000"; the loop
            // after them handles other trailing zeros.
            if ((result.indexOf(".") > 0) && (result.indexOf(".0") == result.length() - 2)) {
                result = result.replace(".0", "");
            }
            if ((result.indexOf(".") > 0) && (result.indexOf(".00") == result.length() - 3)) {
                result = result.replace(".00", "");
            }
            if ((result.indexOf(".") > 0) && (result.indexOf(".000") == result.length() - 4)) {
                result = result.replace(".000", "");
            }

            // strip trailing zeros of the fraction
            if (result.indexOf(".") > 0) {
                i = result.indexOf(".");
                boolean v = true;

                // Walks the fraction from the end and removes zeros until the first non-zero
                // digit, so "3.1400" becomes "3.14" and "3.0400" becomes "3.04".
                for (int j = result.length() - 1; j > i; j--) {
                    String str = result.substring(j, j + 1);
                    if (v) {
                        if (str.equals("0")) {
                            result = result.substring(0, j);
                        } else {
                            v = false;
                        }
                    }
                }
            }

            // A dot left at the end after stripping, as in "7.", is removed to give "7".
            if (result.indexOf(".") == result.length() - 1) {
                result = result.replace(".", "");
            }

            if (result.equals("-0")) {
                result = "0";
            }
            if (result.equals("0") && !keepZero) {
                result = "";
            }

        } catch (Exception exception) {
            result = "0";
        }
        return result;
    }

    /**
     * Formats without any decimals setting: Double.toString, then whole-zero fractions are dropped
     * and the text is cut at the first ".0000", so 3.00001 gives "3". Zero gives "" unless
     * keepZero.
     */
    public static String formatNumberSimple(double value, boolean keepZero) {
        String result;
        int i;
        try {
            result = Double.toString(fixDoubleRounding2(value));

            if ((result.indexOf(".") > 0) && (result.indexOf(".0") == result.length() - 2)) {
                result = result.replace(".0", "");
            }
            if ((result.indexOf(".") > 0) && (result.indexOf(".00") == result.length() - 3)) {
                result = result.replace(".00", "");
            }
            if ((result.indexOf(".") > 0) && (result.indexOf(".000") == result.length() - 4)) {
                result = result.replace(".000", "");
            }
            if (result.indexOf(".") > 0) {
                i = result.indexOf(".0000");
                if (i > 0) {
                    result = result.substring(0, i);
                }
            }

            if (result.equals("-0")) {
                result = "0";
            }
            if (result.equals("0") && !keepZero) {
                result = "";
            }
        } catch (Exception exception) {
            result = "0";
        }
        return result;
    }

    /**
     * Like formatNumberSimple but keeps "0" for zero and has no ".0000" cut, so 3.00001 stays
     * "3.00001"; on an exception the text built so far, initially "0", is returned.
     */
    public static String formatDecimalTrimmed(double value) {
        String formatted = "0";
        try {
            formatted = Double.toString(fixDoubleRounding2(value));
            if ((formatted.indexOf(".") > 0) && (formatted.indexOf(".0") == formatted.length() - 2)) {
                formatted = formatted.replace(".0", "");
            }
            if ((formatted.indexOf(".") > 0) && (formatted.indexOf(".00") == formatted.length() - 3)) {
                formatted = formatted.replace(".00", "");
            }
            if ((formatted.indexOf(".") > 0) && (formatted.indexOf(".000") == formatted.length() - 4)) {
                formatted = formatted.replace(".000", "");
            }
            if (formatted.equals("-0")) {
                formatted = "0";
            }

            return formatted;
        } catch (Exception exception) {
            return formatted;
        }
    }

    /**
     * Maps appType to a fixed lowercase name, "mhm" for any code not listed. The name is part of
     * the text encrypted in buildDeviceKey, so these strings must stay stable for existing licence
     * keys to keep matching.
     */
    public static String getAppName() {

        String appName;
        appName = "mhm";
        if (appType == 1) {
            appName = "acc";
        } else if (appType == 7) {
            appName = "distribution";
        } else if (appType == 2) {
            appName = "waiter";
        } else if (appType == 3) {
            appName = "delivery";
        } else if (appType == 4) {
            appName = "pocket";
        } else if (appType == 5) {
            appName = "catalogue";
        } else if (appType == 6) {
            appName = "part";
        } else if (appType == 11) {
            appName = "pos";
        } else if (appType == 14) {
            appName = "smartpos";
        } else if (appType == 12) {
            appName = "business";
        } else if (appType == 15) {
            appName = "activation";
        } else if (appType == 13) {
            appName = "simplified";
        } else if (appType == 10) {
            appName = "admin";
        } else if (appType == 9) {
            appName = "customer";
        } else if (appType == 8) {
            appName = "display";
        }
        return appName;
    }


    /**
     * Full licences show the lifetime text, counting licences show the licence text, the day count
     * and the days-remaining text, and an expired state gives "".
     */
    public static String getLicenseStatusText() {

        String licenseState = "";
        try {
            if (licenseInfo.isFullVersion) {
                licenseState = AppHelper.getResString(R.string.full_version_lifetime);
            } else if (licenseInfo.licenseDays > 0) {
                licenseState = AppHelper.getResString(R.string.license) + " " + Integer.toString(licenseInfo.licenseDays) + " " + AppHelper.getResString(R.string.days_remaining);
            }
        } catch (Exception xexxxx) {
            arb.mhm.arbstandard.ArbGlobal.addError("DB409", xexxxx);
        }
        return licenseState;
    }


    /**
     * The four isXxxType checks classify product codes into overlapping groups; code 1 is the only
     * code present in all four lists.
     */
    public static boolean isPurchaseType(int appTypes) {
        if ((appTypes == 1) || (appTypes == 2) || (appTypes == 7) || (appTypes == 9) || (appTypes == 14) || (appTypes == 6) || (appTypes == 12) || (appTypes == 13)) {
            return true;
        }
        return false;
    }

    public static boolean isSalesType(int appTypes) {
        if ((appTypes == 1) || (appTypes == 5) || (appTypes == 9) || (appTypes == 10) || (appTypes == 14) || (appTypes == 15) || (appTypes == 13) || (appTypes == 11)) {
            return true;
        }
        return false;
    }

    public static boolean isStoreType(int appTypes) {
        if ((appTypes == 1) || (appTypes == 3) || (appTypes == 8) || (appTypes == 10) || (appTypes == 15) || (appTypes == 6) || (appTypes == 12) || (appTypes == 13)) {
            return true;
        }
        return false;
    }

    public static boolean isReportType(int appTypes) {
        if ((appTypes == 1) || (appTypes == 4) || (appTypes == 7) || (appTypes == 8) || (appTypes == 14) || (appTypes == 15) || (appTypes == 12) || (appTypes == 11)) {
            return true;
        }
        return false;
    }

    /**
     * True only for product code 15 while the licence is full or still has days left.
     */
    public static boolean isActivationActive() {
        return appType == 15 && !isLicenseExpired();
    }

    /**
     * Expired unless licenseInfo has a full licence or a positive day count; after
     * validateLicenseKey fails both are reset, so this then returns true.
     */
    public static boolean isLicenseExpired() {
        try {
            if (licenseInfo.isFullVersion) {
                return false;
            } else if (licenseInfo.licenseDays > 0) {
                return false;
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB408", e);
        }
        return true;
    }

    /**
     * True while this copy has no full licence (a trial, counting days or not).
     */
    public static boolean isUnlicensed() {
        return !licenseInfo.isFullVersion;
    }

    /**
     * Replaces currentUser with a fresh ConfigData2 holding only the copied fields, sets isAdmin,
     * and clears the visible pattern lists. For a non-admin it loads UserPower rows from the local
     * database into userPowers, then queries the server for visible patterns and keeps those that
     * canView allows; the second step depends on the first, since canView reads userPowers.
     */
    public static void loadUserPermissions(boolean isAdmin2, String userID, ConfigData2 config) {
        ConfigData2 configData2  = new ConfigData2();

        configData2.userName  = config.userName;
        configData2.userPassword  = config.userPassword;
        configData2.companyGuid  = config.companyGuid;
        configData2.machineGuid  = config.machineGuid;
        configData2.databaseGuid  = config.databaseGuid;
        configData2.sessionGuid  = config.sessionGuid;
        configData2.storeGuid  = config.storeGuid;
        configData2.branchGuid  = config.branchGuid;
        configData2.terminalGuid  = config.terminalGuid;
        configData2.syncGuid  = config.syncGuid;
        configData2.licenseGuid  = config.licenseGuid;
        configData2.backupGuid  = config.backupGuid;
        configData2.deviceGuid  = config.deviceGuid;
        configData2.zoomPercent  = config.zoomPercent;
        configData2.offlineMode  = config.offlineMode;
        configData2.debugMode  = config.debugMode;
        configData2.encrypted  = config.encrypted;
        configData2.checkUpdates = config.checkUpdates;
        configData2.lastSelectedId = config.lastSelectedId;
        configData2.lastVersion = config.lastVersion;
        currentUser = configData2;
        isAdmin = isAdmin2;

        visiblePosPatternGuids = "";
        visiblePosBondsPatternGuids = "";
        visibleBillsPatternGuids = "";
        visibleBondsPatternGuids = "";
        if (isAdmin) {
            ArbGlobal.addMes("isAdmin: true");
        } else {
            ArbGlobal.addMes("isAdmin: false");
            ArbDbCursor UserPower;
            try {
                // escapeSql doubles single quotes in the user ID before it is placed in the
                // literal.
                String sql = " select KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID from UserPower where ParentGUID = '" + escapeSql(userID) + "' ";
                UserPower = null;
                try {
                    UserPower = AppHelper.getLocalDb().rawQuery(sql);
                    // The array is sized from the row count before reading; if the query throws,
                    // userPowers keeps whatever it held before and DB428 is logged.
                    userPowers = new StatusHolder[UserPower.getCountRow()];
                    UserPower.moveToFirst();
                    int index = -1;
                    while (!UserPower.isAfterLast()) {
                        index++;
                        userPowers[index] = new StatusHolder(1);
                        userPowers[index].label = UserPower.getStr("KeyName");
                        // Column to slot mapping that getPermission relies on: ViewID to priority,
                        // AddID to priorityCopy, ModifiedID to priorityThird, DeleteID to
                        // priorityFourth, BrowseID to priorityFifth; toPermission turns the stored
                        // numbers into levels.
                        userPowers[index].priority = toPermission(UserPower.getInt("ViewID"));
                        userPowers[index].priorityCopy = toPermission(UserPower.getInt("AddID"));
                        userPowers[index].priorityThird = toPermission(UserPower.getInt("ModifiedID"));
                        userPowers[index].priorityFourth = toPermission(UserPower.getInt("DeleteID"));
                        userPowers[index].priorityFifth = toPermission(UserPower.getInt("BrowseID"));
                        UserPower.moveToNext();
                    }
                } finally {
                    if (UserPower != null) {
                        UserPower.close();
                        UserPower = null;
                    }
                }
            } catch (Exception UserPower2) {
                ArbGlobal.addError("DB428", UserPower2);
            }
            try {
                if (isAdmin) {
                    return;
                }
                visiblePosPatternGuids = "";
                visiblePosBondsPatternGuids = "";
                visibleBillsPatternGuids = "";
                visibleBondsPatternGuids = "";
                // Left-joining each pattern table from a one-row base returns every combination of
                // visible patterns, so the same GUID appears on many rows and a kind with no
                // visible patterns appears as null columns; both cases are handled by the checks
                // below.
                UserPower = AppHelper.getServerDb().rawQuery(" select PosPatterns.GUID as PosPatternsGUID, PosBondsPatterns.GUID as PosBondsPatternsGUID, BillsPatterns.GUID as BillsPatternsGUID, BondsPatterns.GUID as BondsPatternsGUID from (select 1 as One) as Base  left join PosPatterns on PosPatterns.IsView = 1  left join PosBondsPatterns on PosBondsPatterns.IsView = 1  left join BillsPatterns on BillsPatterns.IsView = 1  left join BondsPatterns on BondsPatterns.IsView = 1");
                try {
                    UserPower.moveToFirst();
                    while (!UserPower.isAfterLast()) {
                        String str;
                        str = UserPower.getGuid("PosPatternsGUID");
                        // Null and zero GUIDs are skipped, and the pattern GUID itself is the
                        // permission key passed to canView.
                        if (str != null && !str.equals("00000000-0000-0000-0000-000000000000") && canView(str)) {
                            // The contains test drops the repeats produced by the cross join
                            // before a GUID is appended.
                            if (!visiblePosPatternGuids.contains(str)) {
                                if (!visiblePosPatternGuids.equals("")) {
                                    visiblePosPatternGuids = visiblePosPatternGuids + ",";
                                }
                                visiblePosPatternGuids = visiblePosPatternGuids + "'" + str + "'";
                            }
                        }
                        str = UserPower.getGuid("PosBondsPatternsGUID");
                        if (str != null && !str.equals("00000000-0000-0000-0000-000000000000") && canView(str)) {
                            if (!visiblePosBondsPatternGuids.contains(str)) {
                                if (!visiblePosBondsPatternGuids.equals("")) {
                                    visiblePosBondsPatternGuids = visiblePosBondsPatternGuids + ",";
                                }
                                visiblePosBondsPatternGuids = visiblePosBondsPatternGuids + "'" + str + "'";
                            }
                        }
                        str = UserPower.getGuid("BillsPatternsGUID");
                        if (str != null && !str.equals("00000000-0000-0000-0000-000000000000") && canView(str)) {
                            if (!visibleBillsPatternGuids.contains(str)) {
                                if (!visibleBillsPatternGuids.equals("")) {
                                    visibleBillsPatternGuids = visibleBillsPatternGuids + ",";
                                }
                                visibleBillsPatternGuids = visibleBillsPatternGuids + "'" + str + "'";
                            }
                        }
                        str = UserPower.getGuid("BondsPatternsGUID");
                        if (str != null && !str.equals("00000000-0000-0000-0000-000000000000") && canView(str)) {
                            if (!visibleBondsPatternGuids.contains(str)) {
                                if (!visibleBondsPatternGuids.equals("")) {
                                    visibleBondsPatternGuids = visibleBondsPatternGuids + ",";
                                }
                                visibleBondsPatternGuids = visibleBondsPatternGuids + "'" + str + "'";
                            }
                        }
                        UserPower.moveToNext();
                    }
                    // Parentheses are added only to non-empty lists, so an empty list stays "" for
                    // callers to test.
                    if (!visiblePosPatternGuids.equals("")) {
                        visiblePosPatternGuids = "(" + visiblePosPatternGuids + ")";
                    }
                    if (!visiblePosBondsPatternGuids.equals("")) {
                        visiblePosBondsPatternGuids = "(" + visiblePosBondsPatternGuids + ")";
                    }
                    if (!visibleBillsPatternGuids.equals("")) {
                        visibleBillsPatternGuids = "(" + visibleBillsPatternGuids + ")";
                    }
                    if (!visibleBondsPatternGuids.equals("")) {
                        visibleBondsPatternGuids = "(" + visibleBondsPatternGuids + ")";
                    }
                } finally {
                    if (UserPower != null) {
                        UserPower.close();
                        UserPower = null;
                    }
                }

            } catch (Exception ex) {
                arb.mhm.arbstandard.ArbGlobal.addError("DB430", ex);
            }
        }
    }

    // Key layout: 3-char version prefix, 6 hex chars of option bits, then the encrypted serial.
    public static boolean validateLicenseKey(String licenseKey,String deviceKey) {
        // licenseInfo is reset before any check, so every false return, including an empty device
        // key or a key of five characters or fewer, leaves the licence expired.
        licenseInfo.licenseDays = 0;
        licenseInfo.isFullVersion = false;
        if (deviceKey.equals("")) {
            return false;
        }
        if (licenseKey.length() <= 5) {
            return false;
        }
        // Line breaks are removed before slicing so a key pasted across lines still splits at the
        // same offsets.
        licenseKey = licenseKey.replace("\n", "");
        String keyType = licenseKey.substring(0, 3);
        // Only the "V3_" and "V2_" prefixes are accepted and both take the same path; anything
        // else returns false.
        if (keyType.equals("V3_") || keyType.equals("V2_")) {
            ArbGlobal.addMes("Key V2");
            String licenseGuid = licenseKey.substring(3, 9);
            String serial = licenseKey.substring(9, licenseKey.length());
            String binString = "";
            try {
                String hexString = licenseGuid;
                // BigInteger.toString(2) drops leading zeros, so the bit offsets below count from
                // the first set bit of the six hex digits; if the hex part does not parse,
                // binString stays empty and the substring calls below throw to the caller.
                hexString = new BigInteger(hexString, 16).toString(2);
                binString = hexString;
            } catch (Exception e) {
                arb.mhm.arbstandard.ArbGlobal.addError("DB402", e);
            }
            String base2 = binString;
            // Option bits are read at offsets 1 (progressive), 11 (copy), 12 (print), 13 (the
            // date-free branch flag) and 16 (server) of the binary text.
            boolean isProgressive = ArbConvert.StrToBool(base2.substring(1, 2));
            boolean isCopy = ArbConvert.StrToBool(base2.substring(11, 12));
            boolean isPrint = ArbConvert.StrToBool(base2.substring(12, 13));
            boolean isServer = ArbConvert.StrToBool(base2.substring(16, 17));
            boolean otherBit = ArbConvert.StrToBool(base2.substring(13, 14));
            // The device key used for matching is rebuilt from AppHelper.mainActivity here; the
            // argument only decided the empty check above.
            deviceKey = buildDeviceKey(AppHelper.mainActivity);
            // A progressive key is accepted only if its serial equals the encryption of device
            // key, prefix and hex part joined with some date from today to 374 days ahead; the
            // first matching date is taken as the licence date.
            if (isProgressive) {
                // the key is bound to its expiry date, searched over the next 375 days
                Date today = new Date();
                int days = 0;
                while (true) {
                    if (days >= 375) {
                        break;
                    }
                    String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today);
                    // encryptConcat removes line breaks from its result; the comparison below also
                    // accepts a serial that only differs by line breaks.
                    String expected = encryptConcat(deviceKey + keyType + licenseGuid, dateString);
                    String cleaned = expected.replace("\n", "");
                    if (serial.equals(expected) || serial.replace("\n", "").equals(cleaned)) {
                        boolean valid;
                        try {
                            Date TodayDate = new Date();
                            Date theLicenseDate = ArbDateTime.strToDate(dateString);
                            int yearTodayDate = ArbDateTime.getYear(TodayDate);
                            int yearTheLicenseDate = ArbDateTime.getYear(theLicenseDate);
                            int dayTodayDate = ArbDateTime.getDay(TodayDate);
                            int dayTheLicenseDate = ArbDateTime.getDay(theLicenseDate);
                            // The licence date's day value gets 365 added per year of difference
                            // before today's day value is subtracted and 1 added; a licence day
                            // value of 10 next year against today's 350 gives 10 + 365 - 350 + 1 =
                            // 26.
                            if (yearTheLicenseDate > yearTodayDate) {
                                for (int bb = 0; bb < (yearTheLicenseDate - yearTodayDate); bb++) {
                                    dayTheLicenseDate = dayTheLicenseDate + 365;
                                }
                            }
                            licenseInfo.licenseDays = (dayTheLicenseDate - dayTodayDate) + 1;
                            // Results above 375 or below 0 become 0, which makes the match
                            // invalid; a failed date conversion also counts as invalid and logs
                            // DB420, and the search moves on to the next day.
                            if (licenseInfo.licenseDays > 375 || licenseInfo.licenseDays < 0) {
                                licenseInfo.licenseDays = 0;
                            }
                            valid = licenseInfo.licenseDays > 0;
                        } catch (Exception e2) {
                            arb.mhm.arbstandard.ArbGlobal.addError("DB420", e2);
                            licenseInfo.licenseDays = 0;
                            valid = false;
                        }
                        // A valid progressive key sets the copy, print and server flags but leaves
                        // isFullVersion false, so isLicenseExpired depends on the day count.
                        if (valid) {
                            licenseInfo.isCopyLicence = isCopy;
                            licenseInfo.isPrintLicence = isPrint;
                            licenseInfo.hasServerLicence = isServer;
                            return true;
                        }
                    }
                    today = ArbDateTime.addDay(today, 1);
                    days++;
                }
            } else if (otherBit) {
                String expectedKey = encryptText(deviceKey + keyType + licenseGuid);
                String expected = expectedKey.replace("\n", "");
                if (!serial.equals(expectedKey)) {
                    if (!serial.replace("\n", "").equals(expected)) {
                        return false;
                    }
                }
                licenseInfo.isCopyLicence = isCopy;
                licenseInfo.isPrintLicence = isPrint;
                licenseInfo.hasServerLicence = isServer;
                licenseInfo.isFullVersion = true;
                return true;
            }
        }
        // Reached for unknown prefixes, for keys with neither flag set, and when no date in the
        // 375-day window matched.
        return false;
    }

    /**
     * Returns whether the key validates for this device; the call also rewrites licenseInfo as a
     * side effect. Exceptions, including the empty-binary case in validateLicenseKey, are logged
     * as DB419 and give false.
     */
    public static boolean checkLicenseKey(BaseActivity activity, String licenseKey) {

        String deviceKey = "";
        try {
            deviceKey = buildDeviceKey(activity);
            boolean licenseOk;
            licenseOk = validateLicenseKey(licenseKey, deviceKey);

            if (licenseOk) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            arb.mhm.arbstandard.ArbGlobal.addError("DB419", ex);
        }

        return false;
    }

    /**
     * Re-validates the key saved in SettingsStore.keyRegister; the boolean result is discarded and
     * only licenseInfo changes. If validation throws, licenseInfo is replaced with a new
     * LicenseInfo2 so stale flags are not kept.
     */
    public static void reloadPermissions(BaseActivity activity) {

        try {
            String deviceKey = buildDeviceKey(activity);

            validateLicenseKey(SettingsStore.keyRegister, deviceKey);
        } catch (Exception exception) {
            ArbGlobal.addError("DB431", exception);
            try {
                licenseInfo = new LicenseInfo2();
            } catch (Exception exx) {
                ArbGlobal.addError("DB418", exx);
            }

        }
    }

    /**
     * Encrypts getAppName() joined with the device serial and removes line breaks, so the key
     * changes with appType or serial. An empty serial gives "", which makes validateLicenseKey
     * refuse any key.
     */
    public static String buildDeviceKey(BaseActivity activity) {
        String key;
        key = "";


        String serial = "";
        try {
            serial = getManualSerial(activity);
            if (serial.equals("")) {
                return "";
            }

            key = AppHelper.encrypt(getAppName() + serial).trim();
            key = key.replace("\n", "");
        } catch (SecurityException exception) {
            ArbGlobal.addError("DB415", exception);
        }
        return key;
    }

    /**
     * Creates and saves a fingerprint GUID the first time it is still the zero GUID, so later
     * calls reuse it; the key is "Fing", the IMEI text and that GUID, encrypted with line breaks
     * removed. A SecurityException logs DB416 and gives "".
     */
    public static String getFingerprint(BaseActivity activity) {

        try {
            String key;

            if (SettingsStore.fingerprintGUID.equals("00000000-0000-0000-0000-000000000000")) {
                SettingsStore.fingerprintGUID = ArbSQLGlobal.newGuid();

                SettingsStore.savePreferences();
            }

            String imei = ArbSecurity.getIMEI(activity);

            key = "Fing" + imei + SettingsStore.fingerprintGUID;
            ArbGlobal.addMes("FingerprintID: " + key);
            key = AppHelper.encrypt(key).trim();

            key = key.replace("\n", "");
            return key;
        } catch (SecurityException exception) {
            ArbGlobal.addError("DB416", exception);
        }
        return "";

    }

    /**
     * Returns the IMEI text when ArbSecurity supplies one; when the IMEI text contains "NotAll" it
     * builds serial, device info and "Manually" joined by underscores. The serial is taken from
     * preferences, else from the encrypted info file, else a new GUID, and the file is rewritten
     * whenever it differs, so a run whose preferences are empty recovers the same serial from the
     * file.
     */
    public static String getManualSerial(BaseActivity activity) {
        String key = "";

        try {

            // A device GUID is created and saved once, before the IMEI is read.
            if (SettingsStore.deviceGUID.equals("00000000-0000-0000-0000-000000000000")) {
                SettingsStore.deviceGUID = ArbSQLGlobal.newGuid();
                SettingsStore.savePreferences();
            }
            ArbGlobal.addMes("deviceGUID:" + SettingsStore.deviceGUID);
            String imei = ArbSecurity.getIMEI(activity);

            if (imei.contains("NotAll")) {
                // no IMEI available: fall back to a stored serial number
                ArbGlobal.addMes("-----isManuallyActive:OK");
                ArbGlobal.addMes("--sn" + SettingsStore.serialNumber);
                if (SettingsStore.serialNumber.equals("")) {
                    // During the first ten runs a refused storage check returns "", which makes
                    // buildDeviceKey return "" as well.
                    if (ArbGlobal.indexRunApp < 10) {
                        if (!FileHelper.checkStorageAccess(null, "", false)) {
                            return "";
                        }
                    }
                    String getInfo = readSavedSerial();
                    ArbGlobal.addMes("*****getFile: " + getInfo);
                    if (!getInfo.equals("")) {
                        SettingsStore.serialNumber = getInfo;

                        SettingsStore.savePreferences();
                    }
                }
                // A length under 10 covers both an empty serial and a short read; the replacement
                // GUID is 36 characters.
                if (SettingsStore.serialNumber.length() < 10) {
                    SettingsStore.serialNumber = ArbSQLGlobal.newGuid();
                    SettingsStore.savePreferences();
                }
                if (SettingsStore.serialNumber.equals("")) {

                    return "";
                }
                String getInfo = readSavedSerial();
                ArbGlobal.addMes("getFile: " + getInfo);

                // The file is rewritten with the encrypted serial when it is empty or holds a
                // different value; a write failure is logged as DB427 and does not stop the key
                // being built.
                if (getInfo.equals("") || !getInfo.equals(SettingsStore.serialNumber)) {
                    ArbGlobal.addMes("setFile: " + SettingsStore.serialNumber);
                    try {
                        FileHelper.writeTextFile(AppPaths.getLinkAccountDir() + AppPaths.getInfoFileName(), AppHelper.encrypt(SettingsStore.serialNumber));
                    } catch (Exception e) {
                        ArbGlobal.addError("DB427", e);
                    }
                }

                ArbGlobal.addMes("SerialNumber: " + SettingsStore.serialNumber);
                key = SettingsStore.serialNumber + "_" + getDeviceInfo() + "_" + "Manually";
            } else {
                key = imei;
            }

        } catch (SecurityException exception) {
            ArbGlobal.addError("DB414", exception);
            return "";
        }


        return key;
    }

    /**
     * Reads the last line of the info file, trims it and decrypts it; an empty line returns ""
     * without decrypting, and any failure logs DB426 and returns "".
     */
    public static String readSavedSerial() {

        try {
            String filesVal;

            String getInfo = FileHelper.readLastLine(AppPaths.getLinkAccountDir() + AppPaths.getInfoFileName());
            if (getInfo.equals("")) {
                return getInfo;
            }
            filesVal = getInfo;
            filesVal = filesVal.trim();
            getInfo = AppHelper.decrypt(filesVal);
            return getInfo;
        } catch (Exception exx) {
            ArbGlobal.addError("DB426", exx);
        }


        return "";

    }

    /**
     * Returns device info from ArbSecurity, but keeps the saved value when the new one has the
     * same length and differs only within two adjacent characters at position 3 or later. For
     * saved "ABCDEFGH", new "ABCDXYGH" returns the saved text, while "ABXDEFGH" differs at
     * position 2 and replaces it. A changed non-empty value is saved to preferences.
     */
    public static String getDeviceInfo() {
        String result = "";
        try {
            String tempDeviceInfo = arb.mhm.arbstandard.ArbSecurity.getDiviceInfo();
            try {
                // keep the stored info when the new one differs in only one or two characters
                if (SettingsStore.deviceInfo.length() == tempDeviceInfo.length()) {
                    if (!SettingsStore.deviceInfo.equals(tempDeviceInfo)) {
                        if (!SettingsStore.deviceInfo.equals("")) {
                            if (!tempDeviceInfo.equals("")) {
                                int j = 4;
                                boolean foundItem = false;
                                // First pass: for each position from 4, the texts match everywhere
                                // except that single character.
                                while (j < tempDeviceInfo.length()) {
                                    if (tempDeviceInfo.substring(j + 1).equals(SettingsStore.deviceInfo.substring(j + 1))) {
                                        if (tempDeviceInfo.substring(0, j).equals(SettingsStore.deviceInfo.substring(0, j))) {
                                            foundItem = true;
                                            break;
                                        }
                                    }
                                    j = j + 1;
                                }
                                if (!foundItem) {
                                    // Second pass: for each start from 3, the texts match
                                    // everywhere except two adjacent characters, which also covers
                                    // a single difference at position 3.
                                    for (int i = 3; i <= 4; i++) {
                                        j = i;
                                        while (j < (tempDeviceInfo.length() - 1)) {
                                            if (tempDeviceInfo.substring(j + 2).equals(SettingsStore.deviceInfo.substring(j + 2))) {
                                                if (tempDeviceInfo.substring(0, j).equals(SettingsStore.deviceInfo.substring(0, j))) {
                                                    foundItem = true;
                                                    break;
                                                }
                                            }
                                            j = j + 1;
                                        }
                                        if (foundItem) {
                                            break;
                                        }
                                    }

                                }
                                if (foundItem) {
                                    // The saved value is returned without writing preferences, so
                                    // small drifts never move the stored info.
                                    return SettingsStore.deviceInfo;
                                }
                            }
                        }
                    } else {
                        // Identical texts return at once without saving.
                        return tempDeviceInfo;
                    }
                }

            } catch (Exception x) {
            }


            // An empty new value never overwrites the saved one, though it is still returned.
            if (!SettingsStore.deviceInfo.equals(tempDeviceInfo)) {
                if (!tempDeviceInfo.equals("")) {
                    SettingsStore.deviceInfo = tempDeviceInfo;
                    SettingsStore.savePreferences();
                }
            }
            return tempDeviceInfo;
        } catch (Exception ex) {
            return result;
        }
    }


    /**
     * Encrypts with ArbAES under the fixed key text and trims the result; a failure logs DB410 and
     * gives "", which no serial comparison can match unless the serial is also empty.
     */
    public static String encryptText(String text) {
        try {

            ArbAES aes = new ArbAES();
            String result = aes.encrypt(text, "YOUR-AES-KEY");
            return result.trim();

        } catch (Exception ex) {
            arb.mhm.arbstandard.ArbGlobal.addError("DB410", ex);
        }
        return "";
    }

    /**
     * Encrypts the two strings joined and removes line breaks; used to build the dated serial for
     * progressive keys.
     */
    public static String encryptConcat(String serial, String date) {
        String result = "";

        try {
            result = encryptText(serial + date);
            result = result.replace("\n", "");
            return result;
        } catch (Exception ex) {
            arb.mhm.arbstandard.ArbGlobal.addError("DB411", ex);
        }
        return result;
    }

    /**
     * Double.toString(0) gives "0.0", not "0".
     */
    public static String zeroString() {
        return Double.toString(0);
    }

    public static String getIpAddress(BaseActivity activity) {
        try {
            String ip = Formatter.formatIpAddress(((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getIpAddress());
            if (!ip.equals("0.0.0.0") && !ip.equals("")) {
                return ip;
            }
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception exception) {
        }
        return "127.0.0.1";
    }

    /**
     * Returns the zero GUID when cost centers are off, when the account is the zero GUID, when the
     * server has no such account, or when the account does not force a cost center; otherwise the
     * account's CostGUID. Query and close errors both log DB201.
     */
    public static String getCostCenterGuid(String account) {
        if (!SettingsStore.useCostCenter()) {
            return "00000000-0000-0000-0000-000000000000";
        }
        ArbDbCursor Account;
        String result;
        Account = null;
        result = "00000000-0000-0000-0000-000000000000";
        if (account.equals("00000000-0000-0000-0000-000000000000")) {
            return result;
        }
        try {
            String sql = " select Accounts.IsForceCostCenter, Accounts.CostGUID from Accounts  where Accounts.GUID = '" + escapeSql(account) + "'";
            Account = AppHelper.getServerDb().rawQuery(sql);
            Account.moveToFirst();
            if (!Account.isAfterLast()) {
                if (Account.getBool("IsForceCostCenter")) {
                    result = Account.getGuid("CostGUID");
                }
            }
        } catch (Exception exception) {
            ArbGlobal.addError("DB201", exception);
        } finally {
            if (Account != null) {
                try {
                    Account.close();
                    Account = null;
                } catch (Exception exception0) {
                    ArbGlobal.addError("DB201", exception0);
                }
            }
        }
        return result;
    }

    /**
     * The branch name replaces the company name only when isUseBranchNamePrint is set and the
     * branch name is not empty.
     */
    public static String getCompanyName() {
        String name = AppHelper.companyInfo.name;
        return SettingsStore.isUseBranchNamePrint && !AppHelper.branchInfo.name.equals("") ? AppHelper.branchInfo.name : name;
    }

    /**
     * Same branch-over-company rule as getCompanyName, applied to the phone.
     */
    public static String getCompanyPhone() {
        String phone = AppHelper.companyInfo.phone;
        return SettingsStore.isUseBranchNamePrint && !AppHelper.branchInfo.phone.equals("") ? AppHelper.branchInfo.phone : phone;
    }

    /**
     * Same branch-over-company rule as getCompanyName, applied to the address.
     */
    public static String getCompanyAddress() {
        String address = AppHelper.companyInfo.address;
        return SettingsStore.isUseBranchNamePrint && !AppHelper.branchInfo.address.equals("") ? AppHelper.branchInfo.address : address;
    }

    // SQL condition limiting rows to the accounts or cost center the current user may see
    public static String getUserAccountFilter() {
        // The filter starts with " and", so it must follow an existing WHERE condition, and the
        // queried table needs AccountGUID or CostGUID columns. Nothing is added for admins or when
        // debugMode is off.
        ConfigData2 user = currentUser;
        boolean restricted = user.debugMode;
        String filter = "";
        if (restricted && !isAdmin) {
            // With a session GUID set, rows pass when their account is a child of that GUID or is
            // linked to the user in UserAcc.
            if (!user.sessionGuid.equals("00000000-0000-0000-0000-000000000000")) {
                filter = " and ( " + " AccountGUID in (select GUID from Accounts where ParentGUID = '" + currentUser.sessionGuid + "') "
                        + " or AccountGUID in (select UserAcc.AccountGUID from UserAcc where UserAcc.UserGUID = '"
                        + AppHelper.userGuid + "') " + " ) ";
            } else {
                StringBuilder builder;
                // With a company GUID set, rows pass when CostGUID is that GUID, the zero GUID, or
                // a direct child of it in Cost.
                if (!currentUser.companyGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    builder = new StringBuilder(" and (CostGUID = '");
                    builder.append(currentUser.companyGuid);
                    builder.append("' or CostGUID = '");
                    builder.append("00000000-0000-0000-0000-000000000000");
                    builder.append("' or CostGUID in (select GUID from Cost where ParentGUID = '");
                    builder.append(currentUser.companyGuid);
                    builder.append("')) ");
                } else {
                    // With neither GUID set, the UserAcc-only filter applies only in offline mode;
                    // otherwise no filter is added.
                    if (!currentUser.offlineMode) {
                        return filter;
                    }
                    builder = new StringBuilder(
                            " and AccountGUID in (select UserAcc.AccountGUID from UserAcc where UserAcc.UserGUID = '");
                    builder.append(AppHelper.userGuid);
                    builder.append("') ");
                }
                filter = builder.toString();
            }
        }
        return filter;
    }

    /**
     * Inserts only the EntryBonds header, numbered one past the current maximum, and returns the
     * GUID used; a zero GUID argument is replaced by a new one. The max-plus-one number is read
     * and written in separate steps. SQL errors propagate.
     */
    public static String createEntryBond(String guid, String date, String dateTime, String notes, String userGuid,
            String currencyGuid, double currencyVal, int securityId) throws SQLException {
        int number = AppHelper.getMaxNumber("EntryBonds", "") + 1;
        if (guid.equals("00000000-0000-0000-0000-000000000000")) {
            guid = ArbSQLGlobal.newGuid();
        }
        String sql = " insert into EntryBonds  (Number, GUID, Date, DateTime, Notes, CurrencyGUID, CurrencyVal, SecurityID, IsOffline, ModifiedDate, UserGUID)  values "
                + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        ArbDbStatement statement = AppHelper.getLocalDb().compileStatement(sql);
        statement.bindInt(1, number);
        statement.bindGuid(2, guid);
        statement.bindDate(3, date);
        statement.bindDateTime(4, dateTime);
        statement.bindStr(5, notes);
        statement.bindGuid(6, currencyGuid);
        statement.bindDouble(7, currencyVal);
        statement.bindInt(8, securityId);
        statement.bindBool(9, AppHelper.isOffline);
        statement.bindDateTime(10, AppHelper.getDateTimeNow());
        statement.bindGuid(11, userGuid);
        statement.executeInsert();
        return guid;
    }

    /**
     * Returns the access level of one column for a key; the first parameter names the column
     * (ViewID, AddID, ModifiedID, DeleteID or BrowseID) and the second is the key. Admins always
     * get Allow. The first row with that label answers; a column name not in the list keeps
     * scanning later rows.
     */
    public static AccessLevel getPermission(String formsCaption, String formsCaption0) {


        AccessLevel result;
        result = AccessLevel.Allow;


        if (isAdmin) {
            return result;
        }

        try {
            int index = 0;
            // A null table, meaning permissions were never loaded for a non-admin, skips both
            // checks and returns Allow.
            if (userPowers != null) {
                while (index < userPowers.length) {
                    if (userPowers[index].label.equals(formsCaption0)) {
                        if (formsCaption.equals("ViewID")) {
                            return (AccessLevel) userPowers[index].priority;
                        } else if (formsCaption.equals("AddID")) {
                            return (AccessLevel) userPowers[index].priorityCopy;
                        } else if (formsCaption.equals("ModifiedID")) {
                            return (AccessLevel) userPowers[index].priorityThird;
                        } else if (formsCaption.equals("DeleteID")) {
                            return (AccessLevel) userPowers[index].priorityFourth;
                        } else if (formsCaption.equals("BrowseID")) {
                            return (AccessLevel) userPowers[index].priorityFifth;
                        }
                    }

                    index++;
                }
            }

            // Keys without a row are allowed by default, except these view keys, which are blocked
            // unless a row grants them.
            if (userPowers != null) {
                if (formsCaption.equals("ViewID")) {

                    if (formsCaption0.equals("bond_movement_report_acc")) {
                        return AccessLevel.Block;
                    }
                    if (formsCaption0.equals("bond_movement_report_pos")) {
                        return AccessLevel.Block;
                    }
                    if (formsCaption0.equals("recycle_bin_pos_report")) {
                        return AccessLevel.Block;
                    }
                    if (formsCaption0.equals("visited_list")) {
                        return AccessLevel.Block;
                    }
                    if (formsCaption0.equals("8ED7CE8C-6299-6CD1-B2DD-99FD4D713DF2")) {
                        return AccessLevel.Block;
                    }

                }
            }

        } catch (Exception xx) {
            ArbGlobal.addError("DB429", xx);
        }
        return result;
    }


    /**
     * Each single quote becomes a space rather than being doubled, so "it's" gives N'it s'; null
     * gives N''.
     */
    public static String quoteUnicode(String unicode) {
        String prepared = unicode != null ? unicode : "";
        prepared = prepared.replace("'", " ");
        return "N'" + prepared + "'";
    }

    public static String intToString(int unicode) {
        return Integer.toString(unicode);
    }

    /**
     * Doubles each single quote, so a'b becomes a''b; String.valueOf turns null into the text
     * "null".
     */
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * A negative ID gives N''; otherwise the ID is followed by a semicolon, so 5 gives N'5;'.
     */
    public static String toNString(int id) {
        if (id < 0) {
            return "N''";
        }
        return "N'" + id + ";'";
    }


    /**
     * Keeps the first ten characters, the date part of "yyyy-MM-dd HH:mm:ss" text; blank gives ""
     * and shorter text is returned unchanged.
     */
    public static String toDateOnly(String value) {
        try {
            if (value.trim().equals("")) {
                return "";
            }
            if (value.length() > 10) {
                return value.substring(0, 10);
            }
        } catch (Exception exception) {
        }
        return value;
    }


    /**
     * Only swaps the space for "T" and appends "Z"; no time-zone conversion is done, so local time
     * text is labelled as UTC. Null is logged as DB394 and returned.
     */
    public static String toIsoDateTime(String value) {
        try {
            String result = value;
            result = result.replace(" ", "T");
            result = result + "Z";
            return result;

        } catch (Exception ex) {
            ArbGlobal.addError("DB394", ex);
        }
        return value;
    }

    /**
     * Replaces the time part with midnight, so a "yyyy-MM-dd HH:mm:ss" value becomes "yyyy-MM-dd
     * 00:00:00"; blank gives "" and shorter text is returned unchanged.
     */
    public static String toDateTimeStart(String value) {
        try {
            if (value.trim().equals("")) {
                return "";
            }
            if (value.length() > 10) {
                return value.substring(0, 10) + " 00:00:00";
            }
        } catch (Exception exception) {
        }
        return value;
    }


    /**
     * Stored values 0 to 4 map to Block, Allow, Low, Medium and High; any other number, such as 7
     * or -1, maps to Allow.
     */
    public static AccessLevel toPermission(int value) {
        AccessLevel result = AccessLevel.Allow;
        if (value == 0) {
            result = AccessLevel.Block;
        } else if (value == 1) {
            result = AccessLevel.Allow;
        } else if (value == 2) {
            result = AccessLevel.Low;
        } else if (value == 3) {
            result = AccessLevel.Medium;
        } else if (value == 4) {
            result = AccessLevel.High;
        }
        return result;
    }

    // Corrects binary floating point tails such as 0.29999999 by adding one unit in the last place
    public static double fixDoubleRounding2(double value) {
        double result = value;

        try {
            String s = Double.toString(value);
            int k = s.indexOf(".");


            // A "999" run only in the integer part leaves the value unchanged, because the later
            // checks look at the fraction digits alone; 1999.25 has fraction "25" and is returned
            // as given.
            if (k > 0 && s.indexOf("999") > 0) {
                s = s.substring(k + 1, s.length());

                String end = s.substring(s.length() - 1, s.length());
                String endEnd = s.substring(s.length() - 2, s.length() - 1);
                // A fraction ending in 9 gets one unit at its last digit: 0.29999999 has eight
                // fraction digits, so 0.00000001 is added, giving about 0.3.
                if (end.equals("9") && s.indexOf("999") >= 0) {

                    String res = "0.";
                    for (int w = 1; w < s.length(); w++) {
                        res = res + "0";
                    }
                    res = res + "1";
                    result = result + Double.parseDouble(res);
                } else if (endEnd.equals("9") && s.indexOf("999") >= 0) {

                    String res = "0.";
                    for (int w = 2; w < s.length(); w++) {
                        res = res + "0";
                    }
                    res = res + "1";
                    result = result + Double.parseDouble(res);
                }

            }

        } catch (Exception ex) {

        }
        return result;
    }

    public String getCurrencyText(String currencyCode, double value, boolean fullText) {
        try {
            // The code is upper-cased and matched against ISO codes, dotted abbreviations, English
            // names and several escaped spellings; the matched group picks the CurrencyInfo type
            // number. An unmatched code is logged and gives "", as does any exception (DB000).
            String code = currencyCode.toUpperCase();
            int currencyType;
            if (code.equals("SYP") || code.equals("S.Y") || code.equals("SY") || code.equals("SYRIAN POUND")
                    || code.equals("\u0644.\u0633") || code.equals("\u0644.\u0633.")) {
                currencyType = 1;
            } else if (code.equals("SAR") || code.equals("S.R") || code.equals("SR") || code.equals("SAUDI RIYAL")
                    || code.equals("\u0631.\u0633") || code.equals("\u0631.\u0633.")
                    || code.equals("\ufdfc \u0633\u0639\u0648\u062f\u064a")) {
                currencyType = 3;
            } else if (code.equals("YER") || code.equals("Y.R") || code.equals("YR") || code.equals("YEMENI RIYAL")
                    || code.equals("\u0631.\u064a") || code.equals("\u0631.\u064a.")
                    || code.equals("\ufdfc \u064a\u0645\u0646\u064a")) {
                currencyType = 12;
            } else if (code.equals("EGP") || code.equals("L.E") || code.equals("LE") || code.equals("EGYPT POUND")
                    || code.equals("\u062c\u0640.\u0645") || code.equals("\u062c\u0640.\u0645.")
                    || code.equals("\u062d\u0640.\u0645") || code.equals("\u062d\u0640.\u0645.")
                    || code.equals("\u062c\u0646\u064a\u0647 \u0645\u0635\u0631\u064a")) {
                currencyType = 13;
            } else if (code.equals("AED") || code.equals("D.H") || code.equals("DH") || code.equals("UAE DIRHAM")
                    || code.equals("\u062f.\u0647\u0640") || code.equals("\u062f.\u0647\u0640.")
                    || code.equals("\u062f\u0631\u0647\u0645")) {
                currencyType = 2;
            } else if (code.equals("JOD") || code.equals("J.D") || code.equals("JD")
                    || code.equals("JORDANIAN DINAR") || code.equals("\u062f.\u0623")
                    || code.equals("\u062f\u064a\u0646\u0627\u0631 \u0623\u0631\u062f\u0646\u064a")) {
                currencyType = 5;
            } else if (code.equals("OMR") || code.equals("R.O") || code.equals("RO")
                    || code.equals("OMANI RIAL") || code.equals("\u0631.\u0639")
                    || code.equals("\u0631.\u0639.")
                    || code.equals("\u0631\u064a\u0627\u0644 \u0639\u0645\u0627\u0646\u064a")) {
                currencyType = 4;
            } else if (code.equals("LBP") || code.equals("L.L") || code.equals("LL")
                    || code.equals("LEBANESE POUND") || code.equals("\u0644.\u0644")
                    || code.equals("\u0644.\u0644.")) {
                currencyType = 7;
            } else if (code.equals("TR") || code.equals("T.R") || code.equals("\u20ba")
                    || code.equals("TURKISH LIRA") || code.equals("\u0644.\u062a")
                    || code.equals("\u0644.\u062a.")) {
                currencyType = 8;
            } else if (code.equals("IQD") || code.equals("I.D") || code.equals("ID")
                    || code.equals("IRAQ DINAR") || code.equals("\u062f.\u0639")
                    || code.equals("\u062f\u064a\u0646\u0627\u0631 \u0639\u0631\u0627\u0642\u064a")) {
                currencyType = 9;
            } else if (code.equals("USD") || code.equals("U.S") || code.equals("US")
                    || code.equals("$") || code.equals("US DOLLAR")
                    || code.equals("\u062f\u0648\u0644\u0627\u0631 \u0623\u0645\u0631\u064a\u0643\u064a")
                    || code.equals("\u062f\u0648\u0644\u0627\u0631 \u0623\u0645\u0631\u064a\u0643\u064a")) {
                currencyType = 10;
            } else if (code.equals("EUR") || code.equals("E.U") || code.equals("EU")
                    || code.equals("\u20ac") || code.equals("EURO")
                    || code.equals("\u0627\u0644\u0623\u0648\u0631\u0648")
                    || code.equals("\u064a\u0648\u0631\u0648")) {
                currencyType = 11;
            } else {
                ArbGlobal.addMes("currencyCode: " + code);
                return "";
            }
            CurrencyInfo currencyInfo = new CurrencyInfo(currencyType);
            AmountFormatter formatter = new AmountFormatter(value, currencyInfo);
            // fullText selects AmountFormatter.getFullText, otherwise getText.
            if (fullText) {
                return formatter.getFullText();
            }
            return formatter.getText();
        } catch (Exception exception) {
            ArbGlobal.addError("DB000", exception);
            return "";
        }
    }

    /**
     * Saves one bill: checks the items, reads the pattern's IsInput and CostGUID, inserts or
     * updates the Bills header, rewrites all BillItems, moves store quantities, and optionally
     * creates or updates the entry bond and posts it. Nothing is written if any item has a
     * negative quantity; later failures propagate after earlier writes.
     */
    public void createBill(String billGuid, boolean createEntry, boolean isAssemble, int priceType, boolean assemblePrice,
            String patternGuid, String date, String dateTime, String notes, int payType, String custGuid,
            String custAccGuid, String storeGuid, double total, double totalNet, double disc, double extra, double tax,
            double payCash, double payBank, boolean isImport, String editorGuid, String currencyGuid,
            InvoiceData[] items, boolean isPosted) throws Exception {
        // totalFinal adds both payments to the net total: totalNet 100, payCash 30 and payBank 20
        // give 150.
        double totalFinal = totalNet + payCash + payBank;
        for (int index = 0; index < items.length; index++) {
            if (items[index] != null) {
                // Positive VAT is treated as exclusive and negative VAT as inclusive with its sign
                // removed; these fields are set on the caller's items.
                if (items[index].vat > 0.0) {
                    items[index].vatExclusive = items[index].vat;
                }
                if (items[index].vat < 0.0) {
                    items[index].vatInclusive = items[index].vat * -1.0;
                }
                // A negative quantity shows the material's code and name and throws before any
                // database write.
                if (items[index].qty < 0.0) {
                    String code = AppHelper.getServerDb().getValue("Materials", "Code", "GUID = '" + escapeSql(items[index].materialGuid) + "'", "");
                    String name = AppHelper.getServerDb().getValue("Materials", "Name", "GUID = '" + escapeSql(items[index].materialGuid) + "'", "");
                    String message = AppHelper.getResString(R.string.mes_invoice_cannot_saved_negative_qty) + ": " + code + "-" + name
                            + " = " + formatPriceWithFlag(items[index].qty, false);
                    AppHelper.showErrorMessage(message);
                    throw new Exception(message);
                }
            }
        }
        ArbDbCursor cursor = null;
        String costGuid;
        boolean isInput;
        try {
            // A pattern that is not found is treated as an output pattern with the zero cost GUID.
            String sql = " select IsInput, CostGUID from BillsPatterns  where GUID = '" + escapeSql(patternGuid) + "' ";
            cursor = AppHelper.getServerDb().rawQuery(sql);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                isInput = cursor.getBool("IsInput");
                costGuid = cursor.getGuid("CostGUID");
            } else {
                isInput = false;
                costGuid = "00000000-0000-0000-0000-000000000000";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        double qtyItems = 0.0;
        double totalMats = 0.0;
        for (int index = 0; index < items.length; index++) {
            if (items[index] != null) {
                // TotalMats sums qty*price/fact and then adds negative VAT, lowering it: qty 6,
                // price 12, fact 2 give 36, and VAT -3 makes 33. QtyItems counts qty plus bonus
                // divided by fact.
                totalMats = items[index].qty * items[index].price / items[index].fact + totalMats;
                if (items[index].vat < 0.0) {
                    totalMats += items[index].vat;
                }
                qtyItems = (items[index].qty + items[index].bonusQty) / items[index].fact + qtyItems;
            }
        }
        String entryGuid;
        // A bill GUID not yet in Bills takes the next number for its pattern and is inserted; an
        // existing one keeps its number and EntryGUID.
        if (AppHelper.getLocalDb().getCount("Bills", "GUID = '" + escapeSql(billGuid) + "'") == 0) {
            int number = AppHelper.getNextBillNumber(patternGuid);
            ArbDbStatement statement = AppHelper.getLocalDb()
                    .compileStatement(" insert into Bills  (Number, Date, DateTime, DeliveryDate, Notes, BillsPatternsGUID, PayType, CustGUID, CustAccGUID, StoreGUID, CostGUID, QtyItems, TotalMats, Total, TotalFinal, TotalNet, Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius, PayCash, PayBank, IsImport, EntryGUID, Color, GUID, CurrencyGUID, CurrencyVal, IsPosted, DeviceSave, IsOffline, ModifiedDate, EditorGUID, UserGUID)  values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement.bindInt(1, number);
            statement.bindDate(2, date);
            statement.bindDateTime(3, dateTime);
            statement.bindDate(4, date);
            statement.bindStr(5, notes);
            statement.bindGuid(6, patternGuid);
            statement.bindInt(7, payType);
            statement.bindGuid(8, custGuid);
            statement.bindGuid(9, custAccGuid);
            statement.bindGuid(10, storeGuid);
            statement.bindGuid(11, costGuid);
            statement.bindDouble(12, qtyItems);
            statement.bindDouble(13, totalMats);
            statement.bindDouble(14, total);
            statement.bindDouble(15, totalFinal);
            statement.bindDouble(16, totalNet);
            statement.bindDouble(17, disc);
            statement.bindDouble(18, 0.0);
            statement.bindDouble(19, extra);
            statement.bindDouble(20, 0.0);
            statement.bindDouble(21, tax);
            statement.bindDouble(22, 0.0);
            statement.bindDouble(23, payCash);
            statement.bindDouble(24, payBank);
            statement.bindInt(25, isImport ? 1 : 0);
            statement.bindGuid(26, "00000000-0000-0000-0000-000000000000");
            statement.bindInt(27, 16777215);
            statement.bindGuid(28, billGuid);
            statement.bindGuid(29, currencyGuid);
            statement.bindDouble(30, 1.0);
            statement.bindInt(31, isPosted ? 1 : 0);
            statement.bindInt(32, AppHelper.getDeviceId());
            statement.bindBool(33, AppHelper.isOffline);
            statement.bindDateTime(34, AppHelper.getDateTimeNow());
            // A zero editor GUID stands for the current user in both EditorGUID and UserGUID, here
            // and in the update branch.
            if (editorGuid.equals("00000000-0000-0000-0000-000000000000")) {
                statement.bindGuid(35, AppHelper.userGuid);
            } else {
                statement.bindGuid(35, editorGuid);
            }
            if (editorGuid.equals("00000000-0000-0000-0000-000000000000")) {
                statement.bindGuid(36, AppHelper.userGuid);
            } else {
                statement.bindGuid(36, editorGuid);
            }
            statement.executeInsert();
            // New bills start with no entry bond; createEntry below creates one and links it.
            entryGuid = "00000000-0000-0000-0000-000000000000";
        } else {
            entryGuid = AppHelper.getLocalDb().getValueGuid("Bills", "EntryGUID", "GUID = '" + escapeSql(billGuid) + "'");
            // The old entry items and bill lines are deleted so the lines written below replace
            // them rather than adding to them.
            AppHelper.getLocalDb().execSQL("delete from EntryBondsItems where ParentGUID = '" + escapeSql(entryGuid) + "'");
            AppHelper.getLocalDb().execSQL("delete from BillItems where ParentGUID = '" + escapeSql(billGuid) + "'");
            ArbDbStatement statement = AppHelper.getLocalDb()
                    .compileStatement(" update Bills set  Date = ?,  DateTime = ?,  DeliveryDate = ?,  Notes = ?,  BillsPatternsGUID = ?, PayType = ?,  CustGUID = ?,  CustAccGUID = ?,  StoreGUID = ?,  CostGUID = ?,  TotalMats = ?,  Total = ?,  TotalFinal = ?,  TotalNet = ?,  Disc = ?,  DiscCelsius = ?,  Extra = ?,  ExtraCelsius = ?,  Tax = ?,  TaxCelsius = ?,  PayCash = ?,  PayBank = ?,  IsImport = ?,  EntryGUID = ?,  CurrencyGUID = ?,  CurrencyVal = ?,  IsPosted = ?,  DeviceSave = ?,  IsOffline = ?,  ModifiedDate = ?,  EditorGUID = ?,  UserGUID = ?,  QtyItems = ?  where GUID = ? ");
            statement.bindDate(1, date);
            statement.bindDateTime(2, dateTime);
            statement.bindDate(3, date);
            statement.bindStr(4, notes);
            statement.bindGuid(5, patternGuid);
            statement.bindInt(6, payType);
            statement.bindGuid(7, custGuid);
            statement.bindGuid(8, custAccGuid);
            statement.bindGuid(9, storeGuid);
            statement.bindGuid(10, costGuid);
            statement.bindDouble(11, totalMats);
            statement.bindDouble(12, total);
            statement.bindDouble(13, totalFinal);
            statement.bindDouble(14, totalNet);
            statement.bindDouble(15, disc);
            statement.bindDouble(16, 0.0);
            statement.bindDouble(17, extra);
            statement.bindDouble(18, 0.0);
            statement.bindDouble(19, tax);
            statement.bindDouble(20, 0.0);
            statement.bindDouble(21, payCash);
            statement.bindDouble(22, payBank);
            statement.bindInt(23, isImport ? 1 : 0);
            statement.bindGuid(24, entryGuid);
            statement.bindGuid(25, currencyGuid);
            statement.bindDouble(26, 1.0);
            statement.bindInt(27, isPosted ? 1 : 0);
            statement.bindInt(28, AppHelper.getDeviceId());
            statement.bindBool(29, AppHelper.isOffline);
            statement.bindDateTime(30, AppHelper.getDateTimeNow());
            if (editorGuid.equals("00000000-0000-0000-0000-000000000000")) {
                statement.bindGuid(31, AppHelper.userGuid);
            } else {
                statement.bindGuid(31, editorGuid);
            }
            if (editorGuid.equals("00000000-0000-0000-0000-000000000000")) {
                statement.bindGuid(32, AppHelper.userGuid);
            } else {
                statement.bindGuid(32, editorGuid);
            }
            statement.bindDouble(33, qtyItems);
            statement.bindGuid(34, billGuid);
            statement.executeUpdate();
        }
        ArbGlobal.addMes("createBill****");
        int number = 0;
        double assembleTotal = 0.0;
        double pricedTotal = 0.0;
        for (int index = 0; index < items.length; index++) {
            if (items[index] != null) {
                ArbGlobal.addMes("createBill: " + index);
                // An assembled item is saved as its component lines: each component quantity is
                // part qty times part fact times the item qty, and the parent's discount and extra
                // are copied onto every component line. Component stock is reduced whatever the
                // pattern's IsInput.
                if (isAssemble) {
                    // an assembled material is saved as its component lines
                    ArbGlobal.addMes("isAssemble: " + priceType);
                    InvoiceData[] parts = getAssembleItems(items[index].materialGuid, storeGuid, costGuid, date, priceType);
                    for (int partIndex = 0; partIndex < parts.length; partIndex++) {
                        if (parts[partIndex] != null) {
                            double lineTotal = parts[partIndex].price * parts[partIndex].qty * items[index].qty
                                    + parts[partIndex].extra - parts[partIndex].disc;
                            if (parts[partIndex].vat > 0.0) {
                                lineTotal += parts[partIndex].vat;
                            }
                            number++;
                            ArbDbStatement statement = AppHelper.getLocalDb()
                                    .compileStatement(" insert into BillItems  (Number, GUID, MaterialGUID, Price, Qty, VAT, VATInclusive, VATExclusive, VatGUID, Disc, Extra, TotalFinal, Unity, CostGUID, StoreGUID, Notes, Printer, ParentGUID)  values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                            statement.bindInt(1, number);
                            statement.bindGuid(2, ArbSQLGlobal.newGuid());
                            statement.bindGuid(3, parts[partIndex].materialGuid);
                            statement.bindDouble(4, parts[partIndex].price * 1.0);
                            statement.bindDouble(5, parts[partIndex].qty * parts[partIndex].fact * items[index].qty);
                            statement.bindDouble(6, parts[partIndex].vat * 1.0);
                            statement.bindDouble(7, parts[partIndex].vatInclusive * 1.0);
                            statement.bindDouble(8, parts[partIndex].vatExclusive * 1.0);
                            statement.bindGuid(9, "00000000-0000-0000-0000-000000000000");
                            statement.bindDouble(10, items[index].disc * 1.0);
                            statement.bindDouble(11, items[index].extra * 1.0);
                            statement.bindDouble(12, lineTotal * 1.0);
                            statement.bindInt(13, parts[partIndex].unity);
                            statement.bindStr(14, costGuid);
                            statement.bindStr(15, storeGuid);
                            statement.bindStr(16, parts[partIndex].notes);
                            statement.bindInt(17, 0);
                            statement.bindGuid(18, billGuid);
                            statement.executeInsert();
                            // assembleTotal counts component price times quantity only, without
                            // VAT, discount or extra; it later overwrites all four bill totals.
                            assembleTotal = parts[partIndex].qty * items[index].qty * parts[partIndex].price + assembleTotal;
                            AppHelper.updateStoreQty(parts[partIndex].materialGuid, storeGuid, parts[partIndex].qty * items[index].qty * -1.0);
                        }
                    }
                } else {
                    double price = items[index].price;
                    // With assemblePrice and a price list, the item price becomes the sum of
                    // component price times component qty times the item fact: components 2 at 5
                    // and 1 at 3 with fact 1 give 13.
                    if (assemblePrice && priceType != -1) {
                        // price is the sum of the component prices
                        InvoiceData[] parts = getAssembleItems(items[index].materialGuid, storeGuid, costGuid, date, priceType);
                        price = 0.0;
                        for (int partIndex = 0; partIndex < parts.length; partIndex++) {
                            if (parts[partIndex] != null) {
                                price += parts[partIndex].price * parts[partIndex].qty * items[index].fact;
                            }
                        }
                    }
                    // lineTotal is qty*price/fact plus extra minus discount, plus VAT when
                    // positive: qty 4, price 10, fact 2, extra 1, discount 3, VAT 2 give 20 + 1 -
                    // 3 + 2 = 20.
                    double lineTotal = items[index].qty * price / items[index].fact + items[index].extra - items[index].disc;
                    if (items[index].vat > 0.0) {
                        lineTotal += items[index].vat;
                    }
                    number++;
                    ArbDbStatement statement = AppHelper.getLocalDb()
                            .compileStatement(" insert into BillItems  (Number, GUID, MaterialGUID, Price, Qty, BonusQty, VAT, VATInclusive, VATExclusive, VatGUID, Disc, Extra, TotalFinal, Unity, CostGUID, StoreGUID, Notes, Printer, ParentGUID)  values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                    statement.bindInt(1, number);
                    statement.bindGuid(2, ArbSQLGlobal.newGuid());
                    statement.bindGuid(3, items[index].materialGuid);
                    statement.bindDouble(4, price * 1.0);
                    statement.bindDouble(5, items[index].qty);
                    statement.bindDouble(6, items[index].bonusQty);
                    statement.bindDouble(7, items[index].vat * 1.0);
                    statement.bindDouble(8, items[index].vatInclusive * 1.0);
                    statement.bindDouble(9, items[index].vatExclusive * 1.0);
                    statement.bindGuid(10, items[index].vatGuid);
                    statement.bindDouble(11, items[index].disc * 1.0);
                    statement.bindDouble(12, items[index].extra * 1.0);
                    statement.bindDouble(13, lineTotal * 1.0);
                    statement.bindInt(14, items[index].unity);
                    statement.bindStr(15, costGuid);
                    statement.bindStr(16, storeGuid);
                    statement.bindStr(17, items[index].notes);
                    statement.bindInt(18, 0);
                    statement.bindGuid(19, billGuid);
                    statement.executeInsert();
                    String materialGuid;
                    double qtyChange;
                    // Input patterns add the quantity to the store and output patterns subtract
                    // it; the bonus quantity does not change stock here.
                    if (isInput) {
                        materialGuid = items[index].materialGuid;
                        qtyChange = items[index].qty;
                    } else {
                        materialGuid = items[index].materialGuid;
                        qtyChange = items[index].qty * -1.0;
                    }
                    AppHelper.updateStoreQty(materialGuid, storeGuid, qtyChange);
                    pricedTotal = items[index].qty / items[index].fact * price + pricedTotal;
                }
            }
        }
        // Assembled bills replace all four totals with assembleTotal; repriced bills replace them
        // with pricedTotal. Other bills keep the totals passed in.
        if (isAssemble) {
            ArbDbStatement statement = AppHelper.getLocalDb()
                    .compileStatement(" update Bills set  Total = ? , TotalMats = ? , TotalFinal = ? , TotalNet = ?  where GUID = ? ");
            statement.bindDouble(1, assembleTotal);
            statement.bindDouble(2, assembleTotal);
            statement.bindDouble(3, assembleTotal);
            statement.bindDouble(4, assembleTotal);
            statement.bindGuid(5, billGuid);
            statement.executeUpdate();
        } else if (assemblePrice && priceType != -1) {
            String sql = " update Bills set  Total = " + Double.toString(pricedTotal) + " , TotalMats = "
                    + Double.toString(pricedTotal) + " , TotalFinal = " + Double.toString(pricedTotal)
                    + " , TotalNet = " + Double.toString(pricedTotal) + " where GUID = '" + escapeSql(billGuid) + "'  ";
            AppHelper.getLocalDb().execSQL(sql);
        }
        // With createEntry, a bill without an entry bond gets a new one and an existing bond has
        // its header overwritten; the bill is then linked to the bond and posted by BillPoster,
        // with the customer's name as notes.
        if (createEntry) {
            String userGuid = editorGuid;
            if (editorGuid.equals("00000000-0000-0000-0000-000000000000")) {
                userGuid = AppHelper.userGuid;
            }
            if (entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
                entryGuid = createEntryBond("00000000-0000-0000-0000-000000000000", date, dateTime, "", userGuid, currencyGuid, 1.0, 0);
            } else {
                ArbDbStatement statement = AppHelper.getLocalDb()
                        .compileStatement(" update EntryBonds set  Date = ?, DateTime = ?, Notes = ?, CurrencyGUID = ?, CurrencyVal = ?, SecurityID = ?, IsOffline = ?, ModifiedDate = ?, UserGUID = ?  where GUID = ? ");
                statement.bindDate(1, date);
                statement.bindDateTime(2, dateTime);
                statement.bindStr(3, "");
                statement.bindGuid(4, currencyGuid);
                statement.bindDouble(5, 1.0);
                statement.bindInt(6, 0);
                statement.bindBool(7, AppHelper.isOffline);
                statement.bindDateTime(8, AppHelper.getDateTimeNow());
                statement.bindGuid(9, userGuid);
                statement.bindGuid(10, entryGuid);
                statement.executeUpdate();
            }
            if (!entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
                ArbDbStatement statement = AppHelper.getLocalDb()
                        .compileStatement(" update Bills set  EntryGUID = ?  where GUID = ? ");
                statement.bindGuid(1, entryGuid);
                statement.bindGuid(2, billGuid);
                statement.executeUpdate();
                BillPoster poster = new BillPoster(AppHelper.getLocalDb());
                poster.notes = AppHelper.getLocalDb().getValueStr("Customers", AppHelper.getNameField(), "GUID = '" + escapeSql(custGuid) + "'", "");
                poster.post(billGuid);
            }
        }
    }

    /**
     * Inserts the entry bond header when the GUID is not present, numbered one past the current
     * maximum, otherwise updates it; notes are always written as "", so an update clears existing
     * notes.
     */
    public void saveEntryBond(String guid, String date, String dateTime, String currencyGuid, double currencyVal,
            int securityId, boolean isPosted, String userGuid) throws SQLException {
        if (AppHelper.getLocalDb().getCount("EntryBonds", "GUID = '" + escapeSql(guid) + "'") == 0) {
            int number = AppHelper.getMaxNumber("EntryBonds", "") + 1;
            String sql = " insert into EntryBonds  (Number, GUID, Date, DateTime, Notes, CurrencyGUID, CurrencyVal, IsPosted, SecurityID, ModifiedDate, UserGUID)  values "
                    + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            ArbDbStatement statement = AppHelper.getLocalDb().compileStatement(sql);
            statement.bindInt(1, number);
            statement.bindGuid(2, guid);
            statement.bindDate(3, date);
            statement.bindDateTime(4, dateTime);
            statement.bindStr(5, "");
            statement.bindGuid(6, currencyGuid);
            statement.bindDouble(7, currencyVal);
            statement.bindBool(8, isPosted);
            statement.bindInt(9, securityId);
            statement.bindDateTime(10, AppHelper.getDateTimeNow());
            statement.bindGuid(11, userGuid);
            statement.executeInsert();
        } else {
            ArbDbStatement statement = AppHelper.getLocalDb()
                    .compileStatement(" update EntryBonds set  Date = ?, DateTime = ?, Notes = ?, CurrencyGUID = ?, CurrencyVal = ?, SecurityID = ?, ModifiedDate = ?, UserGUID = ?, IsPosted = ?  where GUID = ? ");
            statement.bindDate(1, date);
            statement.bindDateTime(2, dateTime);
            statement.bindStr(3, "");
            statement.bindGuid(4, currencyGuid);
            statement.bindDouble(5, currencyVal);
            statement.bindInt(6, securityId);
            statement.bindDateTime(7, AppHelper.getDateTimeNow());
            statement.bindGuid(8, userGuid);
            statement.bindBool(9, isPosted);
            statement.bindGuid(10, guid);
            statement.executeUpdate();
        }
    }

    /**
     * Creates an account under a parent and returns its GUID; a zero GUID gets a new one and an
     * empty Latin name copies the name. The row is inserted by selecting from the parent, so
     * FinalGUID and Type come from the parent and no row is added when the parent is missing,
     * though the GUID is still returned.
     */
    public String createAccount(String parentGuid, String name, String latinName, int typeBalance, String guid,
            boolean alsoOnServer) throws SQLException {
        String accountGuid = guid;
        if (guid.equals("00000000-0000-0000-0000-000000000000")) {
            accountGuid = ArbSQLGlobal.newGuid();
        }
        String code = "";
        String latin = latinName;
        if (latinName.equals("")) {
            latin = name;
        }
        int maxNumber = AppHelper.getLocalDb().getIntSQL(" select Max(Number) As Num from Accounts ", "Num", 0);
        boolean skipUserAcc = true;
        int number = maxNumber + 1;
        String accountCode = AppHelper.getNextCode("Accounts", "Code", " ParentGUID = '" + escapeSql(parentGuid) + "'");
        // When getNextCode gives "" or "1", the code becomes the parent code plus a zero-padded
        // counter at least three digits wide: parent "12" gives "12001", then "12002" if that is
        // taken.
        if (accountCode.equals("") || accountCode.equals("1")) {
            // build a free code from the parent's code and a zero-padded counter
            String sql = "select Code from Accounts where GUID = '" + escapeSql(parentGuid) + "'";
            String parentCode = AppHelper.getLocalDb().getValueSQL(sql, "Code", "");
            int digits = SettingsStore.countAdditionalCode + 1;
            if (digits < 3) {
                digits = 3;
            }
            boolean searching = true;
            int counter = 1;
            while (searching) {
                String suffix;
                for (suffix = Integer.toString(counter); suffix.length() < digits; suffix = "0" + suffix) {
                }
                code = parentCode + suffix;
                if (AppHelper.getLocalDb().getCount("Accounts", "Code = '" + escapeSql(code) + "'") == 0) {
                    searching = false;
                }
                counter++;
            }
            accountCode = code;
        }
        StringBuilder builder = new StringBuilder(" insert into Accounts ( Number,  Code,  Name,  LatinName,  ParentGUID,  FinalGUID,  Type,  TypeBalance,  Notes,  IsView,  ModifiedDate,  UserGUID,  Guid  )  Select ");
        builder.append(Integer.toString(number));
        builder.append(", '");
        builder.append(escapeSql(accountCode));
        builder.append("', '");
        builder.append(name.replace("'", "''"));
        builder.append("', '");
        builder.append(latin.replace("'", "''"));
        builder.append("', GUID,  FinalGUID,  Type, ");
        builder.append(Integer.toString(typeBalance));
        builder.append(",  '', 1, '");
        builder.append(AppHelper.getDateTimeNow());
        builder.append("', '");
        builder.append(AppHelper.userGuid);
        builder.append("', '");
        builder.append(escapeSql(accountGuid));
        builder.append("'  from Accounts  where GUID = '");
        builder.append(escapeSql(parentGuid));
        builder.append("'");
        String insertSql = builder.toString();
        AppHelper.getLocalDb().execSQL(insertSql);
        // The UserAcc link is written only for product code 7 when debugMode is on, the user is
        // not an admin, the session GUID is zero and offline mode is on, which are the conditions,
        // apart from companyGuid, under which getUserAccountFilter filters by UserAcc.
        if (appType == 7) {
            ConfigData2 user = currentUser;
            if (user.debugMode && !isAdmin && user.sessionGuid.equals("00000000-0000-0000-0000-000000000000")) {
                skipUserAcc = !currentUser.offlineMode;
            }
        }
        if (!skipUserAcc) {
            String userAccSql = " insert into UserAcc (GUID, UserGUID, AccountGUID) values ('" + ArbSQLGlobal.newGuid()
                    + "', '" + AppHelper.userGuid + "', '" + escapeSql(accountGuid) + "')";
            AppHelper.getLocalDb().execSQL(userAccSql);
            try {
                // When online, ModifiedDate is set on every Users row; a failure is logged as
                // DB108 and does not undo the inserted link.
                if (!AppHelper.isOffline) {
                    String updateSql = " update Users set ModifiedDate = '" + AppHelper.getDateTimeNow() + "'";
                    AppHelper.getLocalDb().execSQL(updateSql);
                }
            } catch (Exception exception) {
                ArbGlobal.addError("DB108", exception);
            }
        }
        return accountGuid;
    }

    // Adds the components of an assembled material (recursively) after lastIndex; returns the new last index
    public int collectAssembleItems(InvoiceData[] items, int lastIndex, String materialGuid, String storeGuid,
            String costGuid, String date, double qty, int priceType) throws SQLException {
        // The query returns rows only when the material is marked as assembled, so a plain
        // material adds nothing and the caller treats it as a single part. Items are written
        // depth-first into the caller's array.
        String sql = " select it.MaterialGUID as MaterialGUID, 0 as Price, it.Qty as Qty  ,it.Unity as Unity, MatMain.IsPriceFromDetail  ,case it.Unity    When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end as Fact  from AssembleMaterial as it  inner join Materials on Materials.GUID = it.MaterialGUID  inner join Materials as MatMain on MatMain.GUID = it.ParentGUID  where it.ParentGUID = '"
                + escapeSql(materialGuid) + "' and MatMain.IsAssemble = 1  Order by it.Number ";
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getLocalDb().rawQuery(sql);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double fact = cursor.getDouble("Fact");
                // A zero unit factor becomes 1 so the quantity division below cannot divide by
                // zero.
                if (fact == 0.0) {
                    fact = 1.0;
                }
                int index = collectAssembleItems(items, lastIndex, cursor.getGuid("MaterialGUID"), storeGuid, costGuid, date,
                        cursor.getDouble("Qty"), priceType);
                // An unchanged index means the component has no parts of its own, so it is stored
                // as a line with quantity row Qty / fact * qty.
                if (lastIndex == index) {
                    index++;
                    items[index] = new InvoiceData();
                    items[index].materialGuid = cursor.getGuid("MaterialGUID");
                    items[index].qty = cursor.getDouble("Qty") / fact * qty;
                    items[index].price = cursor.getDouble("Price");
                    items[index].notes = "";
                    items[index].unity = cursor.getInt("Unity");
                    items[index].fact = fact;
                    boolean priceFromDetail = cursor.getBool("IsPriceFromDetail");
                    // Prices stay 0 unless a price list is given and the parent takes prices from
                    // its parts; then the list price is multiplied by the unit factor.
                    if (priceType != -1 && priceFromDetail) {
                        items[index].price = MaterialPrices.getPrice(items[index].materialGuid, priceType, false, false, "", date) * fact;
                        ArbGlobal.addMes("getAssembleFormItems: " + items[index].price);
                    }
                }
                lastIndex = index;
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastIndex;
    }

    /**
     * Collects into a 1000-slot buffer starting at index -1 with quantity 1, then copies the
     * filled slots into an array of exact size; a plain material yields an empty array, and more
     * than 1000 parts throws ArrayIndexOutOfBoundsException.
     */
    public InvoiceData[] getAssembleItems(String materialGuid, String storeGuid, String costGuid, String date,
            int priceType) throws SQLException {
        InvoiceData[] buffer = new InvoiceData[1000];
        int count = collectAssembleItems(buffer, -1, materialGuid, storeGuid, costGuid, date, 1.0, priceType) + 1;
        InvoiceData[] result = new InvoiceData[count];
        for (int index = 0; index < count; index++) {
            result[index] = buffer[index];
        }
        return result;
    }

    // Sales totals per user, with a final row holding the grand totals
    public SaleTotals[] getUserSalesTotals() {
        try {
            String sql = " select GUID, " + AppHelper.getNameField() + " as Name from Users  where IsView = 1 ";
            // Users without the merge permission, and product code 7, see only their own row.
            if (!canView("merger_and_send_user_billing") || appType == 7) {
                sql = sql + " and GUID = '" + AppHelper.userGuid + "'";
            }
            // A non-admin user with checkUpdates set and a branch assigned sees only users of that
            // branch.
            if (!AppHelper.branchInfo.guid.equals("00000000-0000-0000-0000-000000000000") && (currentUser.checkUpdates && !isAdmin)) {
                sql = sql + " and BranchGUID = '" + AppHelper.branchInfo.guid + "'";
            }
            ArbDbCursor cursor = null;
            int count;
            SaleTotals[] totals;
            try {
                cursor = AppHelper.getServerDb().rawQuery(sql);
                // One extra slot is reserved for the totals row that follows the user rows.
                count = cursor.getCountRow() + 1;
                totals = new SaleTotals[count];
                cursor.moveToFirst();
                int index = -1;
                while (!cursor.isAfterLast()) {
                    index++;
                    totals[index] = new SaleTotals();
                    totals[index].guid = cursor.getGuid("GUID");
                    totals[index].name = cursor.getStr("Name");
                    totals[index].cash = 0.0;
                    totals[index].card = 0.0;
                    totals[index].check = 0.0;
                    totals[index].discount = 0.0;
                    totals[index].tax = 0.0;
                    totals[index].tip = 0.0;
                    cursor.moveToNext();
                }
                int totalIndex = index + 1;
                totals[totalIndex] = new SaleTotals();
                totals[totalIndex].name = AppHelper.getResString(R.string.total);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Each sum is negated for patterns whose TypeMerge is 1, so a bill of 50 under such a
            // pattern contributes -50.
            String posSql = " select EditorGUID, sum(TotalNet *  case PosPatterns.TypeMerge    when 1 then -1    else 1  end) as Total, sum(PayCash *  case PosPatterns.TypeMerge    when 1 then -1    else 1  end) as PayCash, sum(PayBank *  case PosPatterns.TypeMerge    when 1 then -1    else 1  end) as PayBank, PayType from Pos  inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID  where (Pos.IsRecycleBin = 0) and (StateBill = "
                    + Integer.toString(2) + ") and (IsExport = 0)  group by EditorGUID, PayType ";
            cursor = null;
            try {
                cursor = AppHelper.getLocalDb().rawQuery(posSql);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    for (int index = 0; index < count; index++) {
                        // GUIDs are compared upper-cased, so case differences between the two
                        // databases still match.
                        if (totals[index].guid.toUpperCase().equals(cursor.getGuid("EditorGUID").toUpperCase())) {
                            int payType = cursor.getInt("PayType");
                            double total = cursor.getDouble("Total");
                            double payBank = cursor.getDouble("PayBank");
                            double payCash = cursor.getDouble("PayCash");
                            // SaleTotals columns as PosBoxAdapter shows them: card is the bank,
                            // check the futures (credit), voucher the bonds, and discount, tax
                            // and tip pay types 3 (card), 4 (gift) and 5 (PayPal).
                            if (payType == 0) {
                                totals[index].cash += total;
                            } else if (1 == payType) {
                                totals[index].check += total;
                            } else if (2 == payType) {
                                totals[index].card += total;
                            } else if (3 == payType) {
                                // Grouping by editor and pay type gives at most one row per pay
                                // type for a user, so plain assignment for types 3 to 5 sees a
                                // single value.
                                totals[index].discount = total;
                            } else if (4 == payType) {
                                totals[index].tax = total;
                            } else if (5 == payType) {
                                totals[index].tip = total;
                            }
                            // Bank and cash payments are added on every row whatever the pay type:
                            // a credit row with total 100 and PayBank 40 adds 100 to check and 40
                            // to card.
                            totals[index].card += payBank;
                            totals[index].cash += payCash;
                        }
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArbDbCursor bondsCursor = null;
            try {
                bondsCursor = AppHelper.getLocalDb()
                        .rawQuery(" select sum(Debit-Credit) as Total, EditorGUID from PosBonds  where (IsExport = 0) and (PosBonds.IsRecycleBin = 0)  group by EditorGUID ");
                bondsCursor.moveToFirst();
                while (!bondsCursor.isAfterLast()) {
                    for (int index = 0; index < count; index++) {
                        if (totals[index].guid.toUpperCase().equals(bondsCursor.getGuid("EditorGUID").toUpperCase())) {
                            // The bond balance is assigned first; the VAT pass below adds to it,
                            // so these two queries must run in this order.
                            totals[index].voucher = bondsCursor.getDouble("Total");
                        }
                    }
                    bondsCursor.moveToNext();
                }
            } finally {
                if (bondsCursor != null) {
                    bondsCursor.close();
                }
            }
            ArbDbCursor vatCursor = null;
            try {
                vatCursor = AppHelper.getLocalDb()
                        .rawQuery(" select sum(VAT) as VAT, EditorGUID from PosBonds  where (IsExport = 0) and (VAT > 0) and (PosBonds.IsRecycleBin = 0)  group by EditorGUID ");
                vatCursor.moveToFirst();
                while (!vatCursor.isAfterLast()) {
                    for (int index = 0; index < count; index++) {
                        if (totals[index].guid.toUpperCase().equals(vatCursor.getGuid("EditorGUID").toUpperCase())) {
                            totals[index].voucher += vatCursor.getDouble("VAT");
                        }
                    }
                    vatCursor.moveToNext();
                }
            } finally {
                if (vatCursor != null) {
                    vatCursor.close();
                }
            }
            double cash = 0.0;
            double bank = 0.0;
            double payType3 = 0.0;
            double credit = 0.0;
            double bonds = 0.0;
            double payType5 = 0.0;
            double payType4 = 0.0;
            // Column sums cover every slot, including the totals slot itself, before the totals
            // are written into it.
            for (int index = 0; index < count; index++) {
                cash += totals[index].cash;
                bank += totals[index].card;
                credit += totals[index].check;
                bonds += totals[index].voucher;
                payType3 += totals[index].discount;
                payType4 += totals[index].tax;
                payType5 += totals[index].tip;
            }
            int totalIndex = count - 1;
            totals[totalIndex].cash = cash;
            totals[totalIndex].card = bank;
            totals[totalIndex].check = credit;
            totals[totalIndex].voucher = bonds;
            totals[totalIndex].discount = payType3;
            totals[totalIndex].tax = payType4;
            totals[totalIndex].tip = payType5;
            // closed marks the totals row apart from the user rows.
            totals[totalIndex].closed = true;
            return totals;
        } catch (Exception exception) {
            ArbGlobal.addError("Acc333", exception);
            return null;
        }
    }


}
