package app.core;

import acc.db.arbdatabase.BaseActivity;

import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbGlobal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

/**
 * The app's global facade: the database handles, session and user state, dates, numbers and money,
 * numbering, device ids, encrypt/decrypt and the stock bookkeeping. Its UI half (activity
 * references, strings, messages, styling) is in AppUi. Callers use many names for one thing; the
 * extra names are one-line delegates.
 *
 * Databases: mainDb is the database of the chosen connection (SQLite on the device, or a server).
 * offlineDb is the local copy DataSync fills from it; while isOffline the app works on that copy,
 * and the sync later pushes what was entered there to mainDb. localDatabase holds the list of
 * connections (table db).
 */
public class AppHelper extends AppUi {

    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    // ---------------------------------------------------------------- databases

    /** The database of the chosen connection; set through setDatabase. */
    public static ArbDbSQL mainDb;
    /** The local copy ("sync_offline") that DataSync opens and fills from mainDb. */
    public static ArbDbSQL offlineDb;
    /** The local database that holds the connection list (table db). */
    public static ArbDbSQL localDatabase;
    /** The chosen connection (mainDb.connection). */
    public static ArbSQLClass.TConnection connection;
    /** True while mainDb is an MSSQL server. */
    public static boolean isMssql;

    /** Makes db the main database; its connection and type go with it. */
    public static void setDatabase(ArbDbSQL db) {
        mainDb = db;
        connection = db.connection;
        isMssql = db.typeSQL == ArbSQLClass.TypeSQL.MSSQL;
        db.IsTransaction = hasTransaction(db);
    }

    /** The database the app works on: the offline copy while isOffline, otherwise mainDb. */
    public static ArbDbSQL getDatabase() {
        if (isOffline && offlineDb != null)
            return offlineDb;
        return mainDb;
    }

    public static ArbDbSQL getDb() { return getDatabase(); }
    public static ArbDbSQL db() { return getDatabase(); }
    public static ArbDbSQL database() { return getDatabase(); }
    public static ArbDbSQL getReadDb() { return getDatabase(); }
    public static ArbDbSQL getLocalDb() { return getDatabase(); }
    public static ArbDbSQL getMainDb() { return getDatabase(); }
    public static ArbDbSQL androidDb() { return getDatabase(); }
    public static ArbDbSQL getSourceDb() { return getDatabase(); }
    public static ArbDbSQL getDataDb() { return getDatabase(); }
    public static ArbDbSQL getReadDatabase() { return getDatabase(); }
    public static ArbDbSQL getWriteDb() { return getDatabase(); }
    public static ArbDbSQL getDbConnection() { return getDatabase(); }
    public static ArbDbSQL getLocalDatabase() { return getDatabase(); }
    public static ArbDbSQL getMemoryDb() { return getDatabase(); }
    public static ArbDbSQL memoryDatabase() { return getDatabase(); }
    public static ArbDbSQL getPosDb() { return getDatabase(); }
    public static ArbDbSQL getAccountDatabase() { return getDatabase(); }
    public static ArbDbSQL getCustomersDatabase() { return getDatabase(); }
    public static ArbDbSQL getOpenOrUrlDatabase() { return getDatabase(); }
    public static ArbDbSQL getSqlDatabase() { return getDatabase(); }
    public static ArbDbSQL groupsDb() { return getDatabase(); }
    public static ArbDbSQL materialsDb() { return getDatabase(); }
    public static ArbDbSQL lookupDb() { return getDatabase(); }
    public static ArbDbSQL getLookupDb() { return getDatabase(); }
    public static ArbDbSQL getAuxDb() { return getDatabase(); }
    public static ArbDbSQL getCurrentDb() { return getDatabase(); }
    public static ArbDbSQL getSecondaryDatabase() { return getDatabase(); }
    public static ArbDbSQL secondaryDatabase() { return getDatabase(); }
    public static ArbDbSQL queryDatabase() { return getDatabase(); }
    public static ArbDbSQL openSql() { return getDatabase(); }

