/*
 * Drives the account and stock reports through Robolectric against a database built from the app's
 * schema, seeded before each test with two accounts and four entries. Each test starts a
 * FilterReport subclass with startReport, which lets the saved options load and then sets the
 * period. runReport clicks OK, takes the preview activity the report starts and waits for its grid
 * adapter. Assertions read the ReportGridAdapter's cells and rows, the footer lines under the
 * grid, the files the exports write, and the database after a restore from the recycle bin. The
 * static holders in AppHelper, AppHolder and PosAppHelper are set in createDatabase before any
 * screen is built.
 */
package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.ConfigData2;
import app.core.FileHelper;
import app.core.InvoiceData;
import app.pos.AppHolder;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbFile;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account reports as a user runs them: the report screen is started as the home screen or a
 * report row starts it, its fields are filled, OK opens the grid preview with the report's query,
 * and the grid runs on a database made by the app's schema (tables_mssql) with a few entries.
 * Then a row's drill-down and the exports to CSV and Excel, read back from the files; the
 * customer statement and the inventory of bills the program made (a statement row opens its
 * invoice); a period that ends before it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Fixed account GUIDs, so tests can compare them with a row's accountGuid and with the extras
     * of the intents a row starts.
     */
    private static final String CASH = "11111111-1111-1111-1111-111111111111";
    private static final String SALES = "22222222-2222-2222-2222-222222222222";
    /**
     * Entry GUIDs of the seeded entries; E3 is later reused as the entry of a deleted bill.
     */
    private static final String E1 = "AAAAAAAA-0000-0000-0000-000000000001";
    private static final String E2 = "AAAAAAAA-0000-0000-0000-000000000002";
    private static final String E3 = "AAAAAAAA-0000-0000-0000-000000000003";
    private static final String E4 = "AAAAAAAA-0000-0000-0000-000000000004";

    /**
     * Rebuilt by createDatabase before each test and closed by closeDatabase after it.
     */
    private ArbDbSQL db;
    /**
     * Shared by every call to line, so each EntryBondsItems row gets its own Number and GUID
     * suffix; JUnit makes a new instance per test, so the count starts again at 0 in each test.
     */
    private int itemNumber = 0;

    @Before
    public void createDatabase() {
        // Each test then adds its own rows to this database with plain SQL through execSQL.
        db = CardTestSupport.schemaDatabase("reports_test");
        // The main activity the app's strings, styles and messages go through.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // The statics are set before any report screen is built, because the screens built later
        // in each test are given no other context.
        AppHelper.mainActivity = main;
        AppHelper.activity = main;
        AppHolder.activity = main;
        AppHelper.appContext = RuntimeEnvironment.getApplication();
        AppHelper.context = RuntimeEnvironment.getApplication();
        PosAppHelper.appType = 1;
        // Permissions are loaded for the default user with a fresh ConfigData2 before any report
        // is started.
        PosAppHelper.loadUserPermissions(true, AppHelper.defaultUserGuid, new ConfigData2());

        // The code also gives the Number: "A1" becomes 1 and "A2" becomes 2 through substring(1).
        account(CASH, "A1", "Cash");
        account(SALES, "A2", "Sales");
        // Two sales in January, one refund in February, and a January entry in the recycle bin.
        entry(E1, 1, "2024-01-10 00:00:00", false, 100);
        entry(E2, 2, "2024-01-20 00:00:00", false, 50);
        entry(E3, 3, "2024-02-05 00:00:00", false, -30);
        // E4's 1000 would show up in any total that took it in; the January trial balance
        // expecting 150 rather than 1150 shows the recycle bin is left out.
        entry(E4, 4, "2024-01-15 00:00:00", true, 1000);
    }

    @After
    public void closeDatabase() {
        // mainDb is cleared so that nothing left in the static points at the closed database when
        // the next test starts.
        db.close();
        AppHelper.mainDb = null;
    }

    private void account(String guid, String code, String name) {
        // Values are joined into the SQL unescaped, so a code or name must not hold a quote;
        // Number is the code after its first character, e.g. "A31" gives 31.
        db.execSQL("insert into Accounts (GUID, Number, Code, Name, LatinName, IsView) values ('" + guid + "', "
                + code.substring(1) + ", '" + code + "', '" + name + "', '" + name + "', 1)");
    }

    /** An entry moving amount from Sales to Cash (a negative amount the other way). */
    private void entry(String guid, int number, String date, boolean recycled, double amount) {
        // The header is always inserted posted (IsPosted 1), with the bin flag from recycled and
        // Notes "Entry n".
        db.execSQL("insert into EntryBonds (GUID, Number, Date, DateTime, IsPosted, IsRecycleBin, Notes) values ('" + guid + "', "
                + number + ", '" + date + "', '" + date + "', 1, " + (recycled ? 1 : 0) + ", 'Entry " + number + "')");
        // Math.max splits the sign: 100 gives Cash debit 100 and Sales credit 100, while -30 gives
        // Cash credit 30 and Sales debit 30, so each entry balances.
        line(guid, CASH, date, Math.max(amount, 0), Math.max(-amount, 0));
        line(guid, SALES, date, Math.max(-amount, 0), Math.max(amount, 0));
    }

    private void line(String parent, String accountGuid, String date, double debit, double credit) {
        itemNumber++;
        // The GUID ends in the item number padded to 12 digits, e.g. item 3 ends in 000000000003,
        // which keeps it unique within a test.
        db.execSQL("insert into EntryBondsItems (GUID, Number, ParentGUID, AccountGUID, Date, Debit, Credit, Notes) values ('BBBBBBBB-0000-0000-0000-"
                + String.format("%012d", itemNumber) + "', " + itemNumber + ", '" + parent + "', '" + accountGuid + "', '" + date + "', "
                + debit + ", " + credit + ", 'Line " + itemNumber + "')");
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of idling the main looper and sleeping 20 ms, about five seconds in
        // all; the condition is tested right after each idle so results just posted count in that
        // round.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Lets the saved options load (a background thread) before the test fills the fields. */
    private static void settle() throws InterruptedException {
        // A fixed wait of 15 rounds of sleep and idle with no condition, so unlike await it never
        // fails; it suits both letting options load and checking that nothing happened.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends FilterReport> T startReport(Class<T> screen, Intent intent, String from, String to) throws Exception {
        // setup() runs the activity through create, start and resume, which begins loading the
        // saved options.
        T report = Robolectric.buildActivity(screen, intent).setup().get();
        // The dates are set only after the settle, so the options loading in the background do not
        // overwrite them.
        settle();
        // Dates are given as yyyy-MM-dd; the date fields add the time themselves, as the
        // saved-options test reads back.
        report.startDateEdit.setDate(from);
        report.endDateEdit.setDate(to);
        return report;
    }

    /** OK on the report screen; returns the preview it starts, with the grid loaded. */
    static ReportPreview runReport(FilterReport report) throws Exception {
        report.findViewById(R.id.arb_db_buttonOK).performClick();
        // peek leaves the intent queued; the following get removes it, so a second runReport on
        // the same report waits for the next start only.
        await(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent intent = shadowOf(report).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends ReportPreview> screen = (Class<? extends ReportPreview>) Class.forName(intent.getComponent().getClassName());
        ReportPreview preview = Robolectric.buildActivity(screen, intent).setup().get();
        // The grid counts as loaded once the list view exists and has an adapter, which the
        // preview sets from a background load.
        await(() -> preview.listView != null && preview.listView.getAdapter() != null);
        return preview;
    }

    private static int rowOf(ReportGridAdapter grid, int column, String text) {
        // cells is indexed [column][row]; only the first rowCount rows are searched and the first
        // match wins.
        for (int row = 0; row < grid.rowCount; row++) {
            if (text.equals(grid.cells[column][row])) return row;
        }
        throw new AssertionError("no row " + text);
    }

    static double cell(ReportGridAdapter grid, String column, int row) {
        // The column is found by its name through SummaryPreview.findColumn, so tests don't depend
        // on column order; the text is parsed with ArbConvert.StrToDouble.
        return ArbConvert.StrToDouble(grid.cells[SummaryPreview.findColumn(grid, column)][row]);
    }

    /** The number after "label: " in a footer line. */
    private static double footer(ReportPreview preview, String label) {
        for (String line : preview.getRowTexts()) {
            // The first line starting with the label and a colon wins; the text after the colon,
            // e.g. after "Debit:" in a "Debit: 150" line, is what StrToDouble parses.
            if (line.startsWith(label + ":")) return ArbConvert.StrToDouble(line.substring(label.length() + 1));
        }
        throw new AssertionError("no footer " + label);
    }

    @Test
    public void trialBalanceTotalsThePostedEntriesOfThePeriod() throws Exception {
        // Only January, so E3 of February falls outside the period.
        TrialBalanceReport report = startReport(TrialBalanceReport.class, new Intent(), "2024-01-01", "2024-01-31");
        ReportPreview preview = runReport(report);
        ReportGridAdapter grid = preview.gridAdapter;

        // The trial balance opens the SummaryPreview subclass rather than the plain ReportPreview.
        assertEquals(SummaryPreview.class, preview.getClass());
        // E1 and E2 of January; E3 is in February, E4 in the recycle bin.
        assertEquals(2, grid.rowCount);
        // Column 0 holds the account code and column 1 the name.
        int cash = rowOf(grid, 0, "A1");
        int sales = rowOf(grid, 0, "A2");
        assertEquals("Cash", grid.cells[1][cash]);
        // Cash debit is E1's 100 plus E2's 50; Balance is debit minus credit, so Sales ends at 0
        // minus 150.
        assertEquals(150.0, cell(grid, "Debit", cash), 1e-9);
        assertEquals(0.0, cell(grid, "Credit", cash), 1e-9);
        assertEquals(150.0, cell(grid, "Balance", cash), 1e-9);
        assertEquals(150.0, cell(grid, "Credit", sales), 1e-9);
        assertEquals(-150.0, cell(grid, "Balance", sales), 1e-9);
        // The row keeps its account GUID, which the drill-down to the ledger uses.
        assertEquals(CASH, grid.rows[cash].accountGuid);

        // Footer lines under the grid: debit equals credit, the balances cancel out.
        assertEquals(150.0, footer(preview, preview.getLang(R.string.debit)), 1e-9);
        assertEquals(150.0, footer(preview, preview.getLang(R.string.credit)), 1e-9);
        assertEquals(0.0, footer(preview, preview.getLang(R.string.balance)), 1e-9);
        // The three footer lines are debit, credit and balance.
        assertEquals(3, ((LinearLayout) preview.findViewById(R.id.layoutTotal)).getChildCount());

        // The account narrows it to that account.
        report.accountsEdit.setGUID(SALES);
        // The same report screen runs again; the first preview's intent was already taken, so the
        // wait sees only the new one.
        preview = runReport(report);
        assertEquals(1, preview.gridAdapter.rowCount);
        assertEquals("A2", preview.gridAdapter.cells[0][0]);
    }

    @Test
    public void anAccountPickedTakesInItsSubAccountsAtEveryDepth() throws Exception {
        String parent = "33333333-0000-0000-0000-000000000001";
        String child = "33333333-0000-0000-0000-000000000002";
        String grandchild = "33333333-0000-0000-0000-000000000003";
        // A three-level tree: Assets over Bank over Current account, linked by ParentGUID after
        // the inserts.
        account(parent, "A3", "Assets");
        account(child, "A31", "Bank");
        account(grandchild, "A311", "Current account");
        db.execSQL("update Accounts set ParentGUID = '" + parent + "' where GUID = '" + child + "'");
        db.execSQL("update Accounts set ParentGUID = '" + child + "' where GUID = '" + grandchild + "'");
        // A January deposit of 70 posted to the grandchild account.
        String deposit = "AAAAAAAA-0000-0000-0000-000000000005";
        db.execSQL("insert into EntryBonds (GUID, Number, Date, DateTime, IsPosted, IsRecycleBin, Notes) values ('" + deposit
                + "', 5, '2024-01-25 00:00:00', '2024-01-25 00:00:00', 1, 0, 'Entry 5')");
        // The grandchild is debited 70 and Sales, which is outside the tree, is credited 70.
        line(deposit, grandchild, "2024-01-25 00:00:00", 70, 0);
        line(deposit, SALES, "2024-01-25 00:00:00", 0, 70);

        // The top account typed in the account field, then Enter: its grandchild's line is in.
        TrialBalanceReport report = startReport(TrialBalanceReport.class, new Intent(), "2024-01-01", "2024-01-31");
        // The code is typed with Enter, and the idle lets the field resolve it to the account's
        // GUID, checked on the next lines.
        report.accountsEdit.setText("A3\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(parent, report.accountsEdit.getGUID());
        ReportGridAdapter grid = runReport(report).gridAdapter;
        int row = rowOf(grid, 0, "A311");
        // One row: in the picked tree only the grandchild has a line, and Sales' credit of 70 is
        // not taken in.
        assertEquals(1, grid.rowCount);
        assertEquals(70.0, cell(grid, "Debit", row), 1e-9);
        assertEquals(70.0, cell(grid, "Balance", row), 1e-9);
    }

    @Test
    public void ledgerOfAnAccountRunsItsBalanceFromBeforeThePeriod() throws Exception {
        // From 15 January to 29 February: E1 of 10 January falls before the period, and E4 of 15
        // January falls inside it but is in the bin.
        LedgerReport report = startReport(LedgerReport.class, new Intent(), "2024-01-15", "2024-02-29");
        // No account: nothing opens.
        report.findViewById(R.id.arb_db_buttonOK).performClick();
        // settle instead of await, since nothing is expected to start; assertNull then finds no
        // queued intent.
        settle();
        assertNull(shadowOf(report).getNextStartedActivity());

        report.accountsEdit.setGUID(CASH);
        ReportPreview preview = runReport(report);
        ReportGridAdapter grid = preview.gridAdapter;

        // E2 (+50) and E3 (-30) of the period, after E1's 100 before it.
        assertEquals(2, grid.rowCount);
        assertEquals("2", grid.cells[1][0]);
        assertEquals(50.0, cell(grid, "Debit", 0), 1e-9);
        assertEquals(150.0, cell(grid, "Balance", 0), 1e-9);
        assertEquals(30.0, cell(grid, "Credit", 1), 1e-9);
        assertEquals(120.0, cell(grid, "Balance", 1), 1e-9);
        // bondGuid is the entry GUID that the row's entry action opens.
        assertEquals(E2, grid.rows[0].bondGuid);
        assertEquals(120.0, footer(preview, preview.getLang(R.string.balance)), 1e-9);
        // The preview title carries the start of the period.
        assertTrue(preview.getTitleText().contains("2024-01-15"));
    }

    @Test
    public void aRowOpensItsEntryAndTheLedgerOfItsAccount() throws Exception {
        LedgerReport ledger = startReport(LedgerReport.class, new Intent(), "2024-01-01", "2024-01-31");
        ledger.accountsEdit.setGUID(CASH);
        ReportPreview preview = runReport(ledger);
        ReportGridAdapter grid = preview.gridAdapter;

        // The first tap selects the row, the second opens its actions.
        preview.listView.performItemClick(null, 1, 1);
        preview.listView.performItemClick(null, 1, 1);
        assertTrue(grid.progressDialog.isShowing());
        // The entry action starts EntryBonds with the row's entry GUID as the GUID extra.
        grid.progressDialog.findViewById(R.id.butEntryBonds).performClick();
        Intent document = shadowOf(preview).getNextStartedActivity();
        assertEquals("acc.app.accapp.EntryBonds", document.getComponent().getClassName());
        assertEquals(E2, document.getStringExtra("GUID"));

        // A trial balance row opens the ledger of its account, which starts on that account.
        TrialBalanceReport report = startReport(TrialBalanceReport.class, new Intent(), "2024-01-01", "2024-01-31");
        ReportPreview balance = runReport(report);
        int sales = rowOf(balance.gridAdapter, 0, "A2");
        // The same two taps on the Sales row of the trial balance, then its ledger action.
        balance.listView.performItemClick(null, sales, sales);
        balance.listView.performItemClick(null, sales, sales);
        balance.gridAdapter.progressDialog.findViewById(R.id.butLedgerReport).performClick();
        Intent next = shadowOf(balance).getNextStartedActivity();
        assertEquals(LedgerReport.class.getName(), next.getComponent().getClassName());
        // The account goes to the ledger as the AccountGUID extra.
        assertEquals(SALES, next.getStringExtra("AccountGUID"));
        LedgerReport opened = Robolectric.buildActivity(LedgerReport.class, next).setup().get();
        // The ledger fills its account field from that extra in the background, so the test waits
        // rather than reading it at once.
        await(() -> SALES.equals(opened.accountsEdit.getGUID()));
    }

    @Test
    public void exportsWriteTheGridToCsvAndExcel() throws Exception {
        TrialBalanceReport report = startReport(TrialBalanceReport.class, new Intent(), "2024-01-01", "2024-01-31");
        ReportPreview preview = runReport(report);
        // The file path is the app dir, "files" and the report title as ArbFile.correctFileTitle
        // returns it, under FileHelper.getBaseDir() and with .csv or .xls added.
        String path = AppPaths.getAppDir() + "files" + File.separator + ArbFile.correctFileTitle(preview.typeReport);

        // The file is read right after the click, so the test expects the write to end within the
        // click.
        preview.findViewById(R.id.imageCSV).performClick();
        File csv = new File(FileHelper.getBaseDir(), path + ".csv");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The expected header is the texts of the first two column headings (text00 and text01)
        // joined with commas, found by view name.
        String header = ((TextView) preview.findViewById(ArbFile.getLayoutID(preview, "text00"))).getText() + ","
                + ((TextView) preview.findViewById(ArbFile.getLayoutID(preview, "text01"))).getText() + ",";
        // The first CSV line is the report title.
        assertTrue(lines.get(0).startsWith(preview.typeReport));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(header)));
        // split with -1 keeps empty trailing fields, so the indexes stay fixed: 1 name, 2 debit, 4
        // balance.
        String[] cash = lines.stream().filter(l -> l.startsWith("A1,")).findFirst().get().split(",", -1);
        assertEquals("Cash", cash[1]);
        assertEquals(150.0, ArbConvert.StrToDouble(cash[2]), 1e-9);
        assertEquals(150.0, ArbConvert.StrToDouble(cash[4]), 1e-9);
        // The footer lines are written into the CSV as well.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(preview.getLang(R.string.debit) + ":")));

        preview.findViewById(R.id.imageExcel).performClick();
        // The .xls file is read back with jxl.
        Workbook book = Workbook.getWorkbook(new File(FileHelper.getBaseDir(), path + ".xls"));
        try {
            Sheet sheet = book.getSheet(0);
            // Cell (0, 0) holds the report title.
            assertEquals(preview.typeReport, sheet.getCell(0, 0).getContents());
            int row = -1;
            // The scan keeps the last row whose first cell is A2.
            for (int r = 0; r < sheet.getRows(); r++) {
                if (sheet.getCell(0, r).getContents().equals("A2")) row = r;
            }
            assertTrue(row > 0);
            // The code heading sits two rows above the Sales row, which ties the header's place to
            // the data rows.
            assertEquals(preview.getLang(R.string.code), sheet.getCell(0, row - 2).getContents());
            assertEquals("Sales", sheet.getCell(1, row).getContents());
            // As in the CSV, column 3 is credit and column 4 balance.
            assertEquals(150.0, ArbConvert.StrToDouble(sheet.getCell(3, row).getContents()), 1e-9);
            assertEquals(-150.0, ArbConvert.StrToDouble(sheet.getCell(4, row).getContents()), 1e-9);
        } finally {
            // Closed in finally so the workbook is released even when an assert fails.
            book.close();
        }
    }

    @Test
    public void aDeletedBillComesBackFromTheRecycleBinWithItsEntryAndStock() throws Exception {
        String sales = "F28C48FC-AEAE-4090-AF45-11F4574B11D7";
        String bill = "CCCCCCCC-0000-0000-0000-000000000001";
        String material = "DDDDDDDD-0000-0000-0000-000000000001";
        String store = "42E60A23-3964-4611-B721-D43E472BE292";
        // The stock of 10 already counts the 5 the delete gave back, as the comment below says.
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, Qty) values ('" + material + "', 1, 'M1', 'Tea', 'Tea', 10)");
        // E3 goes to the bin to act as the deleted bill's entry.
        db.execSQL("update EntryBonds set IsRecycleBin = 1 where GUID = '" + E3 + "'");
        // A sales bill of 5 deleted on 2024-03-01: the delete gave the 5 back to stock (10).
        db.execSQL("insert into Bills (GUID, Number, Date, ModifiedDate, BillsPatternsGUID, StoreGUID, EntryGUID, TotalNet, IsPosted, IsRecycleBin, Notes)"
                + " values ('" + bill + "', 7, '2024-02-28 00:00:00', '2024-03-01 10:00:00', '" + sales + "', '" + store + "', '" + E3 + "', 75, 1, 1, 'deleted')");
        // One line of 5 at 15, which matches the bill's TotalNet of 75.
        db.execSQL("insert into BillItems (GUID, Number, ParentGUID, MaterialGUID, StoreGUID, Qty, BonusQty, Price)"
                + " values ('EEEEEEEE-0000-0000-0000-000000000001', 1, '" + bill + "', '" + material + "', '" + store + "', 5, 0, 15)");

        // The bill's Date of 28 February lies before the March period and only its ModifiedDate
        // lies inside, yet it is the one row listed.
        RecycleBinReport report = startReport(RecycleBinReport.class, new Intent(), "2024-03-01", "2024-03-31");
        ReportPreview preview = runReport(report);
        ReportGridAdapter grid = preview.gridAdapter;
        assertEquals(ReportPreview.class, preview.getClass());
        assertEquals(1, grid.rowCount);
        // Column 1 holds the bill number, and the row keeps the bill's GUID for the restore
        // action.
        assertEquals("7", grid.cells[1][0]);
        assertEquals(bill, grid.rows[0].billRecoverGuid);

        preview.listView.performItemClick(null, 0, 0);
        preview.listView.performItemClick(null, 0, 0);
        // The restore asks for confirmation; the alert's positive button confirms it and the idle
        // lets the result run.
        grid.progressDialog.findViewById(R.id.butRecycleBinBill).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the restore: no bill is left in the bin, E3 is out of it too, and the 5 leave
        // stock again, 10 minus 5.
        assertEquals(0, db.getCount("Bills", "IsRecycleBin = 1"));
        assertEquals(0, db.getCount("EntryBonds", "GUID = '" + E3 + "' and IsRecycleBin = 1"));
        assertEquals(5.0, db.getValueDouble("Materials", "Qty", "GUID = '" + material + "'", 0), 1e-9);
        // This test inserted no StoresInventory row, so the -5 read here is written by the
        // restore.
        assertEquals(-5.0, db.getValueDouble("StoresInventory", "Qty", "MaterialGUID = '" + material + "'", 0), 1e-9);
        // The report runs again: the bin is empty.
        await(() -> preview.gridAdapter != grid && preview.gridAdapter.rowCount == 0);
    }

    @Test
    public void aSalesBillDeletedOnItsScreenComesBackFromTheBinWithItsEntryInTheLedger() throws Exception {
        // The account whose balance the sale moves, read through AccountTree.getBalance.
        String box = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
        // The sales pattern's default bill account is pointed at SALES before the invoice is
        // saved.
        db.execSQL("update BillsPatterns set DefBillAccGUID = '" + SALES + "' where GUID = '" + PrintingTest.SALES + "'");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, Consumer, Qty) values ('" + PrintingTest.APPLE + "', 1, 'A1', 'Apple', 'Apple', 1, 2.5, 10)");
        // The store holds the 10 apples before the sale.
        db.execSQL("insert into StoresInventory (GUID, Number, MaterialGUID, StoreGUID, Qty) values ('BBBBBBBB-0000-4000-8000-000000000001', 1, '"
                + PrintingTest.APPLE + "', '42E60A23-3964-4611-B721-D43E472BE292', 10)");
        // The fiscal year is set wide so that whatever date the invoice takes lies inside it.
        app.core.AppSettings.fiscalYearStart = "2000-01-01";
        app.core.AppSettings.fiscalYearEnd = "2100-12-31";
        // a sales bill of 4 apples saved with its entry: the box holds 10, then the bill deleted
        Bills bills = PrintingTest.openInvoice();
        PrintingTest.addLine(bills, PrintingTest.APPLE, 4);
        bills.findViewById(R.id.butSave).performClick();
        // 10 matches 4 apples at the material's Consumer of 2.5.
        CardTestSupport.waitFor(() -> app.core.AccountTree.getBalance(box, CardTestSupport.EMPTY, false) == 10);
        bills.findViewById(R.id.imageDelete).performClick();
        CardTestSupport.confirm();
        // The delete moves the bill to the bin and its entry goes with it, so the balance drops
        // back to 0.
        CardTestSupport.waitFor(() -> db.getCount("Bills", "IsRecycleBin = 1") == 1);
        assertEquals(0, app.core.AccountTree.getBalance(box, CardTestSupport.EMPTY, false), 1e-9);

        // the recycle bin's row restored: the bill and its entry are back in the ledger
        ReportPreview preview = runReport(startReport(RecycleBinReport.class, new Intent(), "2000-01-01", "2100-12-31"));
        CardTestSupport.pressRow(preview.listView, 0);
        CardTestSupport.pressRow(preview.listView, 0);
        preview.gridAdapter.progressDialog.findViewById(R.id.butRecycleBinBill).performClick();
        CardTestSupport.confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getCount("Bills", "IsRecycleBin = 1"));
        // After the restore the entry is back and the balance is 10 again.
        assertEquals(10, app.core.AccountTree.getBalance(box, CardTestSupport.EMPTY, false), 1e-9);
    }

    @Test
    public void columnsAndFieldsAreTheSavedOptionsOfTheReport() throws Exception {
        TrialBalanceReport report = startReport(TrialBalanceReport.class, new Intent(), "2024-01-01", "2024-01-31");
        report.accountsEdit.setGUID(CASH);
        // Credit unticked: the grid leaves it out, and the choice is kept for the report.
        report.getCheckBoxPart("Credit", report.getLang(R.string.credit)).setChecked(false);
        ReportPreview preview = runReport(report);
        // layout0N is column N: Debit (02) stays shown and Credit (03) is hidden, with text02
        // holding the debit heading.
        assertEquals(android.view.View.VISIBLE, preview.findViewById(ArbFile.getLayoutID(preview, "layout02")).getVisibility());
        assertEquals(android.view.View.GONE, preview.findViewById(ArbFile.getLayoutID(preview, "layout03")).getVisibility());
        assertEquals(report.getLang(R.string.debit), ((TextView) preview.findViewById(ArbFile.getLayoutID(preview, "text02"))).getText().toString());

        // The save button keeps the fields; the next start of the report comes back with them.
        report.findViewById(R.id.imageSave).performClick();
        settle();
        TrialBalanceReport again = Robolectric.buildActivity(TrialBalanceReport.class, new Intent()).setup().get();
        // The saved account loads in the background, so the test waits for it before reading the
        // other fields.
        await(() -> CASH.equals(again.accountsEdit.getGUID()));
        // The dates come back with their times: the start at midnight, and the end from getDateEnd
        // at 23:59:59.
        assertEquals("2024-01-01 00:00:00", again.startDateEdit.getDate());
        assertEquals("2024-01-31 23:59:59", again.endDateEdit.getDateEnd());
        assertTrue(!again.getCheckBoxPart("Credit", again.getLang(R.string.credit)).isChecked());
        assertTrue(again.getCheckBoxPart("Debit", again.getLang(R.string.debit)).isChecked());
    }

    @Test
    public void stockReportsCountPostedBillsAndPosLines() throws Exception {
        String material = "DDDDDDDD-0000-0000-0000-000000000002";
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName) values ('" + material + "', 1, 'M1', 'Tea', 'Tea')");
        // Two posted bills under different patterns, 10 on 5 January and 3 on 20 January, with the
        // 3 counted as going out.
        stockBill("CCCCCCCC-0000-0000-0000-000000000011", "8DC7CE8C-5277-5CD9-B2DD-89FD4D713CF2", "2024-01-05 00:00:00", material, 10);
        stockBill("CCCCCCCC-0000-0000-0000-000000000012", "F28C48FC-AEAE-4090-AF45-11F4574B11D7", "2024-01-20 00:00:00", material, 3);
        // A POS sale not yet exported as a bill.
        db.execSQL("insert into Pos (GUID, Number, Date, PosPatternsGUID, IsExport, IsRecycleBin) values"
                + " ('CCCCCCCC-0000-0000-0000-000000000013', 4, '2024-01-25 00:00:00', '8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2', 0, 0)");
        db.execSQL("insert into PosItems (GUID, Number, ParentGUID, MaterialGUID, Qty, BonusQty, Price) values"
                + " ('EEEEEEEE-0000-0000-0000-000000000013', 1, 'CCCCCCCC-0000-0000-0000-000000000013', '" + material + "', 2, 0, 5)");

        MaterialsInventoryReport inventory = startReport(MaterialsInventoryReport.class, new Intent(), "2024-01-01", "2024-01-31");
        ReportPreview stock = runReport(inventory);
        int row = rowOf(stock.gridAdapter, 0, "M1");
        // 10 in, 3 sold on the bill and 2 on POS leave 5.
        assertEquals(5.0, cell(stock.gridAdapter, "Qty", row), 1e-9);
        assertEquals(material, stock.gridAdapter.rows[row].materialGuid);

        // Opened from the inventory row, the movement starts on its material.
        Intent intent = new Intent();
        // The MaterialGUID extra is how the inventory row hands its material to the movement
        // report.
        intent.putExtra("MaterialGUID", material);
        ArticleMovementReport movement = startReport(ArticleMovementReport.class, intent, "2024-01-10", "2024-01-31");
        await(() -> material.equals(movement.materialsEdit.getGUID()));
        ReportPreview lines = runReport(movement);
        ReportGridAdapter grid = lines.gridAdapter;
        // From 10 January the bill of 10 lies before the period and opens the balance: 10 minus 3
        // leaves 7, minus the POS 2 leaves 5.
        assertEquals(2, grid.rowCount);
        assertEquals(3.0, cell(grid, "QtyOut", 0), 1e-9);
        assertEquals(7.0, cell(grid, "Balance", 0), 1e-9);
        assertEquals(5.0, cell(grid, "Balance", 1), 1e-9);
        assertEquals("CCCCCCCC-0000-0000-0000-000000000012", grid.rows[0].posGuid);
        assertEquals("CCCCCCCC-0000-0000-0000-000000000013", grid.rows[1].billGuid);
    }

    @Test
    public void soldItemsOfTheCheckedPosSourceShowTheirUnitPriceAndTotals() throws Exception {
        String material = "DDDDDDDD-0000-0000-0000-000000000003";
        String bill = "CCCCCCCC-0000-0000-0000-000000000021";
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName) values ('" + material + "', 2, 'M2', 'Cake', 'Cake')");
        db.execSQL("insert into Pos (GUID, Number, Date, PosPatternsGUID, IsRecycleBin) values"
                + " ('" + bill + "', 5, '2024-01-25 00:00:00', '8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2', 0)");
        // Quantity 4 with TotalFinal 30, from which the unit price is worked out.
        db.execSQL("insert into PosItems (GUID, Number, ParentGUID, MaterialGUID, Qty, TotalFinal) values"
                + " ('EEEEEEEE-0000-0000-0000-000000000021', 1, '" + bill + "', '" + material + "', 4, 30)");

        // the home screen's part opens the report, its POS source shown checked
        PosItemsReport report = startReport(PosItemsReport.class, new Intent().putExtra("isPos", false), "2024-01-01", "2024-01-31");
        assertTrue(((CheckBox) SettingMainTest.findButton(report.getWindow().getDecorView(), "POS")).isChecked());
        ReportPreview preview = runReport(report);
        // This report opens the PartsPreview subclass.
        assertTrue(preview instanceof PartsPreview);
        ReportGridAdapter grid = preview.gridAdapter;
        assertEquals(1, grid.rowCount);
        // the code goes before the name (isShowCode)
        assertEquals("M2-Cake", grid.cells[4][0]);
        // Unit price is TotalFinal over quantity: 30 / 4 = 7.5.
        assertEquals(7.5, ArbConvert.StrToDouble(grid.cells[6][0]), 1e-9);
        assertEquals(material, grid.rows[0].materialGuid);
        assertEquals(bill, grid.rows[0].billGuid);
        // The footer labels here come from AppHelper.getText rather than the preview's getLang.
        assertEquals(30.0, footer(preview, AppHelper.getText(R.string.total)), 1e-9);
        assertEquals(4.0, footer(preview, AppHelper.getText(R.string.qty)), 1e-9);
    }

    @Test
    public void customerStatementAndInventoryOfBillsTheProgramMadeAndTheRowOpensTheInvoice() throws Exception {
        String customer = "CCCCCCCC-0000-0000-0000-000000000021";
        String account = "CCCCCCCC-0000-0000-0000-000000000022";
        String material = "DDDDDDDD-0000-0000-0000-000000000021";
        String store = "42E60A23-3964-4611-B721-D43E472BE292";
        String sales = "F28C48FC-AEAE-4090-AF45-11F4574B11D7";
        String bill = "CCCCCCCC-0000-0000-0000-000000000023";
        // Sets up the default currency whose GUID both createBill calls pass.
        AppHelper.prepareCurrency();
        account(account, "A3", "Sami");
        // The customer is linked to its own account, which the statement reads.
        db.execSQL("insert into Customers (GUID, Number, Code, Name, LatinName, AccountGUID, IsView) values ('" + customer + "', 3, '3', 'Sami', 'Sami', '"
                + account + "', 1)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName) values ('" + material + "', 1, 'M1', 'Tea', 'Tea')");
        db.execSQL("update BillsPatterns set DefBillAccGUID = '" + SALES + "' where GUID = '" + sales + "'");
        // 10 come in on a Store in bill; the customer buys 2 at 10 on a sales bill with its entry.
        new PosAppHelper().createBill("CCCCCCCC-0000-0000-0000-000000000024", false, false, -1, false, SettingsActivity.patternsStoreIn,
                "2024-03-02", "2024-03-02 09:00:00", "", 0, FilterReport.EMPTY_GUID, FilterReport.EMPTY_GUID, store, 0, 0, 0, 0, 0, 0, 0,
                false, FilterReport.EMPTY_GUID, AppHelper.defaultCurrency.guid, new InvoiceData[]{line(material, 10, 5)}, true);
        // 2 at 10 give the 20 that the statement shows as debit and as balance.
        new PosAppHelper().createBill(bill, true, false, -1, false, sales, "2024-03-10", "2024-03-10 10:00:00", "", 0, customer, account, store,
                20, 20, 0, 0, 0, 0, 0, false, FilterReport.EMPTY_GUID, AppHelper.defaultCurrency.guid, new InvoiceData[]{line(material, 2, 10)}, true);

        CustomerAccountStatementReport statement = startReport(CustomerAccountStatementReport.class, new Intent(), "2024-03-01", "2024-03-31");
        statement.customersEdit.setGUID(customer);
        ReportPreview preview = runReport(statement);
        ReportGridAdapter grid = preview.gridAdapter;
        assertEquals(1, grid.rowCount);
        assertEquals(20.0, cell(grid, "Debit", 0), 1e-9);
        assertEquals(20.0, footer(preview, preview.getLang(R.string.balance)), 1e-9);
        // The row's entry is the bill's: it opens the invoice.
        preview.listView.performItemClick(null, 0, 0);
        preview.listView.performItemClick(null, 0, 0);
        grid.progressDialog.findViewById(R.id.butEntryBonds).performClick();
        Intent invoice = shadowOf(preview).getNextStartedActivity();
        assertEquals(Bills.class.getName(), invoice.getComponent().getClassName());
        assertEquals(bill, invoice.getStringExtra("GUID"));
        // The invoice is opened on the bill's GUID and on the pattern it was made with.
        assertEquals(sales, invoice.getStringExtra("PatternsGUID"));

        ReportPreview stock = runReport(startReport(MaterialsInventoryReport.class, new Intent(), "2024-03-01", "2024-03-31"));
        // 10 in on the Store in bill less 2 sold leave 8, and the footer sums the single row.
        assertEquals(8.0, cell(stock.gridAdapter, "Qty", rowOf(stock.gridAdapter, 0, "M1")), 1e-9);
        assertEquals(8.0, footer(stock, stock.getLang(R.string.qty)), 1e-9);
    }

    /**
     * Builds one invoice line for createBill; unity 0 is set explicitly on each line.
     */
    private static InvoiceData line(String material, double qty, double price) {
        InvoiceData line = new InvoiceData();
        line.materialGuid = material;
        line.qty = qty;
        line.price = price;
        line.unity = 0;
        return line;
    }

    @Test
    public void aPeriodEndingBeforeItStartsOpensAnEmptyGridThatCannotBeExported() throws Exception {
        // The start date comes after the end date.
        ReportPreview preview = runReport(startReport(TrialBalanceReport.class, new Intent(), "2024-01-31", "2024-01-01"));
        assertEquals(0, preview.gridAdapter.rowCount);
        // The export buttons turn disabled in the background, so the test waits on the CSV one
        // before checking Excel.
        await(() -> !preview.findViewById(R.id.imageCSV).isEnabled());
        assertTrue(!preview.findViewById(R.id.imageExcel).isEnabled());
        // With no rows the debit footer is still shown, at 0.
        assertEquals(0.0, footer(preview, preview.getLang(R.string.debit)), 1e-9);
    }

    private void stockBill(String guid, String pattern, String date, String material, double qty) {
        // Every stock bill gets Number 1 and is posted and out of the bin, in the same fixed
        // store.
        db.execSQL("insert into Bills (GUID, Number, Date, BillsPatternsGUID, StoreGUID, IsPosted, IsRecycleBin) values ('" + guid + "', 1, '"
                + date + "', '" + pattern + "', '42E60A23-3964-4611-B721-D43E472BE292', 1, 0)");
        // The item GUID is the bill's with its CCCCCCCC prefix swapped for EEEEEEEE, one line at
        // price 5.
        db.execSQL("insert into BillItems (GUID, Number, ParentGUID, MaterialGUID, StoreGUID, Qty, BonusQty, Price) values ('"
                + guid.replace("CCCCCCCC", "EEEEEEEE") + "', 1, '" + guid + "', '" + material + "', '42E60A23-3964-4611-B721-D43E472BE292', " + qty + ", 0, 5)");
    }
}
