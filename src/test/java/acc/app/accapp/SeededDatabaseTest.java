/*
 * Drives a freshly started app through whole jobs, using only the home screen's parts and the
 * database that the app's start creates. Each test starts a Main through HomeScreen and takes the
 * shared database from AppHelper. It adds only its own rows, such as the bread and a second store.
 * It then opens a part by its caption and presses the screen's buttons. Work set off by a button
 * is polled with DatabaseDialogTest.waitFor on a row count before anything is asserted. The
 * account, store and pattern GUIDs are never inserted here, so they must already exist in the
 * seeded database.
 */
package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.ListView;

import app.core.AppHelper;
import app.core.DatabaseDialogTest;
import app.pos.BondDetailsAdapter;
import app.pos.MainActivity;
import app.pos.PosAppHelper;
import app.pos.PosBoxScreen;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new database made by the app's own start holds the patterns the jobs open from (the rows of
 * assets/tables): from the home screen's parts alone, a keypad sale and its return reach the
 * cashier totals, a receipt voucher is made, and a purchase invoice's journal entry shows in the
 * ledger.
 */
@RunWith(RobolectricTestRunner.class)
public class SeededDatabaseTest {
    private static final String EMPTY = "00000000-0000-0000-0000-000000000000";
    /**
     * Rows the start seeds and the tests post to or look up: CASH, CUSTOMERS and PURCHASES are
     * used as AccountGUID, STORE as StoreGUID and TRANSFER as TransferPatternsGUID. Only BREAD and
     * SHOP are inserted by the tests themselves.
     */
    private static final String CASH = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
    private static final String CUSTOMERS = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    private static final String STORE = "42E60A23-3964-4611-B721-D43E472BE292";
    private static final String PURCHASES = "755A6D0E-E02E-4603-957B-63F84E9BE932";
    private static final String BREAD = "19000000-0000-0000-0000-000000000001";
    private static final String SHOP = "19000000-0000-0000-0000-000000000003";
    private static final String TRANSFER = "8A4FFAA1-3976-4353-B61E-FE559798CBE0";

