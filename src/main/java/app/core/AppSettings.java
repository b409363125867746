/*
 * Holds the app's settings as static fields and stores them in two places. A fixed set of
 * device-level fields goes to Android SharedPreferences, in a file whose name is chosen from
 * PosAppHelper.appType. Keyed values for one user or for the global scope live in the database
 * Options table, with the memorySettings row cache in front of it. The typed getters and setters
 * turn values into strings and pass them to readSetting and saveSetting, which check the cache
 * before the table. The cache is used only after reloadMemorySettings has filled it, and
 * clearMemorySettings drops it again. A handful of predicates combine flags with appType, licence
 * and database type to decide whether a feature is available.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import acc.db.arbdatabase.BaseActivity;
import app.pos.PosAppHelper;
import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import com.Q_Link.smartpos.R;

/**
 * Every member shown is static, so the values are shared by the whole process no matter which
 * activity instance reads or writes them.
 */
public class AppSettings extends BaseActivity {
    public static boolean optionA = true;
    public static boolean optionA0 = true;
    public static boolean optionA1;
    public static boolean optionB;
    public static boolean optionB0 = true;
    public static boolean optionB1;
    public static double ratioC = 1.5;
    public static boolean optionC0 = true;
    public static double ratioD = 2.00;
    public static boolean optionD0;
    public static int limitE = 10;
    public static boolean optionE0;
    public static int modeF = 2;
    public static boolean isRunServerSQL;
    public static int modeG = 2;
    public static boolean isRunServerHosts;
    /**
     * Persisted in SharedPreferences under the key "documentExternal".
     */
    public static String documentExternal = "";
    public static boolean optionH0;
    /**
     * getDocumentSDCard returns this only while useSDCardDocument is true.
     */
    public static String documentSDCard = "";
    public static boolean optionI0 = true;
    public static String serialNumber = "";
    public static boolean isLoginUserAuto;
    /**
     * Saved and loaded under the key spelled "diviceInfo". Both methods must keep that exact
     * spelling, or values already stored on a device are no longer found.
     */
    public static String deviceInfo = "";
    public static boolean optionK0 = true;
    /**
     * Starts as the zero GUID string and keeps it until loadPreferencesFrom finds a stored
     * "deviceGUID".
     */
    public static String deviceGUID = "00000000-0000-0000-0000-000000000000";
    public static boolean isVerticalMain;
    public static String fingerprintGUID = "00000000-0000-0000-0000-000000000000";
    public static int versionCodeCheck;
    public static boolean useSDCardDocument;
    public static int versionCodePackage;
    public static boolean optionO;
    public static String checkUpdate = "";
    public static boolean optionP = true;
    public static boolean optionP0 = true;
    public static boolean optionQ;
    /**
     * isFeatureQEnabled also needs licenseInfo.isCopyLicence, so this flag alone does not enable
     * anything.
     */
    public static boolean flagQ0;
    /**
     * Returned by canUseR only for appType 1, 11 or 10; every other appType gets false whatever
     * this holds.
     */
    public static boolean flagR = true;
    /**
     * isFeatureREnabled combines this with licenseInfo.isPrintLicence.
     */
    public static boolean flagR0;
    /**
     * isFlagS returns this value unchanged.
     */
    public static boolean flagS;
    public static boolean optionS0;
    /**
     * canUseT passes this through only for appType 1, 12 or 10.
     */
    public static boolean flagT;
    public static boolean optionT0 = true;
    /**
     * isPendingPrint reads this together with the appType and licence checks.
     */
    public static boolean mssqlFlagU;
    public static boolean optionU0 = true;
    /**
     * canUseV passes this through only for appType 1, 12 or 10.
     */
    public static boolean flagV;
    public static boolean optionV0 = true;
    /**
     * canUseW passes this through only for appType 1, 11 or 12.
     */
    public static boolean flagW;
    public static boolean optionW0 = true;
    public static boolean optionX;
    public static boolean optionX0 = true;
    public static boolean optionY = true;
    public static String defaultGuidY = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
    public static boolean optionZ = true;
    public static String defaultGuidZ = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
    public static boolean settingA;
    public static boolean settingA0;
    public static String defaultGuidA = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
    public static boolean settingB;
    public static boolean settingB0;
    public static String nullGuidB = "00000000-0000-0000-0000-000000000000";
    public static boolean settingC = true;
    public static boolean settingC0;
    public static boolean settingC1;
    public static boolean settingD;
    /**
     * isModeOne is true only while this equals 1, which is the initial value.
     */
    public static int modeD0 = 1;
    public static boolean settingD1;
    public static boolean settingE;
    public static int activityID;
    public static boolean settingE1;
    public static boolean settingF;
    /**
     * saveLanguageIndexes stores this in the global scope, and clearMemorySettings resets it to 0.
     */
    public static int indexLangDB;
    public static boolean settingF1;
    public static String defaultGuidG = "8A17E273-2DB1-44A6-BEB7-66318D4F9A39";
    /**
     * Stored per current user by saveLanguageIndexes. getLangIndex returns it when indexOverride
     * is -1.
     */
    public static int indexLangUser;
    public static boolean flagG1;
    public static boolean isScreenLandscape = true;
    /**
     * The value -1 means no override; any other value takes precedence in getLangIndex and
     * getLangIndexFor(false).
     */
    public static int indexOverride = -1;
    public static boolean settingH1;
    public static boolean settingI;
    /**
     * getLangIndexFor(true) returns this without looking at indexOverride.
     */
    public static int indexTemp;
    public static boolean settingI1;
    public static boolean settingJ;
    public static int countJ0 = 3;
    public static boolean settingJ1;
    public static boolean settingK;
    public static boolean flagK0 = true;
    public static boolean isTimeoutServerBig;
    public static boolean settingL;
    /**
     * Same value getPrintCode returns for appTypes outside its list; that method uses the literal,
     * not this field.
     */
    public static int codeL0 = 3309;
    public static boolean isSyncAllUsers;
    public static int countM;
    /**
     * Same value getPrintCode returns for its listed appTypes; that method uses the literal, not
     * this field.
     */
    public static int codeM0 = 2528;
    public static boolean flagM1 = true;
    public static int countN;
    public static int countN0;
    public static boolean flagN1;
    public static double valueO;
    public static int countO0 = 6;
    public static boolean flagO1;
    public static double valueP;
    public static String settingP0 = "00000000-0000-0000-0000-000000000000";
    public static boolean flagP1 = true;
    public static double valueQ;
    public static int countQ0 = 1;
    public static boolean flagQ1 = true;
    public static boolean settingR;
    public static boolean settingR0;
    public static boolean isStartHelp = true;
    public static boolean settingS = true;
    public static boolean settingS0;
    public static boolean isAppOffline;
    public static boolean isSyncOnlyLatest = true;
    public static boolean settingT0;
    public static boolean isBuyingSubscription;
    public static boolean mssqlFlagUOne = true;
    public static boolean settingU0 = true;
    public static boolean settingU1;
    public static boolean mssqlFlagVOne = true;
    public static boolean settingV0 = true;
    public static boolean isLogAutomaticallyDB;
    public static boolean settingW;
    public static boolean settingW0 = true;
    public static boolean settingW1;
    public static boolean settingX;
    public static boolean settingX0;
    public static boolean settingX1;
    public static boolean settingY;
    public static boolean settingY0 = true;
    public static boolean settingY1 = true;
    public static boolean settingZ;
    public static boolean settingZ0 = true;
    /**
     * shouldLogAutomatically returns this except on MSSQL, where the answer is always false.
     */
    public static boolean logAutoDefault;