    /** The database the rows are read from and written to: the server's, or offline its local copy (pushed by the sync). */
    public static ArbDbSQL getServerDb() { return getDatabase(); }
    public static ArbDbSQL getRemoteDb() { return mainDb; }
    public static ArbDbSQL getSyncConnection() { return mainDb; }
    public static ArbDbSQL getConnection() { return mainDb; }

    /**
     * Whether scripts and syncs on db run inside transactions: every back end ArbDbSQL opens
     * (SQLite, the LAN client, web, MySQL, MSSQL) has begin/commit/rollback.
     */
    public static boolean hasTransaction(ArbDbSQL db) {
        return db != null && db.typeSQL != ArbSQLClass.TypeSQL.Memory;
    }

    /** Documents go in a folder of their database's name when the list holds more than one database. */
    public static boolean useDatabaseFolder() {
        try {
            return localDatabase != null && localDatabase.getCount("db", "IsView = 1") > 1;
        } catch (Exception e) {
            ArbGlobal.addError("Core001", e);
        }
        return false;
    }

    // ---------------------------------------------------------------- connection and sync state

    /** The app works on offlineDb because the server is out of reach. */
    public static boolean isOffline;
    /** The offline copy is kept in step with a server (the sync menus show). */
    public static boolean isSyncEnabled;
    /** DataSync opened the offline copy. */
    public static boolean connected;
    public static boolean skipTableSync;
    public static boolean forceFullSync;
    public static int syncCounter;
    public static String pendingMessage = "";

    /** Starts a sync run: the counter and message of the last run are cleared. */
    public static void init() {
        syncCounter = 0;
        pendingMessage = "";
    }

    /** The working database answers; a server connection that dropped is reconnected first. */
    public static boolean isDbReady() {
        try {
            ArbDbSQL db = getDatabase();
            return db != null && db.checkConnect();
        } catch (Exception e) {
            ArbGlobal.addError("Core002", e);
        }
        return false;
    }

    public static boolean isConnected() { return isDbReady(); }

    /** Checked before a screen reads or saves, and again after a rollback to reconnect. */
    public static boolean checkConnection(BaseActivity activity) { return isDbReady(); }
    public static boolean connectDatabase(BaseActivity activity) { return checkConnection(activity); }
    public static boolean isConnected(BaseActivity activity) { return checkConnection(activity); }
    public static boolean isActive(BaseActivity activity) { return checkConnection(activity); }
    public static boolean isDatabaseReady(BaseActivity activity) { return checkConnection(activity); }
    public static boolean isDbConnected(BaseActivity activity) { return checkConnection(activity); }
    public static boolean isReady(BaseActivity activity) { return checkConnection(activity); }
    public static boolean checkOperation(BaseActivity activity) { return checkConnection(activity); }
    public static boolean canSave(BaseActivity activity) { return checkConnection(activity); }
    public static boolean resetDisplay(BaseActivity activity) { return checkConnection(activity); }
    public static boolean afterSaveError(BaseActivity activity) { return checkConnection(activity); }

    // ---------------------------------------------------------------- session, user and company

    /** The logged-in user. */
    public static String userGuid = EMPTY_GUID;
    /** The built-in administrator, owner of the rows the schema scripts insert. */
    public static String defaultUserGuid = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    /** The logged-in user's row in Hosts, found by name (AppActivity.setUserSql). */
    public static String hostGuid = EMPTY_GUID;
    public static String printerName = "";
    public static boolean isTrialMode;
    public static boolean isBusy;
    public static boolean acknowledged;
    public static boolean readOnlyMode;
    public static boolean isFastBalanceDisabled;
    public static boolean useLtrPrefix;
    public static int runCounter;
    public static int billCount;
    public static int versionCode;
    /** The schema version of the open database, as its Options row gives it. */
    public static String buildVersion = "";

