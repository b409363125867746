package app.pos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import acc.app.accapp.ArticleMovementReport;
import acc.app.accapp.Bills;
import acc.app.accapp.BondMovementReport;
import acc.app.accapp.Bonds;
import acc.app.accapp.BondsPos;
import acc.app.accapp.BondsSmart;
import acc.app.accapp.CardAccounts;
import acc.app.accapp.CardCustomers;
import acc.app.accapp.CardEmployees;
import acc.app.accapp.CardMaterials;
import acc.app.accapp.EntryBonds;
import acc.app.accapp.LedgerReport;
import acc.app.accapp.MaterialsInventoryReport;
import acc.app.accapp.OffersMaterials;
import acc.app.accapp.PosSales;
import acc.app.accapp.PosTouchBase;
import acc.app.accapp.PrintManager2;
import acc.app.accapp.RecycleBinReport;
import acc.app.accapp.TrialBalanceReport;
import acc.app.accapp.VisitedList;
import acc.app.acclva.ActivationActivity;
import acc.app.acclva.SalesActiveReport;
import acc.app.accapp.SettingsActivity;
import acc.app.acclva.ActivationManager;
import acc.db.arbdatabase.BaseActivity;

import app.core.AccountTree;
import app.core.ActivationDialog;
import app.core.AppHelper;
import app.core.ConfigData2;
import app.core.ConnectThread;
import app.core.Credentials;
import app.core.DatabaseDialog;
import app.core.DatabaseLogin;
import app.core.DatabaseManagementThread;
import app.core.DatabaseRepairer;
import app.core.DataSync;
import app.core.DatabaseUpdater;
import app.core.DbLocalizer;
import app.core.DemoDbCleaner;
import app.core.LaunchMode;
import app.core.MessageDialogLauncher;
import app.core.SettingsStore;
import app.currency.Localizer;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInfo;
import arb.mhm.arbstandard.ArbSystem;

import com.Q_Link.smartpos.R;
import com.raldavel.activation.MainDashboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The main activity of every variant: each com.taldavik.<variant>.Main extends it, and the
 * variant's package gives PosAppHelper.appType. It fills the registries (AppHelper, AppHolder),
 * runs StartupActivity's timer chain (10 settings, 25 language, 50 database, 60 database language,
 * 100 licence and login) and, once a user has logged in, shows the home screen: PartPanel parts
 * of the app type, each a titled row of buttons whose id is a permission key (a fixed key such as
 * "card_customers", or the GUID of a pattern row). It also holds what other files ask of the main
 * activity: sync, logout, style, balances, backups, location, update check and the like.
 */
public class MainActivity extends PosServer {

    /** A part that opens a fixed screen; its id is the screen's permission key. */
    public static final int PART_FIXED = 0;
    /** A PosPatterns row: the POS screen of that pattern. */
    public static final int PART_POS = 1;
    /** A PosBondsPatterns row: the POS receipt/payment screen of that pattern. */
    public static final int PART_POS_BONDS = 2;
    /** A BillsPatterns row: the bill screen of that pattern. */
    public static final int PART_BILLS = 3;
    /** A BondsPatterns row: the bond screen of that pattern. */
    public static final int PART_BONDS = 4;

    /** The version the upgrades of DatabaseUpdater bring a main database to. */
    public static final int DATABASE_VERSION = 2300500;

    /** The home screen's parts (a row or column of PartPanel sections). */
    public LinearLayout layoutParts;
    /** The cash box balance in the header (activation app). */
    public TextView textBalance;
    /** The databases management dialog while it shows (AppActivity.showDatabaseManagement, MainMenu). */
    public DatabaseDialog databaseManagement;
    /** Part id -> {kind, pattern Type}, filled when the home screen is built. */
    public final HashMap<String, int[]> partKinds = new HashMap<String, int[]>();

    /** The screen each fixed part (a permission key) opens. */
    public static final HashMap<String, Class> fixedParts = new HashMap<String, Class>();