    /**
     * Stored in SharedPreferences as an int: 0 for Small, 1 for Medium, 2 for anything else.
     */
    public static SizeLevel sizeType = SizeLevel.Small;
    public static String keyRegister = "";
    public static String dataSeparator = "Data;";
    public static int indexSelectDB = -1;
    public static String settingG1 = "";
    public static String customerRegister = "";
    public static String phoneRegister = "";
    public static String emailRegister = "";

    /**
     * reloadMemorySettings caches the Options rows of this user next to the global rows. It must
     * be set before the reload, and clearMemorySettings resets it to the zero GUID.
     */
    public static String lastLoginUserGUID = "00000000-0000-0000-0000-000000000000";
    public static String defaultGuidL = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    public static int blockSize16 = 16;

    public static int versionLow = 0;
    /**
     * setRunIndex writes preferences only when the value actually changes.
     */
    public static int indexRunActivity = -1;
    public static String settingP1 = "";
    public static String settingQ1 = "";
    public static String settingR1 = "";
    public static int settingS1 = 0;
    public static int settingT1 = 0;

    public static String lastLoginUser = "";
    public static String country = "";
    public static String agent = "";
    public static String serverDB = "";
    public static String autoLoginUser = "";
    public static String autoLoginPassword = "";
    // Saved server address of the LAN scan, and the codes sent with the login credentials
    public static String settingIp = "";
    public static String branchCode = "";
    public static String terminalCode = "";
    public static boolean settingA2 = true;
    public static boolean settingB2 = true;
    public static boolean settingC2 = true;
    public static boolean settingD2 = false;
    public static boolean settingE2 = false;
    public static boolean settingF2 = false;
    public static boolean settingG2 = false;
    public static boolean settingH2 = true;
    public static boolean settingI2 = true;
    public static String timeDefault = "00:00";
    public static boolean settingK2 = true;
    public static boolean settingL2 = false;
    public static double ratioM2 = 0.0;
    public static double ratioN2 = 1.00;
    public static int levelO2 = 2;
    public static int levelP2 = 3;
    /**
     * getDefaultLevel returns this for every appType except 15, which always gets 1.
     */
    public static int defaultLevelQ2 = 3;
    public static int limitR2 = 100;
    public static int limitS2 = 5;

    // Options-table settings of the record and card editors. SettingsActivity loads and saves the
    // first eleven (keys isLockFiscalYear, typeFreeze, freezeDate, policyFreeze, beginningDate,
    // closingDate, isShowCodeCard, isShowLatinName, isShowArrowsMoveRecords, isSaveImageMSSQL,
    // isAutoSizeImage); SettingsStore.loadStoreSettings the last four.
    public static boolean lockAll;
    public static int lockLevel;
    public static String lockDate = "";
    public static int lockType;
    public static String fiscalYearStart = "";
    public static String fiscalYearEnd = "";
    public static boolean showCode = true;
    public static boolean showLatinName;
    public static boolean showNavigation;
    public static boolean allowImageEdit;
    public static boolean resizeCardImages = true;
    public static boolean forceTabLayout;
    public static boolean checkStockAlways;
    public static boolean clearAfterSaveFailed;
    public static boolean keepLatinName;