    public static void setBuildVersion(String version) {
        buildVersion = version;
        ArbGlobal.addMes("BuildVersion: " + version);
    }

    /** A Branchs row: the company (companyInfo) or the user's branch (branchInfo). */
    public static final class Branch {
        public String guid = EMPTY_GUID;
        public String name = "";
        public String phone = "";
        public String address = "";
    }

    public static Branch companyInfo = new Branch();
    public static Branch branchInfo = new Branch();

    /** The company logo: the image stored under logoGuid. */
    public static final class LogoInfo {
        public String logoGuid = EMPTY_GUID;
    }

    public static LogoInfo logoInfo = new LogoInfo();

    /** Phone country code (stripped from incoming numbers) and the customer display's text. */
    public static final class Config {
        public String countryCode = "";
        public String lcdText = "";
    }

    public static Config config = new Config();

    /** Text printed as a QR code on reports. */
    public static final class PrintSettings {
        public String qrCodeText = "";
    }

    public static PrintSettings printSettings = new PrintSettings();

    /** Details sent with the version check. */
    public static final class AppInfo {
        public String details = "";
    }

    public static AppInfo appInfo = new AppInfo();

    /** The local currency (Currency.IsDef = 1); prepareCurrency loads it. */
    public static ItemInfo defaultCurrency = newCurrency();

    private static ItemInfo newCurrency() {
        ItemInfo currency = new ItemInfo(1);
        currency.guid = EMPTY_GUID;
        currency.code = "";
        currency.latinName = "";
        return currency;
    }

    /**
     * A confirmed answer to a question the user need not be asked again: the value is kept as the
     * user's setting "dontAsk" + the question's code, where the question looks before asking.
     */
    public static void applyChoice(BaseActivity activity, String value, int dontAskUserCode) {
        SettingsStore.saveSetting("dontAsk" + dontAskUserCode, value, userGuid);
    }

    /**
     * Before the exchange-rate list: the rates themselves are read from CurrencyBulletin as the list
     * is built, so only the local currency needs loading.
     */
    public static void prepareCurrencyBulletin() { prepareCurrency(); }

