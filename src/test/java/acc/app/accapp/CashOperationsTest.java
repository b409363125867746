package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import app.core.AccountTree;
import app.core.AppHelper;
import app.core.ConfigData2;
import app.core.DatabaseDialogTest;
import app.pos.AppHolder;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.NetworkPrinterStandIn;

/**
 * The cash screens on a database made by the app's schema, driven through their views: the fund
 * movement (a new line becomes an entry against the cash box, a removed one goes to the recycle
 * bin), the reconciliation of an account, the day's currency bulletin, and the merge of the
 * closed POS bills into one posted bill with its entry, whose cancelled items print.
 */
@RunWith(RobolectricTestRunner.class)
public class CashOperationsTest {
    private static final String EMPTY = "00000000-0000-0000-0000-000000000000";
    private static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    private static final String CASH = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
    private static final String CUSTOMERS = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    private static final String SALES = "F28C48FC-AEAE-4090-AF45-11F4574B11D7";
    private static final String POS_PATTERN = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
    private static final String MATERIAL = "7A1C2D3E-0000-4000-8000-000000000001";

    private ArbDbSQL db;

    @Before
    public void createDatabase() throws Exception {
        db = CardTestSupport.schemaDatabase("data");
        AppHelper.prepareCurrency();
        AppHelper.userGuid = ADMIN;
        AppHelper.isTrialMode = false;
        PosAppHelper.isAdmin = true;
        PosAppHelper.loadUserPermissions(true, ADMIN, new ConfigData2());
        // the main activity the app's messages and the merge's balance reload go through
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        AppHelper.activity = main;
        AppHolder.mainActivity = main;
        ArbGlobal.messageError = "";
    }

    @After
    public void closeDatabase() {
        db.close();
        AppHelper.mainDb = null;
    }

    /** Runs the main looper until the condition holds (the screens load and save on threads). */
    private static void await(Callable<Boolean> condition) throws Exception {
        try {
            DatabaseDialogTest.waitFor("the screen's thread", condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; errors logged: " + ArbGlobal.messageError);
        }
    }

    private static void ok() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fundMovementLineBecomesAnEntryAgainstTheCashBoxAndARemovedOneGoesToTheBin() throws Exception {
        MovementFund fund = Robolectric.buildActivity(MovementFund.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(CASH, fund.accountsEdit.getGUID());

        // A new line: 50 credited to the customers' account, so the cash box receives 50.
        fund.findViewById(R.id.buttonAdd).performClick();
        fund.adapter.accountsEdit.setGUID(CUSTOMERS);
        fund.adapter.creditEdit.setText("50");
        fund.adapter.dialog.findViewById(R.id.buttonOK).performClick();
        fund.findViewById(R.id.buttonSave).performClick();
        await(() -> db.getCount("EntryBondsItems") == 2);
        String entry = db.getValueGuid("EntryBonds", "GUID", "IsPosted = 1 and IsRecycleBin = 0");
        assertNotEquals(EMPTY, entry);
        assertEquals(50.0, AccountTree.getBalance(CASH, EMPTY, false), 1e-9);
        assertEquals(-50.0, AccountTree.getBalance(CUSTOMERS, EMPTY, false), 1e-9);

        // Listed again under the balance brought forward; its remove mark sends the entry to the bin.
        await(() -> fund.adapter.rowCount == 2 && entry.equals(fund.adapter.lines[1].categoryCode));
        fund.adapter.getView(1, null, fund.listView).findViewById(R.id.imageRemove).performClick();
        fund.findViewById(R.id.buttonSave).performClick();
        await(() -> db.getCount("EntryBonds", "GUID = '" + entry + "' and IsRecycleBin = 1") == 1);
        assertEquals(0.0, AccountTree.getBalance(CASH, EMPTY, false), 1e-9);
    }

    @Test
    public void reconciliationEntryIsRecordedAndListedBesideTheBookBalance() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReconciliationBalance.class).putExtra("AccountGUID", CASH);
        ReconciliationBalance screen = Robolectric.buildActivity(ReconciliationBalance.class, intent).setup().get();
        screen.debitEdit.setText("30");
        screen.notesEdit.setText("counted");
        screen.findViewById(R.id.buttonAdd).performClick();
        assertEquals(1, db.getCount("BalanceReconciliation", "AccountGUID = '" + CASH + "' and Debit = 30 and Notes = 'counted'"));
        await(() -> screen.adapter != null && screen.adapter.rowCount == 1);
        assertEquals(30.0, screen.adapter.rows[0].debit, 1e-9);
        // book 0 against 30 reconciled: 30 short
        assertTrue(screen.textBalance.getText().toString().endsWith("/ " + PosAppHelper.formatAmountWithSettings(30, false)
                + " (" + PosAppHelper.formatAmountWithSettings(-30, false) + ")"));
    }

