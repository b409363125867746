/*
 * Builds a test database, adds a second store, a group, a material and a transfer pattern, and
 * posts a Store in bill of 10 of the material to the main store before each test. Each test drives
 * TransferOperation, AssembleOperation, or ManualInventory with ListMaterials through their
 * buttons. Saving runs on a thread, so the tests wait with await or a polling loop before
 * checking. They then check StoresInventory (storeQty) and the sum of posted bill lines (bookQty),
 * which are asserted equal after each saved operation. createDatabase sets static AppHelper and
 * PosAppHelper fields, and closeDatabase clears mainDb.
 */
package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import acc.db.arbdatabase.BaseOperation;

import app.core.AppHelper;
import app.core.InvoiceData;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The stock screens on a database made by the app's schema: a store transfer moves the quantity
 * from one store to the other (and an edited transfer moves it again, not twice), an assembly
 * takes the components out and brings the product in, and the manual count of a store settles
 * the book stock to it.
 */
@RunWith(RobolectricTestRunner.class)
public class StockOperationsTest {
    private static final String EMPTY = "00000000-0000-0000-0000-000000000000";
    private static final String MAIN_STORE = "42E60A23-3964-4611-B721-D43E472BE292";
    private static final String SECOND_STORE = "5A1C2D3E-0000-4000-8000-000000000002";
    private static final String MATERIAL = "5A1C2D3E-0000-4000-8000-000000000003";
    private static final String GROUP = "5A1C2D3E-0000-4000-8000-000000000004";
    private static final String TRANSFER_PATTERN = "5A1C2D3E-0000-4000-8000-000000000005";

    private ArbDbSQL db;

    @Before
    public void createDatabase() throws Exception {
        db = CardTestSupport.openDatabase("data");
        // These static settings are set before createBill runs, and the default currency's GUID is
        // passed to it below.
        AppHelper.prepareCurrency();
        AppHelper.userGuid = AppHelper.defaultUserGuid;
        PosAppHelper.isAdmin = true;
        db.execSQL("insert into Stores (Number, GUID, Code, Name, LatinName, IsView) values (2, '" + SECOND_STORE + "', '2', 'Second store', 'Second store', 1)");
        db.execSQL("insert into Groups (Number, GUID, Code, Name, LatinName, IsView) values (1, '" + GROUP + "', '1', 'Group', 'Group', 1)");
        db.execSQL("insert into Materials (Number, GUID, Code, Name, LatinName, GroupGUID, Type, IsView, Unity) values (1, '" + MATERIAL
                + "', 'M1', 'Material', 'Material', '" + GROUP + "', 0, 1, 'pc')");
        db.execSQL("insert into TransferPatterns (Number, GUID, Code, Name, LatinName, IsView) values (1, '" + TRANSFER_PATTERN + "', '1', 'Transfer', 'Transfer', 1)");
        // 10 pieces come into the main store on a posted Store in bill.
        InvoiceData[] items = {new InvoiceData()};
        items[0].materialGuid = MATERIAL;
        items[0].qty = 10;
        items[0].unity = 0;
        // With this bill, both storeQty and bookQty of MAIN_STORE start at 10, the base every test
        // below subtracts from.
        new PosAppHelper().createBill(ArbSQLGlobal.newGuid(), false, false, -1, false, SettingsActivity.patternsStoreIn, "2024-01-01 00:00:00",
                "2024-01-01 10:00:00", "", 0, EMPTY, EMPTY, MAIN_STORE, 0, 0, 0, 0, 0, 0, 0, false, EMPTY, AppHelper.defaultCurrency.guid, items, true);
    }

    @After
    public void closeDatabase() {
        // mainDb is static, and nulling it after closing keeps the next test from reaching a
        // closed database through AppHelper.
        db.close();
        AppHelper.mainDb = null;
    }

    /** The store's stock as StoresInventory keeps it. */
    private double storeQty(String store) throws Exception {
        // Returns 0 when the store has no StoresInventory row, as for the second store before any
        // transfer.
        return db.getDoubleSQL("select Qty from StoresInventory where MaterialGUID = '" + MATERIAL + "' and StoreGUID = '" + store + "'", "Qty", 0);
    }

    /** The store's book stock: its posted bills' lines, in when the pattern is input. */
    private double bookQty(String store) throws Exception {
        // Lines of input patterns add, all others subtract, and unposted bills are skipped. For
        // example, 10 in and then a transfer of 4 give 10 - 4 = 6 for the main store and 4 for the
        // second.
        return db.getDoubleSQL("select sum(BillItems.Qty * case BillsPatterns.IsInput when 0 then -1 else 1 end) as Qty from BillItems "
                + " inner join Bills on Bills.GUID = BillItems.ParentGUID inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID "
                + " where Bills.IsPosted = 1 and BillItems.StoreGUID = '" + store + "' and BillItems.MaterialGUID = '" + MATERIAL + "'", "Qty", 0);
    }