    /** Reads the local currency from the Currency table into defaultCurrency. */
    public static void prepareCurrency() {
        ArbDbCursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select GUID, Code, Name, LatinName from Currency where IsDef = 1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                ItemInfo currency = newCurrency();
                currency.guid = cursor.getGuid("GUID");
                currency.code = cursor.getStr("Code");
                currency.name = cursor.getStr("Name");
                currency.latinName = cursor.getStr("LatinName");
                defaultCurrency = currency;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Core003", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The full version: no trial and a licence that has not expired. */
    public static boolean isFullVersion() {
        return !isTrialMode && !PosAppHelper.isLicenseExpired();
    }

    /** The login offers the shared "General" user when the database has one. */
    public static boolean isGeneralLogin() {
        try {
            return getDatabase().getCount("Users", "Name = 'General' or Name = 'عام' or LatinName = 'General'") > 0;
        } catch (Exception e) {
            ArbGlobal.addError("Core004", e);
        }
        return false;
    }

    /** Saved sales documents (Pos and Bills); the activation reports it and the demo limits it. */
    public static int loadBillCount() {
        try {
            return getDatabase().getCount("Pos") + getDatabase().getCount("Bills");
        } catch (Exception e) {
            ArbGlobal.addError("Core005", e);
        }
        return 0;
    }

    public static int getActiveCount() { return loadBillCount(); }
    public static int getUsedEntryCount() { return loadBillCount(); }

    /** The terminal apps (waiter, delivery, catalogue, orders, display, customer) edit only a few cards. */
    public static boolean isPosMode() {
        int type = PosAppHelper.appType;
        return type == 2 || type == 3 || type == 5 || type == 6 || type == 8 || type == 9;
    }

    public static boolean isPrintA4Disabled() { return isPosMode(); }

    /** The pocket, display and customer apps have no printers. */
    public static boolean isPrintingDisabled() {
        int type = PosAppHelper.appType;
        return type == 4 || type == 8 || type == 9;
    }

    public static boolean canManageDatabase() { return PosAppHelper.isAdmin; }

    /** The trial keeps the cards closed to the search dialog. */
    public static boolean isRestricted() { return isTrialMode; }

    /** Only the administrator saves a bill whose materials total is negative. */
    public static boolean isAllowedNegative(double total) { return PosAppHelper.isAdmin; }

    /** The screen stays on by default when the data is on a server. */
    public static boolean isKeepScreenDefault() {
        return connection.type != ArbSQLClass.TypeSQL.SQLite2;
    }

    // ---------------------------------------------------------------- name and price columns

    /** The name column of the user's language: LatinName with Latin names on, otherwise Name. */
    public static String getNameField() {
        return SettingsStore.useLatinNames() ? "LatinName" : "Name";
    }

    public static String getNameColumn() { return getNameField(); }
    public static String nameColumn() { return getNameField(); }
    public static String getLocalNameColumn() { return getNameField(); }
    public static String getMaterialNameField() { return getNameField(); }

    /** The name column of the other language. */
    public static String getForeignNameColumn() {
        return SettingsStore.useLatinNames() ? "Name" : "LatinName";
    }

    public static String getLatinNameField() { return "LatinName"; }
    public static String getLatinNameColumn() { return getLatinNameField(); }

    /** Materials price column of a pattern's DefPrice index (AppPaths.priceLevels). */
    public static String getPriceField(int index) {
        if (index < 0 || index >= AppPaths.priceLevels.length)
            return AppPaths.priceLevels[0];
        return AppPaths.priceLevels[index];
    }

    /** Every word of text must occur in field: "red shirt" gives field like '%red%' and field like '%shirt%'. */
    public static String searchCondition(String field, String text) {
        String condition = "";
        for (String word : text.trim().split("\\s+")) {
            if (word.equals(""))
                continue;
            if (!condition.equals(""))
                condition += " and ";
            condition += field + " like '%" + word.replace("'", "''") + "%'";
        }
        return condition;
    }

    /** A scanned document code: a GUID, a number, or else only the label. */
    public static Ident parseBarcode(String text) {
        Ident ident = new Ident();
        ident.label = text;
        if (ArbSQLGlobal.isValueGUID(text))
            ident.guid = text.toUpperCase();
        else if (ArbSQLGlobal.isValueInt(text))
            ident.number = Integer.parseInt(text);
        return ident;
    }

    public static Ident toIdent(String text) { return parseBarcode(text); }

    // ---------------------------------------------------------------- dates

    /** Now as "yyyy-MM-dd HH:mm:ss", the form the SQL stores. */
    public static String getDateTimeNow() {
        return ArbSQLGlobal.getDateTimeNow();
    }

    /** Today at midnight: "yyyy-MM-dd 00:00:00". */
    public static String getDateNow() {
        return getDateTimeNow().substring(0, 10) + " 00:00:00";
    }

    /** "HH:mm:ss". */
    public static String getTimeNow() {
        return getDateTimeNow().substring(11);
    }

    /** A date with or without a time as "yyyy-MM-dd HH:mm:ss": "2024-03-06" gives "2024-03-06 00:00:00". */
    public static String toDateTime(String date) {
        String text = date.trim();
        if (text.length() <= 10)
            return text + " 00:00:00";
        return text.length() > 19 ? text.substring(0, 19) : text;
    }

    public static int getYear() { return Calendar.getInstance().get(Calendar.YEAR); }
    public static int getMonth() { return Calendar.getInstance().get(Calendar.MONTH) + 1; }

    /** Report files are chosen by language only; none is kept per time of day. */
    public static boolean isAddTime() { return false; }

    // ---------------------------------------------------------------- numbers and money

    /** A scaled difference (x 100, x 1000) that is below one unit: only rounding noise. */
    public static boolean isNearZero(double value) { return Math.abs(value) < 1.0; }
    public static boolean isZero(double value) { return isNearZero(value); }

    /** Two totals are equal when they differ by less than 0.001. */
    public static boolean isEqual(double difference) { return Math.abs(difference) < 0.001; }

    /** Half-up rounding to decimals places: 2.345 at 2 gives 2.35. */
    public static double round(double value, int decimals) {
        return new BigDecimal(Double.toString(value)).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /** The local currency, or no currency (the zero GUID). */
    public static boolean isLocalCurrency(String currencyGuid) {
        return currencyGuid.equals(EMPTY_GUID) || currencyGuid.equalsIgnoreCase(defaultCurrency.guid);
    }

    /**
     * Decimal places of a currency: the amount decimals of the settings for the local currency,
     * for another one the places of its PartPrecision (100 gives 2, 1000 gives 3).
     */
    public static int getCurrencyDecimals(String currencyGuid) {
        if (isLocalCurrency(currencyGuid))
            return SettingsStore.decimalNumberPrice;
        try {
            int precision = getDatabase().getValueInt("Currency", "PartPrecision",
                    "GUID = '" + currencyGuid.replace("'", "''") + "'", 0);
            if (precision > 0)
                return (int) Math.round(Math.log10(precision));
        } catch (Exception e) {
            ArbGlobal.addError("Core006", e);
        }
        return SettingsStore.decimalNumberPrice;
    }

    /** A price or amount rounded to the decimals of its currency. */
    public static double roundToCurrency(double value, String currencyGuid) {
        return round(value, getCurrencyDecimals(currencyGuid));
    }

    public static double roundPrice(double value, String currencyGuid) { return roundToCurrency(value, currencyGuid); }
    public static double roundCurrency(double value, String currencyGuid) { return roundToCurrency(value, currencyGuid); }
    public static double roundValue(double value, String currencyGuid) { return roundToCurrency(value, currencyGuid); }

    /**
     * Units of local currency for one unit of currencyGuid on date: the newest CurrencyBulletin rate
     * dated on or before date, else Currency.CurrencyVal; the local currency is 1.
     */
    public static double getCurrencyRate(String currencyGuid, String date) {
        if (isLocalCurrency(currencyGuid))
            return 1.0;
        try {
            ArbDbSQL db = getDatabase();
            String guid = currencyGuid.replace("'", "''");
            boolean mssql = db.typeSQL == ArbSQLClass.TypeSQL.MSSQL;
            String sql = "select " + (mssql ? "top 1 " : "") + "CurrencyVal from CurrencyBulletin where CurrencyGUID = '" + guid
                    + "' and Date <= '" + date.replace("'", "''") + "' order by Date desc" + (mssql ? "" : " limit 1");
            double rate = db.getDoubleSQL(sql, "CurrencyVal", 0.0);
            if (rate == 0.0)
                rate = db.getValueDouble("Currency", "CurrencyVal", "GUID = '" + guid + "'", 1.0);
            return rate;
        } catch (Exception e) {
            ArbGlobal.addError("Core007", e);
        }
        return 1.0;
    }

    public static double getExchangeRate(String currencyGuid, String date) { return getCurrencyRate(currencyGuid, date); }

    /**
     * A local price tied to another currency, carried to today's rate: the price was fixed when
     * that currency stood at rate, so 150 at 1.5 becomes 160 at 1.6. A local or untied price, or a
     * rate of 0, stays as it is.
     */
    public static double convertCurrency(double price, String currencyGuid, double rate) {
        if (isLocalCurrency(currencyGuid) || rate == 0.0)
            return price;
        return price / rate * getCurrencyRate(currencyGuid, getDateNow());
    }

    public static double convertPrice(double price, String currencyGuid, double rate) { return convertCurrency(price, currencyGuid, rate); }

    /**
     * VAT on amount at a signed rate, as the bill screens take it: a positive rate is added on top
     * (15 on 100 gives 15); a negative rate is already inside the amount and comes back negative
     * (-15 on 115 gives -15).
     */
    public static double computeTax(double amount, double rate) {
        if (rate < 0.0)
            return (amount - amount / (1.0 - rate / 100.0)) * -1.0;
        return amount * rate / 100.0;
    }

    public static double percentOf(double amount, double rate) { return computeTax(amount, rate); }
    public static double applyRate(double amount, double rate) { return computeTax(amount, rate); }

    /** computeTax rounded to the amount decimals of the settings. */
    public static double roundValue(double amount, double rate) {
        return round(computeTax(amount, rate), SettingsStore.decimalNumberPrice);
    }

    /** VAT of total at an unsigned rate; type 1 adds it on top, type 0 has it inside total. */
    public static double calcVatAmount(double total, double rate, int type) {
        return computeTax(total, type == 1 ? rate : -rate);
    }

    /** The price without its VAT: an added VAT (positive rate) is not in the price; 115 at -15 gives 100. */
    public static double computeVat(double price, double rate) {
        if (rate < 0.0)
            return price / (1.0 - rate / 100.0);
        return price;
    }

    // ---------------------------------------------------------------- numbering

    /** The highest Number in tableName (where may be ""); 0 when empty. */
    public static int getMaxNumber(String tableName, String where) throws SQLException {
        return getDatabase().getValueMax(tableName, "Number", where);
    }

    public static int getMaxNumber(String tableName) throws SQLException { return getMaxNumber(tableName, ""); }
    public static int getMaxValue(String tableName, String where) throws SQLException { return getMaxNumber(tableName, where); }
    public static int getLastNumber(String tableName, String where) throws SQLException { return getMaxNumber(tableName, where); }
    public static int getStartNumber(String tableName) throws SQLException { return getMaxNumber(tableName, ""); }

    /** The highest value of numberColumn in tableName. */
    public static int nextNumber(String tableName, String numberColumn) throws SQLException {
        return getDatabase().getValueMax(tableName, numberColumn, "");
    }

    /** The next bill Number of a bill pattern. */
    public static int getNextBillNumber(String billsPatternGuid) throws SQLException {
        return getMaxNumber("Bills", "BillsPatternsGUID = '" + billsPatternGuid.replace("'", "''") + "'") + 1;
    }

    public static int nextBillNumber(String billsPatternGuid) throws SQLException { return getNextBillNumber(billsPatternGuid); }

    /** One more than the highest numeric code among the rows of where: codes 1101 and 1102 give "1103". */
    public static String getNextCode(String tableName, String codeColumn, String where) {
        long max = 0;
        ArbDbCursor cursor = null;
        try {
            String sql = "select " + codeColumn + " as Code from " + tableName;
            if (!where.trim().equals(""))
                sql += " where " + where;
            cursor = getDatabase().rawQuery(sql);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String code = cursor.getStr("Code").trim();
                if (code.matches("[0-9]{1,18}"))
                    max = Math.max(max, Long.parseLong(code));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Core008", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return Long.toString(max + 1);
    }

    public static String getDefaultText(String tableName, String codeColumn, String where) { return getNextCode(tableName, codeColumn, where); }
    public static String generateCode(String tableName, String codeColumn, String numberColumn) { return getNextCode(tableName, codeColumn, ""); }

    /** No other row of tableName has this Code. */
    public static boolean isCodeUnique(String tableName, String code, String currentGuid, String numberColumn) throws SQLException {
        return isUnique(tableName, "Code", code, currentGuid);
    }

    /** No other row of tableName has this Name. */
    public static boolean isNameUnique(String tableName, String name, String currentGuid, String numberColumn) throws SQLException {
        return isUnique(tableName, "Name", name, currentGuid);
    }

    private static boolean isUnique(String tableName, String column, String value, String currentGuid) throws SQLException {
        return getDatabase().getCount(tableName, column + " = '" + value.replace("'", "''")
                + "' and GUID <> '" + currentGuid.replace("'", "''") + "'") == 0;
    }

    /**
     * Number (index) and daily number (count) for a new Pos bill, with its date and time. The
     * numbers are read from the saved bills, so a preview and a saving call get the same ones. The
     * consolidation settings decide which bills share a sequence: all patterns or one, all types
     * or one TypeMerge, all branches or one; the daily number counts from midnight of date.
     */
    public static ListItemInfo getNewNumber(String patternGuid, String date, boolean preview, boolean update, int typeMerge, String branchGuid) throws SQLException {
        ArbDbSQL db = getDatabase();
        ListItemInfo info = new ListItemInfo();
        info.date = date;
        info.dateTime = getDateTimeNow();
        if (SettingsStore.useServerDate()) {
            String serverTime = db.getDateTime();
            if (!serverTime.equals("")) {
                info.dateTime = toDateTime(serverTime);
                info.date = info.dateTime.substring(0, 10) + " 00:00:00";
            }
        }
        String pattern = "PosPatternsGUID = '" + patternGuid.replace("'", "''") + "'";
        String where = "1 = 1";
        if (!SettingsStore.isConsolidateNumberPOS)
            where += " and " + pattern;
        else if (!SettingsStore.isConsolidateTypePOS && typeMerge >= 0)
            where += " and PosPatternsGUID in (select GUID from PosPatterns where TypeMerge = " + typeMerge + ")";
        if (!SettingsStore.isConsolidateNumberBranch && !branchGuid.equals(EMPTY_GUID))
            where += " and PosPatternsGUID in (select GUID from PosPatterns where BranchGUID = '" + branchGuid.replace("'", "''") + "')";
        info.index = db.getValueMax("Pos", "Number", where) + 1;
        String day = "DateTime >= '" + toDateTime(info.date).substring(0, 10) + " 00:00:00'";
        if (!SettingsStore.isConsolidateNumDayPOS)
            day += " and " + pattern;
        info.count = db.getValueMax("Pos", "NumberDay", day) + 1;
        return info;
    }

    public static ListItemInfo buildPosInfo(String patternGuid, String date, boolean preview, boolean update, int typeMerge, String branchGuid) throws SQLException {
        return getNewNumber(patternGuid, date, preview, update, typeMerge, branchGuid);
    }

    // ---------------------------------------------------------------- stock

    /** Bills move stock: Materials.Qty and the material's StoresInventory row change by qty. */
    public static void updateStoreQty(String materialGuid, String storeGuid, double qty) throws SQLException {
        addStock("Qty", "StoresInventory", materialGuid, storeGuid, qty);
    }

    public static void addStoreQty(String materialGuid, String storeGuid, double qty) throws SQLException { updateStoreQty(materialGuid, storeGuid, qty); }

    /** Pos bills move stock: Materials.QtyPos and the StoresPos row change by qty plus bonus. */
    public static void updateStock(String materialGuid, String storeGuid, double qty, double bonus) throws SQLException {
        addStock("QtyPos", "StoresPos", materialGuid, storeGuid, qty + bonus);
    }

    private static void addStock(String materialColumn, String storeTable, String materialGuid, String storeGuid, double qty) throws SQLException {
        ArbDbSQL db = getDatabase();
        ArbDbStatement statement = db.compileStatement(" update Materials set " + materialColumn + " = " + materialColumn + " + ? where GUID = ? ");
        statement.bindDouble(1, qty);
        statement.bindGuid(2, materialGuid);
        statement.executeUpdate();
        if (storeGuid.equals(EMPTY_GUID))
            return;
        if (db.getCount(storeTable, "MaterialGUID = '" + materialGuid.replace("'", "''") + "' and StoreGUID = '" + storeGuid.replace("'", "''") + "'") == 0) {
            statement = db.compileStatement(" insert into " + storeTable + " (GUID, MaterialGUID, StoreGUID, Qty, ModifiedDate) values (?, ?, ?, ?, ?) ");
            statement.bindGuid(1, ArbSQLGlobal.newGuid());
            statement.bindGuid(2, materialGuid);
            statement.bindGuid(3, storeGuid);
            statement.bindDouble(4, qty);
            statement.bindDateTime(5, getDateTimeNow());
            statement.executeInsert();
        } else {
            statement = db.compileStatement(" update " + storeTable + " set Qty = Qty + ?, ModifiedDate = ? where MaterialGUID = ? and StoreGUID = ? ");
            statement.bindDouble(1, qty);
            statement.bindDateTime(2, getDateTimeNow());
            statement.bindGuid(3, materialGuid);
            statement.bindGuid(4, storeGuid);
            statement.executeUpdate();
        }
    }

    /**
     * Takes a document's lines back out of stock, as when it goes to the recycle bin or its lines
     * are deleted: each line's Qty + BonusQty reverses what saving it did. Bills (isPos false):
     * added is the pattern's IsInput and a line's own store wins over storeGuid. Pos (isPos true):
     * added is merge mode (TypeMerge 1 adds to stock).
     */
    public static void recycleItems(String tableName, String parentGuid, String storeGuid, boolean added, boolean isPos) throws SQLException {
        double sign = added ? -1.0 : 1.0;
        ArbDbCursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select MaterialGUID, Qty, BonusQty" + (isPos ? "" : ", StoreGUID")
                    + " from " + tableName + " where ParentGUID = '" + parentGuid.replace("'", "''") + "'");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double qty = (cursor.getDouble("Qty") + cursor.getDouble("BonusQty")) * sign;
                if (isPos) {
                    updateStock(cursor.getGuid("MaterialGUID"), storeGuid, qty, 0.0);
                } else {
                    String store = cursor.getGuid("StoreGUID");
                    updateStoreQty(cursor.getGuid("MaterialGUID"), store.equals(EMPTY_GUID) ? storeGuid : store, qty);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static void deleteRecordTree(String tableName, String parentGuid, String storeGuid, boolean added, boolean isPos) throws SQLException {
        recycleItems(tableName, parentGuid, storeGuid, added, isPos);
    }

    public static void logDelete(String tableName, String parentGuid, String storeGuid, boolean added, boolean isPos) throws SQLException {
        recycleItems(tableName, parentGuid, storeGuid, added, isPos);
    }

    // ---------------------------------------------------------------- device and crypto

    /** This device's number in saved rows (DeviceSave): its activation ID. */
    public static int getDeviceId() { return SettingsStore.activityID; }
    public static int getDeviceNumber() { return getDeviceId(); }

    /** The registered country; with useDevice, the device's locale country when none is registered. */
    public static String getCountry(boolean useDevice) {
        String country = SettingsStore.country;
        if (country.equals("") && useDevice)
            country = Locale.getDefault().getCountry();
        return country;
    }

    /** Tax region 3 is Saudi Arabia (its QR invoices); 0 is any other. */
    public static int getTaxRegionType(boolean useDevice) {
        String country = getCountry(useDevice);
        return country.contains("Saudi") || country.equals("SA") ? 3 : 0;
    }

    /** Encrypts with the key ArbAES holds, as ArbSQLGlobal does for connection passwords. */
    public static String encrypt(String text) {
        ArbAES aes = new ArbAES();
        return aes.encrypt(text, aes.keyPass);
    }

    public static String decrypt(String text) {
        ArbAES aes = new ArbAES();
        return aes.decrypt(text, aes.keyPass);
    }

    // ---------------------------------------------------------------- logging

    public static void logStep(String step) {
        ArbGlobal.addMes(step);
    }

    /** Logs e under code, with text (the table or SQL it concerned) before it. */
    public static void logError(String code, Exception e, String text) {
        ArbGlobal.addMes(code + ": " + text);
        ArbGlobal.addError(code, e);
    }
}