    /** Bread (barcode 2001, 4 a piece), 10 of it in the main store. */
    private static void bread(ArbDbSQL db) {
        // Consumer is the unit price of 4 that the keypad sale charges. The same 10 pieces go into
        // a StoresInventory row for STORE, and the transfer test draws its 4 from that row.
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, Barcode, Unity, Consumer, Qty) values ('"
                + BREAD + "', 1, 'B1', 'Bread', 'Bread', 1, 1, '2001', 'Piece', 4, 10)");
        db.execSQL("insert into StoresInventory (GUID, Number, MaterialGUID, StoreGUID, Qty) values ('19000000-0000-0000-0000-000000000002', 1, '"
                + BREAD + "', '" + STORE + "', 10)");
    }

    /** The first row of the search dialog on screen, tapped. */
    private static void tapFirstRow() throws Exception {
        // Only the latest dialog is searched, so this must run right after the button that opened
        // the search list.
        final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listArbSearch);
        DatabaseDialogTest.waitFor("the rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Robolectric does not lay out views on its own. Measuring and laying out at 1080 by 1920
        // makes the ListView create its row views; without this, getChildAt(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        // Inside the first row, the click goes to the view tagged with Integer 0; the tag must be
        // that boxed value for findViewWithTag to match.
        list.getChildAt(0).findViewWithTag(Integer.valueOf(0)).performClick();
    }

    @Test
    public void keypadSaleAndItsReturnAreAddedToTheCashierTotals() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.pos.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        bread(db);

        // two breads rung up on the keypad POS; its print closes the bill
        PosSales sale = HomeScreen.show(HomeScreen.open(main, "Keypad POS"));
        // Each scan of barcode 2001 adds one bread at 4, so the sale comes to 8.
        PosSalesTest.scan(sale, "2001");
        PosSalesTest.scan(sale, "2001");
        sale.findViewById(R.id.butPrint).performClick();
        DatabaseDialogTest.waitFor("the sale closed", () -> db.getCount("Pos", "StateBill = 2") == 1);
        // The sale is the only closed bill at this point, so this is the GUID the return must
        // point back to.
        String original = db.getValueGuid("Pos", "GUID", "StateBill = 2");

        // one returned against it on the return pattern
        PosSales ret = HomeScreen.show(HomeScreen.open(main, "POS return"));
        ret.findViewById(R.id.butOriginalBills).performClick();
        tapFirstRow();
        // The stored GUID and the screen's GUID may differ in letter case, so both are upper-cased
        // before comparing.
        assertEquals(original.toUpperCase(), ret.originalBillGuid.toUpperCase());
        PosSalesTest.scan(ret, "2001");
        ret.findViewById(R.id.butPrint).performClick();
        // The return closes as well, which gives two bills with StateBill 2.
        DatabaseDialogTest.waitFor("the return closed", () -> db.getCount("Pos", "StateBill = 2") == 2);

        PosBoxScreen box = HomeScreen.show(HomeScreen.open(main, "Cashier totals"));
        // Two breads sold at 4 (8), less one returned (4), leave 4. The expected text is the
        // localized total caption, then the amount formatted by the app's own settings.
        assertEquals(box.getLang(R.string.total) + ": " + PosAppHelper.formatAmountWithSettings(4, false), box.totalText.getText().toString());
    }

    @Test
    public void receiptVoucherIsMadeFromItsPart() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.account.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        // The receipt part is only waited for here; the voucher screen is opened through the
        // Receipt part on the next line.
        HomeScreen.part(main, "POS receipt");

        Bonds receipt = HomeScreen.show(HomeScreen.open(main, "Receipt"));
        receipt.findViewById(R.id.buttonAddDetails).performClick();
        BondDetailsAdapter line = receipt.detailsAdapter;
        // A single detail line credits the customers account with 100; buttonOK adds it to the
        // voucher.
        line.accountsEdit.setGUID(CUSTOMERS);
        line.creditEdit.setText("100");
        line.dialog.findViewById(R.id.buttonOK).performClick();
        receipt.findViewById(R.id.buttonSave).performClick();
        // Saving also posts the balancing 100 debit to CASH. The test waits for that row, then
        // checks there is one Bonds header with CASH and that the customer credit of 100 was kept.
        DatabaseDialogTest.waitFor("the voucher saved", () -> db.getCount("EntryBondsItems", "AccountGUID = '" + CASH + "' and Debit = 100") == 1);
        assertEquals(1, db.getCount("Bonds", "AccountGUID = '" + CASH + "'"));
        assertEquals(1, db.getCount("EntryBondsItems", "AccountGUID = '" + CUSTOMERS + "' and Credit = 100"));
    }

    @Test
    public void purchaseInvoiceEntryShowsInTheLedger() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.account.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        bread(db);

        // five breads bought at 3, saved: the pattern makes its journal entry
        Bills bills = HomeScreen.show(HomeScreen.open(main, "Purchases"));
        // One line of 5 breads at 3 each, 15 in all, added and then saved.
        bills.editItemMaterial.setGUID(BREAD);
        bills.editItemQty.setQty(5);
        bills.editItemPrice.setText("3");
        bills.findViewById(R.id.buttonAddItems).performClick();
        bills.findViewById(R.id.butSave).performClick();
        DatabaseDialogTest.waitFor("the invoice saved", () -> db.getCount("EntryBondsItems", "AccountGUID = '" + PURCHASES + "'") == 1);
        // The invoice row must be linked to an entry, not left with EMPTY.
        assertNotEquals(EMPTY, db.getValueGuid("Bills", "EntryGUID", ""));

        LedgerReport ledger = HomeScreen.show(HomeScreen.open(main, "Ledger"));
        ledger.accountsEdit.setGUID(PURCHASES);
        ReportPreview preview = ReportsTest.runReport(ledger);
        // The ledger of PURCHASES holds only the invoice's entry line, debited 5 × 3 = 15.
        assertEquals(1, preview.gridAdapter.rowCount);
        assertEquals(15.0, ReportsTest.cell(preview.gridAdapter, "Debit", 0), 1e-9);
    }

    @Test
    public void storeTransferIsSavedUnderTheTransferPattern() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.pos.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        bread(db);
        // A second store, so the transfer has a destination.
        db.execSQL("insert into Stores (GUID, Number, Code, Name, LatinName, IsView) values ('" + SHOP + "', 2, '2', 'Shop', 'Shop', 1)");

        TransferOperation transfer = HomeScreen.show(HomeScreen.open(main, "Store transfer"));
        assertEquals("Store transfer", transfer.getTitle().toString());
        // the form counts as unchanged once shown (its ReenableThread, after 500 ms)
        Thread.sleep(600);
        transfer.storeFromEdit.setGUID(STORE);
        transfer.storeToEdit.setGUID(SHOP);
        transfer.materialsEdit.setGUID(BREAD);
        transfer.qtyEdit.setText("4");
        transfer.findViewById(R.id.buttonAdd).performClick();
        transfer.findViewById(R.id.buttonSave).performClick();
        DatabaseDialogTest.waitFor("the transfer saved", () -> db.getCount("TransferOperation", "TransferPatternsGUID = '" + TRANSFER + "'") == 1);
        // Four of the ten breads are moved from STORE to SHOP. SHOP had no stock row before, so
        // the saved transfer must have created one holding 4.
        assertEquals(4, db.getValueDouble("StoresInventory", "Qty", "MaterialGUID = '" + BREAD + "' and StoreGUID = '" + SHOP + "'", 0), 1e-9);
    }
}
