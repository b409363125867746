package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import app.core.AppHelper;
import app.core.AppSettings;
import app.core.ConfigData2;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The bill screen (Bills) as the dashboard and the reports start it, on a database made by the
 * app's schema: a sales invoice of two items saved and posted to its journal entry, read back from
 * the tables and into a new screen; an offer made on the offers screen taken into a bill line; and
 * the trial and permission rules that keep a bill from being saved.
 */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {
    private static final String ZERO = "00000000-0000-0000-0000-000000000000";
    private static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    private static final String CLERK = "11111111-1111-1111-1111-111111111111";
    private static final String SALES = "F28C48FC-AEAE-4090-AF45-11F4574B11D7";
    private static final String STORE_IN = "8DC7CE8C-5277-5CD9-B2DD-89FD4D713CF2";
    private static final String CASH = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
    private static final String STORE = "42E60A23-3964-4611-B721-D43E472BE292";
    private static final String REVENUE = "5A1E5A1E-0000-4000-8000-000000000001";
    private static final String M1 = "AAAAAAAA-0000-4000-8000-000000000001";
    private static final String M2 = "AAAAAAAA-0000-4000-8000-000000000002";
    private static final String GROUP = "DDDDDDDD-0000-4000-8000-000000000001";

    private ArbDbSQL db;

    @Before
    public void createDatabase() {
        db = new ArbDbSQL(RuntimeEnvironment.getApplication(), "data", false);
        assertTrue(db.open());
        ArbGlobal.messageError = "";
        assertTrue(db.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite));
        AppHelper.setDatabase(db);
        AppHelper.prepareCurrency();
        AppHelper.userGuid = ADMIN;
        AppHelper.isTrialMode = false;
        PosAppHelper.loadUserPermissions(true, ADMIN, new ConfigData2());
        AppSettings.fiscalYearStart = "2000-01-01";
        AppSettings.fiscalYearEnd = "2100-12-31";
        // Below level 2 the item row has no unit spinner, and a material comes with its price.
        AppSettings.defaultLevelQ2 = 1;
        SettingsActivity.isOffersDiscountBill = false;

        // The sales pattern books its items to a revenue account; its entry is made from the menu.
        db.execSQL("insert into Accounts (Number, GUID, Code, Name, LatinName, IsView, Type, TypeBalance) values (8, '"
                + REVENUE + "', '8', 'Sales', 'Sales', 1, 0, 0)");
        db.execSQL("update BillsPatterns set DefBillAccGUID = '" + REVENUE + "', IsAutoEntry = 0 where GUID = '" + SALES + "'");
        material(M1, 1, "Tea", 10);
        material(M2, 2, "Sugar", 25.5);
    }

    @After
    public void closeDatabase() {
        PosAppHelper.loadUserPermissions(true, ADMIN, new ConfigData2());
        AppHelper.isTrialMode = false;
        AppSettings.defaultLevelQ2 = 3;
        SettingsActivity.isOffersDiscountBill = false;
        db.close();
    }

    private void material(String guid, int number, String name, double consumer) {
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Consumer, Qty) values ('"
                + guid + "', " + number + ", 'M" + number + "', '" + name + "', '" + name + "', 1, 1, '" + GROUP + "', " + consumer + ", 100)");
        db.execSQL("insert into StoresInventory (GUID, Number, MaterialGUID, StoreGUID, Qty) values ('BBBBBBBB-0000-4000-8000-00000000000"
                + number + "', " + number + ", '" + guid + "', '" + STORE + "', 100)");
    }

    /** The bill screen of a pattern, started like ReportGridAdapter.openBills starts it. */
    private Bills open(String pattern, String billGuid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bills.class);
        intent.putExtra("PatternsGUID", pattern);
        if (billGuid != null)
            intent.putExtra("GUID", billGuid);
        Bills bills = Robolectric.buildActivity(Bills.class, intent).setup().get();
        idle();
        return bills;
    }

    /** Picks the material in the item row, sets the quantity and adds the line. */
    private void addLine(Bills bills, String material, double qty) throws Exception {
        bills.editItemMaterial.setGUID(material);
        idle();
        bills.editItemQty.setQty(qty);
        bills.findViewById(R.id.buttonAddItems).performClick();
        idle();
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Idles the main looper while the save threads run, until done holds (at most 10 s). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                break;
            Thread.sleep(50);
        }
        idle();
    }

    private double value(String sql, String field) throws Exception {
        return db.getDoubleSQL(sql, field, -1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void salesInvoiceOfTwoItemsIsSavedAndPostedToItsJournalEntry() throws Exception {
        // the main activity, as the dashboard leaves it, gives the screen its words (the payment kinds)
        AppHelper.activity = Robolectric.buildActivity(MainActivity.class).get();
        Bills bills = open(SALES, null);
        assertEquals("Sales", bills.billSettings.name);
        assertEquals(STORE, bills.storesEdit2.getGUID());
        assertEquals(CASH, bills.accountsEdit.getGUID());

        // The material brings its consumer price; two lines: 2 x 10 and 3 x 25.5.
        addLine(bills, M1, 2);
        addLine(bills, M2, 3);
        assertEquals(2, bills.getDetailsCount());
        assertEquals(96.5, bills.editTotal.getDouble(), 0.001);
        // "More fields" shows the store and the notes too, "Fewer fields" hides them again
        bills.findViewById(R.id.layoutPosUpView).performClick();
        assertTrue(bills.findViewById(R.id.editStores).isShown());
        PosSalesTest.checkScreen("bills", bills);
        bills.findViewById(R.id.layoutPosDownView).performClick();
        assertFalse(bills.findViewById(R.id.editStores).isShown());

        // The menu's "generate entry" saves the new bill with a journal entry of its own.
        PosSalesTest.menu(bills, R.string.generate_entry);
        waitFor(() -> db.getCount("EntryBondsItems") > 0);

        assertEquals(1, db.getCount("Bills", "BillsPatternsGUID = '" + SALES + "'"));
        ArbDbCursor bill = db.rawQuery("select GUID, Number, Total, TotalNet, QtyItems, CustAccGUID, StoreGUID, EntryGUID, IsPosted from Bills");
        bill.moveToFirst();
        String billGuid = bill.getGuid("GUID");
        String entryGuid = bill.getGuid("EntryGUID");
        assertEquals(1, bill.getInt("Number"));
        assertEquals(96.5, bill.getDouble("Total"), 0.001);
        assertEquals(96.5, bill.getDouble("TotalNet"), 0.001);
        assertEquals(CASH, bill.getGuid("CustAccGUID"));
        assertEquals(STORE, bill.getGuid("StoreGUID"));
        assertTrue(bill.getBool("IsPosted"));
        bill.close();
        assertFalse(entryGuid.equals(ZERO));

        // The lines, with their prices and quantities; the store lost what was sold.
        String items = "select Qty, Price from BillItems where ParentGUID = '" + billGuid + "' and MaterialGUID = '";
        assertEquals(2, value(items + M1 + "'", "Qty"), 0.001);
        assertEquals(10, value(items + M1 + "'", "Price"), 0.001);
        assertEquals(3, value(items + M2 + "'", "Qty"), 0.001);
        assertEquals(25.5, value(items + M2 + "'", "Price"), 0.001);
        assertEquals(98, db.getValueDouble("StoresInventory", "Qty", "MaterialGUID = '" + M1 + "' and StoreGUID = '" + STORE + "'", -1), 0.001);

        // The journal entry: the cash account takes the bill, the revenue account each item.
        assertEquals(1, db.getCount("EntryBonds", "GUID = '" + entryGuid + "'"));
        String entry = "select sum(Debit) as D, sum(Credit) as C from EntryBondsItems where ParentGUID = '" + entryGuid + "' and AccountGUID = '";
        assertEquals(96.5, value(entry + CASH + "'", "D"), 0.001);
        assertEquals(96.5, value(entry + REVENUE + "'", "C"), 0.001);
        assertEquals(0, value("select sum(Debit - Credit) as B from EntryBondsItems where ParentGUID = '" + entryGuid + "'", "B"), 0.001);

        // Opened again from a report row, the screen shows the stored bill.
        Bills again = open(SALES, billGuid);
        waitFor(() -> again.getDetailsCount() == 2);
        assertEquals(billGuid, again.recordGuid);
        assertEquals(2, again.getDetailsCount());
        assertEquals(96.5, again.editTotal.getDouble(), 0.001);
        assertEquals(entryGuid, again.entryGuid);
    }

    @Test
    public void theDiscountButtonTakesTheInvoicesDiscountAsAPercent() throws Exception {
        // the pattern's discount account shows the discount
        db.execSQL("update BillsPatterns set DefDiscAccGUID = '" + REVENUE + "' where GUID = '" + SALES + "'");
        Bills bills = open(SALES, null);
        addLine(bills, M1, 2);
        bills.editDiscount.setText("10");
        Button kind = (Button) bills.findViewById(R.id.butDiscount);
        assertTrue(kind.isShown());
        kind.performClick();
        assertEquals("%", kind.getText().toString());
        // 10 % of 2 x 10
        assertEquals(18, bills.netEdit.getDouble(), 0.001);
    }

    /** A sales bill of 2 Tea entered and saved with the Save button; its GUID. */
    private String saveBill() throws Exception {
        AppHelper.activity = Robolectric.buildActivity(MainActivity.class).get();
        Bills bills = open(SALES, null);
        addLine(bills, M1, 2);
        bills.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Bills") == 1);
        return db.getValueGuid("Bills", "GUID", "");
    }

    /** The saved bill opened again, and the row with this caption pressed in its bill menu. */
    private Bills pressBillMenu(String bill, int row) throws Exception {
        final Bills saved = open(SALES, bill);
        waitFor(() -> saved.getDetailsCount() == 1);
        saved.findViewById(R.id.imageMenu).performClick();
        CardTestSupport.tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView(), AppHelper.getLang(row));
        return saved;
    }

    @Test
    public void generateEntryOnASavedBillWritesItsJournalEntry() throws Exception {
        final String bill = saveBill();
        assertEquals(ZERO, db.getValueGuid("Bills", "EntryGUID", "GUID = '" + bill + "'"));

        // the saved bill opened again, the bill menu's "Generate entry"
        pressBillMenu(bill, R.string.generate_entry);
        waitFor(() -> db.getCount("EntryBondsItems") > 0);
        String entry = db.getValueGuid("Bills", "EntryGUID", "GUID = '" + bill + "'");
        assertFalse(ZERO.equals(entry));
        // in the ledger: the cash account owes the bill's 20
        assertEquals(20, app.core.AccountTree.getBalance(CASH, ZERO, false), 0.001);
        assertEquals(1, db.getCount("EntryBonds", "GUID = '" + entry + "'"));
    }

    @Test
    public void postBillOnASavedUnpostedBillPostsIt() throws Exception {
        // A pattern that doesn't post to the stores saves its bills unposted and leaves the stock.
        db.execSQL("update BillsPatterns set IsNotPostWarehouses = 1 where GUID = '" + SALES + "'");
        final String bill = saveBill();
        assertEquals(0, db.getCount("Bills", "IsPosted = 1"));

        // the saved bill opened again, the bill menu's "Post bill"
        pressBillMenu(bill, R.string.post_bill);
        waitFor(() -> db.getCount("Bills", "IsPosted = 1") == 1);
        assertEquals(1, db.getCount("Bills", "IsPosted = 1 and GUID = '" + bill + "'"));
        // the stock reports (MaterialsInventoryReport) now count its 2 Tea; the store row stays, as the pattern says
        assertEquals(2, value("select sum(BillItems.Qty) as Q from BillItems inner join Bills on Bills.GUID = BillItems.ParentGUID"
                + " where Bills.IsPosted = 1 and BillItems.MaterialGUID = '" + M1 + "'", "Q"), 0.001);
        assertEquals(100, db.getValueDouble("StoresInventory", "Qty", "MaterialGUID = '" + M1 + "' and StoreGUID = '" + STORE + "'", -1), 0.001);
    }

    @Test
    public void anOfferMadeOnTheOffersScreenDiscountsTheBillLine() throws Exception {
        OffersMaterials offers = Robolectric.buildActivity(OffersMaterials.class).setup().get();
        idle();
        offers.nameEdit.setText("Tea week");
        offers.typeSpinner.setIndex(1);
        offers.discountEdit2.setPrice(10);
        offers.materialsEdit2.setGUID(M1);
        idle();
        offers.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("OffersForm") > 0);
        assertEquals(1, db.getCount("OffersForm", "Type = 1 and MaterialGUID = '" + M1 + "'"));
        // Its sources are every visible sales pattern that moves stock, the sales pattern too.
        String offer = db.getValueGuid("OffersForm", "GUID", "Name = 'Tea week'");
        assertEquals(1, db.getCount("OffersFormSource", "ParentGUID = '" + offer + "' and PatternGUID = '" + SALES + "'"));

        // The screen has no dates or rate switch: the offer runs always, as an amount.
        SettingsActivity.isOffersDiscountBill = true;
        Bills bills = open(SALES, null);
        bills.editItemMaterial.setGUID(M1);
        idle();
        assertEquals(10, bills.editItemDisc.getDouble(), 0.001);
        assertEquals(0, bills.editItemDiscRate.getDouble(), 0.001);
        bills.editItemQty.setQty(2);
        bills.findViewById(R.id.buttonAddItems).performClick();
        idle();
        // A material without an offer gets no discount.
        bills.editItemMaterial.setGUID(M2);
        idle();
        assertEquals(0, bills.editItemDisc.getDouble(), 0.001);
        bills.editItemQty.setQty(1);
        bills.findViewById(R.id.buttonAddItems).performClick();
        idle();

        bills.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("BillItems") == 2);
        String line = "select Disc from BillItems where MaterialGUID = '";
        assertEquals(10, value(line + M1 + "'", "Disc"), 0.001);
        assertEquals(0, value(line + M2 + "'", "Disc"), 0.001);
    }

    @Test
    public void aQuantityOfferKeepsItsItemLinesAndOpensAgain() throws Exception {
        OffersMaterials offers = Robolectric.buildActivity(OffersMaterials.class).setup().get();
        idle();
        offers.nameEdit.setText("Tea and sugar");
        offers.typeSpinner.setIndex(0);
        offers.materialsEdit2.setGUID(M1);
        offers.qtyEdit2.setQty(3);
        offers.editItemMaterial.setGUID(M2);
        idle();
        offers.editItemQty.setQty(1);
        offers.findViewById(R.id.buttonAddItems).performClick();
        idle();
        offers.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("OffersFormItems") > 0);
        String offer = db.getValueGuid("OffersForm", "GUID", "Name = 'Tea and sugar'");
        assertEquals(1, db.getCount("OffersFormItems", "ParentGUID = '" + offer + "' and MaterialGUID = '" + M2 + "' and Qty = 1"));

        // On the offers screen as the dashboard opens it, Search lists the offer; picked, it shows with its line.
        OffersMaterials again = Robolectric.buildActivity(OffersMaterials.class).setup().get();
        idle();
        again.findViewById(R.id.imageGrid).performClick();
        CardTestSupport.pressRow(again.listView, 0);
        waitFor(() -> again.getItemsCount() == 1);
        assertEquals(offer, again.recordGuid);
        assertEquals(1, again.getItemsCount());
        assertEquals("Tea and sugar", again.nameEdit.getStr());
        assertEquals(3, again.qtyEdit2.getDouble(), 0.001);
    }

    @Test
    public void anInputBillRaisesTheStockAndOneWithoutItemsIsRefused() throws Exception {
        // No lines: the code's "no details" (shown through the main activity), nothing saved.
        AppHelper.activity = Robolectric.buildActivity(MainActivity.class).get();
        ShadowToast.reset();
        Bills empty = open(STORE_IN, null);
        empty.findViewById(R.id.butSave).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(AppHelper.getLang(R.string.meg_no_details), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getCount("Bills"));

        // The "Store in" pattern brings 5 of the material into its store.
        Bills bills = open(STORE_IN, null);
        addLine(bills, M1, 5);
        bills.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Bills") > 0);
        assertEquals(1, db.getCount("Bills", "BillsPatternsGUID = '" + STORE_IN + "'"));
        assertEquals(105, db.getValueDouble("StoresInventory", "Qty", "MaterialGUID = '" + M1 + "' and StoreGUID = '" + STORE + "'", -1), 0.001);
    }

    @Test
    public void trialModeAndAUserWithoutTheAddRightCannotSaveABill() throws Exception {
        // A clerk whose add right on the sales pattern is blocked.
        db.execSQL("insert into UserPower (GUID, Number, ParentGUID, KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID) values ('"
                + "CCCCCCCC-0000-4000-8000-000000000001', 1, '" + CLERK + "', '" + SALES + "', 1, 0, 1, 1, 1)");
        PosAppHelper.loadUserPermissions(false, CLERK, new ConfigData2());
        AppHelper.userGuid = CLERK;
        assertRefused(open(SALES, null), 0);

        // The same clerk with the right saves.
        db.execSQL("update UserPower set AddID = 1");
        PosAppHelper.loadUserPermissions(false, CLERK, new ConfigData2());
        Bills allowed = open(SALES, null);
        addLine(allowed, M1, 1);
        assertEquals(1, allowed.getDetailsCount());
        allowed.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Bills") > 0);
        assertEquals(1, db.getCount("Bills"));

        // Past the bills an unlicensed copy keeps, the login turns to the trial: the pattern may not be added to.
        CardTestSupport.trial();
        assertRefused(open(SALES, null), 1);
    }

    /** The screen takes no line, and its save adds no bill to those there are. */
    private void assertRefused(Bills screen, int bills) throws Exception {
        addLine(screen, M1, 1);
        assertEquals(0, screen.getDetailsCount());
        screen.findViewById(R.id.butSave).performClick();
        idle();
        Thread.sleep(300);
        idle();
        assertEquals(bills, db.getCount("Bills"));
    }

    @Test
    public void theBillMenusCopyIsSavedWithTheBillsCustomer() throws Exception {
        String account = "5A1E5A1E-0000-4000-8000-000000000002", customer = "5A1E5A1E-0000-4000-8000-000000000003";
        db.execSQL("insert into Accounts (Number, GUID, Code, Name, LatinName, IsView, Type, TypeBalance) values (9, '" + account + "', '9', 'Sami', 'Sami', 1, 0, 0)");
        db.execSQL("insert into Customers (GUID, Number, Code, Name, LatinName, AccountGUID, IsView) values ('" + customer + "', 3, '3', 'Sami', 'Sami', '" + account + "', 1)");
        AppHelper.activity = Robolectric.buildActivity(MainActivity.class).get();
        // a bill on account (pay type "futures") to the customer typed, saved
        Bills bills = open(SALES, null);
        bills.paymentSpinner.setSelection(1);
        bills.customersEdit.setText("Sami");
        addLine(bills, M1, 2);
        bills.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Bills") == 1);
        String bill = db.getValueGuid("Bills", "GUID", "");

        // opened again, the bill menu's "Copy form", saved: the copy is the customer's, on his account
        pressBillMenu(bill, R.string.copy_form).findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Bills") == 2);
        assertEquals(2, db.getCount("Bills", "CustGUID = '" + customer + "' and CustAccGUID = '" + account + "'"));
    }
}