    private TransferOperation startTransfer(String guid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransferOperation.class);
        // The pattern is always set, and the GUID only when reopening a saved transfer, which then
        // loads its lines.
        intent.putExtra("PatternsGUID", TRANSFER_PATTERN);
        if (guid != null)
            intent.putExtra("GUID", guid);
        TransferOperation operation = Robolectric.buildActivity(TransferOperation.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The form counts as unchanged once it is shown (ReenableThread clears the flag after 500 ms).
        try {
            // The 600 ms wait leaves a margin over the 500 ms; a shorter wait could let the flag
            // be cleared after the test's own edits.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return operation;
    }

    /** Runs the main looper until the condition holds (saving runs on a thread). */
    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The loop runs at most 250 rounds of 20 ms, about 5 seconds, each letting posted
        // main-thread work run. The condition is then evaluated once more, so a late success still
        // passes.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The failure message gathers the logged error, the latest toast and the shown dialogs,
        // which is where a refused save shows up.
        assertTrue("timed out; errors logged: " + ArbGlobal.messageError + " toast: " + ShadowToast.getTextOfLatestToast() + " dialogs: " + org.robolectric.shadows.ShadowDialog.getShownDialogs(), condition.call());
    }

    /** A line of the material in the quantity, by the add button. */
    private static void addLine(BaseOperation operation, String qty) {
        // Used for both new and reopened transfers; the line is only added to the form, and
        // nothing is saved until buttonSave.
        operation.materialsEdit.setGUID(MATERIAL);
        operation.qtyEdit.setText(qty);
        operation.findViewById(R.id.buttonAdd).performClick();
    }

    @Test
    public void transferMovesTheQuantityBetweenTheStoresAndAnEditMovesItAgain() throws Exception {
        TransferOperation operation = startTransfer(null);
        operation.storeFromEdit.setGUID(MAIN_STORE);
        operation.storeToEdit.setGUID(SECOND_STORE);
        addLine(operation, "4");
        operation.findViewById(R.id.buttonSave).performClick();
        // The wait needs both the stored row and operation.guid equal to EMPTY again, so the save
        // and the switch to a new transfer have both finished.
        await(() -> db.getCount("TransferOperation", "") == 1 && EMPTY.equals(operation.guid));

        // Saved, the screen moves on to a new transfer (isNewAfterAdd).
        assertEquals(1, db.getCount("TransferOperation", "TransferPatternsGUID = '" + TRANSFER_PATTERN + "' and Number = 1"));
        String transferGuid = db.getValueGuid("TransferOperation", "GUID", "Number = 1");
        // The main store has 10 - 4 = 6 and the second 0 + 4 = 4, the same in StoresInventory and
        // in posted bills.
        assertEquals(6.0, storeQty(MAIN_STORE), 1e-9);
        assertEquals(4.0, storeQty(SECOND_STORE), 1e-9);
        assertEquals(6.0, bookQty(MAIN_STORE), 1e-9);
        assertEquals(4.0, bookQty(SECOND_STORE), 1e-9);

        // Reopened as the report opens it, the transfer shows its line; 5 instead of 4 moves one more.
        TransferOperation reopened = startTransfer(transferGuid);
        // The reopened form loads its single line of 4; removeLine and then addLine replace it
        // with 5 before the save.
        assertEquals(1, reopened.lines.size());
        assertEquals(4.0, reopened.lines.get(0).qty, 1e-9);
        reopened.removeLine(0);
        addLine(reopened, "5");
        reopened.findViewById(R.id.buttonSave).performClick();
        await(() -> storeQty(MAIN_STORE) == 5.0);

        // There is still one transfer, because the edit replaced the old movement. So the main
        // store holds 10 - 5 = 5 and not 10 - 4 - 5 = 1, and the second holds 5, not 9.
        assertEquals(1, db.getCount("TransferOperation", ""));
        assertEquals(5.0, storeQty(MAIN_STORE), 1e-9);
        assertEquals(5.0, storeQty(SECOND_STORE), 1e-9);
        assertEquals(5.0, bookQty(MAIN_STORE), 1e-9);
        assertEquals(5.0, bookQty(SECOND_STORE), 1e-9);
    }