    // Cached rows of the Options table: KeyName, Name, UserGUID, SystemID
    public static String[][] memorySettings = null;

    /**
     * A current user GUID equal to the zero GUID counts as unset, and AppContext.defaultUserGuid
     * is used instead. Every per-user helper without an explicit GUID resolves its scope here.
     */
    public static String getCurrentUserGuid() {
        if (!AppContext.userGuid.equals("00000000-0000-0000-0000-000000000000"))
            return AppContext.userGuid;
        return AppContext.defaultUserGuid;
    }

    /**
     * Example: with appType 15 this returns 1 even if defaultLevelQ2 is 3.
     */
    public static int getDefaultLevel() {
        if (PosAppHelper.appType == 15)
            return 1;
        return defaultLevelQ2;
    }

    /**
     * Reads from the global scope, so a missing "isDemoDB" row yields false without readSetting
     * inserting one. For appTypes other than 1 and 11 the database is never queried.
     */
    public static boolean isDemoDB() {
        if (PosAppHelper.appType == 1 || PosAppHelper.appType == 11)
            return getBoolForUser("isDemoDB", false, "00000000-0000-0000-0000-000000000000");
        return false;
    }

    /**
     * The same shape repeats in canUseW, canUseR and canUseV: an appType whitelist decides whether
     * the flag is consulted at all.
     */
    public static boolean canUseT() {
        if (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 || PosAppHelper.appType == 10)
            return flagT;
        return false;
    }

    public static boolean canUseW() {
        if (PosAppHelper.appType == 1 || PosAppHelper.appType == 11 || PosAppHelper.appType == 12)
            return flagW;
        return false;
    }

    public static boolean canUseR() {
        if (PosAppHelper.appType == 1 || PosAppHelper.appType == 11 || PosAppHelper.appType == 10)
            return flagR;
        return false;
    }

    /**
     * Both the flag and the print licence must be true. Example: flagR0 true with isPrintLicence
     * false gives false.
     */
    public static boolean isFeatureREnabled() {
        return flagR0 && PosAppHelper.licenseInfo.isPrintLicence;
    }

    public static boolean isFeatureQEnabled() {
        return flagQ0 && PosAppHelper.licenseInfo.isCopyLicence;
    }

