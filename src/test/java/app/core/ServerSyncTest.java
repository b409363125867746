package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.accapp.Bills;
import acc.app.accapp.CardCustomers;
import acc.app.accapp.HomeScreen;
import acc.app.accapp.PosSales;
import acc.app.accapp.PosSalesTest;
import acc.app.accapp.PrintingTest;
import acc.app.accapp.SettingMain;
import acc.app.accapp.SettingMainTest;

import acc.app.accapp.ExchangeCurrencies;
import acc.app.accapp.PosTouchBase;
import acc.app.acclib.TablesEdit;

import app.pos.AppHolder;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MssqlStandIn;
import standin.WebSqlStandIn;

/**
 * The sync with a server (main menu id 0 -> MainActivity.showSync -> SyncProgressRunnable ->
 * FullSyncThread): the app connects to a server through the databases management, the server's
 * tables are copied into the local copy (sync_offline), what was entered offline is pushed to the
 * server later, and a server that is down leaves the local rows as they were; POS bills and invoices
 * are saved on the server's connection. The servers: SQL Server (the stand-in
 * stubs/standin/MssqlStandIn, jTDS over loopback, H2 behind), MariaDB
 * (as in DatabaseDialogTest) and this app's own LAN server (PosServer -> ArbSQLServer) for a
 * client terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private static final String GROUP = "4B0C2A86-1F7E-4D55-9C1A-6E2F3D4B5A01";
    private static final String BILL = "6E1D7C3B-2A45-4F60-8B9C-0D1E2F3A4B5C";
    private static final String CUSTOMER = "9A8B7C6D-5E4F-4A3B-9C2D-1E0F2A3B4C5D";
    private static final String POS_PATTERN = "C2B1A0F9-E8D7-4C6B-A5F4-E3D2C1B0A9F8";

    private MssqlStandIn mssql;
    private WebSqlStandIn web;
    private Relay relay;
    private MainActivity main;
    /** The syncs this test has waited for. */
    private int syncs;

    @Before
    public void reset() {
        ArbGlobal.messageError = "";
        SettingsStore.isAppOffline = false;
        SettingsStore.isSyncStartup = false;
        SettingsStore.isRunServerSQL = false;
    }

    @After
    public void stop() throws Exception {
        if (main != null)
            main.closeDB();
        if (main != null && main.serverSQL != null)
            main.serverSQL.close();
        if (mssql != null)
            mssql.close();
        if (web != null)
            web.stop();
        if (relay != null)
            relay.close();
        AppHelper.isOffline = false;
        reset();
    }

    /** The app on a connection added and opened in the databases management. */
    private static MainActivity openServer(MainActivity main, ArbSQLClass.TypeSQL type, String server, int port, String database,
                                    String user, String password) throws Exception {
        DatabaseDialogTest.menu(main, R.string.databases_management);
        DatabaseDialog manager = main.databaseManagement;
        DatabaseDialogTest.addEntry(manager, "Server", type, server, port, database, user, password);
        DatabaseDialogTest.openSelected(main, manager, type, database);
        assertEquals(DatabaseDialogTest.ADMIN, AppHelper.userGuid);
        return main;
    }

    private static ArbSQLClass.TConnection connection(ArbSQLClass.TypeSQL type, String server, int port, String database,
                                                      String user, String password) {
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        connection.type = type;
        connection.server = server;
        connection.port = port;
        connection.database = database;
        connection.username = user;
        connection.password = ArbSQLGlobal.encrypt(password);
        connection.timeout = 10;
        return connection;
    }

    /**
     * The wait until the next sync's wait dialog has been shown and closed. It is found among the
     * dialogs by its text: the startup sync shows it from the login's thread, after the login's own
     * wait dialog, and a quick sync may close it within one run of the looper.
     */
    private void waitSync() throws Exception {
        final int next = ++syncs;
        final String text = main.getString(R.string.sync_please_wait);
        DatabaseDialogTest.waitFor("the sync", new Callable<Boolean>() {
            public Boolean call() {
                int n = 0;
                for (Dialog d : ShadowDialog.getShownDialogs())
                    if (d instanceof ProgressDialog && text.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())) && ++n == next)
                        return !d.isShowing();
                return false;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main menu "sync". */
    private void syncFromMenu() throws Exception {
        DatabaseDialogTest.menu(main, R.string.sync);
        waitSync();
    }

    /** A POS bill of one item as the POS screen saves it, here on the database the app works on. */
    private static void saveBill(String guid, String customerGuid, String materialGuid) {
        ArbDbSQL db = AppHelper.getDatabase();
        ArbDbStatement st = db.compileStatement(" insert into Pos (Number, NumberDay, GUID, CustomerGUID, CurrencyGUID, CurrencyVal, QtyItems, "
                + "Date, DateTime, Total, TotalFinal, TotalNet, PayCash, Paid, PosPatternsGUID, TaxID, IsOffline, ModifiedDate, UserGUID) "
                + "values (1, 1, ?, ?, ?, 1, 2, ?, ?, 7, 7, 7, 7, 7, ?, 1, ?, ?, ?)");
        st.bindGuid(1, guid);
        st.bindGuid(2, customerGuid);
        st.bindGuid(3, AppHelper.EMPTY_GUID);
        st.bindDate(4, "2024-03-02");
        st.bindDateTime(5, "2024-03-02 12:00:00");
        st.bindGuid(6, POS_PATTERN);
        st.bindBool(7, AppHelper.isOffline);
        st.bindDateTime(8, "2024-03-02 12:00:00");
        st.bindGuid(9, AppHelper.userGuid);
        st.executeInsert();
        st = db.compileStatement(" insert into PosItems (Number, GUID, MaterialGUID, Price, Qty, TotalFinal, Notes, ParentGUID) values (1, ?, ?, 3.5, 2, 7, '', ?)");
        st.bindGuid(1, ArbSQLGlobal.newGuid());
        st.bindGuid(2, materialGuid);
        st.bindGuid(3, guid);
        st.executeInsert();
    }

    /** A new customer added on its card, opened from the home screen's part, found in db. */
    private void addCustomer(final String name, final ArbDbSQL db) throws Exception {
        CardCustomers card = HomeScreen.show(HomeScreen.open(main, "Customer"));
        card.nameEdit.setText(name);
        card.addImage.performClick();
        DatabaseDialogTest.waitFor("the customer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db.getCount("Customers", "Name = '" + name + "'") == 1;
            }
        });
    }

    /** A material and a POS pattern on the server, as the cards make them. */
    private static String serverMaterial(ArbDbSQL server) throws Exception {
        String material = ArbSQLGlobal.newGuid();
        server.execSQL("insert into Materials (GUID, Number, Code, Name, IsView, IsViewPos, ModifiedDate) values ('" + material
                + "', 1, '1', 'Tea', 1, 1, '2024-03-01 09:00:00')");
        server.execSQL("insert into PosPatterns (GUID, Number, Code, Name, IsView, ModifiedDate) values ('" + POS_PATTERN
                + "', 9, '9', 'Counter 2', 1, '2024-03-01 09:00:00')");
        return material;
    }

    private MainActivity openSqlServer() throws Exception {
        mssql = new MssqlStandIn("sa", "secret");
        main = openSqlServer(mssql);
        return main;
    }

    /** The app started and put on a new database "shop" of this SQL Server, as a user does. */
    public static MainActivity openSqlServer(MssqlStandIn mssql) throws Exception {
        int port = mssql.start(0);
        // ArbMSSQL creates a database that is not there (through master) and reports that open
        // as failed; the next open finds it
        ArbDbSQL first = new ArbDbSQL(RuntimeEnvironment.getApplication(),
                connection(ArbSQLClass.TypeSQL.MSSQL, "127.0.0.1", port, "shop", "sa", "secret"), false);
        assertTrue(first.open() || first.open());
        first.close();
        return openServer(DatabaseDialogTest.startApp(com.taldavik.account.Main.class), ArbSQLClass.TypeSQL.MSSQL, "127.0.0.1", port, "shop", "sa", "secret");
    }

    @Test
    public void fullSyncCopiesSqlServersTablesAndReportForms() throws Exception {
        openSqlServer();
        ArbDbSQL server = AppHelper.mainDb;
        // the app made its tables there
        assertTrue(server.getCount("Users") > 0);
        server.execSQL("insert into Groups (GUID, Number, Name, ModifiedDate) values ('" + GROUP + "', 5, 'On SQL Server', '2024-03-01 09:30:00')");

        syncFromMenu();
        assertEquals("On SQL Server", AppHelper.offlineDb.getValue("Groups", "Name", "GUID = '" + GROUP + "'", ""));
        assertEquals(server.getCount("Users"), AppHelper.offlineDb.getCount("Users"));
        assertEquals(server.getCount("Accounts"), AppHelper.offlineDb.getCount("Accounts"));
        assertEquals(server.getCount("BillsPatterns"), AppHelper.offlineDb.getCount("BillsPatterns"));

        // the settings' local copy on (from the next start): the main menu offers "sync images" and "sync reports"
        SettingMainTest.pressAndSave(main, "isAppOffline");
        main.openConnection();
        // main menu "sync images": the server's images of its materials and its branches' screens
        String material = serverMaterial(server);
        String screen = ArbSQLGlobal.newGuid();
        server.execSQL("insert into Branchs (GUID, Number, Name, IsView, ScreenGUID) values ('" + ArbSQLGlobal.newGuid() + "', 1, 'Main', 1, '" + screen + "')");
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (Connection h2 = mssql.connect("shop");
             PreparedStatement st = h2.prepareStatement("insert into Images (GUID, Data) values (?, ?)")) {
            for (String guid : new String[]{material, screen}) {
                st.setString(1, guid);
                st.setBytes(2, png.toByteArray());
                st.executeUpdate();
            }
        }
        DatabaseDialogTest.menu(main, R.string.sync_image);
        waitSync();
        assertNotNull(FileHelper.loadImage(material));
        assertNotNull(FileHelper.loadImage(screen));
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("DB226"));

        // main menu "sync reports": the report forms the server keeps (Files)
        try (Connection h2 = mssql.connect("shop");
             PreparedStatement st = h2.prepareStatement("insert into Files (Name, Data) values (?, ?)")) {
            st.setString(1, "PosSmall.rpg");
            st.setBytes(2, "form of the server".getBytes(StandardCharsets.UTF_8));
            st.executeUpdate();
        }
        File form = new File(FileHelper.getReportsDir(), "PosSmall.rpg");
        form.delete();
        DatabaseDialogTest.menu(main, R.string.sync_reports);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitSync();
        assertEquals("form of the server", new String(Files.readAllBytes(form.toPath()), StandardCharsets.UTF_8));

        // a job handed to the server's service (proOperationAndroid)
        AppHolder.sendRemoteCommand("order", BILL, AppHelper.EMPTY_GUID, AppHelper.EMPTY_GUID, true);
        try (Connection h2 = mssql.connect("shop");
             ResultSet rs = h2.createStatement().executeQuery("select Operation, GUID1, Flag from ServerOperations")) {
            assertTrue(rs.next());
            assertEquals("order", rs.getString(1));
            assertEquals(BILL, rs.getString(2));
            assertTrue(rs.getBoolean(3));
        }
    }

    @Test
    public void billEnteredOfflineIsPushedLaterAndAServerDownLeavesItLocal() throws Exception {
        openSqlServer();
        // the settings: a local copy; from the next start it is kept in step with the server
        SettingMainTest.pressAndSave(main, "isAppOffline");
        assertTrue(main.openConnection());
        assertTrue(AppHelper.isSyncEnabled);
        ArbDbSQL server = AppHelper.mainDb;
        String material = serverMaterial(server);
        syncFromMenu();
        assertEquals(1, AppHelper.offlineDb.getCount("Materials", "GUID = '" + material + "'"));

        // the server goes down; the next start works on the local copy
        mssql.stop();
        assertTrue(main.openConnection());
        assertTrue(AppHelper.isOffline);
        assertTrue(AppHelper.isSyncEnabled);
        saveBill(BILL, AppHelper.EMPTY_GUID, material);
        assertEquals(1, AppHelper.offlineDb.getCount("Pos", "GUID = '" + BILL + "'"));
        // a new customer, on its card from the home screen, is saved on the local copy
        addCustomer("Walk-in Sam", AppHelper.offlineDb);

        // a sync while the server is down: the code's "connect again", the bill stays local
        ShadowToast.reset();
        syncFromMenu();
        DatabaseDialogTest.waitFor("the toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(main.getString(R.string.arb_connect_again), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppHelper.offlineDb.getCount("Pos", "GUID = '" + BILL + "'"));
        assertEquals(1, AppHelper.offlineDb.getCount("PosItems", "ParentGUID = '" + BILL + "'"));

        // the server is back: the next start is online, and its sync pushes the bill
        mssql.start(AppHelper.connection.port);
        assertTrue(main.openConnection());
        assertFalse(AppHelper.isOffline);
        server = AppHelper.mainDb;
        syncFromMenu();
        assertEquals(0, AppHelper.offlineDb.getCount("Pos"));
        assertEquals(0, AppHelper.offlineDb.getCount("PosItems"));
        assertEquals(1, server.getCount("Pos", "GUID = '" + BILL + "'"));
        assertEquals(1, server.getCount("Pos", "GUID = '" + BILL + "' and IsOffline = 1"));
        assertEquals(7.0, Double.parseDouble(server.getValue("Pos", "Total", "GUID = '" + BILL + "'", "0")), 0);
        assertEquals(1, server.getCount("PosItems", "ParentGUID = '" + BILL + "' and MaterialGUID = '" + material + "'"));
        String account = server.getValue("Customers", "AccountGUID", "Name = 'Walk-in Sam'", "");
        assertEquals("Walk-in Sam", server.getValue("Accounts", "Name", "GUID = '" + account + "'", ""));
        // online, a customer's card saves it (and its account) on the server once
        addCustomer("Online Omar", server);
    }

    /** The app (a variant with POS and invoices) on a new, empty database of MariaDB (as in DatabaseDialogTest). */
    private void openMariaDb() throws Exception {
        String host = System.getProperty("mysql.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("mysql.port", "3306"));
        String user = System.getProperty("mysql.user", "arb");
        String password = System.getProperty("mysql.password", "arb");
        String database = System.getProperty("mysql.database", "arbtest");
        ArbDbSQL empty = new ArbDbSQL(RuntimeEnvironment.getApplication(),
                connection(ArbSQLClass.TypeSQL.MySQL, host, port, database, user, password), false);
        assertTrue("MariaDB at " + host + ":" + port, empty.open() || empty.open());
        empty.execSQL("drop database " + database);
        empty.execSQL("create database " + database);
        empty.close();
        main = openServer(DatabaseDialogTest.startApp(com.taldavik.account.Main.class), ArbSQLClass.TypeSQL.MySQL, host, port, database, user, password);
    }

    /** A bill of the server's material (code 1) rung up and saved on the keypad POS of the home, found in db. */
    private void sell(ArbDbSQL db) throws Exception {
        int before = db.getCount("Pos");
        PosSales sale = HomeScreen.show(HomeScreen.open(main, "Keypad POS"));
        PosSalesTest.scan(sale, "1");
        sale.findViewById(R.id.butSave).performClick();
        DatabaseDialogTest.waitFor("the bill saved", () -> sale.itemsAdapter.getItemsCount() == 0);
        assertEquals(ArbGlobal.messageError, before + 1, db.getCount("Pos"));
    }

    /**
     * On the server: a keypad POS bill and a sales invoice saved on their screens; then, with the
     * local copy on, a keypad POS bill made offline, which the next sync pushes to the server.
     */
    private void billsReachTheServer() throws Exception {
        final ArbDbSQL server = AppHelper.mainDb;
        String material = serverMaterial(server);
        // the settings: no stock is kept; a local copy from the next start
        SettingMainTest.pressAndSave(main, "isAllowNegativeStocks", "isAppOffline");
        sell(server);
        Bills bills = HomeScreen.show(HomeScreen.open(main, "Sales"));
        PrintingTest.addLine(bills, material, 2);
        bills.findViewById(R.id.butSave).performClick();
        DatabaseDialogTest.waitFor("the invoice", () -> server.getCount("BillItems", "MaterialGUID = '" + material + "'") == 1);

        assertTrue(main.openConnection());
        syncFromMenu();
        AppHelper.isOffline = true;
        sell(AppHelper.offlineDb);
        AppHelper.isOffline = false;
        syncFromMenu();
        assertEquals(0, AppHelper.offlineDb.getCount("Pos"));
        assertEquals(1, AppHelper.mainDb.getCount("Pos", "IsOffline = 1"));
        assertEquals(2, AppHelper.mainDb.getCount("PosItems", "MaterialGUID = '" + material + "'"));
        assertEquals(1, AppHelper.mainDb.getCount("Bills"));
    }

    @Test
    public void billsOnSqlServerAreSavedAndAnOfflineBillIsPushed() throws Exception {
        mssql = new MssqlStandIn("sa", "secret");
        main = openSqlServer(mssql);
        billsReachTheServer();
    }

    @Test
    public void billsOnMariaDbAreSavedAndAnOfflineBillIsPushed() throws Exception {
        openMariaDb();
        billsReachTheServer();
    }

    /**
     * After a start with the server down, two keypad POS bills on the local copy; once the server
     * is back, the menu's sync (the app still offline) pushes them with the server's next Numbers.
     */
    private void offlineBillsTakeTheServersNextNumbers(Callable<Void> down, Callable<Void> back) throws Exception {
        serverMaterial(AppHelper.mainDb);
        SettingMainTest.pressAndSave(main, "isAllowNegativeStocks", "isAppOffline");
        sell(AppHelper.mainDb);
        int last = AppHelper.mainDb.getValueMax("Pos", "Number", "");
        assertTrue(main.openConnection());
        syncFromMenu();
        down.call();
        assertTrue(main.openConnection());
        assertTrue(AppHelper.isOffline);
        sell(AppHelper.offlineDb);
        sell(AppHelper.offlineDb);
        back.call();
        syncFromMenu();
        assertEquals(0, AppHelper.offlineDb.getCount("Pos"));
        assertEquals(1, AppHelper.mainDb.getCount("Pos", "Number = " + (last + 1) + " and IsOffline = 1"));
        assertEquals(1, AppHelper.mainDb.getCount("Pos", "Number = " + (last + 2) + " and IsOffline = 1"));
    }

    @Test
    public void offlineBillsPushedToSqlServerTakeItsNextNumbers() throws Exception {
        openSqlServer();
        offlineBillsTakeTheServersNextNumbers(() -> { mssql.stop(); return null; },
                () -> { mssql.start(AppHelper.connection.port); return null; });
    }

    @Test
    public void offlineBillsPushedToMariaDbTakeItsNextNumbers() throws Exception {
        openMariaDb();
        // the connection's entry names a free port: the server down at the start, then back there (relayed)
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        offlineBillsTakeTheServersNextNumbers(() -> { AppHelper.localDatabase.execSQL("update db set Port = " + port); return null; },
                () -> { relay = new Relay(port, Integer.parseInt(System.getProperty("mysql.port", "3306"))); return null; });
    }

    /** MariaDB reached on another port of this machine, until closed. */
    private static final class Relay extends Thread {
        private final ServerSocket listen;
        private final int target;
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();

        Relay(int port, int target) throws Exception {
            listen = new ServerSocket(port);
            this.target = target;
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket in = listen.accept(), out = new Socket("127.0.0.1", target);
                    sockets.add(in);
                    sockets.add(out);
                    pipe(in, out);
                    pipe(out, in);
                }
            } catch (Exception e) {
                // closed
            }
        }

        private static void pipe(Socket from, Socket to) {
            new Thread(() -> {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (Exception e) {
                    // closed
                }
            }).start();
        }

        void close() throws Exception {
            listen.close();
            for (Socket socket : sockets)
                socket.close();
        }
    }

    @Test
    public void fullSyncCopiesMariaDbsTables() throws Exception {
        openMariaDb();
        ArbDbSQL server = AppHelper.mainDb;
        server.execSQL("insert into Groups (GUID, Number, Name, ModifiedDate) values ('" + GROUP + "', 6, 'On MariaDB', '2024-03-01 09:30:00')");

        // this time from the favourites icon (the user has a favourite part; with the settings' local copy on,
        // from the next start, it offers "sync"): its "sync" row
        SettingMainTest.pressAndSave(main, "isAppOffline");
        main.openConnection();
        server.execSQL("insert into Fav (GUID, Number, UserGUID, ButGUID, Name) values ('" + ArbSQLGlobal.newGuid() + "', 1, '"
                + DatabaseDialogTest.ADMIN + "', 'card_customers', 'Customer')");
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.imageFav).performClick();
        DatabaseDialogTest.waitFor("the favourites", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ListView favourites = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < favourites.getCount(); i++)
            if (main.getString(R.string.sync).equals(favourites.getItemAtPosition(i).toString()))
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        waitSync();
        assertEquals("On MariaDB", AppHelper.offlineDb.getValue("Groups", "Name", "GUID = '" + GROUP + "'", ""));
        assertEquals(server.getCount("Users"), AppHelper.offlineDb.getCount("Users"));
        assertEquals(server.getCount("Customers"), AppHelper.offlineDb.getCount("Customers"));
    }

    @Test
    public void fullSyncCopiesTheWebEndpointsTables() throws Exception {
        web = new WebSqlStandIn("admin", "secret");
        int port = web.start(0);
        main = DatabaseDialogTest.startApp();
        openServer(main, ArbSQLClass.TypeSQL.Web, "127.0.0.1:" + port, 0, "shop", "admin", "secret");
        ArbDbSQL server = AppHelper.mainDb;
        assertTrue(server.getCount("Users") > 0);
        server.execSQL("insert into Groups (GUID, Number, Name, ModifiedDate) values ('" + GROUP + "', 7, 'On the web', '2024-03-01 09:30:00')");

        syncFromMenu();
        assertEquals("On the web", AppHelper.offlineDb.getValue("Groups", "Name", "GUID = '" + GROUP + "'", ""));
        assertEquals(server.getCount("Users"), AppHelper.offlineDb.getCount("Users"));
        assertEquals(server.getCount("Accounts"), AppHelper.offlineDb.getCount("Accounts"));
    }

    @Test
    public void clientTerminalPushesANewCustomerAndABillToThePosServer() throws Exception {
        // device 1: the POS server, on its own database (the local "data")
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        main = DatabaseDialogTest.startApp();
        assertEquals(View.GONE, main.findViewById(R.id.imageServer).getVisibility());
        // the settings: this device runs the server, on that port; it starts with the next start
        SettingMain settings = SettingMainTest.openSettings(main);
        SettingMainTest.control(settings, "isRunServerSQL").performClick();
        ((EditText) SettingMainTest.control(settings, "portSQL")).setText(Integer.toString(port));
        SettingMainTest.save(settings);
        main = DatabaseDialogTest.startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageServer).getVisibility());
        ArbDbSQL serverDb = new ArbDbSQL(RuntimeEnvironment.getApplication(), AppHelper.mainDb.connection, false);
        assertTrue(serverDb.open());
        String material = serverMaterial(serverDb);
        int customersBefore = serverDb.getCount("Customers");

        // device 2: a client terminal of that server, with its local copy
        SettingMainTest.pressAndSave(main, "isAppOffline");
        openServer(main, ArbSQLClass.TypeSQL.ClientSQL, "127.0.0.1", port, "data", "", "");
        // with the local copy on, a sync runs at the start
        waitSync();
        assertEquals(1, AppHelper.offlineDb.getCount("Materials", "GUID = '" + material + "'"));

        // the server's icon: its address and port, and its client
        main.findViewById(R.id.imageServer).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(PosAppHelper.getIpAddress(main), ((TextView) info.findViewById(R.id.textServer)).getText().toString());
        assertEquals(Integer.toString(port), ((TextView) info.findViewById(R.id.textPort)).getText().toString());
        ListView clients = info.findViewById(R.id.listClient);
        View client = clients.getAdapter().getView(0, null, clients);
        assertEquals("127.0.0.1", ((TextView) client.findViewById(R.id.textServer)).getText().toString());
        info.findViewById(R.id.buttonOK).performClick();
        assertFalse(info.isShowing());

        // offline, a new customer and a bill for it
        AppHelper.isOffline = true;
        int number = AppHelper.offlineDb.getValueMax("Customers", "Number", "") + 1;
        AppHelper.offlineDb.execSQL("insert into Customers (GUID, Number, Code, Name, LatinName, Phone, IsView, IsViewPos, ModifiedDate, UserGUID) values ('"
                + CUSTOMER + "', " + number + ", 'C9', 'Walk-in Sam', 'Sam', '0555', 1, 1, '2024-03-02 11:00:00', '" + AppHelper.userGuid + "')");
        saveBill(BILL, CUSTOMER, material);

        // back online: the sync pushes both to the server
        AppHelper.isOffline = false;
        syncFromMenu();
        assertEquals(customersBefore + 1, serverDb.getCount("Customers"));
        assertEquals("Walk-in Sam", serverDb.getValue("Customers", "Name", "GUID = '" + CUSTOMER + "'", ""));
        String account = serverDb.getValue("Customers", "AccountGUID", "GUID = '" + CUSTOMER + "'", "");
        assertEquals(1, serverDb.getCount("Accounts", "GUID = '" + account + "'"));
        assertEquals(CUSTOMER, serverDb.getValue("Pos", "CustomerGUID", "GUID = '" + BILL + "'", ""));
        assertEquals(1, serverDb.getCount("PosItems", "ParentGUID = '" + BILL + "'"));
        assertEquals(0, AppHelper.offlineDb.getCount("Pos"));
        serverDb.close();
    }

    @Test
    public void aRefusedTableMergeLeavesTheServersConnectionCommitting() throws Exception {
        openSqlServer();
        ArbDbSQL server = AppHelper.mainDb;
        String table = "7A6B5C4D-3E2F-4A1B-8C9D-0E1F2A3B4C5D";
        server.execSQL("insert into Tables (GUID, Number, Code, Name, LatinName, IsView) values ('" + table + "', 1, '1', 'Table 1', 'Table 1', 1)");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosTouchBase.class);
        intent.putExtra("PatternsGUID", "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2");
        intent.putExtra("TableGUID", table);
        PosTouchBase touch = Robolectric.buildActivity(PosTouchBase.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // a long tap on the table's name, the same table as the other one: "Check table"
        ShadowToast.reset();
        touch.tableView.performLongClick();
        Dialog merge = ShadowDialog.getLatestDialog();
        ((TablesEdit) merge.findViewById(R.id.editTables2)).setGUID(table);
        merge.findViewById(R.id.buttonOK).performClick();
        DatabaseDialogTest.waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.meg_check_table).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // what the app writes next is on the server for its other terminals
        server.execSQL("insert into Groups (GUID, Number, Name, ModifiedDate) values ('" + GROUP + "', 5, 'After the merge', '2024-03-01 09:30:00')");
        try (Connection h2 = mssql.connect("shop");
             ResultSet rs = h2.createStatement().executeQuery("select count(*) from Groups where GUID = '" + GROUP + "'")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void theServersSecondCurrencyIsSyncedAndListedInTheBulletin() throws Exception {
        openSqlServer();
        ArbDbSQL server = AppHelper.mainDb;
        // the new database has its default currency; the server's management adds the euro
        String euro = "5E0C4A3B-2D1E-4F6A-8B7C-9D0E1F2A3B4C";
        server.execSQL("insert into Currency (Number, GUID, Code, Name, LatinName, PartName, PartLatinName, Notes, CurrencyVal, PartPrecision, IsDef,"
                + " IsView, ModifiedDate) values (2, '" + euro + "', 'EUR', 'Euro', 'Euro', 'Cent', 'Cent', '', 0.9, 100, 0, 1, '2024-03-01 09:00:00')");
        syncFromMenu();
        assertEquals(1, AppHelper.offlineDb.getCount("Currency", "GUID = '" + euro + "'"));

        // the bulletin lists it; a tap takes the day's rate
        ExchangeCurrencies bulletin = Robolectric.buildActivity(ExchangeCurrencies.class).setup().get();
        assertEquals(1, bulletin.listView.getAdapter().getCount());
        shadowOf(bulletin.listView).performItemClick(0);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Euro", shadowOf(rate).getTitle().toString());
        ((EditText) shadowOf(rate).getView()).setText("0.95");
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.95, server.getDoubleSQL("select CurrencyVal from CurrencyBulletin where CurrencyGUID = '" + euro + "'", "CurrencyVal", 0), 1e-9);
    }
}
