package acc.app.accapp;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.AppSettings;
import app.core.ConfigData2;
import app.core.DatabaseDialogTest;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * What the card tests share: a new database made from the app's schema script (with its seeded
 * Admin, accounts, cash customer...), the main activity the app's messages and threads post to,
 * the administrator logged in, and waiting for the cards' save, load and delete threads.
 */
final class CardTestSupport {
    static final String EMPTY = "00000000-0000-0000-0000-000000000000";
    /** The seeded "Customers" parent account (SettingsStore.parentCustomerDef). */
    static final String CUSTOMERS_ACCOUNT = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";

    private CardTestSupport() {
    }

    /** A database of this name made by the app's schema script, the one the app works on. */
    static ArbDbSQL schemaDatabase(String name) {
        ArbDbSQL db = new ArbDbSQL(RuntimeEnvironment.getApplication(), name, false);
        assertTrue(db.open());
        assertTrue(db.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite));
        AppHelper.setDatabase(db);
        return db;
    }

    /**
     * A fresh database for the test, the administrator logged in, out of the trial, and the card's
     * navigation arrows shown (tablet layout), as the settings allow.
     */
    static ArbDbSQL openDatabase(String name) {
        ArbDbSQL db = schemaDatabase(name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        AppHelper.mainActivity = main;
        AppHelper.activity = main;
        AppHelper.appContext = RuntimeEnvironment.getApplication();
        AppHelper.context = RuntimeEnvironment.getApplication();
        AppHelper.isTrialMode = false;
        AppSettings.lockAll = false;
        AppSettings.forceTabLayout = true;
        AppSettings.showNavigation = true;
        PosAppHelper.appType = 1;
        PosAppHelper.loadUserPermissions(true, AppHelper.userGuid, new ConfigData2());
        ShadowToast.reset();
        ArbGlobal.messageError = "";
        return db;
    }

    /**
     * The app as the launcher starts it on its database "data", more bills in it than an unlicensed
     * copy keeps, and the main menu's logout: the login finds the limit passed and turns the app
     * into the trial, "limited version" in its title.
     */
    static void trial() throws Exception {
        MainActivity main = DatabaseDialogTest.startApp();
        ArbDbStatement bills = AppHelper.getDb().compileStatement("insert into Pos (GUID, Number) with recursive n(i) as (select 1"
                + " union all select i + 1 from n where i <= ?) select printf('70000000-0000-4000-8000-%012d', i), i from n");
        bills.bindInt(1, AppPaths.getMaxRows());
        bills.executeInsert();
        bills.close();
        DatabaseDialogTest.menu(main, R.string.logout);
        String caption = " (" + main.getLang(R.string.limited_version) + ")";
        DatabaseDialogTest.waitFor("the trial", () -> main.getTitle().toString().endsWith(caption));
    }

    static void close(ArbDbSQL db) {
        PosAppHelper.loadUserPermissions(true, AppHelper.userGuid, new ConfigData2());
        PosAppHelper.appType = 1;
        AppSettings.forceTabLayout = false;
        AppSettings.showNavigation = false;
        if (db != null)
            db.close();
        AppHelper.mainDb = null;
    }

    /** Runs the main looper until the condition holds (the cards save and load on threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; errors logged: " + ArbGlobal.messageError);
    }

    /** Lets the threads a click started finish, when there is nothing to wait for. */
    static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static int count(ArbDbSQL db, String table, String where) throws Exception {
        return db.getCount(table, where);
    }

    static String value(ArbDbSQL db, String table, String column, String where) throws Exception {
        return db.getValue(table, column, where, "");
    }

    /** The text of the last toast, "" for none. */
    static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }

    /** Presses OK on the dialog on screen (the delete confirmation). */
    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Presses the row at this position of a list, as drawn on a 1080x1920 screen. */
    static void pressRow(AdapterView<?> list, int position) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("no row " + position + " shown", row != null && row.getHeight() > 0);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Presses what shows this text in the window, as a finger does: the button, cell or list row
     * around it.
     */
    static void tap(View window, String text) {
        ShadowLooper.idleMainLooper();
        View view = shown(window, text);
        assertTrue("nothing shows " + text, view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = parent;
        }
        view.performClick();
    }

    private static View shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The intent the screen started last (the card a click opens). */
    static Intent startedIntent(android.app.Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
