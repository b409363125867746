/*
 * Robolectric tests that drive the touch POS screen against a schema database, each starting it
 * the way the dashboard does or, in one test, through a full app start and the home screen. The
 * setup points the shared app holders at one unstarted MainActivity, signs in the admin and seeds
 * one table, one group and an apple priced at 2.5. Each test taps the table, group and material
 * lists, presses buttons or menu entries, then polls the database or the adapters until the
 * asynchronous save or reload is seen. The display-format test also resets a static setting so
 * that a second start has to read the stored option instead.
 */
package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import acc.app.acclib.TablesEdit;

import app.core.AppHelper;
import app.core.AppSettings;
import app.core.ConfigData2;
import app.pos.AppHolder;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbEditText;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The touch POS (PosTouchBase) for a pattern of Type 0, started as the dashboard and the report
 * grid start it: a table opened, an item added from its group's buttons, the table's bill saved
 * and the table shown as taken; the POS menu's "Change display format" showing the tables by name or
 * by number, kept at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PosTouchBaseTest {
    /**
     * Fixed table GUIDs, so the bills a test saves can be found by their TableGUID.
     */
    static final String TABLE = "66666666-0000-0000-0000-000000000001";
    static final String TABLE2 = "66666666-0000-0000-0000-000000000002";

    /**
     * The database the assertions read; the display-format test swaps it for the started app's own
     * database.
     */
    ArbDbSQL db;

    @Before
    public void openDatabase() {
        db = CardTestSupport.schemaDatabase("pos_touch_test");
        // get() without setup() runs no lifecycle; the activity only serves as the context and
        // holder the POS code reads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        AppHolder.mainActivity = main;
        AppHolder.screen = main;
        AppHolder.current = main;
        AppHolder.activity = main;
        AppHelper.activity = main;
        AppHelper.appContext = RuntimeEnvironment.getApplication();
        // the fiscal year the login loads; bills are dated today
        AppSettings.fiscalYearStart = "2000-01-01";
        AppSettings.fiscalYearEnd = "2100-12-31";
        // Permissions are loaded for the admin before userGuid is set, so the screen sees a
        // signed-in user with them.
        PosAppHelper.appType = 1;
        PosAppHelper.loadUserPermissions(true, PosSalesTest.ADMIN, new ConfigData2());
        AppHelper.userGuid = PosSalesTest.ADMIN;
        AppHelper.isTrialMode = false;
        // no stock is kept in these tests
        SettingsActivity.isAllowNegativeStocks = true;
        // the shipped pattern is a touch one (Type 0); it shows the tables
        db.execSQL("update PosPatterns set IsShowTable = 1, IsTable = 1 where GUID = '" + PosSalesTest.PATTERN + "'");
        // Table 1 has number 1 and the apple is in the Fruit group, so the first row of each list
        // is the one the tests tap.
        db.execSQL("insert into Tables (GUID, Number, Code, Name, LatinName, IsView) values ('" + TABLE + "', 1, '1', 'Table 1', 'Table 1', 1)");
        db.execSQL("insert into Groups (GUID, Number, Code, Name, LatinName, IsView, IsViewPos) values ('" + PosSalesTest.GROUP
                + "', 1, 'G', 'Fruit', 'Fruit', 1, 1)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Unity, Consumer, DefUnit,"
                + " IncQty, Type) values ('" + PosSalesTest.APPLE + "', 1, 'A1', 'Apple', 'Apple', 1, 1, '" + PosSalesTest.GROUP
                + "', 'Piece', 2.5, 0, 1, 0)");
    }

    @After
    public void closeDatabase() {
        db.close();
        // The display-format test leaves this static changed; resetting it keeps later tests from
        // inheriting that display.
        SettingsActivity.indexViewRest = 4;
    }

    @Test
    public void changeDisplayFormatInThePosMenuShowsTheTablesByNameOrByNumberAndIsKept() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.account.Main.class);
        // The started app holds its own database, so the test's handle is closed and swapped for
        // it; the pattern update and the tables below go there, where the POS reads them.
        db.close();
        db = AppHelper.getDb();
        db.execSQL("update PosPatterns set IsShowTable = 1, IsTable = 1 where GUID = '" + PosSalesTest.PATTERN + "'");
        // Zeta has number 1 and Alpha number 2, so by number Zeta comes first and by name Alpha
        // does, which tells the two orders apart.
        db.execSQL("insert into Tables (GUID, Number, Code, Name, LatinName, IsView) values ('" + TABLE + "', 1, '1', 'Zeta', 'Zeta', 1)");
        db.execSQL("insert into Tables (GUID, Number, Code, Name, LatinName, IsView) values ('" + TABLE2 + "', 2, '2', 'Alpha', 'Alpha', 1)");
        PosTouchBase touch = HomeScreen.show(HomeScreen.open(main, "POS"));
        assertTables(touch, "Zeta", "Alpha");
        PosSalesTest.menu(touch, R.string.change_display_format);
        assertTables(touch, "Alpha", "Zeta");
        // The switch is only kept if it is written to Options, so the test waits for indexViewRest
        // to become "1" there before restarting.
        PosSalesTest.waitFor(() -> "1".equals(db.getValue("Options", "Name", "KeyName = 'indexViewRest'", "")));

        // the next start keeps the tables by name; the menu turns them back to by number
        SettingsActivity.indexViewRest = 4;
        main = HomeScreen.start(com.taldavik.account.Main.class);
        touch = HomeScreen.show(HomeScreen.open(main, "POS"));
        assertTables(touch, "Alpha", "Zeta");
        PosSalesTest.menu(touch, R.string.change_display_format);
        assertTables(touch, "Zeta", "Alpha");
    }

    private static void assertTables(PosTouchBase touch, String first, String second) {
        // The list must show the tables adapter itself, not another adapter, before the first two
        // titles are compared.
        assertEquals(touch.tablesAdapter, touch.tablesList.getAdapter());
        assertEquals(first, touch.tablesAdapter.items[0].title);
        assertEquals(second, touch.tablesAdapter.items[1].title);
    }

    @Test
    public void tableOpenedItemAddedFromItsGroupAndTheTablesBillSaved() throws Exception {
        final PosTouchBase touch = open();
        // One table and one group are seeded, and each list's lastPosition is checked to be 1.
        assertEquals(1, touch.tablesAdapter.lastPosition);
        assertEquals(1, touch.groupsAdapter.lastPosition);

        // the table tapped: a new bill for it
        PosSalesTest.tap(touch.tablesList, 0);
        assertEquals(TABLE, touch.tableGuid);
        assertEquals("Table 1", touch.tableView.getText().toString());
        // its group, then the item's button
        PosSalesTest.tap(touch.groupsList, 0);
        assertEquals(1, touch.materialsAdapter.lastPosition);
        PosSalesTest.tap(touch.materialsList, 0);
        assertEquals(1, touch.itemsAdapter.getItemsCount());
        PosSalesTest.tap(touch.materialsList, 0);
        // Two apples at 2.5 each: 2 × 2.5 = 5.
        assertEquals(5, touch.totalEdit.getDouble(), 1e-6);

        touch.findViewById(R.id.butSave).performClick();
        // The save runs asynchronously, so the test polls until exactly one bill with this table
        // exists.
        PosSalesTest.waitFor(() -> db.getCount("Pos", "TableGUID = '" + TABLE + "'") == 1);
        String bill = db.getValueGuid("Pos", "GUID", "TableGUID = '" + TABLE + "'");
        // A StateBill of 0 is read back for the saved bill, which the next steps treat as the bill
        // still open on its table.
        assertEquals(0, db.getValueInt("Pos", "StateBill", "GUID = '" + bill + "'", -1));
        assertEquals(1, db.getCount("PosItems", "ParentGUID = '" + bill + "' and Qty = 2"));

        // the table is shown as taken (an open bill) and opens that bill again
        PosSalesTest.waitFor(() -> touch.tablesAdapter.items[0].color == -1218694);
        PosSalesTest.tap(touch.tablesList, 0);
        // Tapping a taken table loads its saved bill with its one line, not a new bill.
        PosSalesTest.waitFor(() -> bill.equalsIgnoreCase(touch.recordGuid) && touch.itemsAdapter.getItemsCount() == 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void touchScreenShowsItsPanelsAndItsMenuIconOpensThePosMenu() throws Exception {
        final PosTouchBase touch = open();
        PosSalesTest.tap(touch.tablesList, 0);
        PosSalesTest.tap(touch.groupsList, 0);
        PosSalesTest.tap(touch.materialsList, 0);
        PosSalesTest.checkScreen("pos_touch", touch);

        // the menu icon: the POS menu (not the close of the screen), its lock screen
        PosSalesTest.menu(touch, R.string.lock_screen);
        // The activity is not finishing, so the icon opened the menu instead of closing the
        // screen.
        assertFalse(touch.isFinishing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ArbEditText);
    }

    /** The touch POS on the pattern, started as the dashboard starts it. */
    static PosTouchBase open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosTouchBase.class);
        intent.putExtra("PatternsGUID", PosSalesTest.PATTERN);
        // setup() takes the activity through its lifecycle to resumed; idle() then runs the queued
        // work that fills the lists.
        PosTouchBase touch = Robolectric.buildActivity(PosTouchBase.class, intent).setup().get();
        PosSalesTest.idle();
        return touch;
    }

    /** The open table's bill saved with one apple. */
    void saveTableBill(final PosTouchBase touch, int table) throws Exception {
        PosSalesTest.tap(touch.tablesList, table);
        PosSalesTest.tap(touch.groupsList, 0);
        PosSalesTest.tap(touch.materialsList, 0);
        // The count is taken before the click so the wait below can tell that exactly one new bill
        // was added.
        final int bills = db.getCount("Pos", "");
        touch.findViewById(R.id.butSave).performClick();
        // The item list goes empty after the save, so the screen is clear before the next tap.
        PosSalesTest.waitFor(() -> db.getCount("Pos", "") == bills + 1 && touch.itemsAdapter.getItemsCount() == 0);
    }

    @Test
    public void reopenedCashBillRaisedIsPaidItsNewNet() throws Exception {
        final PosTouchBase touch = open();
        saveTableBill(touch, 0);
        final String bill = db.getValueGuid("Pos", "GUID", "TableGUID = '" + TABLE + "'");
        // One apple was saved, so Paid is 2.5.
        assertEquals(2.5, db.getValueDouble("Pos", "Paid", "GUID = '" + bill + "'", -1), 1e-6);
        // the table's bill opened again, a second apple added, saved: Paid is the new net
        PosSalesTest.tap(touch.tablesList, 0);
        PosSalesTest.waitFor(() -> bill.equalsIgnoreCase(touch.recordGuid) && touch.itemsAdapter.getItemsCount() == 1);
        PosSalesTest.tap(touch.groupsList, 0);
        PosSalesTest.tap(touch.materialsList, 0);
        touch.findViewById(R.id.butSave).performClick();
        // After the second apple TotalNet is 2 × 2.5 = 5, and Paid follows it to 5 rather than
        // staying at 2.5.
        PosSalesTest.waitFor(() -> db.getValueDouble("Pos", "TotalNet", "GUID = '" + bill + "'", -1) == 5);
        assertEquals(5, db.getValueDouble("Pos", "Paid", "GUID = '" + bill + "'", -1), 1e-6);
    }

    @Test
    public void secondTablesBillIsMergedIntoTheOpenTable() throws Exception {
        db.execSQL("insert into Tables (GUID, Number, Code, Name, LatinName, IsView) values ('" + TABLE2 + "', 2, '2', 'Table 2', 'Table 2', 1)");
        final PosTouchBase touch = open();
        saveTableBill(touch, 0);
        saveTableBill(touch, 1);
        final String first = db.getValueGuid("Pos", "GUID", "TableGUID = '" + TABLE + "'");
        final String second = db.getValueGuid("Pos", "GUID", "TableGUID = '" + TABLE2 + "'");

        // table 1 open, a long tap on its name: table 2's bill merged into it
        PosSalesTest.tap(touch.tablesList, 0);
        // The long tap below acts on the bill open on the screen, so the test waits until table
        // 1's bill is loaded.
        PosSalesTest.waitFor(() -> first.equalsIgnoreCase(touch.recordGuid));
        touch.tableView.performLongClick();
        Dialog merge = ShadowDialog.getLatestDialog();
        ((TablesEdit) merge.findViewById(R.id.editTables2)).setGUID(TABLE2);
        merge.findViewById(R.id.buttonOK).performClick();
        // One apple from each bill gives table 1's bill two lines; the dialog must also be closed.
        PosSalesTest.waitFor(() -> db.getCount("PosItems", "ParentGUID = '" + first + "'") == 2 && !merge.isShowing());
        // The merged bill is kept, with no items, in the recycle bin with StateBill 2 and a zero
        // TotalNet.
        assertEquals(1, db.getCount("Pos", "GUID = '" + second + "' and IsRecycleBin = 1 and StateBill = 2 and TotalNet = 0"));
        assertEquals(0, db.getCount("PosItems", "ParentGUID = '" + second + "'"));
    }

    @Test
    public void refreshBillInThePosMenuKeepsTheOpenBillsItems() throws Exception {
        final PosTouchBase touch = open();
        saveTableBill(touch, 0);
        final String bill = db.getValueGuid("Pos", "GUID", "TableGUID = '" + TABLE + "'");
        PosSalesTest.tap(touch.tablesList, 0);
        PosSalesTest.waitFor(() -> bill.equalsIgnoreCase(touch.recordGuid) && touch.itemsAdapter.getItemsCount() == 1);
        // the bill reloaded from the database: still the same bill with its apple
        PosSalesTest.menu(touch, R.string.bill_refresh);
        // The refresh reloads asynchronously, so idle() runs it before the items and the bill GUID
        // are checked.
        PosSalesTest.idle();
        assertEquals(1, touch.itemsAdapter.getItemsCount());
        assertTrue(bill.equalsIgnoreCase(touch.recordGuid));
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void newBillAfterOpeningABillWithAPercentExtraTakesTheDefaultExtraAsAnAmount() throws Exception {
        // The pattern shows the extra button with a default extra of 1.
        db.execSQL("update PosPatterns set IsShowExtra = 1, DefExtra = 1 where GUID = '" + PosSalesTest.PATTERN + "'");
        db.execSQL("insert into Tables (GUID, Number, Code, Name, LatinName, IsView) values ('" + TABLE2 + "', 2, '2', 'Table 2', 'Table 2', 1)");
        final PosTouchBase touch = open();
        saveTableBill(touch, 0);
        final String bill = db.getValueGuid("Pos", "GUID", "TableGUID = '" + TABLE + "'");
        // table 1's bill opened, its extra of 1 turned to 1 %, saved
        PosSalesTest.tap(touch.tablesList, 0);
        PosSalesTest.waitFor(() -> bill.equalsIgnoreCase(touch.recordGuid));
        // The button must be visible for its click to be a real user action on this screen height.
        assertTrue(touch.findViewById(R.id.butExtra).isShown());
        touch.findViewById(R.id.butExtra).performClick();
        touch.findViewById(R.id.butSave).performClick();
        // ExtraCelsius becoming 1 in the saved bill shows the click switched the extra to percent.
        PosSalesTest.waitFor(() -> db.getValueDouble("Pos", "ExtraCelsius", "GUID = '" + bill + "'", 0) == 1);

        // the percent bill opened again, then table 2's new bill: its default extra is 1 in money
        PosSalesTest.tap(touch.tablesList, 0);
        // Waiting for the percent bill to load makes it the bill on screen just before table 2's
        // new bill starts.
        PosSalesTest.waitFor(() -> bill.equalsIgnoreCase(touch.recordGuid));
        saveTableBill(touch, 1);
        String where = "TableGUID = '" + TABLE2 + "'";
        assertEquals(1, db.getValueDouble("Pos", "Extra", where, -1), 1e-6);
        // Extra is 1 and ExtraCelsius is 0, so the new bill does not carry over the percent mode
        // from the bill opened before it.
        assertEquals(0, db.getValueDouble("Pos", "ExtraCelsius", where, -1), 1e-6);
    }
}
