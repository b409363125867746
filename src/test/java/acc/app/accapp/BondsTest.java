/*
 * Robolectric tests that drive the Bonds and EntryBonds screens the way a user does and then check
 * the database tables and AccountTree balances directly. Each test gets a fresh schema database
 * and a receipt pattern from createDatabase, and closeDatabase resets the static AppHelper state
 * they share. A test starts a screen with an intent, enters lines through the details adapter's
 * dialog and presses save. Because saving and loading run on other threads, the test then polls
 * the database or the screen while idling the main looper before it asserts.
 */
package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import app.core.AccountTree;
import app.core.AppHelper;
import app.pos.AppHolder;
import app.pos.BondDetailsAdapter;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The voucher and journal entry screens, started as the report opens them, on a database made by
 * the app's schema: a receipt voucher saves its posted entry with balanced lines and reads them
 * back; a journal entry is refused while unbalanced, then saved and posted; trial mode saves
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BondsTest {
    /**
     * Passed as the second argument of AccountTree.getBalance, and compared with EntryGUID and
     * recordGuid to tell whether a GUID was filled in.
     */
    private static final String EMPTY = "00000000-0000-0000-0000-000000000000";
    /**
     * The schema's cash account, which the receipt pattern fills in as the voucher's fund
     * (asserted when the screen opens).
     */
    private static final String CASH = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
    private static final String BANK = "35FEBB40-3C8C-4128-B25F-57DA55DB125A";
    private static final String CUSTOMERS = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    /**
     * Inserted by createDatabase for each test, so any test that starts Bonds with this pattern
     * depends on that insert.
     */
    private static final String RECEIPT = "6B1C2D3E-0000-4000-8000-000000000001";

    private ArbDbSQL db;

    @Before
    public void createDatabase() throws Exception {
        // A new schema database per test, so counts such as Number = 1 and getCount(...) == 0
        // start from empty tables.
        db = CardTestSupport.schemaDatabase("data");
        AppHelper.prepareCurrency();
        AppHelper.userGuid = AppHelper.defaultUserGuid;
        AppHelper.isTrialMode = false;
        // With the user as admin, permission checks don't stop a save. Only the trial test changes
        // this by calling CardTestSupport.trial.
        PosAppHelper.isAdmin = true;
        // A receipt pattern: its lines are credited, the voucher's fund debited.
        db.execSQL("insert into BondsPatterns (Number, GUID, Code, Name, LatinName, IsView, Type, IsFieldDebit, IsFieldCredit) values (1, '"
                + RECEIPT + "', '1', 'Receipt', 'Receipt', 1, 1, 0, 1)");
    }

    @After
    public void closeDatabase() {
        // isTrialMode is static and outlives the test, so it is cleared here or
        // trialModeSavesNoVoucher would block saving in later tests.
        AppHelper.isTrialMode = false;
        db.close();
        // The static field would otherwise keep the closed handle for the next test's setup.
        AppHelper.mainDb = null;
    }

    /**
     * setup() runs the screen's create, start and resume, and idling the looper then runs what
     * they posted. A null extra starts the screen with no pattern or record, as the journal entry
     * tests do.
     */
    private <T extends android.app.Activity> T start(Class<T> screen, String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extra != null)
            intent.putExtra(extra, value);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A new line edited in the details dialog as the user does: account, debit or credit, OK. */
    public static void addLine(Bonds screen, String account, double debit, double credit) {
        // The add button opens the details dialog on a new line, and fillSelectedLine fills and
        // confirms it.
        screen.findViewById(R.id.buttonAddDetails).performClick();
        fillSelectedLine(screen.detailsAdapter, account, debit, credit);
    }

    /**
     * Shows the dialog only if it is not already open, so the same code works right after the add
     * button. A zero debit or credit is not typed, so addLine(bonds, CUSTOMERS, 0, 100) sets only
     * the credit, as "100.0" from Double.toString.
     */
    private static void fillSelectedLine(BondDetailsAdapter adapter, String account, double debit, double credit) {
        if (!adapter.dialog.isShowing())
            adapter.showDetailsDialog();
        adapter.accountsEdit.setGUID(account);
        if (debit != 0)
            adapter.debitEdit.setText(Double.toString(debit));
        if (credit != 0)
            adapter.creditEdit.setText(Double.toString(credit));
        // OK writes the dialog's values into the selected line. Idling lets the totals it posts
        // catch up before the next line is added.
        adapter.dialog.findViewById(R.id.buttonOK).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits (at most 4 s) for what the loading or saving threads do. */
    private void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        // At most 200 rounds of 20 ms, about 4 s. It does not fail on timeout, so the caller's own
        // asserts report what went wrong.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the save thread and the reload after it. */
    private void waitFor(String table, String where, int count) throws Exception {
        // Polls the row count while the save thread runs. The extra 200 ms and idle let the
        // screen's reload after the save finish before the next step touches the screen.
        for (int i = 0; i < 200 && db.getCount(table, where) != count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // Fails here if the count never came.
        assertEquals(count, db.getCount(table, where));
    }

    @Test
    public void receiptVoucherSavesABalancedPostedEntryAndReadsItBack() throws Exception {
        // The pattern alone decides the fund: the voucher opens with CASH already set.
        Bonds bonds = start(Bonds.class, "PatternsGUID", RECEIPT);
        assertEquals(CASH, bonds.accountsEdit.getGUID());
        addLine(bonds, CUSTOMERS, 0, 100);
        bonds.notesEdit.setText("Receipt 1");
        bonds.findViewById(R.id.buttonSave).performClick();
        waitFor("Bonds", "BondsPatternsGUID = '" + RECEIPT + "'", 1);

        final String bondGuid = db.getValueGuid("Bonds", "GUID", "Number = 1");
        String entryGuid = db.getValueGuid("Bonds", "EntryGUID", "GUID = '" + bondGuid + "'");
        // The receipt screen writes its own journal entry on save, unlike EntryBonds, which saves
        // unposted.
        assertNotEquals(EMPTY, entryGuid);
        assertEquals(CASH, db.getValueGuid("Bonds", "AccountGUID", "GUID = '" + bondGuid + "'"));
        assertTrue(db.getValueBool("EntryBonds", "IsPosted", "GUID = '" + entryGuid + "'", false));
        assertEquals("Receipt 1", db.getValue("EntryBonds", "Notes", "GUID = '" + entryGuid + "'", ""));
        // The line and its counter line on the fund: debit and credit balance.
        assertEquals(2, db.getCount("EntryBondsItems", "ParentGUID = '" + entryGuid + "'"));
        String items = "from EntryBondsItems where ParentGUID = '" + entryGuid + "'";
        assertEquals(100.0, db.getDoubleSQL("select sum(Debit) as V " + items, "V", 0), 1e-9);
        assertEquals(100.0, db.getDoubleSQL("select sum(Credit) as V " + items, "V", 0), 1e-9);
        assertEquals(100.0, db.getDoubleSQL("select Credit as V " + items + " and AccountGUID = '" + CUSTOMERS + "'", "V", 0), 1e-9);
        assertEquals(100.0, db.getDoubleSQL("select Debit as V " + items + " and AccountGUID = '" + CASH + "'", "V", 0), 1e-9);
        // getBalance comes out as debit minus credit here: CASH has 100 debit and reads 100,
        // CUSTOMERS has 100 credit and reads -100.
        assertEquals(100.0, AccountTree.getBalance(CASH, EMPTY, false), 1e-9);
        assertEquals(-100.0, AccountTree.getBalance(CUSTOMERS, EMPTY, false), 1e-9);

        // Opened again by its GUID, the voucher shows its one line (the fund's line is the counter).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bonds.class);
        intent.putExtra("GUID", bondGuid);
        intent.putExtra("PatternsGUID", RECEIPT);
        final Bonds reopened = Robolectric.buildActivity(Bonds.class, intent).setup().get();
        // The screen loads its record on another thread, so both the GUID and the line count are
        // awaited before reading the adapter.
        waitUntil(() -> reopened.recordGuid.equals(bondGuid) && reopened.detailsAdapter.rowCount == 1);
        assertEquals(1, reopened.detailsAdapter.rowCount);
        // The reopened adapter holds only the typed line, with the customer account and its 100
        // credit, and not the fund's counter line.
        assertEquals(CUSTOMERS, reopened.detailsAdapter.lines[0].notes);
        assertEquals(100.0, reopened.detailsAdapter.lines[0].discount, 1e-9);
        assertEquals(100.0, reopened.detailsAdapter.totalCredit(), 1e-9);

        // Deleting sends the voucher and its entry to the recycle bin: the balance goes.
        reopened.deleteRecord();
        assertTrue(db.getValueBool("Bonds", "IsRecycleBin", "GUID = '" + bondGuid + "'", false));
        assertTrue(db.getValueBool("EntryBonds", "IsRecycleBin", "GUID = '" + entryGuid + "'", false));
        assertEquals(0.0, AccountTree.getBalance(CASH, EMPTY, false), 1e-9);
    }

    @Test
    public void journalEntryIsSavedOnlyBalancedThenPosted() throws Exception {
        EntryBonds entry = start(EntryBonds.class, null, null);
        // Debit 50 against credit 30 leaves the entry unbalanced by 20.
        addLine(entry, BANK, 50, 0);
        addLine(entry, CASH, 0, 30);
        entry.findViewById(R.id.buttonSave).performClick();
        // A refused save writes nothing to poll for, so a fixed 300 ms wait stands in before
        // checking that no row appeared.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, db.getCount("EntryBonds", ""));

        // The second line corrected to 50 balances the entry.
        entry.detailsAdapter.selectedIndex = 1;
        entry.detailsAdapter.showDetailsDialog();
        entry.detailsAdapter.creditEdit.setText("50");
        entry.detailsAdapter.dialog.findViewById(R.id.buttonOK).performClick();
        entry.findViewById(R.id.buttonSave).performClick();
        waitFor("EntryBonds", "", 1);

        final String entryGuid = db.getValueGuid("EntryBonds", "GUID", "Number = 1");
        // The default true means a missing row would also fail this check. An entry saved from
        // this screen starts unposted.
        assertFalse(db.getValueBool("EntryBonds", "IsPosted", "GUID = '" + entryGuid + "'", true));
        String items = "from EntryBondsItems where ParentGUID = '" + entryGuid + "'";
        assertEquals(2, db.getCount("EntryBondsItems", "ParentGUID = '" + entryGuid + "'"));
        assertEquals(50.0, db.getDoubleSQL("select sum(Debit) as V " + items, "V", 0), 1e-9);
        assertEquals(50.0, db.getDoubleSQL("select sum(Credit) as V " + items, "V", 0), 1e-9);
        // Unposted, it moves no balance; the menu's post does.
        assertEquals(0.0, AccountTree.getBalance(BANK, EMPTY, false), 1e-9);

        // the main activity, as the app leaves it, gives the menu its words
        AppHelper.activity = Robolectric.buildActivity(app.pos.MainActivity.class).get();
        // Opening the entry by GUID loads its two lines on another thread, and waitUntil holds
        // until both are in the adapter.
        final EntryBonds opened = start(EntryBonds.class, "GUID", entryGuid);
        waitUntil(() -> opened.recordGuid.equals(entryGuid) && opened.detailsAdapter.rowCount == 2);
        assertEquals(2, opened.detailsAdapter.rowCount);
        PosSalesTest.press(opened, opened.getString(R.string.acc_menu));
        CardTestSupport.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), AppHelper.getLangString(R.string.post));
        // Post is checked right after the tap, so it runs on the main thread. The bank balance
        // then moves from 0 to 50.
        assertTrue(db.getValueBool("EntryBonds", "IsPosted", "GUID = '" + entryGuid + "'", false));
        assertEquals(50.0, AccountTree.getBalance(BANK, EMPTY, false), 1e-9);

        // The menu's copy: a new entry of the same lines, saved beside the first.
        PosSalesTest.press(opened, opened.getString(R.string.acc_menu));
        // Copy keeps the lines on the screen under a new record, so saving adds a second entry and
        // leaves the first entry's two lines as they were.
        CardTestSupport.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), AppHelper.getLangString(R.string.copy_form));
        opened.findViewById(R.id.buttonSave).performClick();
        waitFor("EntryBonds", "", 2);
        String copy = db.getValueGuid("EntryBonds", "GUID", "GUID <> '" + entryGuid + "'");
        assertEquals(2, db.getCount("EntryBondsItems", "ParentGUID = '" + copy + "'"));
        assertEquals(50.0, db.getDoubleSQL("select sum(Debit) as V from EntryBondsItems where ParentGUID = '" + copy + "'", "V", 0), 1e-9);
        assertEquals(2, db.getCount("EntryBondsItems", "ParentGUID = '" + entryGuid + "'"));
    }

    @Test
    public void partOfAnAccountsNameListsTheMatchingAccountsToPick() throws Exception {
        String petty = "6B1C2D3E-0000-4000-8000-000000000002";
        // A second account whose name contains "cash", so the search has more than one match.
        db.execSQL("insert into Accounts (GUID, Number, Code, Name, LatinName, IsView, Type, TypeBalance) values ('" + petty
                + "', 91, '91', 'Petty cash', 'Petty cash', 1, 0, 0)");
        EntryBonds entry = start(EntryBonds.class, null, null);
        entry.findViewById(R.id.buttonAddDetails).performClick();
        // "cash" typed in the line's account, then Enter: the list shows both cash accounts
        entry.detailsAdapter.accountsEdit.setText("cash\n");
        ShadowLooper.idleMainLooper();
        android.view.View list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listArbSearch);
        assertEquals(2, ((app.core.DbRowAdapter) ((android.widget.ListView) list).getAdapter()).lastPosition);
        // Rows are captioned as number, dash and name, so tapping "91- Petty cash" picks the
        // account inserted above.
        CardTestSupport.tap(list, "91- Petty cash");
        assertEquals(petty, entry.detailsAdapter.accountsEdit.getGUID());
    }

    @Test
    public void trialModeSavesNoVoucher() throws Exception {
        CardTestSupport.trial();
        Bonds bonds = start(Bonds.class, "PatternsGUID", RECEIPT);
        addLine(bonds, CUSTOMERS, 0, 100);
        bonds.findViewById(R.id.buttonSave).performClick();
        // In trial mode the save writes nothing, so a fixed wait stands in before checking that
        // neither the voucher nor its entry was written.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, db.getCount("Bonds", ""));
        assertEquals(0, db.getCount("EntryBonds", ""));
    }

    @Test
    public void savedEntryPreviewsFromThePrintMenu() throws Exception {
        // The preview needs a print manager, the main activity and an application context, all of
        // them static fields set before the screen starts.
        AppHolder.printManager = new PrintManager2();
        AppHelper.activity = Robolectric.buildActivity(app.pos.MainActivity.class).get();
        AppHelper.appContext = RuntimeEnvironment.getApplication();
        final EntryBonds entry = start(EntryBonds.class, null, null);
        addLine(entry, BANK, 50, 0);
        addLine(entry, CASH, 0, 50);
        entry.findViewById(R.id.buttonSave).performClick();
        waitFor("EntryBonds", "", 1);

        // the screen has started a new entry; a long tap on print: the print menu, its row
        // "Preview" shows the page of the entry just saved
        entry.findViewById(R.id.buttonPrint).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHelper.getLangText(R.string.preview), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // One child in the preview means the saved entry rendered as one page.
        assertEquals(1, PrintingTest.previewPages().getChildCount());
    }

    @Test
    public void savedVoucherPreviewsFromThePrintMenu() throws Exception {
        AppHolder.printManager = new PrintManager2();
        AppHelper.activity = Robolectric.buildActivity(app.pos.MainActivity.class).get();
        AppHelper.appContext = RuntimeEnvironment.getApplication();
        Bonds bonds = start(Bonds.class, "PatternsGUID", RECEIPT);
        addLine(bonds, CUSTOMERS, 0, 100);
        bonds.findViewById(R.id.buttonSave).performClick();
        waitFor("Bonds", "", 1);

        // the screen has started a new voucher; the print menu's row "Preview": the saved one's page
        assertEquals(EMPTY, bonds.recordGuid);
        bonds.findViewById(R.id.buttonPrint).performLongClick();
        CardTestSupport.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), AppHelper.getLangText(R.string.preview));
        assertEquals(1, PrintingTest.previewPages().getChildCount());
    }
}