    @Test
    public void transferToTheSameStoreIsRefused() throws Exception {
        TransferOperation operation = startTransfer(null);
        operation.storeFromEdit.setGUID(MAIN_STORE);
        operation.storeToEdit.setGUID(MAIN_STORE);
        addLine(operation, "4");
        operation.findViewById(R.id.buttonSave).performClick();
        // The refusal is the meg_check_store toast; nothing is stored and the main store keeps its
        // 10.
        String refused = operation.getLang(R.string.meg_check_store);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, db.getCount("TransferOperation", ""));
        assertEquals(10.0, storeQty(MAIN_STORE), 1e-9);
    }

    @Test
    public void assemblyTakesTheComponentsOutAndBringsTheProductIn() throws Exception {
        // A tray is assembled from 2 of the material.
        String tray = "5A1C2D3E-0000-4000-8000-000000000006";
        db.execSQL("insert into Materials (Number, GUID, Code, Name, LatinName, GroupGUID, IsView, IsAssemble, Unity) values (2, '" + tray
                + "', 'T1', 'Tray', 'Tray', '" + GROUP + "', 1, 1, 'pc')");
        // One tray uses 2 of the material (unit 0), so assembling 3 trays takes out 6.
        db.execSQL("insert into AssembleMaterial (GUID, Number, ParentGUID, MaterialGUID, Qty, Unity) values ('5A1C2D3E-0000-4000-8000-000000000007', 1, '"
                + tray + "', '" + MATERIAL + "', 2, 0)");
        // Opened without an intent, the card uses the assemblePosDef pattern, as the assert on the
        // stored row shows.
        AssembleOperation operation = Robolectric.buildActivity(AssembleOperation.class).setup().get();
        ShadowLooper.idleMainLooper();
        operation.storeEdit.setGUID(MAIN_STORE);
        operation.materialsEdit.setGUID(tray);
        operation.qtyEdit.setText("3");
        operation.findViewById(R.id.buttonAdd).performClick();
        operation.findViewById(R.id.buttonSave).performClick();
        await(() -> db.getCount("AssembleOperation", "") == 1);

        assertEquals(1, db.getCount("AssembleOperation", "AssemblePatternsGUID = '" + SettingsActivity.assemblePosDef + "'"));
        // 10 - 3 × 2 = 4 of the material remain, on the stock table and in posted bills, and 3
        // trays come into the main store.
        assertEquals(4.0, storeQty(MAIN_STORE), 1e-9);
        assertEquals(4.0, bookQty(MAIN_STORE), 1e-9);
        assertEquals(3.0, db.getDoubleSQL("select Qty from StoresInventory where MaterialGUID = '" + tray + "' and StoreGUID = '" + MAIN_STORE + "'", "Qty", 0), 1e-9);
    }

    @Test
    public void manualCountSettlesTheBookStock() throws Exception {
        // a second material, 6 in the main store
        String second = "5A1C2D3E-0000-4000-8000-000000000008";
        db.execSQL("insert into Materials (Number, GUID, Code, Name, LatinName, GroupGUID, Type, IsView, Unity) values (3, '" + second
                + "', 'M2', 'Second', 'Second', '" + GROUP + "', 0, 1, 'pc')");
        InvoiceData[] items = {new InvoiceData()};
        items[0].materialGuid = second;
        items[0].qty = 6;
        // The second material's 6 come in on another posted Store in bill, with unity left at its
        // InvoiceData default.
        new PosAppHelper().createBill(ArbSQLGlobal.newGuid(), false, false, -1, false, SettingsActivity.patternsStoreIn, "2024-01-01 00:00:00",
                "2024-01-01 10:00:00", "", 0, EMPTY, EMPTY, MAIN_STORE, 0, 0, 0, 0, 0, 0, 0, false, EMPTY, AppHelper.defaultCurrency.guid, items, true);

        // counted: 9 of the first, 4 of the second
        ManualInventory inventory = Robolectric.buildActivity(ManualInventory.class).setup().get();
        inventory.storesEdit.setGUID(MAIN_STORE);
        String[][] counts = {{"M1", "9"}, {"M2", "4"}};
        for (String[] count : counts) {
            // Each material is typed by its code followed by a newline, then counted and added, so
            // two lines end up in the list.
            inventory.materialsEdit.setText(count[0] + "\n");
            inventory.qtyEdit.setText(count[1]);
            inventory.findViewById(R.id.buttonAdd).performClick();
        }
        assertEquals(2, inventory.adapter.rowCount);

        // the list shows the counts beside the book stock
        ListMaterials list = Robolectric.buildActivity(ListMaterials.class).setup().get();
        // ListMaterials shows both materials with storeQty equal to the counted 9 and 4, not the
        // book stock of 10 and 6.
        assertEquals(2, list.adapter.rowCount);
        assertEquals(9.0, list.adapter.items[0].storeQty, 1e-9);
        assertEquals(4.0, list.adapter.items[1].storeQty, 1e-9);

        // "Inventory settlement", OK: the surplus of 1 and 2 leaves on Store out bills
        list.findViewById(R.id.buttonClearManual).performClick();
        CardTestSupport.confirm();
        // Waits up to 200 × 20 ms for two Store out bills, one per material, without failing by
        // itself; the asserts below judge the result.
        for (int i = 0; i < 200 && db.getCount("Bills", "BillsPatternsGUID = '" + SettingsActivity.patternsStoreOut + "'") < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // After settlement, StoresInventory holds 10 - 1 = 9 and 6 - 2 = 4, and the book stock of
        // the first material agrees.
        assertEquals(9.0, storeQty(MAIN_STORE), 1e-9);
        assertEquals(9.0, bookQty(MAIN_STORE), 1e-9);
        assertEquals(4.0, db.getDoubleSQL("select Qty from StoresInventory where MaterialGUID = '" + second + "' and StoreGUID = '" + MAIN_STORE + "'", "Qty", 0), 1e-9);
    }
}
