/*
 * Maps the running product type, read from PosAppHelper.appType, to the storage names that product
 * uses: its data folder, database and backup file names, info file name and row cap, plus fixed
 * lookup tables for price levels, product names and mode titles. Each getter tests appType in an
 * if-else chain and falls back to a default string when no branch matches, so results follow
 * appType at the moment of the call and nothing is cached. The folder getters also read
 * SettingsStore.documentExternal, so that a base path which already contains the folder name does
 * not get it twice, and AppHelper decides whether a per-database subfolder is appended.
 */
package app.core;

import app.pos.PosAppHelper;
import app.pos.Strings;

import com.Q_Link.smartpos.R;

import java.io.File;

public class AppPaths {

    /**
     * Full list of price level keys; its first eight entries match basicPriceLevels in the same
     * order, so an index into either array picks the same level, and only this array has Last and
     * LastCustom.
     */
    public static final String[] priceLevels = new String[]{
        "PriceNull",
        "Wholesale",
        "WholesaleHalf",
        "Distributor",
        "Export",
        "Mafraq",
        "Consumer",
        "Offer",
        "Last",
        "LastCustom",};
    public static final String[] basicPriceLevels = new String[]{
        "PriceNull",
        "Wholesale",
        "WholesaleHalf",
        "Distributor",
        "Export",
        "Mafraq",
        "Consumer",
        "Offer",};
    public static final String[] appNames = new String[]{
        "None",
        "Windows",
        "almuetamid Accountant",
        "Business Accounting",
        "Link POS",
        "Waiter",
        "Distribution System",
        "Delivery",
        "Catalogue",
        "Smart POS",
        "Administrator System",
        "Display Screen",
        "Orders Screen",
        "Simplified Accounting"};
    public static final int[] modeTitles = new int[]{
        R.string.sales,
        R.string.restaurant,
        R.string.rooms,
        R.string.saloon};
    /**
     * Built from File.separator, so on Android it reads /Android/db/ with both a leading and a
     * trailing separator; appFolder holds the same string.
     */
    public static final String dataRoot = File.separator + "Android" + File.separator + "db" + File.separator;
    public static final String appFolder = dataRoot;

    public static String getLinkAccountDir() {
        // When the configured external document path already contains LinkAccount, only a
        // separator is returned so the folder name is not added twice; otherwise the result is
        // /LinkAccount/.
        if (SettingsStore.documentExternal.contains("LinkAccount")) {
            return File.separator;
        }
        return File.separator + "LinkAccount" + File.separator;
    }

    public static String getAppDir() {
        return getGoldenAccountDir();
    }

    // The column that search lists show and filter on.
    public static String getSearchField() {
        return AppHelper.getNameField();
    }

    /**
     * Builds the path in three steps. Example: appType 11 gives folder POS and
     * /GoldenAccount/POS/; if documentExternal already contains GoldenAccount the prefix is
     * dropped, giving /POS/; if useDatabaseFolder() is true, the connection's database name and a
     * separator are added, giving /POS/shop/ for a database named shop. Types without a branch use
     * Account & POS.
     */
    public static String getGoldenAccountDir() {
        String folder = "";
        if (PosAppHelper.appType == 12) {
            folder = "Business";
        } else if (PosAppHelper.appType == 15) {
            folder = "Activation";
        } else if (PosAppHelper.appType == 11) {
            folder = "POS";
        } else if (PosAppHelper.appType == 2) {
            folder = "Waiter";
        } else if (PosAppHelper.appType == 7) {
            folder = "Distribution";
        } else if (PosAppHelper.appType == 3) {
            folder = "Delivery";
        } else if (PosAppHelper.appType == 5) {
            folder = "Catalogue";
        } else if (PosAppHelper.appType == 8) {
            folder = "Display Screen";
        } else if (PosAppHelper.appType == 6) {
            folder = "Orders Screen";
        } else if (PosAppHelper.appType == 14) {
            folder = "SmartPOS";
        } else {
            folder = "Account & POS";
        }
        String dir = File.separator + "GoldenAccount" + File.separator + folder + File.separator;
        if (SettingsStore.documentExternal.contains("GoldenAccount")) {
            dir = File.separator + folder + File.separator;
        }
        if (AppHelper.useDatabaseFolder()) {
            dir = Strings.newBuilder(dir).append(AppHelper.connection.database).append(File.separator).toString();
        }
        return dir;
    }