    static {
        fixedParts.put("offers_materials", OffersMaterials.class);
        fixedParts.put("entry_bonds", EntryBonds.class);
        fixedParts.put("card_materials", CardMaterials.class);
        fixedParts.put("card_customers", CardCustomers.class);
        fixedParts.put("card_accounts", CardAccounts.class);
        fixedParts.put("card_employees", CardEmployees.class);
        fixedParts.put("trial_balance", TrialBalanceReport.class);
        fixedParts.put("report_ledger", LedgerReport.class);
        fixedParts.put("bond_movement_report_acc", BondMovementReport.class);
        fixedParts.put("bond_movement_report_pos", BondMovementReport.class);
        fixedParts.put("materials_inventory_report", MaterialsInventoryReport.class);
        fixedParts.put("article_movement_report", ArticleMovementReport.class);
        fixedParts.put("recycle_bin_pos_report", RecycleBinReport.class);
        fixedParts.put("sales_chart", ChartActivity.class);
        fixedParts.put("pos_items_report", acc.app.accapp.PosItemsReport.class);
        fixedParts.put("search_window", acc.app.accapp.PosSearch.class);
        fixedParts.put("visited_list", VisitedList.class);
        fixedParts.put("map_table", acc.app.accapp.MapTable.class);
        fixedParts.put("map_delivery", acc.app.accapp.MapDelivery.class);
        fixedParts.put("pos_order", acc.app.accapp.PosOrder.class);
        fixedParts.put("employee_permanence", acc.app.accapp.EmployeePermanence.class);
        fixedParts.put("import_export", acc.app.accapp.ImportExport.class);
        fixedParts.put("activation_report", SalesActiveReport.class);
        // The cards, stock and cash screens (their permission keys where CardUsers lists one).
        fixedParts.put("card_users", acc.app.accapp.CardUsers.class);
        fixedParts.put("card_printers", acc.app.accapp.CardPrinters.class);
        fixedParts.put("card_groups", acc.app.accapp.CardGroups.class);
        fixedParts.put("card_stores", acc.app.accapp.CardStores.class);
        fixedParts.put("card_cost_centers", acc.app.accapp.CardCostCenters.class);
        fixedParts.put("card_tables", acc.app.accapp.CardTables.class);
        fixedParts.put("card_waiters", acc.app.accapp.CardWaiters.class);
        fixedParts.put("card_notes", acc.app.accapp.CardNotes.class);
        fixedParts.put("card_taxes", acc.app.accapp.CardTaxes.class);
        fixedParts.put("role_system", acc.app.accapp.RoleSystem.class);
        fixedParts.put("pos_box", PosBoxScreen.class);
        fixedParts.put("merger_and_send_user_billing", acc.app.accapp.MigrateBilling.class);
        fixedParts.put("transfer_operation", acc.app.accapp.TransferOperation.class);
        fixedParts.put("assemble_operation", acc.app.accapp.AssembleOperation.class);
        fixedParts.put("manual_inventory", acc.app.accapp.ManualInventory.class);
        fixedParts.put("list_materials", acc.app.accapp.ListMaterials.class);
        fixedParts.put("barcode_printer", acc.app.accapp.BarcodePrinter.class);
        fixedParts.put("movement_fund", acc.app.accapp.MovementFund.class);
        fixedParts.put("reconciliation_balance", acc.app.accapp.ReconciliationBalance.class);
        fixedParts.put("exchange_currencies", acc.app.accapp.ExchangeCurrencies.class);
        fixedParts.put("customer_account_statement", acc.app.accapp.CustomerAccountStatementReport.class);
        fixedParts.put("activation", ActivationActivity.class);
    }

