package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbsqlserver.ArbSQLServer;

import com.Q_Link.smartpos.R;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * Databases management (main menu id 6 -> DatabaseDialog): a connection is added in the form, then
 * opened from the list; the startup runs again on it and the login follows. A second local
 * SQLite database, a MySQL database on MariaDB and a second one beside it
 * (-Dmysql.host/port/user/password/database, by default 127.0.0.1:3306 arb/arb arbtest, as .ci/run
 * makes it) and the LAN server of another device (ArbSQLServer on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseDialogTest {
    public static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    private static final String GROUP = "4B0C2A86-1F7E-4D55-9C1A-6E2F3D4B5A01";

    private MainActivity main;

    /** The app as a launcher starts it, once its startup has run and the user has logged in. */
    public static MainActivity startApp() throws Exception {
        return startApp(com.taldavik.pos.Main.class);
    }

    /** com.taldavik.<variant>.Main as a launcher starts it (a fresh process), logged in. */
    public static MainActivity startApp(Class<? extends MainActivity> variant) throws Exception {
        newProcess();
        MainActivity main = Robolectric.buildActivity(variant).setup().get();
        waitLogin(main);
        return main;
    }

    /** What a new process starts without: the connection and user an earlier test left. */
    public static void newProcess() {
        AppHelper.localDatabase = null;
        AppHelper.mainDb = null;
        AppHelper.offlineDb = null;
        AppHelper.isOffline = false;
        AppHelper.userGuid = AppHelper.EMPTY_GUID;
        SettingsStore.indexSelectDB = -1;
    }

    /** Presses the main menu's icon, then the menu's row with this caption. */
    public static void menu(MainActivity main, int caption) {
        main.findViewById(R.id.imageMenu).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        for (int i = 0; i < popup.getListView().getCount(); i++) {
            if (popup.getListView().getItemAtPosition(i).toString().equals(AppHelper.getString(caption))) {
                popup.performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu row " + AppHelper.getString(caption));
    }

    /** Idles the main looper while real time passes, until condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The startup reaches its end and a user is logged in (automatically, or Admin in the login). */
    public static void waitLogin(final MainActivity main) throws Exception {
        final boolean[] typed = {false};
        waitFor("login", new Callable<Boolean>() {
            public Boolean call() {
                if (main.timeStart < 100)
                    return false;
                if (!AppHelper.userGuid.equals(AppHelper.EMPTY_GUID))
                    return true;
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (!typed[0] && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.editUsername) != null) {
                    typed[0] = true;
                    ((EditText) dialog.findViewById(R.id.editUsername)).setText("Admin");
                    ((EditText) dialog.findViewById(R.id.editPassword)).setText("");
                    dialog.findViewById(R.id.buttonOK).performClick();
                }
                return false;
            }
        });
    }

    /** Add in the list, the form filled in and saved. */
    public static void addEntry(DatabaseDialog manager, String name, ArbSQLClass.TypeSQL type, String server, int port,
                                String database, String username, String password) {
        manager.dialog.findViewById(R.id.buttonAdd).performClick();
        Dialog form = manager.infoDialog;
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        ((Spinner) form.findViewById(R.id.spinnerType)).setSelection(DatabaseDialog.getTypeCode(type));
        ((EditText) form.findViewById(R.id.editServer)).setText(server);
        ((EditText) form.findViewById(R.id.editPort)).setText(port == 0 ? "" : Integer.toString(port));
        ((EditText) form.findViewById(R.id.editDatabase)).setText(database);
        ((EditText) form.findViewById(R.id.editUsername)).setText(username);
        ((EditText) form.findViewById(R.id.editPassword)).setText(password);
        form.findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Open in the list: once the connection answers, the startup runs on it and the login follows. */
    public static void openSelected(MainActivity main, DatabaseDialog manager, final ArbSQLClass.TypeSQL type,
                                    final String database) throws Exception {
        manager.dialog.findViewById(R.id.buttonOpen).performClick();
        waitFor("the database opened", new Callable<Boolean>() {
            public Boolean call() {
                return AppHelper.mainDb != null && AppHelper.mainDb.typeSQL == type
                        && AppHelper.mainDb.connection.database.equals(database);
            }
        });
        waitLogin(main);
    }

    @Before
    public void start() throws Exception {
        main = startApp();
    }

    @Test
    public void secondLocalDatabaseIsAddedOpenedAndLoggedInto() throws Exception {
        AppHelper.getDb().execSQL("insert into Groups (GUID, Number, Name) values ('" + GROUP + "', 90, 'First only')");

        menu(main, R.string.databases_management);
        DatabaseDialog manager = main.databaseManagement;
        assertTrue(manager.dialog.isShowing());
        assertEquals(1, manager.adapter.getCount());

        addEntry(manager, "Shop 2", ArbSQLClass.TypeSQL.SQLite2, "", 0, "", "", "");
        assertEquals(2, manager.adapter.getCount());
        assertEquals("Shop 2", manager.adapter.entries[1].title);
        assertEquals(1, manager.adapter.selectedIndex);

        openSelected(main, manager, ArbSQLClass.TypeSQL.SQLite2, "data02");
        assertEquals(1, SettingsStore.indexSelectDB);
        assertEquals(ADMIN, AppHelper.userGuid);
        // a new database with the app's tables, without the rows of the first one
        assertEquals(1, AppHelper.getDb().getCount("Users"));
        assertEquals(0, AppHelper.getDb().getCount("Groups", "GUID = '" + GROUP + "'"));

        // and back to the first database: its row is there
        menu(main, R.string.databases_management);
        manager = main.databaseManagement;
        assertEquals(1, manager.adapter.selectedIndex);
        manager.listView.performItemClick(manager.listView.getChildAt(0), 0, manager.listView.getItemIdAtPosition(0));
        openSelected(main, manager, ArbSQLClass.TypeSQL.SQLite2, "data");
        assertEquals("First only", AppHelper.getDb().getValue("Groups", "Name", "GUID = '" + GROUP + "'", ""));
    }

    @Test
    public void mysqlDatabaseOnMariaDbIsOpenedAndQueried() throws Exception {
        String host = System.getProperty("mysql.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("mysql.port", "3306"));
        String user = System.getProperty("mysql.user", "arb");
        String password = System.getProperty("mysql.password", "arb");
        String database = System.getProperty("mysql.database", "arbtest");

        // an empty database for the app to create its tables in
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        connection.type = ArbSQLClass.TypeSQL.MySQL;
        connection.server = host;
        connection.port = port;
        connection.database = database;
        connection.username = user;
        connection.password = ArbSQLGlobal.encrypt(password);
        ArbDbSQL server = new ArbDbSQL(RuntimeEnvironment.getApplication(), connection, false);
        // ArbMySQL creates a database that is not there yet, and then reports the open as failed
        assertTrue("MariaDB at " + host + ":" + port, server.open() || server.open());
        server.execSQL("drop database " + database);
        server.execSQL("create database " + database);
        server.close();

        menu(main, R.string.databases_management);
        DatabaseDialog manager = main.databaseManagement;
        addEntry(manager, "Server", ArbSQLClass.TypeSQL.MySQL, host, port, database, user, password);
        // the password is kept encrypted
        String stored = AppHelper.localDatabase.getValue("db", "Password", "Text = 'Server'", "");
        assertNotEquals(password, stored);
        assertEquals(password, ArbSQLGlobal.decrypt(stored));
        assertTrue(manager.checkButton.isEnabled());

        openSelected(main, manager, ArbSQLClass.TypeSQL.MySQL, database);
        assertEquals(ADMIN, AppHelper.userGuid);
        assertEquals("Admin", AppHelper.getDb().getValue("Users", "Name", "GUID = '" + ADMIN + "'", ""));
        AppHelper.getDb().execSQL("insert into Groups (GUID, Number, Name) values ('" + GROUP + "', 91, 'On MariaDB')");
        assertEquals("On MariaDB", AppHelper.getDb().getValue("Groups", "Name", "GUID = '" + GROUP + "'", ""));

        // a second, empty database on the same server: its tables are made, apart from the first one's
        AppHelper.getDb().execSQL("drop database if exists " + database + "_2");
        AppHelper.getDb().execSQL("create database " + database + "_2");
        menu(main, R.string.databases_management);
        addEntry(main.databaseManagement, "Server 2", ArbSQLClass.TypeSQL.MySQL, host, port, database + "_2", user, password);
        openSelected(main, main.databaseManagement, ArbSQLClass.TypeSQL.MySQL, database + "_2");
        assertEquals(ADMIN, AppHelper.userGuid);
        assertEquals(0, AppHelper.getDb().getCount("Groups", "GUID = '" + GROUP + "'"));
    }

    @Test
    public void lanClientReadsTheServersTables() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArbDbSQL serverDb = new ArbDbSQL(context, "lan_server", false);
        assertTrue(serverDb.open());
        assertTrue(serverDb.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite));
        serverDb.execSQL("insert into Groups (GUID, Number, Name) values ('" + GROUP + "', 92, 'On the server')");
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        ArbSQLServer server = new ArbSQLServer(context, serverDb.connection, port);
        assertTrue(server.open());
        try {
            menu(main, R.string.databases_management);
            DatabaseDialog manager = main.databaseManagement;
            addEntry(manager, "Counter", ArbSQLClass.TypeSQL.ClientSQL, "127.0.0.1", port, "lan_server", "", "");

            openSelected(main, manager, ArbSQLClass.TypeSQL.ClientSQL, "lan_server");
            assertEquals(ADMIN, AppHelper.userGuid);
            assertEquals("On the server", AppHelper.getDb().getValue("Groups", "Name", "GUID = '" + GROUP + "'", ""));
        } finally {
            main.closeDB();
            server.close();
            serverDb.close();
        }
    }
}