    @Test
    public void currencyRateIsRecordedForTheDayAndShownAsTheDaysRate() throws Exception {
        String euro = "7A1C2D3E-0000-4000-8000-000000000002";
        db.execSQL("insert into Currency (Number, GUID, Code, Name, LatinName, CurrencyVal, IsDef, IsView) values (2, '" + euro
                + "', 'EUR', 'Euro', 'Euro', 0.9, 0, 1)");
        ExchangeCurrencies screen = Robolectric.buildActivity(ExchangeCurrencies.class).setup().get();
        assertEquals(1, screen.adapter.getCount());
        // no bulletin of the day yet: the card's rate, in red
        assertEquals(0.9, screen.adapter.rows[0].value, 1e-9);
        assertEquals(-65536, screen.adapter.rows[0].color);

        screen.listView.performItemClick(null, 0, 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("0.95");
        ok();
        assertEquals(1, db.getCount("CurrencyBulletin", "CurrencyGUID = '" + euro + "' and CurrencyVal = 0.95"));

        ExchangeCurrencies again = Robolectric.buildActivity(ExchangeCurrencies.class).setup().get();
        assertEquals(0.95, again.adapter.rows[0].value, 1e-9);
        assertEquals(-16777216, again.adapter.rows[0].color);
    }

    @Test
    public void closedPosBillsAreMergedIntoOnePostedBillWithItsEntry() throws Exception {
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView) values ('" + MATERIAL + "', 1, 'M1', 'Tea', 'Tea', 1)");
        posBill("7A1C2D3E-0000-4000-8000-000000000011", 2, 2, 2);
        posBill("7A1C2D3E-0000-4000-8000-000000000012", 2, 3, 2);
        // still open: not merged
        posBill("7A1C2D3E-0000-4000-8000-000000000013", 0, 1, 2);

        MigrateBilling screen = Robolectric.buildActivity(MigrateBilling.class).setup().get();
        screen.findViewById(R.id.buttonMigrate).performClick();
        ok();
        await(() -> db.getCount("Pos", "IsExport = 1") == 2);
        await(() -> db.getCount("Bills", "BillsPatternsGUID = '" + SALES + "' and IsPosted = 1") == 1);
        // the merge's thread ends (it makes the vouchers and keeps the merged bills after its commit)
        await(() -> screen.findViewById(R.id.buttonMigrate).isEnabled());

        String bill = db.getValueGuid("Bills", "GUID", "BillsPatternsGUID = '" + SALES + "'");
        assertEquals(5.0, db.getDoubleSQL("select sum(Qty) as Q from BillItems where ParentGUID = '" + bill + "'", "Q", 0), 1e-9);
        assertEquals(10.0, db.getValueDouble("Bills", "TotalNet", "GUID = '" + bill + "'", 0), 1e-9);
        assertNotEquals(EMPTY, db.getValueGuid("Bills", "EntryGUID", "GUID = '" + bill + "'"));
        assertEquals(2, db.getCount("Pos", "ExportGUID = '" + bill + "' and TaxID = 1"));
        assertEquals(1, db.getCount("Pos", "IsExport = 0"));

        // an item taken back on a merged bill (POS menu "Cancelling order"): "Canceled" prints the
        // cancelled items of the merge on the default printer
        db.execSQL("insert into PosItems (GUID, Number, ParentGUID, MaterialGUID, Unity, Qty, BonusQty, Price) values"
                + " ('7B1C2D3E-0000-4000-8000-000000000019', 2, '7A1C2D3E-0000-4000-8000-000000000011', '" + MATERIAL + "', 0, -1, 0, 2)");
        NetworkPrinterStandIn printer = new NetworkPrinterStandIn(0, null);
        AppHolder.printManager = new PrintManager2();
        AppHolder.current = AppHolder.mainActivity;
        try {
            PrintingTest.printOn(db, printer);
            screen.findViewById(R.id.buttonPrintCancel).performClick();
            await(() -> printer.received().length > 0);
        } finally {
            AppHolder.printManager.closeAll();
            printer.close();
        }
    }

    /** A POS bill (StateBill 2 closed, 0 open) of one line of the material at the price. */
    private void posBill(String guid, int state, double qty, double price) {
        db.execSQL("insert into Pos (GUID, Number, Date, PosPatternsGUID, StateBill, IsExport, IsRecycleBin, EditorGUID, Total, TotalNet)"
                + " values ('" + guid + "', 1, '2024-04-01 00:00:00', '" + POS_PATTERN + "', " + state + ", 0, 0, '" + ADMIN + "', "
                + qty * price + ", " + qty * price + ")");
        db.execSQL("insert into PosItems (GUID, Number, ParentGUID, MaterialGUID, Unity, Qty, BonusQty, Price) values ('"
                + guid.replace("7A1C2D3E", "7B1C2D3E") + "', 1, '" + guid + "', '" + MATERIAL + "', 0, " + qty + ", 0, " + price + ")");
    }
}