    /**
     * The app type of a launcher class com.taldavik.<variant>.Main. menu is the catalogue (5) and
     * orders the orders screen (6); account, accountting, branch, emc, humanresources and any other
     * class keep the default 1.
     */
    public static int getAppType(String className) {
        String name = className.toLowerCase(Locale.ENGLISH);
        if (!name.startsWith("com.taldavik."))
            return 1;
        String variant = name.substring("com.taldavik.".length());
        if (variant.indexOf('.') >= 0)
            variant = variant.substring(0, variant.indexOf('.'));
        switch (variant) {
            case "waiter":
                return 2;
            case "delivery":
                return 3;
            case "pocketmoney":
                return 4;
            case "menu":
                return 5;
            case "orders":
                return 6;
            case "distribution":
                return 7;
            case "display":
                return 8;
            case "customer":
                return 9;
            case "admin":
                return 10;
            case "pos":
                return 11;
            case "business":
                return 12;
            case "simplifiedacc":
                return 13;
            case "smartpos":
                return 14;
            case "activation":
                return 15;
            default:
                return 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super: BaseActivity skips its date check for the main activity, and the texts
        // read while it starts go through AppHelper.activity.
        isMainActivity = true;
        PosAppHelper.appType = getAppType(getClass().getName());
        fillRegistries();
        super.onCreate(savedInstanceState);
        try {
            setContentView(buildHome());
            reloadTitle();
        } catch (Exception e) {
            ArbGlobal.addError("Main001", e);
        }
        startTimer(20);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppHelper.currentActivity = this;
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    /** Every registry name of the main activity points at this object. */
    public void fillRegistries() {
        AppHelper.activity = this;
        AppHelper.mainActivity = this;
        AppHelper.appContext = this;
        AppHelper.context = this;
        AppHelper.currentActivity = this;
        AppHolder.mainActivity = this;
        AppHolder.current = this;
        AppHolder.screen = this;
        AppHolder.activity = this;
        AppHolder.dbManager = this;
        AppHolder.balances = this;
        AppHolder.context = getApplicationContext();
        AppHolder.appContext = getApplicationContext();
        AppHolder.activationManager = new ActivationManager();
        AppHolder.instance = AppHolder.activationManager;
        AppHolder.printManager = new PrintManager2();
    }

    /**
     * The screen: a header (menu, favourites, balance, server icon) over the parts. layout_main
     * is the root, so setLayoutColorAndLang styles and translates it.
     */
    public View buildHome() {
        LinearLayout main = new LinearLayout(this);
        main.setId(R.id.layout_main);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        main.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView imageMenu = newIcon(R.id.imageMenu, R.drawable.arb_db_menu);
        imageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
        // A long press offers the colour styles (StyleMenu -> setStyle).
        imageMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    new StyleMenu().execute(MainActivity.this, v);
                } catch (Exception e) {
                    ArbGlobal.addError("Main002", e);
                }
                return true;
            }
        });
        // In a slot of its own: the dashboard (appType 15) puts its buttons beside that slot.
        FrameLayout menuSlot = new FrameLayout(this);
        menuSlot.addView(imageMenu);
        header.addView(menuSlot);
        header.addView(newCaption(R.string.acc_menu));

        ImageView imageFav = newIcon(R.id.imageFav, R.drawable.arb_fav_enable);
        imageFav.setOnClickListener(new FavoriteClickListener());
        imageFav.setOnLongClickListener(new FavoriteLongClickListener());
        header.addView(imageFav);
        header.addView(newCaption(R.string.favorite));

        textBalance = new TextView(this);
        textBalance.setId(R.id.textBalanceTop);
        textBalance.setGravity(Gravity.CENTER);
        textBalance.setVisibility(View.INVISIBLE);
        header.addView(textBalance, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Shown by refreshServer when this device runs a server for other devices.
        ImageView imageServer = newIcon(R.id.imageServer, R.drawable.arb_db_doc);
        imageServer.setVisibility(View.GONE);
        imageServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSocket();
            }
        });
        header.addView(imageServer);

        ScrollView scroll = new ScrollView(this);
        scroll.setId(R.id.layout_parts_view);
        scroll.setFillViewport(true);
        layoutParts = new LinearLayout(this);
        layoutParts.setId(R.id.layout_parts);
        layoutParts.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layoutParts, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        main.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return main;
    }

    /** The word beside a header icon (its art is a placeholder). */
    private TextView newCaption(int text) {
        TextView caption = new TextView(this);
        caption.setText(text);
        return caption;
    }

    private ImageView newIcon(int id, int drawable) {
        ImageView image = new ImageView(this);
        image.setId(id);
        image.setImageResource(drawable);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return image;
    }

    // ---------------------------------------------------------------- the startup chain

    /** Mark 10: the settings kept in the preferences (language, database choice, login...). */
    @Override
    public void startSetting() {
        try {
            SettingsStore.loadPreferences();
            reloadOrientation();
            AppHelper.versionCode = ArbGlobal.getVersionCode(this);
            // Licence files, run counter and backups are kept on external storage.
            permissionWRITE_EXTERNAL_STORAGE();
        } catch (Exception e) {
            ArbGlobal.addError("Main003", e);
        }
    }

    /** Mark 25: the texts are read again in the language the settings give so far. */
    @Override
    public void reloadLanguageReg() {
        try {
            Localizer.primaryLang = null;
            Localizer.secondaryLang = null;
        } catch (Exception e) {
            ArbGlobal.addError("Main004", e);
        }
    }

    /**
     * Mark 50: opens the chosen local SQLite database (AppSettings.indexSelectDB; "data" when none
     * is chosen), creating it when new: the tables and seed rows of tables_mssql, then the
     * repairer's patterns and the rows of assets/tables (ImportTool). An older database is
     * offered the upgrade (the recovery dialog). Then the settings of the Options table are read.
     * False stops the startup.
     */
    @Override
    public boolean openConnection() {
        try {
            int index = SettingsStore.indexSelectDB < 0 ? 0 : SettingsStore.indexSelectDB;
            ArbSQLClass.TConnection connection = DatabaseDialog.getConnection(this, index);
            ArbDbSQL db = new ArbDbSQL(this, connection, true);
            boolean isOpen = db.open();
            AppHelper.setDatabase(db);
            if (!DataSync.startConnection(this, isOpen)) {
                showMes(R.string.meg_error_in_the_database);
                return false;
            }
            boolean isNew = !AppHelper.isOffline && !db.checkOptionsExists();
            if (isNew) {
                ArbGlobal.addMes("create database: " + connection.database);
                db.transactionBegin();
                try {
                    db.executeFile(R.raw.tables_mssql, db.typeSQL == ArbSQLClass.TypeSQL.MySQL
                            ? ArbSQLClass.ConvertFile.MssqlToMySQL : ArbSQLClass.ConvertFile.MssqlToSqlite);
                    db.transactionSuccess();
                } catch (Exception e) {
                    ArbGlobal.addError("Main005", e);
                    db.transactionRollback();
                }
                new DatabaseRepairer(db).repairDatabase(true);
                // The accounts and patterns the jobs open from, and the group a new material starts on: assets/tables/<table>.csv.
                ImportTool seeds = new ImportTool(db, "");
                for (String table : new String[]{"Accounts", "BillsPatterns", "PosPatterns", "BondsPatterns", "PosBondsPatterns", "TransferPatterns", "Groups"})
                    seeds.importTable(true, table);
            } else if (!AppHelper.isOffline) {
                int version = ArbConvert.StrToInt(SettingsStore.readVersionInfo(db, "Options")[1]);
                if (version < DATABASE_VERSION)
                    showRepairDatabase(this);
            }
            SettingsActivity.loadSettings();
            AppHelper.prepareCurrency();
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Main006", e);
        }
        showMes(R.string.meg_error_in_the_database);
        return false;
    }

    /**
     * Mark 60: on the first start of a database (startLangDB) its language is the device's
     * (Arabic or English): the seeded names are converted and the language saved in the database.
     */
    @Override
    public void reloadLanguageDB() {
        try {
            if (SettingsStore.startLangDB) {
                SettingsStore.indexLangDB = ArbInfo.isAutoArabic(this) ? 1 : 0;
                SettingsStore.indexLangUser = SettingsStore.indexLangDB;
                new DbLocalizer().convertLanguage(SettingsStore.indexLangDB);
                SettingsStore.saveLanguageIndexes();
                SettingsStore.startLangDB = false;
            }
            Localizer.primaryLang = null;
            Localizer.secondaryLang = null;
            reloadTitle();
        } catch (Exception e) {
            ArbGlobal.addError("Main007", e);
        }
    }

    /**
     * Mark 100: the licence of this device and app type (the stored key is validated, so
     * isLicenseExpired holds for the session), then the login; DatabaseLogin checks the demo flag
     * and the licence limits itself. The home screen follows the login (setUserSql).
     */
    @Override
    public void showProgram() {
        try {
            if (isShowProgram)
                return;
            isShowProgram = true;
            PosAppHelper.reloadPermissions(this);
            reloadTitle();
            new DatabaseLogin();
        } catch (Exception e) {
            ArbGlobal.addError("Main008", e);
        }
    }

    /** The login (DatabaseLogin, on its thread); a user that logs in gets the home screen. */
    @Override
    public boolean setUserSql(String name, String localName, String password) {
        boolean isLogin = super.setUserSql(name, localName, password);
        if (isLogin) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    afterLogin();
                }
            });
        }
        return isLogin;
    }

    /**
     * The user's settings, the home screen and what starts with a session: the LAN servers, the
     * demo database question, the startup sync, the daily update check and the activation
     * server of the activation app.
     */
    public void afterLogin() {
        try {
            SettingsStore.savePreferences();
            SettingsActivity.loadSettings();
            Localizer.primaryLang = null;
            Localizer.secondaryLang = null;
            reloadOrientation();
            reloadTitle();
            startMain();
            // The activation variant's home is the payment dashboard; the parts move into its drawer.
            // The loading splash (layout loading_splash) covers the home while the dashboard loads.
            if (PosAppHelper.appType == 15 && layoutParts.getParent() instanceof ScrollView) {
                addContentView(getLayoutInflater().inflate(R.layout.loading_splash, null),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                MainDashboard.installLoadingSplash(this, null);
                MainDashboard.install(this, null);
            }
            refreshServer();
            reloadBalance("login");
            // The daily backup (one file a day, made again at each login of that day).
            if (SettingsActivity.isAutoBackup)
                AutoBackup.backupDatabase(this, AppHelper.getDb(), SettingsStore.isDriveBackup, SettingsActivity.isOneBackup, false);
            if (SettingsStore.isDemoDB())
                new DemoDbCleaner(this);
            if (AppHelper.isSyncEnabled && SettingsStore.isSyncStartup)
                showSync(true);
            if (!PosAppHelper.isLicenseExpired())
                checkUpdate(LaunchMode.Auto);
            if (PosAppHelper.appType == 15)
                new app.activation.tasks.VersionChecker(AppHolder.activationManager, this).start();
        } catch (Exception e) {
            ArbGlobal.addError("Main009", e);
        }
    }

    // ---------------------------------------------------------------- the home screen

    /** The ids and captions of one section; an id the user may not view is left out. */
    private static final class PartList {
        final ArrayList<String> ids = new ArrayList<String>();
        final ArrayList<String> captions = new ArrayList<String>();

        void add(String id, String caption) {
            if (PosAppHelper.canView(id)) {
                ids.add(id);
                captions.add(caption);
            }
        }
    }

    /**
     * Builds the parts of the app type: POS patterns, bill patterns, bond patterns, cards,
     * reports, activation and settings, each shown to the app types that have that work.
     */
    public void startMain() {
        try {
            if (layoutParts == null)
                return;
            layoutParts.removeAllViews();
            partKinds.clear();
            restartButtonMain();
            // A long press on a part adds it to the user's favourites or removes it (the
            // favourites icon lists them); the empty list asks for exactly that.
            isEnableFAV = true;
            // Parts side by side in landscape, one over the other on a portrait screen (also when
            // the device keeps portrait although the settings ask for landscape).
            boolean fullHeight = SettingsStore.isVerticalMain || !SettingsStore.isScreenLandscape
                    || getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
            layoutParts.setOrientation(fullHeight ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            int type = PosAppHelper.appType;
            boolean accounts = type == 1 || type == 4 || type == 12 || type == 13 || type == 15;
            boolean stock = type == 1 || type == 7 || type == 10 || type == 11 || type == 12 || type == 13 || type == 14;
            // The order terminals (2, 3, 5, 6, 8, 9) work on POS bills too: PosItemsAdapter and
            // RecordEditActivity.hasNoLayout have cases for the customer and display apps.
            boolean pos = (SettingsStore.isPartPos || type == 14) && type != 4 && type != 10 && type != 15;

            PartList list = new PartList();
            if (pos) {
                addPatterns(list, "PosPatterns", true, PART_POS);
                addPatterns(list, "PosBondsPatterns", false, PART_POS_BONDS);
                list.add("offers_materials", getLang(R.string.offers_materials));
                list.add("search_window", getLang(R.string.search_window));
            }
            if (type == 2)
                list.add("map_table", getLang("Tables map"));
            if (type == 3)
                list.add("map_delivery", getLang(R.string.delivery));
            if (type == 6)
                list.add("pos_order", getLang(R.string.orders_screen));
            if (pos) {
                list.add("role_system", getLang("Queue"));
                list.add("pos_box", getLang("Cashier totals"));
                list.add("merger_and_send_user_billing", getLang("Billing migration"));
            }
            addSection(getLang(R.string.point_of_sale), list, fullHeight);

            list = new PartList();
            if (type == 1 || type == 7 || type == 10 || type == 12 || type == 13 || type == 14)
                addPatterns(list, "BillsPatterns", true, PART_BILLS);
            addSection(getLang(R.string.bills), list, fullHeight);

            list = new PartList();
            if (stock) {
                list.add("transfer_operation", getLang("Store transfer"));
                list.add("assemble_operation", getLang("Assembly"));
                list.add("manual_inventory", getLang(R.string.manual_inventory));
                list.add("list_materials", getLang("Materials list"));
            }
            if (stock || pos)
                list.add("barcode_printer", getLang("Barcode labels"));
            addSection(getLang("Stock"), list, fullHeight);

            list = new PartList();
            if (accounts) {
                addPatterns(list, "BondsPatterns", true, PART_BONDS);
                list.add("entry_bonds", getLang(R.string.entry_bonds));
                list.add("movement_fund", getLang(R.string.movement_fund));
                list.add("reconciliation_balance", getLang("Reconciliation"));
                list.add("exchange_currencies", getLang("Exchange rates"));
            }
            addSection(getLang("Bonds"), list, fullHeight);

            list = new PartList();
            if (stock || pos)
                list.add("card_materials", getLang(R.string.material));
            if (type != 8)
                list.add("card_customers", getLang(R.string.customer));
            if (accounts)
                list.add("card_accounts", getLang(R.string.account));
            if (stock || pos) {
                list.add("card_groups", getLang(R.string.group));
                list.add("card_stores", getLang("Store"));
            }
            if (accounts)
                list.add("card_cost_centers", getLang(R.string.cost_center));
            if (pos) {
                list.add("card_tables", getLang(R.string.table));
                list.add("card_waiters", getLang(R.string.waiter));
            }
            if (stock || pos || accounts)
                list.add("card_taxes", getLang("Tax"));
            list.add("card_notes", getLang(R.string.notes));
            if (stock || pos)
                list.add("card_printers", getLang("Printer"));
            list.add("card_users", getLang(R.string.user));
            if (SettingsStore.isPartHR) {
                list.add("card_employees", getLang("Employees"));
                list.add("employee_permanence", getLang("Attendance"));
            }
            addSection(getLang("Cards"), list, fullHeight);

            list = new PartList();
            if (accounts) {
                list.add("trial_balance", getLang("Trial balance"));
                list.add("report_ledger", getLang("Ledger"));
                list.add("customer_account_statement", getLang("Customer statement"));
                list.add("bond_movement_report_acc", getLang("Bonds movement"));
            }
            if (stock) {
                list.add("materials_inventory_report", getLang("Materials inventory"));
                list.add("article_movement_report", getLang("Article movement"));
            }
            if (pos) {
                list.add("bond_movement_report_pos", getLang("POS bonds movement"));
                list.add("recycle_bin_pos_report", getLang("POS recycle bin"));
                list.add("sales_chart", getLang("Sales chart"));
                list.add("pos_items_report", getLang("Sold items"));
            }
            if (type == 7)
                list.add("visited_list", getLang("Visited list"));
            if (type == 15)
                list.add("activation_report", getLang(R.string.activation_report));
            addSection(getLang("Reports"), list, fullHeight);

            list = new PartList();
            if (type == 15)
                list.add("activation", getLang(R.string.active));
            addSection(getLang(R.string.activation_information), list, fullHeight);

            list = new PartList();
            list.add("setting", getLang(R.string.settings_tools));
            if (accounts || stock || pos)
                list.add("import_export", getLang("Import and export"));
            addSection(getLang(R.string.setting), list, fullHeight);

            setLayoutColorAndLang();
        } catch (Exception e) {
            ArbGlobal.addError("Main010", e);
        }
    }

    /** The visible rows of a pattern table, each a button (id = its GUID, the permission key). */
    private void addPatterns(PartList list, String tableName, boolean hasType, int kind) {
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select GUID, " + AppHelper.getNameColumn() + " as Name"
                    + (hasType ? ", Type" : "") + " from " + tableName + " where IsView = 1 order by Number");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String guid = cursor.getGuid("GUID");
                partKinds.put(guid, new int[]{kind, hasType ? cursor.getInt("Type") : 0});
                list.add(guid, cursor.getStr("Name"));
            }
        } catch (Exception e) {
            ArbGlobal.addError("Main011", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void addSection(String title, PartList list, boolean fullHeight) {
        if (list.ids.isEmpty())
            return;
        View part = getPartMain(title, list.ids.toArray(new String[0]), list.captions.toArray(new String[0]), true, fullHeight);
        if (part == null)
            return;
        if (fullHeight) {
            arrangeInColumns((LinearLayout) part.findViewById(R.id.layout_button));
            layoutParts.addView(part, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else
            layoutParts.addView(part, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * A part over the full width puts its buttons in rows of as many columns as the screen's
     * width takes (two at least), not one under the other.
     */
    private void arrangeInColumns(LinearLayout buttons) {
        try {
            int columns = Math.max(2, getResources().getConfiguration().screenWidthDp / 160);
            ArrayList<View> views = new ArrayList<View>();
            for (int i = 0; i < buttons.getChildCount(); i++)
                views.add(buttons.getChildAt(i));
            buttons.removeAllViews();
            buttons.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = null;
            for (int i = 0; i < views.size(); i++) {
                if (i % columns == 0) {
                    row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    buttons.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                row.addView(views.get(i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            // The last row keeps the columns' width.
            for (int i = views.size() % columns; i > 0 && i < columns; i++)
                row.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        } catch (Exception e) {
            ArbGlobal.addError("Main042", e);
        }
    }

    /**
     * A part button (or a favourite) was pressed: reg.username is the part id, reg.password its
     * caption. "setting" and "sync" are handled here; pattern parts and fixed parts open their
     * screens.
     */
    @Override
    public boolean clickPart(Credentials reg) {
        try {
            String id = reg.username;
            ArbGlobal.addMes("clickPart: " + id);
            if (id.equals("setting")) {
                showSetting();
                return true;
            }
            if (id.equals("sync")) {
                showSync(false);
                return true;
            }
            int[] kind = partKinds.get(id);
            if (kind == null)
                kind = new int[]{PART_FIXED, 0};
            Class screen = null;
            if (kind[0] == PART_POS)
                screen = kind[1] == 1 ? PosSales.class : PosTouchBase.class;
            else if (kind[0] == PART_POS_BONDS)
                screen = BondsPos.class;
            else if (kind[0] == PART_BILLS)
                screen = Bills.class;
            else if (kind[0] == PART_BONDS)
                screen = kind[1] == 0 ? BondsSmart.class : Bonds.class;
            Intent intent = null;
            if (screen != null) {
                intent = new Intent(this, screen);
                intent.putExtra("PatternsGUID", id);
            } else {
                Class fixed = fixedParts.get(id);
                // The smart POS keeps its materials in its own simpler card.
                if (id.equals("card_materials") && PosAppHelper.appType == 14)
                    fixed = acc.app.accapp.SmartMaterials.class;
                if (fixed == null)
                    return false;
                intent = new Intent(this, fixed);
                intent.putExtra("isPos", id.equals("bond_movement_report_pos"));
                // A store transfer is numbered, saved and printed under its transfer pattern.
                if (id.equals("transfer_operation"))
                    intent.putExtra("PatternsGUID", AppHelper.getDatabase().getValueGuid("TransferPatterns", "GUID", "IsView = 1"));
            }
            startActivity(intent);
        } catch (Exception e) {
            ArbGlobal.addError("Main012", e);
        }
        return true;
    }

    /** The main menu (MainMenu) at the menu icon. */
    public void showMenu(View view) {
        try {
            new MainMenu().execute(this, view);
        } catch (Exception e) {
            ArbGlobal.addError("Main031", e);
        }
    }

    /** The settings screen (main menu "settings_tools", the "setting" part and favourite). */
    public void showSetting() {
        try {
            startActivity(new Intent(this, acc.app.accapp.SettingMain.class));
        } catch (Exception e) {
            ArbGlobal.addError("Main041", e);
        }
    }

    /** The home screen again after the settings screen saved (SettingsActivity). */
    public void changeSetting() {
        try {
            SettingsActivity.loadSettings();
            Localizer.primaryLang = null;
            Localizer.secondaryLang = null;
            reloadOrientation();
            reloadTitle();
            startMain();
        } catch (Exception e) {
            ArbGlobal.addError("Main013", e);
        }
    }

    /** StyleMenu: the button style 0..5 (gray, blue, pink, green, violet, black) is kept and applied. */
    public void setStyle(int index) {
        try {
            SettingsStore.styleIndex = index;
            SettingsStore.setInt("styleIndex", index);
            setLayoutMainColor();
        } catch (Exception e) {
            ArbGlobal.addError("Main014", e);
        }
    }

    // ---------------------------------------------------------------- session

    /** Exit: asks, then closes everything. */
    @Override
    public boolean quit() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.meg_do_you_want_close_window));
            builder.setCancelable(false);
            builder.setPositiveButton(getLang(R.string.acc_ok), new app.core.CloseAllClickListener());
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Main015", e);
        }
        return true;
    }

    /**
     * Logout: the user's session ends, the automatic login is turned off (or it would log the
     * same user in again) and the login shows again.
     */
    public void logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SettingsStore.isLoginUserAuto = false;
                    SettingsStore.savePreferences();
                    AppHelper.userGuid = AppHelper.EMPTY_GUID;
                    PosAppHelper.currentUser = new ConfigData2();
                    partKinds.clear();
                    if (layoutParts != null)
                        layoutParts.removeAllViews();
                    reloadTitle();
                    new DatabaseLogin();
                } catch (Exception e) {
                    ArbGlobal.addError("Main016", e);
                }
            }
        });
    }

    /** Activation (main menu "active"). */
    public void openActive1() {
        try {
            new ActivationDialog(this);
        } catch (Exception e) {
            ArbGlobal.addError("Main017", e);
        }
    }

    /** Opens activityClass once the database connection is checked (ConnectThread). */
    public void showActivityReconnect(Class activityClass) {
        try {
            ProgressDialog dialog = ProgressDialog.show(this, "", getLang(R.string.meg_open_please_wait), true);
            new ConnectThread(this, activityClass, null, dialog).start();
        } catch (Exception e) {
            ArbGlobal.addError("Main018", e);
        }
    }

    /** The status of the printers (main menu "printers_status"; again after the test pages). */
    public void clickPrinter() {
        // One row per printer that tried to connect (BasePrinter.statusList); "test_printers"
        // prints a test page on every printer (PrinterLoadThread), which shows this list again.
        try {
            android.widget.ListView listView = new android.widget.ListView(this);
            listView.setAdapter(new PrinterListAdapter(this, listView, app.printer.BasePrinter.statusList));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getLang(R.string.printers_status));
            builder.setView(listView);
            builder.setPositiveButton(getLang(R.string.test_printers), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    new PrinterLoadThread().start();
                }
            });
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Main040", e);
        }
    }

    /** The update check: Manual from the main menu (with a wait dialog), Auto once a day after login. */
    public void checkUpdate(LaunchMode mode) {
        try {
            UpdateChecker checker = new UpdateChecker();
            if (mode == LaunchMode.Manual)
                checker.progressDialog = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);
            new SaveThread(checker, this, mode).start();
        } catch (Exception e) {
            ArbGlobal.addError("Main019", e);
        }
    }

    /** "What's new" of this version (about box). */
    public void showNewWhat(boolean showShare) {
        try {
            new MessageDialogLauncher(this, showShare, getLang("What's new"),
                    getLang(R.string.version) + ": " + ArbSystem.getVersionName(this));
        } catch (Exception e) {
            ArbGlobal.addError("Main020", e);
        }
    }

    // ---------------------------------------------------------------- database

    /**
     * Update database (main menu, argument null): the repair of the database (DatabaseRepairer on
     * OfflineSyncThread, with a wait dialog). An older database at startup: the recovery dialog,
     * whose OK runs the upgrades (DatabaseUpdater).
     */
    public void showRepairDatabase(BaseActivity activity) {
        try {
            if (activity == null) {
                ProgressDialog dialog = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);
                new OfflineSyncThread(dialog).start();
                return;
            }
            new DatabaseUpdater().showRecoveryDialog(activity);
        } catch (Exception e) {
            ArbGlobal.addError("Main021", e);
        }
    }

    /** Closes the databases, before another is chosen or a backup is restored over one. */
    public void closeDB() {
        try {
            if (AppHelper.offlineDb != null)
                AppHelper.offlineDb.close();
            if (AppHelper.mainDb != null)
                AppHelper.mainDb.close();
            AppHelper.connected = false;
        } catch (Exception e) {
            ArbGlobal.addError("Main022", e);
        }
    }

    /** After a restore: the database management shows, a second later (DatabaseManagementThread). */
    public void showDatabaseManagementTime(boolean isStart, String message) {
        try {
            new DatabaseManagementThread(this, message).start();
        } catch (Exception e) {
            ArbGlobal.addError("Main023", e);
        }
    }

    /** A timed backup of db (before an offline sync, after a billing migration). */
    public void backupAutoTime(ArbDbSQL db) {
        try {
            AutoBackup.backupDatabase(this, db, SettingsStore.isDriveBackup, SettingsActivity.isOneBackup, true);
        } catch (Exception e) {
            ArbGlobal.addError("Main024", e);
        }
    }

    /** Reports this app and its version (BackgroundStarter -> VersionChecker), after database upgrades. */
    public void uploadFileInfo() {
        try {
            runOnUiThread(new BackgroundStarter());
        } catch (Exception e) {
            ArbGlobal.addError("Main025", e);
        }
    }

    // ---------------------------------------------------------------- sync

    /** The sync with the server (main menu; at startup with restartOnError). */
    public void showSync(boolean restartOnError) {
        try {
            ArbGlobal.addMes("showSync: " + restartOnError);
            runOnUiThread(new SyncProgressRunnable(this, restartOnError));
        } catch (Exception e) {
            ArbGlobal.addError("Main026", e);
        }
    }

    /** The sync started from another screen's favourites: its wait dialog shows on that screen. */
    public void syncInActivity(BaseActivity activity) {
        try {
            activity.runOnUiThread(new SyncProgressRunnable(activity, false));
        } catch (Exception e) {
            ArbGlobal.addError("Main027", e);
        }
    }

    // ---------------------------------------------------------------- balances and location

    /** The balance of the cash box account of the settings. */
    public double getBalanceBox() {
        return AccountTree.getBalance(SettingsActivity.accountBox, AppHelper.EMPTY_GUID, false);
    }

    /** The POS sales not yet moved into bills, which the dashboard adds to the bills' sales. */
    public double getBalancePOS() {
        try {
            return AppHelper.getDatabase().getDoubleSQL(" select sum(TotalNet) as Total from Pos where (IsRecycleBin = 0) and (IsExport = 0) ", "Total", 0);
        } catch (Exception e) {
            ArbGlobal.addError("Main043", e);
        }
        return 0;
    }

    /** The balance of the bank account of the settings. */
    public double getBalanceBank() {
        return AccountTree.getBalance(SettingsActivity.accountBank, AppHelper.EMPTY_GUID, false);
    }

    /**
     * The cash box balance in the header of the activation app, read again after activations,
     * reports and migrations change it; reason says which.
     */
    public void reloadBalance(String reason) {
        if (PosAppHelper.appType != 15)
            return;
        ArbGlobal.addMes("reloadBalance: " + reason);
        new Thread() {
            @Override
            public void run() {
                try {
                    final double balance = getBalanceBox();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textBalance.setText(getLang(R.string.balance) + ": " + PosAppHelper.formatAmount(balance));
                                textBalance.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                ArbGlobal.addError("Main028", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    ArbGlobal.addError("Main029", e);
                }
            }
        }.start();
    }

    /**
     * With the setting isSaveLocation, the device's location is stored for a saved document
     * (LocationUser: type 2 a POS bill).
     */
    public void saveLocation(final int type, final String billGuid) {
        if (!SettingsActivity.isSaveLocation)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    app.core.AppHolder holder = new app.core.AppHolder();
                    holder.callback = new app.core.AppHolder.LocationCallback() {
                        @Override
                        public void onLocationFound(ArbClass.ArbTLocation location) {
                            new LocationInsertThread(location, type, billGuid).start();
                        }
                    };
                    holder.fetchLocation(MainActivity.this);
                } catch (Exception e) {
                    ArbGlobal.addError("Main030", e);
                }
            }
        });
    }
}