    /**
     * Uses AppContext.currentActivity as the Context, so it must be non-null when this is called.
     */
    public static boolean savePreferences() {
        return savePreferencesTo(AppContext.currentActivity);
    }
    /**
     * Writes a fixed list of fields to the private preferences file named by getPreferencesName.
     * The key strings here must match those in loadPreferencesFrom one for one. Any exception is
     * logged as DB066 and reported as false.
     */
    public static boolean savePreferencesTo(ArbCompatActivity act) {
        try {
            // The file name depends on appType at call time, so saving before appType is set
            // writes to the "Test" file.
            SharedPreferences.Editor editor = act.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).edit();
            editor.putString("keyRegister", keyRegister);
            editor.putBoolean("isStartHelp", isStartHelp);
            editor.putInt("indexSelectDB", indexSelectDB);
            editor.putString("login_user", lastLoginUser);
            editor.putString("serverDB", serverDB);
            editor.putString("loginUserName", autoLoginUser);
            editor.putString("loginUserPass", autoLoginPassword);
            editor.putBoolean("isScreenLandscape", isScreenLandscape);
            editor.putString("customerRegister", customerRegister);
            editor.putString("phoneRegister", phoneRegister);
            editor.putString("emailRegister", emailRegister);
            editor.putString("lastLoginUserGUID", lastLoginUserGUID);
            editor.putInt("versionLow", versionLow);
            editor.putBoolean("isAppOffline", isAppOffline);
            editor.putString("displayCountry", country);
            editor.putBoolean("isBuyingSubscription", isBuyingSubscription);
            editor.putBoolean("isLogAutomaticallyDB", isLogAutomaticallyDB);
            editor.putString("displayAgent", agent);
            editor.putInt("indexRunActivity", indexRunActivity);
            editor.putString("documentSDCard", documentSDCard);
            editor.putBoolean("useSDCardDocument", useSDCardDocument);
            editor.putString("documentExternal", documentExternal);
            editor.putBoolean("isTimeoutServerBig", isTimeoutServerBig);
            editor.putBoolean("isSyncAllUsers", isSyncAllUsers);
            editor.putString("serialNumber", serialNumber);
            editor.putString("diviceInfo", deviceInfo);
            editor.putString("deviceGUID", deviceGUID);
            editor.putString("fingerprintGUID", fingerprintGUID);
            editor.putInt("activityID", activityID);
            // Encodes the enum as an int, and loadPreferencesFrom decodes it with the same
            // mapping.
            editor.putInt("typeSize", sizeType == SizeLevel.Small ? 0 : sizeType == SizeLevel.Medium ? 1 : 2);
            editor.putBoolean("isVerticalMain", isVerticalMain);
            // A library-owned global travels in the same file, so it is restored together with the
            // app's own fields.
            editor.putInt("indexRunApp", ArbGlobal.indexRunApp);
            editor.putBoolean("isRunServerSQL", isRunServerSQL);
            editor.putBoolean("isRunServerHosts", isRunServerHosts);
            editor.putBoolean("isLoginUserAuto", isLoginUserAuto);
            editor.putBoolean("isSyncOnlyLatest", isSyncOnlyLatest);
            editor.putInt("versionCodeCheck", versionCodeCheck);
            editor.putInt("versionCodePackage", versionCodePackage);
            editor.putString("checkUpdate", checkUpdate);
            editor.putString("settingIp", settingIp);
            editor.putString("branchCode", branchCode);
            editor.putString("terminalCode", terminalCode);

            // commit writes synchronously and returns whether it succeeded, which is the value the
            // caller gets.
            return editor.commit();
        } catch (Exception e) {
            ArbGlobal.addError("DB066", e);
        }
        return false;
    }

    public static void loadPreferences() {
        loadPreferencesFrom(AppContext.currentActivity);
    }

    /** Reads back what savePreferencesTo writes; a missing key keeps the field's value. */
    public static void loadPreferencesFrom(Context context) {
        try {
            // The name is resolved from appType at call time. If appType is not yet set, values
            // are read from "Test" and the fields keep whatever they held.
            SharedPreferences pref = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
            keyRegister = pref.getString("keyRegister", keyRegister);
            isStartHelp = pref.getBoolean("isStartHelp", isStartHelp);
            indexSelectDB = pref.getInt("indexSelectDB", indexSelectDB);
            lastLoginUser = pref.getString("login_user", lastLoginUser);
            serverDB = pref.getString("serverDB", serverDB);
            autoLoginUser = pref.getString("loginUserName", autoLoginUser);
            autoLoginPassword = pref.getString("loginUserPass", autoLoginPassword);
            isScreenLandscape = pref.getBoolean("isScreenLandscape", isScreenLandscape);
            customerRegister = pref.getString("customerRegister", customerRegister);
            phoneRegister = pref.getString("phoneRegister", phoneRegister);
            emailRegister = pref.getString("emailRegister", emailRegister);
            lastLoginUserGUID = pref.getString("lastLoginUserGUID", lastLoginUserGUID);
            versionLow = pref.getInt("versionLow", versionLow);
            isAppOffline = pref.getBoolean("isAppOffline", isAppOffline);
            country = pref.getString("displayCountry", country);
            isBuyingSubscription = pref.getBoolean("isBuyingSubscription", isBuyingSubscription);
            isLogAutomaticallyDB = pref.getBoolean("isLogAutomaticallyDB", isLogAutomaticallyDB);
            agent = pref.getString("displayAgent", agent);
            indexRunActivity = pref.getInt("indexRunActivity", indexRunActivity);
            documentSDCard = pref.getString("documentSDCard", documentSDCard);
            useSDCardDocument = pref.getBoolean("useSDCardDocument", useSDCardDocument);
            documentExternal = pref.getString("documentExternal", documentExternal);
            isTimeoutServerBig = pref.getBoolean("isTimeoutServerBig", isTimeoutServerBig);
            isSyncAllUsers = pref.getBoolean("isSyncAllUsers", isSyncAllUsers);
            serialNumber = pref.getString("serialNumber", serialNumber);
            deviceInfo = pref.getString("diviceInfo", deviceInfo);
            deviceGUID = pref.getString("deviceGUID", deviceGUID);
            fingerprintGUID = pref.getString("fingerprintGUID", fingerprintGUID);
            activityID = pref.getInt("activityID", activityID);
            // The default is computed from the current sizeType, so a missing key leaves sizeType
            // unchanged.
            int size = pref.getInt("typeSize", sizeType == SizeLevel.Small ? 0 : sizeType == SizeLevel.Medium ? 1 : 2);
            // Any stored value other than 0 or 1 becomes Large. Examples: 2 gives Large, and so
            // does 7.
            sizeType = size == 0 ? SizeLevel.Small : size == 1 ? SizeLevel.Medium : SizeLevel.Large;
            isVerticalMain = pref.getBoolean("isVerticalMain", isVerticalMain);
            ArbGlobal.indexRunApp = pref.getInt("indexRunApp", ArbGlobal.indexRunApp);
            isRunServerSQL = pref.getBoolean("isRunServerSQL", isRunServerSQL);
            isRunServerHosts = pref.getBoolean("isRunServerHosts", isRunServerHosts);
            isLoginUserAuto = pref.getBoolean("isLoginUserAuto", isLoginUserAuto);
            isSyncOnlyLatest = pref.getBoolean("isSyncOnlyLatest", isSyncOnlyLatest);
            versionCodeCheck = pref.getInt("versionCodeCheck", versionCodeCheck);
            versionCodePackage = pref.getInt("versionCodePackage", versionCodePackage);
            checkUpdate = pref.getString("checkUpdate", checkUpdate);
            settingIp = pref.getString("settingIp", settingIp);
            branchCode = pref.getString("branchCode", branchCode);
            terminalCode = pref.getString("terminalCode", terminalCode);
        } catch (Exception e) {
            ArbGlobal.addError("DB503", e);
        }
    }

    /**
     * True only for appType 1, 12 or 10, with mssqlFlagU set and the app not unlicensed. Every
     * other combination gives false.
     */
    public static boolean isPendingPrint() {
        if (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 || PosAppHelper.appType == 10) {
            if (mssqlFlagU) {
                if (PosAppHelper.isUnlicensed()) {
                    return false;
                }
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * The SD-card path is hidden, as an empty string, while the user has not chosen SD-card
     * storage, even if a path is stored.
     */
    public static String getDocumentSDCard() {
        if (!useSDCardDocument)
            return "";
        return documentSDCard;
    }

    /**
     * Each listed appType gets its own preferences file, so the stored fields of one app type
     * never mix with another's. Any appType not listed falls through to "Test".
     */
    public static String getPreferencesName() {
        if (PosAppHelper.appType == 1)
            return "Account";

        if (PosAppHelper.appType == 7)
            return "Distribution";

        if (PosAppHelper.appType == 2)
            return "Waiter";

        if (PosAppHelper.appType == 3)
            return "Delivery";

        if (PosAppHelper.appType == 4)
            return "Pocket";

        if (PosAppHelper.appType == 5)
            return "Catalogue";

        if (PosAppHelper.appType == 6)
            return "Part";

        if (PosAppHelper.appType == 11)
            return "Pos";

        if (PosAppHelper.appType == 12)
            return "Business";

        if (PosAppHelper.appType == 14)
            return "SmartPos";

        if (PosAppHelper.appType == 13)
            return "Simplified";

        if (PosAppHelper.appType == 10)
            return "Admin";

        if (PosAppHelper.appType == 15)
            return "Activation";

        if (PosAppHelper.appType == 9)
            return "Customer";

        if (PosAppHelper.appType == 8)
            return "Display";

        return "Test";
    }

    public static void setStr(String key, String value) {
        saveSetting(key, value, getCurrentUserGuid());
    }

    /**
     * Goes through getCurrentUserGuid, so when the current user is unset, a missing key is stored
     * for the default user with this default.
     */
    public static Boolean getBool(String key, Boolean defaultValue) {
        return getBoolForUser(key, defaultValue, getCurrentUserGuid());
    }

    public static double getDouble(String key, double defaultValue) {
        return getDoubleForUser(key, defaultValue, getCurrentUserGuid());
    }

    /**
     * The default is formatted with Double.toString before the lookup. Example: default 1.5
     * travels as "1.5" and is parsed back by ArbConvert.StrToDouble when no row exists.
     */
    public static double getDoubleForUser(String key, double defaultValue, String userGUID) {
        return ArbConvert.StrToDouble(readSettingValue(key, Double.toString(defaultValue), userGUID));
    }

    public static int getInt(String key, int defaultValue) {
        return getIntForUser(key, defaultValue, getCurrentUserGuid());
    }

    public static String getStr(String key, String defaultValue) {
        return readSettingValue(key, defaultValue, getCurrentUserGuid());
    }

    public static String getStrForUser(String key, String defaultValue, String userGUID) {
        return readSettingValue(key, defaultValue, userGUID);
    }

    /**
     * Example: default 10 is looked up as "10", and if inserted for a real user it is stored as
     * that string.
     */
    public static int getIntForUser(String key, int defaultValue, String userGUID) {
        return ArbConvert.StrToInt(readSettingValue(key, Integer.toString(defaultValue), userGUID));
    }

    /**
     * Booleans are stored as the strings "true" and "false" produced by Boolean.toString.
     */
    public static Boolean getBoolForUser(String key, Boolean defaultValue, String userGUID) {
        return ArbConvert.StrToBool(readSettingValue(key, Boolean.toString(defaultValue), userGUID));
    }

    /**
     * Always reads through AppContext.getDatabase(); readSetting takes the database explicitly for
     * callers that hold another one.
     */
    public static String readSettingValue(String key, String defaultValue, String userGuid) {
        return readSetting(AppContext.getDatabase(), key, defaultValue, userGuid);
    }

    // Looks in the memory cache first, then in the Options table; a missing user key is stored with the default
    public static String readSetting(ArbDbSQL sql, String key, String defaultValue, String userGuid) {
        try {
            // A cache hit needs all three of KeyName, UserGUID and an empty SystemID to match.
            // Freed slots carry an empty KeyName, so they never match a real key.
            if (memorySettings != null) {
                for (int i = 0; i < memorySettings.length; i++) {
                    if (memorySettings[i][0].equals(key)
                            && memorySettings[i][2].equals(userGuid)
                            && memorySettings[i][3].equals(""))
                        return memorySettings[i][1];
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB147", e);
        }

        String value = defaultValue;
        ArbDbCursor rs = null;
        try {
            // Filters on an empty SystemID, the same way the cache scan does, so both paths see
            // the same rows.
            rs = sql.rawQuery(" select Name from Options  where KeyName = '" + key + "' and UserGUID = '" + userGuid + "' and SystemID = ''");
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                value = rs.getStr("Name");
                // Putting the row into the cache lets the next read of this key return without a
                // query.
                updateMemorySetting(key, value, userGuid);
            } else if (!userGuid.equals("00000000-0000-0000-0000-000000000000")) {
                ArbDbStatement dms = sql.compileStatement(" insert into Options (GUID, KeyName, Name, UserGUID, SystemID) values  (?, ?, ?, ?, ?)");
                dms.bindGuid(1, ArbSQLGlobal.newGuid());
                dms.bindStr(2, key);
                dms.bindStr(3, defaultValue);
                dms.bindGuid(4, userGuid);
                dms.bindStr(5, "");
                dms.executeInsert();
                updateMemorySetting(key, defaultValue, userGuid);
            }
        } catch (Exception e) {
            // On a query or insert failure, value keeps whatever it held: the default, or the
            // row's Name if the error came after reading it.
            ArbGlobal.addError("DB141", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    ArbGlobal.addError("DB141", e);
                    // A failure while closing discards a value already read and returns the
                    // default.
                    value = defaultValue;
                }
            }
        }
        return value;
    }

    /**
     * Deleting first and then inserting leaves exactly one row for the key, user and empty
     * SystemID, each time under a fresh row GUID. The cache is updated only if the insert did not
     * throw.
     */
    public static void insertSetting(ArbDbSQL sql, String key, String value, String userGuid) {
        try {
            sql.execSQL(" delete from Options where KeyName = '" + key + "' and UserGUID = '" + userGuid + "' and SystemID = '' ");
            ArbDbStatement dms = sql.compileStatement(" insert into Options (GUID, KeyName, Name, UserGUID, SystemID) values  (?, ?, ?, ?, ?)");
            dms.bindGuid(1, ArbSQLGlobal.newGuid());
            dms.bindStr(2, key);
            dms.bindStr(3, value);
            dms.bindGuid(4, userGuid);
            dms.bindStr(5, "");
            dms.executeInsert();
            updateMemorySetting(key, value, userGuid);
        } catch (Exception e) {
            ArbGlobal.addError("DB156", e);
        }
    }

    /**
     * Works only in the current user's scope; global rows are never removed here.
     */
    public static void deleteSetting(String key) {
        ArbDbSQL sql = AppContext.getDatabase();
        String userGuid = getCurrentUserGuid();
        try {
            sql.execSQL(" delete from Options where KeyName = '" + key + "' and UserGUID = '" + userGuid + "' and SystemID = '' ");
        } catch (Exception e) {
            ArbGlobal.addError("DB156", e);
        }

        try {
            if (memorySettings != null) {
                for (int i = 0; i < memorySettings.length; i++) {
                    if (memorySettings[i][0].equals(key)
                            && memorySettings[i][2].equals(userGuid)
                            && memorySettings[i][3].equals("")) {
                        // Blanking KeyName frees the slot for updateMemorySetting, while Name and
                        // UserGUID keep their old contents until the slot is reused.
                        memorySettings[i][0] = "";
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB492", e);
        }
    }

    /**
     * Skips the database when the cache already holds the same value. Example: cached "5" and save
     * "5" does nothing; save "6" updates the cache and then rewrites the row. With no cache entry,
     * or a null cache, the row is written and insertSetting caches it.
     */
    public static void saveSetting(String key, String value, String userGuid) {
        try {
            if (memorySettings != null) {
                for (int i = 0; i < memorySettings.length; i++) {
                    if (memorySettings[i][0].equals(key)
                            && memorySettings[i][2].equals(userGuid)
                            && memorySettings[i][3].equals("")) {
                        if (!memorySettings[i][1].equals(value))
                            memorySettings[i][1] = value; else
                            return;
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB493", e);
        }

        // Reached when the value differs, when the key is not cached, or when the cache scan
        // failed.
        ArbDbSQL sql = AppContext.getDatabase();
        insertSetting(sql, key, value, userGuid);
    }

    public static void setBool(String key, Boolean value) {
        setBoolForUser(key, value, getCurrentUserGuid());
    }

    public static void setBoolForUser(String key, Boolean value, String userGuid) {
        saveSetting(key, Boolean.toString(value), userGuid);
    }

    public static void setDouble(String key, double value) {
        setDoubleForUser(key, value, getCurrentUserGuid());
    }

    public static void setDoubleForUser(String key, double value, String userGuid) {
        saveSetting(key, Double.toString(value), userGuid);
    }

    /**
     * On MSSQL the value is uppercased before saving in the current user's scope; other databases
     * store it as given.
     */
    public static void setUserString(String key, String value) {
        saveSetting(key, AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL ? value.toUpperCase() : value, getCurrentUserGuid());
    }

    public static void setInt(String key, int value) {
        setIntForUser(key, value, getCurrentUserGuid());
    }

    public static void setIntForUser(String key, int value, String userGuid) {
        saveSetting(key, Integer.toString(value), userGuid);
    }

    /**
     * Same uppercasing rule as setUserString, but the value is stored in the global scope.
     */
    public static void setGlobalString(String key, String value) {
        saveSetting(key, AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL ? value.toUpperCase() : value, "00000000-0000-0000-0000-000000000000");
    }

    public static String getStrGlobal(String key, String defaultValue) {
        return readSettingValue(key, defaultValue, "00000000-0000-0000-0000-000000000000");
    }

    /**
     * The uppercasing happens after the read, so on MSSQL a returned default is uppercased too.
     */
    public static String getStrGlobalUpper(String key, String defaultValue) {
        String value = readSettingValue(key, defaultValue, "00000000-0000-0000-0000-000000000000");

        if (AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            value = value.toUpperCase();

        return value;
    }

    /**
     * Same as getStrGlobalUpper, but for the current user. A missing key is inserted with the
     * default as given, before uppercasing.
     */
    public static String getStrUpper(String key, String defaultValue) {
        String value = readSettingValue(key, defaultValue, getCurrentUserGuid());

        if (AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            value = value.toUpperCase();

        return value;
    }

    /**
     * Updates the matching slot in place. Otherwise the first free slot, the one with an empty
     * KeyName, is used. When every slot is taken the value simply stays out of the cache, and
     * later reads go to the table.
     */
    public static void updateMemorySetting(String key, String value, String userGuid) {
        try {
            if (memorySettings == null)
                return;

            for (int i = 0; i < memorySettings.length; i++) {
                if (memorySettings[i][0].equals(key)
                        && memorySettings[i][2].equals(userGuid)
                        && memorySettings[i][3].equals("")) {
                    memorySettings[i][1] = value;
                    return;
                }
            }

            for (int i = 0; i < memorySettings.length; i++) {
                if (memorySettings[i][0].equals("")) {
                    memorySettings[i][0] = key;
                    memorySettings[i][1] = value;
                    memorySettings[i][2] = userGuid;
                    memorySettings[i][3] = "";
                    return;
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB080", e);
        }
    }

    /**
     * Caches the global rows and the rows of lastLoginUserGUID, replacing any earlier array. Rows
     * with a non-empty SystemID are cached too, but lookups never match them.
     */
    public static void reloadMemorySettings() {
        try {
            ArbGlobal.addMes("reloadMemorySetting");
            ArbDbSQL sql = AppContext.getDatabase();
            String sqlStr = " select KeyName, Name, UserGUID, SystemID from Options where (UserGUID = '00000000-0000-0000-0000-000000000000') or (UserGUID = '" + lastLoginUserGUID + "')";
            ArbDbCursor rs = null;
            int c = 0;
            try {
                rs = sql.rawQuery(sqlStr);
                // The array is sized from this count, so the loop below depends on getCountRow
                // agreeing with the rows actually iterated. An overflow would end in the DB080
                // catch.
                c = rs.getCountRow();
                ArbGlobal.addMes("count Setting: " + Integer.toString(c));
                // The extra 500 rows are spare slots for keys added after the reload through
                // updateMemorySetting.
                memorySettings = new String[500 + c][4];
                rs.moveToFirst();
                int row = -1;
                while (!rs.isAfterLast()) {
                    row++;
                    memorySettings[row][0] = rs.getStr("KeyName");
                    memorySettings[row][1] = rs.getStr("Name");
                    memorySettings[row][2] = rs.getGuid("UserGUID");
                    memorySettings[row][3] = rs.getStr("SystemID");
                    rs.moveToNext();
                }

                // Starts right after the last filled row. Example: with c = 3, rows 0 to 2 hold
                // data and rows 3 to 502 are blanked. The blanking keeps the equals calls in the
                // scans away from null cells.
                for (row = row + 1; row < memorySettings.length; row++) {
                    memorySettings[row][0] = "";
                    memorySettings[row][1] = "";
                    memorySettings[row][2] = "00000000-0000-0000-0000-000000000000";
                    memorySettings[row][3] = "";
                }
            } finally {
                if (rs != null)
                    rs.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB080", e);
        }
    }

    /**
     * After this, every read and write goes straight to the table until reloadMemorySettings runs
     * again. The language indexes go back to their initial field values.
     */
    public static void clearMemorySettings() {
        try {
            ArbGlobal.addMes("clearMemorySetting");
            lastLoginUserGUID = "00000000-0000-0000-0000-000000000000";
            memorySettings = null;
            indexLangDB = 0;
            indexLangUser = 0;
            indexOverride = -1;
            indexTemp = 0;
        } catch (Exception e) {
            ArbGlobal.addError("DB075", e);
        }
    }

    /**
     * Example: indexOverride 2 returns 2, while indexOverride -1 returns indexLangUser.
     */
    public static int getLangIndex() {
        if (AppSettings.indexOverride != -1)
            return AppSettings.indexOverride;

        return AppSettings.indexLangUser;
    }

    /**
     * With forText set, indexTemp is returned even when an override is active; otherwise the
     * result is the same as getLangIndex.
     */
    public static int getLangIndexFor(boolean forText) {
        if (forText)
            return AppSettings.indexTemp;

        if (AppSettings.indexOverride != -1)
            return AppSettings.indexOverride;

        return AppSettings.indexLangUser;
    }

    /**
     * Returns Version, VersionCode, VersionMini and VersionAppMini in that order, with empty
     * strings for missing keys or when sql.checkOptionsExists() is false. A failure on any table
     * other than Options is retried once against Options. A failure on Options is rethrown with
     * only its message.
     */
    public static String[] readVersionInfo(ArbDbSQL sql, String tableName) throws Exception {
        String[] versions = new String[4];
        for (int i = 0; i < versions.length; i++)
            versions[i] = "";

        try {
            if (!sql.checkOptionsExists())
                return versions;

            ArbDbCursor rs = null;
            try {
                rs = sql.rawQuery(" select Name, KeyName from " + tableName + " where (KeyName = 'Version')" +
                        " or (KeyName = 'VersionCode')" +
                        " or (KeyName = 'VersionMini')" +
                        " or (KeyName = 'VersionAppMini')");

                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    String keyName = rs.getStr("KeyName");
                    if (keyName.equals("Version"))
                        versions[0] = rs.getStr("Name");

                    if (keyName.equals("VersionCode"))
                        versions[1] = rs.getStr("Name");

                    if (keyName.equals("VersionMini"))
                        versions[2] = rs.getStr("Name");

                    if (keyName.equals("VersionAppMini"))
                        versions[3] = rs.getStr("Name");

                    rs.moveToNext();
                }
                ArbGlobal.addMes("*********getVersion: " + versions[1]);

                // This exact stored VersionCode is rewritten in the Options table, whatever
                // tableName was passed, and the returned array gets the new value as well.
                if (versions[1].equals("2264560")) {
                    sql.execSQL("update Options set Name = '226460' where KeyName = 'VersionCode' and Name = '2264560'");
                    versions[1] = "226460";
                }
            } finally {
                if (rs != null)
                    rs.close();
            }
        } catch (Exception e) {
            if (tableName.equals("Options"))
                throw new Exception(e.getMessage());
            else
                return readVersionInfo(sql, "Options");
        }
        return versions;
    }

    /**
     * A failure to reach the database is logged as DB108 and answered with false.
     */
    public static boolean shouldLogAutomatically() {
        try {
            if (AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
                return false;
            return logAutoDefault;
        } catch (Exception e) {
            ArbGlobal.addError("DB108", e);
        }
        return false;
    }

    /**
     * Writes the whole preferences file, but only when the value changes, so repeated calls with
     * the same value cost nothing.
     */
    public static void setLogAutomatically(boolean value) {
        if (AppSettings.isLogAutomaticallyDB != value) {
            AppSettings.isLogAutomaticallyDB = value;
            savePreferences();
        }
    }

    public static void setRunIndex(int value) {
        if (AppSettings.indexRunActivity != value) {
            AppSettings.indexRunActivity = value;
            savePreferences();
        }
    }

    /**
     * indexLangDB and startLangDB go to the global scope, while indexLangUser goes to the current
     * user's scope.
     */
    public static void saveLanguageIndexes() {
        setIntForUser("indexLangDB", indexLangDB, "00000000-0000-0000-0000-000000000000");
        setInt("indexLangUser", indexLangUser);
        setBoolForUser("startLangDB", false, "00000000-0000-0000-0000-000000000000");
    }

    /**
     * Needs sync enabled and a connection object whose type is not SQLite2; it does not check that
     * the connection is live.
     */
    public static boolean isServerSQLReady() {
        if (AppContext.isSyncEnabled && AppContext.connection != null && AppContext.connection.type != ArbSQLClass.TypeSQL.SQLite2)
            return true;
        return false;
    }

    /**
     * Adds a live-connection check and requires the current database not to be SQLite2 either.
     */
    public static boolean isServerSQLSyncReady() {
        if (isServerSQLReady() && AppContext.isConnected() && AppContext.isSyncEnabled && AppContext.getDatabase().typeSQL != ArbSQLClass.TypeSQL.SQLite2)
            return true;
        return false;
    }

    /**
     * True only on an MSSQL database with mssqlFlagUOne set.
     */
    public static boolean isMssqlFlagU() {
        return (AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL && mssqlFlagUOne);
    }

    public static boolean isMssqlFlagV() {
        return (AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL && mssqlFlagVOne);
    }

    public static boolean isModeOne() {
        if (modeD0 == 1)
            return true;
        return false;
    }

    /**
     * Example: appType 5 gets 2528, while appType 1 or any type not listed gets 3309.
     */
    public static int getPrintCode() {
        if (PosAppHelper.appType == 2
                || PosAppHelper.appType == 3
                || PosAppHelper.appType == 5
                || PosAppHelper.appType == 8
                || PosAppHelper.appType == 9
                || PosAppHelper.appType == 6)
            return 2528;
        return 3309;
    }

    /**
     * The limit is enforced only for appType 12, while unlicensed, on an SQLite2 database; every
     * other case is allowed. Counts are kept per day under a global key built from the current
     * date. The sixth call on one day gets count 6 and returns false with a dialog. Errors are
     * logged and the action is allowed.
     */
    public static boolean checkPrintDemoLimit(BaseActivity act) {
        if (PosAppHelper.appType != 12)
            return true;
        if (!PosAppHelper.isUnlicensed())
            return true;
        if (AppContext.getDatabase().typeSQL != ArbSQLClass.TypeSQL.SQLite2)
            return true;

        try {
            String date = AppContext.getDateNow();
            String key = "indexPrintDemo_" + date;
            int count = getIntForUser(key, 0, "00000000-0000-0000-0000-000000000000");
            // A count of 0 means no counter row exists for today yet. Deleting every
            // indexPrintDemo_ row at that point clears the counters of earlier days.
            if (count == 0)
                AppContext.getDatabase().execSQL(" delete from Options where KeyName like 'indexPrintDemo_%'");
            count += 1;
            // Saving in the global scope goes through saveSetting, so the new count is also
            // written into the cache when one is loaded.
            setIntForUser("indexPrintDemo_" + date, count, "00000000-0000-0000-0000-000000000000");
            boolean res = count <= 5;
            ArbGlobal.addMes("indexPrint: " + Integer.toString(count));
            if (!res)
                act.showMesDialog(act.getLang(R.string.mes_trial_version_restricted_limited_number_exports_prints) + "\n" + act.getLang(R.string.maximum_is) + " 5");
            return res;
        } catch (Exception e) {
            ArbGlobal.addError("DB496", e);
        }
        return true;
    }

    public static boolean isFlagS() {
        return flagS;
    }

    /**
     * Follows the same appType whitelist as canUseT.
     */
    public static boolean canUseV() {
        if (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 || PosAppHelper.appType == 10)
            return flagV;
        return false;
    }
}
