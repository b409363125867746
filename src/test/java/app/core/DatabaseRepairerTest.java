/*
 * Checks two maintenance paths on a Robolectric app started by DatabaseDialogTest.startApp: stock
 * repair, and upgrading an older database when it is reopened. Both tests write rows or schema
 * changes straight into the live database from AppHelper.getDb(). They then drive the app through
 * its main menu using DatabaseDialogTest helpers. Results are awaited with
 * DatabaseDialogTest.waitFor, which polls a condition, rather than read right after the click.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RadioButton;

import app.pos.MainActivity;

import com.Q_Link.smartpos.R;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Update database (main menu id 7 -> MainActivity.showRepairDatabase -> DatabaseRepairer): a
 * material's stock, and its stock by store, are computed again from its posted bills. A database
 * of an older version, when opened, shows the recovery dialog, whose update button brings it to
 * the app's version (DatabaseUpdater).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRepairerTest {
    /**
     * Fixed GUIDs tie the seeded material, store and the two bill patterns together across the
     * inserts and the assertions.
     */
    private static final String MATERIAL = "6D1E2F30-0000-4000-8000-000000000001";
    private static final String STORE = "6D1E2F30-0000-4000-8000-000000000002";
    private static final String IN = "6D1E2F30-0000-4000-8000-000000000003";
    private static final String OUT = "6D1E2F30-0000-4000-8000-000000000004";

    /**
     * Inserts one bill under the given pattern, with its IsPosted and IsRecycleBin flags, holding
     * a single item of MATERIAL in STORE. Both GUIDs embed n, so distinct n values give distinct
     * rows and a repeated n repeats both GUIDs.
     */
    private static void bill(ArbDbSQL db, int n, String pattern, int posted, int recycled, double qty, double bonus) {
        // The bill GUID and the item GUID differ in their fixed prefix, so bill n and item n never
        // share a GUID.
        String bill = "6D1E2F30-0000-4000-8000-0000000001" + n + "0";
        db.execSQL("insert into Bills (GUID, Number, BillsPatternsGUID, IsPosted, IsRecycleBin) values ('" + bill + "', " + n
                + ", '" + pattern + "', " + posted + ", " + recycled + ")");
        db.execSQL("insert into BillItems (GUID, Number, ParentGUID, MaterialGUID, StoreGUID, Qty, BonusQty) values "
                + "('6D1E2F30-0000-4000-8000-0000000002" + n + "0', 1, '" + bill + "', '" + MATERIAL + "', '" + STORE + "', "
                + qty + ", " + bonus + ")");
    }

    @Test
    public void repairComputesTheStockOfAMaterialFromItsBills() throws Exception {
        MainActivity main = DatabaseDialogTest.startApp();
        final ArbDbSQL db = AppHelper.getDb();
        // The stored Qty of 99 differs from the expected 4, so the assertion on Materials only
        // passes if the repair rewrites this column.
        db.execSQL("insert into Materials (GUID, Number, Name, Qty) values ('" + MATERIAL + "', 900, 'Tea', 99)");
        // Pattern IN has IsInput 1 and adds to stock; pattern OUT has IsInput 0 and removes from
        // it, as the expected total shows.
        db.execSQL("insert into BillsPatterns (GUID, Number, Name, IsInput) values ('" + IN + "', 900, 'In', 1)");
        db.execSQL("insert into BillsPatterns (GUID, Number, Name, IsInput) values ('" + OUT + "', 901, 'Out', 0)");
        bill(db, 1, IN, 1, 0, 5, 1);   // bought 5 + 1 free
        bill(db, 2, OUT, 1, 0, 2, 0);  // sold 2
        bill(db, 3, OUT, 1, 1, 10, 0); // in the recycle bin: not counted
        bill(db, 4, OUT, 0, 0, 7, 0);  // not posted: not counted

        // Runs the repair from the main menu entry titled by R.string.update_database.
        DatabaseDialogTest.menu(main, R.string.update_database);
        DatabaseDialogTest.waitFor("the repair", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A StoresInventory row for the material is taken as the sign that the repair has
                // written its results.
                return db.getCount("StoresInventory", "MaterialGUID = '" + MATERIAL + "'") > 0;
            }
        });
        // Worked total: bill 1 adds 5 + 1 bonus, bill 2 removes 2, giving 4. Bills 3 and 4 are
        // left out. The default -1 makes a missing row fail instead of matching.
        assertEquals(4.0, db.getValueDouble("Materials", "Qty", "GUID = '" + MATERIAL + "'", -1), 0.0001);
        // The per-store figure is the same 4, because every seeded item uses STORE.
        assertEquals(4.0, db.getValueDouble("StoresInventory", "Qty", "MaterialGUID = '" + MATERIAL + "' and StoreGUID = '"
                + STORE + "'", -1), 0.0001);
    }

    @Test
    public void anOlderDatabaseOpenedIsUpdatedFromTheRecoveryDialog() throws Exception {
        final MainActivity main = DatabaseDialogTest.startApp();
        final ArbDbSQL db = AppHelper.getDb();
        // Sets an older version code and drops a column that the update adds, so the database
        // looks like one from that version.
        db.execSQL("update Options set Name = '2300302' where KeyName = 'VersionCode'");
        db.execSQL("alter table Groups drop column IsViewWaiters");
        // Index 1 of readVersionInfo holds the VersionCode value; this confirms the downgrade
        // before reopening.
        assertEquals("2300302", SettingsStore.readVersionInfo(db, "Options")[1]);

        DatabaseDialogTest.menu(main, R.string.databases_management);
        // Reopening the same SQLite database through databases management triggers the version
        // check that shows the recovery dialog.
        DatabaseDialogTest.openSelected(main, main.databaseManagement, ArbSQLClass.TypeSQL.SQLite2, "data");
        // A one-element array lets the anonymous Callable hand the found dialog back to the test.
        final Dialog[] shown = {null};
        DatabaseDialogTest.waitFor("the recovery dialog", new Callable<Boolean>() {
            public Boolean call() {
                // Scans every dialog shown so far; the recovery dialog is recognised by containing
                // the radio2022 view.
                for (Dialog dialog : ShadowDialog.getShownDialogs())
                    if (dialog.isShowing() && dialog.findViewById(R.id.radio2022) != null)
                        shown[0] = dialog;
                return shown[0] != null;
            }
        });
        Dialog recovery = shown[0];
        // For version 2300302 the 2022 option is the one preselected.
        assertTrue(((RadioButton) recovery.findViewById(R.id.radio2022)).isChecked());
        recovery.findViewById(R.id.buttonOK).performClick();
        DatabaseDialogTest.waitFor("the update", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads AppHelper.getDb() afresh on each poll rather than the earlier db
                // reference. It waits until the version code reaches 2300500.
                return "2300500".equals(SettingsStore.readVersionInfo(AppHelper.getDb(), "Options")[1]);
            }
        });
        // the waiters' flag of the groups added, on: the seeded group shows to waiters
        assertEquals(1, AppHelper.getDb().getCount("Groups", "Name = 'General' and IsViewPos = 1 and IsViewWaiters = 1"));
    }
}
