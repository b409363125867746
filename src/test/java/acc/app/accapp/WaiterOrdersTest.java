package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.DatabaseDialogTest;
import app.pos.MainActivity;
import app.pos.lists.TablesView;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Waiter and orders. On the waiter variant: the table map opens from its part; a tapped
 * table opens the touch POS for it; an order placed there is saved on the table, the map shows
 * the table taken, and tapping it again opens that bill; a table's bill moves to another table
 * (long press, then tap). On the orders variant: the orders board opens from its part with the
 * open orders that have unprinted items (the table's name, the first order's items), its refresh
 * (the sync) brings an order placed since, and its print marks the chosen item, then the rest of
 * the order, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class WaiterOrdersTest {
    private static final String PATTERN = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
    private static final String TABLE = "27000000-0000-0000-0000-000000000001";
    private static final String TABLE2 = "27000000-0000-0000-0000-000000000002";
    private static final String GROUP = "27000000-0000-0000-0000-000000000003";
    private static final String APPLE = "27000000-0000-0000-0000-000000000004";
    private static final int TAKEN = -1218694;

    private static ArbDbSQL seed() throws Exception {
        ArbDbSQL db = AppHelper.getDb();
        // no stock is kept here
        SettingsActivity.isAllowNegativeStocks = true;
        db.execSQL("update PosPatterns set IsShowTable = 1, IsTable = 1 where GUID = '" + PATTERN + "'");
        db.execSQL("insert into Tables (GUID, Number, Code, Name, LatinName, IsView) values ('" + TABLE + "', 1, '1', 'Table 1', 'Table 1', 1)");
        db.execSQL("insert into Tables (GUID, Number, Code, Name, LatinName, IsView) values ('" + TABLE2 + "', 2, '2', 'Table 2', 'Table 2', 1)");
        db.execSQL("insert into Groups (GUID, Number, Code, Name, LatinName, IsView, IsViewPos) values ('" + GROUP + "', 1, 'G', 'Fruit', 'Fruit', 1, 1)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Unity, Consumer, DefUnit, IncQty, Type)"
                + " values ('" + APPLE + "', 1, 'A1', 'Apple', 'Apple', 1, 1, '" + GROUP + "', 'Piece', 2.5, 0, 1, 0)");
        return db;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anOrderPlacedOnATableOfTheMapReachesTheMap() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.waiter.Main.class);
        final ArbDbSQL db = seed();

        ActivityController<MapTable> controller = Robolectric.buildActivity(MapTable.class, HomeScreen.open(main, "Tables map")).setup();
        final MapTable map = controller.get();
        DatabaseDialogTest.waitFor("the tables", () -> map.tablesAdapter != null && map.gridTables.getAdapter() == map.tablesAdapter);
        assertEquals(2, map.tablesAdapter.lastPosition);
        assertEquals(-1, map.tablesAdapter.items[0].color);
        PosSalesTest.checkScreen("tables_map", map);

        // the table tapped: its (new) bill on the touch POS, with its groups (the seeded one too), counted for the
        // waiter with no error logged
        ArbGlobal.messageError = "";
        PosSalesTest.tap(map.gridTables, 0);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(PosTouchBase.class.getName(), intent.getComponent().getClassName());
        assertEquals(PATTERN, intent.getStringExtra("PatternsGUID"));
        assertEquals(TABLE, intent.getStringExtra("TableGUID"));
        assertEquals(AppHelper.EMPTY_GUID, intent.getStringExtra("GUID"));
        final PosTouchBase touch = HomeScreen.show(intent);
        PosSalesTest.idle();
        assertEquals(TABLE, touch.tableGuid);
        assertTrue(shows(touch.groupsList, "Fruit") && shows(touch.groupsList, "General"));
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("Groups"));
        assertEquals(2, touch.groupsAdapter.columnCount);
        PosSalesTest.tap(touch.groupsList, 0);
        PosSalesTest.tap(touch.materialsList, 0);
        touch.findViewById(R.id.butSave).performClick();
        DatabaseDialogTest.waitFor("the order saved", () -> db.getCount("Pos", "TableGUID = '" + TABLE + "' and StateBill = 0") == 1);
        final String bill = db.getValueGuid("Pos", "GUID", "TableGUID = '" + TABLE + "'");
        assertEquals(1, db.getCount("PosItems", "ParentGUID = '" + bill + "'"));

        // back on the map: the table is taken, the other free
        controller.pause().resume();
        DatabaseDialogTest.waitFor("the table taken", () -> map.tablesAdapter.items[0].color == TAKEN);
        assertEquals(-1, map.tablesAdapter.items[1].color);

        // tapped again: its bill opens
        PosSalesTest.tap(map.gridTables, 0);
        intent = shadowOf(map).getNextStartedActivity();
        assertTrue(bill.equalsIgnoreCase(intent.getStringExtra("GUID")));
        final PosTouchBase again = HomeScreen.show(intent);
        DatabaseDialogTest.waitFor("the bill opened", () -> bill.equalsIgnoreCase(again.recordGuid) && again.itemsAdapter.getItemsCount() == 1);
        assertEquals(TABLE, again.tableGuid);
    }

    private static void order(ArbDbSQL db, String guid, int number, String table) throws Exception {
        db.execSQL("insert into Pos (GUID, Number, NumberDay, TableGUID, StateBill, TotalFinal, Date, DateTime, IsExport, IsRecycleBin)"
                + " values ('" + guid + "', " + number + ", " + number + ", '" + table + "', 0, 5, '2024-05-01', '2024-05-01 12:0" + number
                + ":00', 0, 0)");
        db.execSQL("insert into PosItems (GUID, Number, ParentGUID, MaterialGUID, Qty, Price, Printer) values ('" + guid.replace("-0000000000A", "-0000000000B")
                + "', 1, '" + guid + "', '" + APPLE + "', 2, 2.5, 0)");
    }

    @Test
    public void theOrdersBoardListsTheOpenOrdersAndSyncs() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.orders.Main.class);
        final ArbDbSQL db = seed();
        final String first = "27000000-0000-0000-0000-0000000000A1";
        final String second = "27000000-0000-0000-0000-0000000000A2";
        order(db, first, 1, TABLE);
        db.execSQL("insert into PosItems (GUID, Number, ParentGUID, MaterialGUID, Qty, Price, Printer) values"
                + " ('27000000-0000-0000-0000-0000000000C1', 2, '" + first + "', '" + APPLE + "', 1, 2.5, 0)");

        final PosOrder board = HomeScreen.show(HomeScreen.open(main, "Orders screen"));
        DatabaseDialogTest.waitFor("the orders", () -> board.orderAdapter != null && board.orderListView.getAdapter() == board.orderAdapter);
        assertEquals(first, board.orderAdapter.items[0].guid.toUpperCase());
        assertEquals("Table 1", board.orderAdapter.items[0].code);
        DatabaseDialogTest.waitFor("its items", () -> board.printAdapter != null && board.printAdapter.itemCount == 2);

        // an order placed since, brought by the refresh
        order(db, second, 2, TABLE2);
        board.findViewById(R.id.imageRefresh).performClick();
        DatabaseDialogTest.waitFor("the new order", () -> board.orderAdapter.items[1] != null
                && second.equalsIgnoreCase(board.orderAdapter.items[1].guid));
        assertEquals("Table 2", board.orderAdapter.items[1].code);

        // print with an item chosen: that item only, shown printed on the list again
        CardTestSupport.pressRow(board.printList, 1);
        board.findViewById(R.id.buttonPrint).performClick();
        DatabaseDialogTest.waitFor("the item printed", () -> db.getCount("PosItems", "ParentGUID = '" + first + "' and Printer = 1") == 1
                && board.printAdapter.selectedIndex == -1 && board.printAdapter.items[1].printer == 1);
        // print with none chosen: the rest of the order, which then leaves the board
        board.findViewById(R.id.buttonPrint).performClick();
        DatabaseDialogTest.waitFor("the order printed", () -> db.getCount("PosItems", "ParentGUID = '" + first + "' and Printer = 1") == 2
                && second.equalsIgnoreCase(board.orderAdapter.items[0].guid));
        // the details pane follows to the order now chosen
        DatabaseDialogTest.waitFor("its details", () -> board.orderAdapter.selectedPosition == 0
                && second.equalsIgnoreCase(board.printAdapter.parentGuid) && board.printAdapter.itemCount == 1);
    }

    /** The cell of the table map, laid out in the window, that shows the text. */
    private static View cell(MapTable map, String text) {
        map.gridTables.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        map.gridTables.layout(0, 0, 1080, 1920);
        for (View found : map.gridTables.getTouchables())
            if (found.isLongClickable() && shows(found, text))
                return found;
        throw new AssertionError("no table " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void aTablesBillMovesToAnotherTableOnTheMap() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.waiter.Main.class);
        final ArbDbSQL db = seed();
        final String bill = "27000000-0000-0000-0000-0000000000A3";
        order(db, bill, 3, TABLE);
        ActivityController<MapTable> controller = Robolectric.buildActivity(MapTable.class, HomeScreen.open(main, "Tables map")).setup();
        final MapTable map = controller.get();
        DatabaseDialogTest.waitFor("the tables", () -> map.tablesAdapter != null && map.gridTables.getAdapter() == map.tablesAdapter);

        // a long press marks table 1, a tap on table 2 moves its bill there
        cell(map, "Table 1").performLongClick();
        assertEquals(map.getLang("Tables map") + ": Table 1", map.textTitle.getText().toString());
        cell(map, "Table 2").performClick();
        DatabaseDialogTest.waitFor("the bill moved", () -> TABLE2.equalsIgnoreCase(db.getValueGuid("Pos", "TableGUID", "GUID = '" + bill + "'"))
                && map.tablesAdapter.items[1].color == TAKEN);
        assertEquals(-1, map.tablesAdapter.items[0].color);
        assertEquals(map.getLang("Tables map"), map.textTitle.getText().toString());
    }

    @Test
    public void aTappedTableThenAnotherOpensEachTablesOwnBill() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.waiter.Main.class);
        final ArbDbSQL db = seed();
        final String bill = "27000000-0000-0000-0000-0000000000A5";
        final String bill2 = "27000000-0000-0000-0000-0000000000A6";
        order(db, bill, 5, TABLE);
        order(db, bill2, 6, TABLE2);
        ActivityController<MapTable> controller = Robolectric.buildActivity(MapTable.class, HomeScreen.open(main, "Tables map")).setup();
        final MapTable map = controller.get();
        DatabaseDialogTest.waitFor("the tables", () -> map.tablesAdapter != null && map.gridTables.getAdapter() == map.tablesAdapter);

        // table 1 tapped: its bill opens, then the waiter comes back to the map
        cell(map, "Table 1").performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertTrue(bill.equalsIgnoreCase(intent.getStringExtra("GUID")));
        HomeScreen.show(intent);
        PosSalesTest.idle();
        final TablesView shown = map.tablesAdapter;
        controller.pause().resume();
        DatabaseDialogTest.waitFor("the map again", () -> map.tablesAdapter != shown && map.gridTables.getAdapter() == map.tablesAdapter);

        // table 2 tapped: table 1's bill stays on table 1, and table 2's own bill opens
        cell(map, "Table 2").performClick();
        assertTrue("table 1's bill moved", TABLE.equalsIgnoreCase(db.getValueGuid("Pos", "TableGUID", "GUID = '" + bill + "'")));
        intent = shadowOf(map).getNextStartedActivity();
        assertTrue("no bill opened for table 2", intent != null && bill2.equalsIgnoreCase(intent.getStringExtra("GUID")));
        assertEquals(TABLE2, intent.getStringExtra("TableGUID"));
        assertEquals(map.getLang("Tables map"), map.textTitle.getText().toString());
    }
}