    /**
     * Backup database file name for the current appType, with momedia_b.db for any type not
     * listed; this chain is separate from getDbName, so a new type needs a branch in both.
     */
    public static String getBackupDbName() {
        String dbName = "momedia_b.db";
        if (PosAppHelper.appType == 1) {
            dbName = "nomedia_b.db";
        } else if (PosAppHelper.appType == 12) {
            dbName = "bomedia_b.db";
        } else if (PosAppHelper.appType == 15) {
            dbName = "aomedia_b.db";
        } else if (PosAppHelper.appType == 13) {
            dbName = "eomedia_b.db";
        } else if (PosAppHelper.appType == 11) {
            dbName = "pomedia_b.db";
        } else if (PosAppHelper.appType == 2) {
            dbName = "womedia_b.db";
        } else if (PosAppHelper.appType == 3) {
            dbName = "deledia_b.db";
        } else if (PosAppHelper.appType == 7) {
            dbName = "dimedia_b.db";
        } else if (PosAppHelper.appType == 9) {
            dbName = "cumedia_b.db";
        } else if (PosAppHelper.appType == 5) {
            dbName = "camedia_b.db";
        } else if (PosAppHelper.appType == 4) {
            dbName = "pomedia_b.db";
        } else if (PosAppHelper.appType == 10) {
            dbName = "admedia_b.db";
        } else if (PosAppHelper.appType == 6) {
            dbName = "pamedia_b.db";
        }
        return dbName;
    }

    /**
     * Main database file name per appType, falling back to momedia.db.
     */
    public static String getDbName() {
        String dbName = "momedia.db";
        if (PosAppHelper.appType == 1) {
            dbName = "nomedia.db";
        } else if (PosAppHelper.appType == 12) {
            dbName = "bomedia.db";
        } else if (PosAppHelper.appType == 15) {
            dbName = "aomedia.db";
        } else if (PosAppHelper.appType == 13) {
            dbName = "eomedia.db";
        } else if (PosAppHelper.appType == 11) {
            dbName = "pomedia.db";
        } else if (PosAppHelper.appType == 2) {
            dbName = "womedia.db";
        } else if (PosAppHelper.appType == 3) {
            dbName = "deledia.db";
        } else if (PosAppHelper.appType == 8) {
            dbName = "domedia.db";
        } else if (PosAppHelper.appType == 5) {
            dbName = "camedia.db";
        } else if (PosAppHelper.appType == 9) {
            dbName = "cumedia.db";
        } else if (PosAppHelper.appType == 7) {
            dbName = "dimedia.db";
        } else if (PosAppHelper.appType == 6) {
            dbName = "pamedia.db";
        } else if (PosAppHelper.appType == 10) {
            dbName = "admedia.db";
        } else if (PosAppHelper.appType == 4) {
            dbName = "pomedia.db";
        }
        return dbName;
    }

    public static int getMaxRows() {
        if (PosAppHelper.appType == 12) {
            return 1000;
        }
        return 100;
    }

    /**
     * Wraps the per-type name as info_<name>.ap; for example appType 11 yields info_pos.ap, and an
     * unlisted type keeps the default and yields info_info.ap.
     */
    public static String getInfoFileName() {
        String info = "info";
        if (PosAppHelper.appType == 1) {
            info = "accounting";
        } else if (PosAppHelper.appType == 12) {
            info = "business";
        } else if (PosAppHelper.appType == 15) {
            info = "activation";
        } else if (PosAppHelper.appType == 11) {
            info = "pos";
        } else if (PosAppHelper.appType == 2) {
            info = "waiter";
        } else if (PosAppHelper.appType == 7) {
            info = "distribution";
        } else if (PosAppHelper.appType == 3) {
            info = "delivery";
        } else if (PosAppHelper.appType == 5) {
            info = "catalogue";
        } else if (PosAppHelper.appType == 8) {
            info = "displayscreen";
        } else if (PosAppHelper.appType == 6) {
            info = "ordersscreen";
        } else if (PosAppHelper.appType == 14) {
            info = "smartpos";
        }
        return "info_" + info + ".ap";
    }
}
