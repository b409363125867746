package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.TextView;

import acc.app.accapp.Bills;
import acc.app.accapp.Bonds;
import acc.app.accapp.BondsPos;
import acc.app.accapp.BondsTest;
import acc.app.accapp.HomeScreen;
import acc.app.accapp.MigrateBilling;
import acc.app.accapp.PosSales;
import acc.app.accapp.PosSalesTest;
import acc.app.accapp.PrintingTest;
import acc.app.accapp.SettingMainTest;
import acc.app.accapp.SettingPOS;
import acc.app.accapp.SettingsActivity;

import app.pos.AppHolder;
import app.pos.ChartActivity;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MssqlStandIn;
import standin.NetworkPrinterStandIn;

/**
 * Prints on a connection to SQL Server (the stand-in stubs/standin/MssqlStandIn), whose rows the
 * app takes from the server's procedures: a receipt voucher (proBondPrint) and a journal entry
 * (proEntryPrint) preview their lines and totals, a keypad POS bill (proPosPrint) and a sales
 * invoice (proBillPrint) preview theirs and print, a POS receipt (proPosBondPrint) prints, the cash
 * box's balance (proGetBalanceAccount) shows, and the billing migration prints its reports
 * (proMigrateTaxPrint, proMigrateCancelPrint).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MssqlPrintsTest {
    private static final String CASH = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
    private static final String BANK = "35FEBB40-3C8C-4128-B25F-57DA55DB125A";
    private static final String CUSTOMERS = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";

    private MssqlStandIn mssql;
    private MainActivity main;
    private NetworkPrinterStandIn printer;
    private ArbDbSQL server;

    @Before
    public void openSqlServer() throws Exception {
        ArbGlobal.messageError = "";
        SettingsStore.isAppOffline = false;
        mssql = new MssqlStandIn("sa", "secret");
        main = ServerSyncTest.openSqlServer(mssql);
        server = AppHelper.getDb();
    }

    @After
    public void stop() throws Exception {
        SettingsActivity.isAccumulationMaterial = true;
        SettingsActivity.isAllowNegativeStocks = false;
        AppHolder.printManager.closeAll();
        if (printer != null)
            printer.close();
        main.closeDB();
        mssql.close();
    }

    /** The user's printer at the printer stand-in: thermal, network, 80 mm (the forms at 1.6 times). */
    private void printerStandIn() throws Exception {
        printer = new NetworkPrinterStandIn(0, null);
        PrintingTest.printOn(server, printer);
    }

    /** The material Tea made on its card; the settings let it sell what is not in stock. */
    private void tea() throws Exception {
        PrintingTest.tea(main, server);
        SettingMainTest.pressAndSave(main, "isAllowNegativeStocks");
        ArbGlobal.messageError = "";
    }

    /** The print menu's first row, "Preview", of the screen's saved document: its first page. */
    private static Bitmap preview(Bonds screen) throws Exception {
        screen.findViewById(R.id.buttonPrint).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHelper.getLangText(R.string.preview), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        return PrintingTest.page(PrintingTest.previewPages(), 0);
    }

    /** Some ink in the cell of the A4 form (595 wide, drawn 1.5 times) from its top and left. */
    private static boolean inked(Bitmap page, int top, int left, int width) {
        return PrintingTest.inked(page, top * 3 / 2, (top + 18) * 3 / 2, left * 3 / 2, (left + width) * 3 / 2);
    }

    @Test
    public void receiptVoucherPreviewsItsLineAndTheCashBoxShowsItsBalance() throws Exception {
        Bonds bonds = HomeScreen.show(HomeScreen.open(main, "Receipt"));
        BondsTest.addLine(bonds, CUSTOMERS, 0, 100);
        bonds.findViewById(R.id.buttonSave).performClick();
        DatabaseDialogTest.waitFor("the voucher", () -> AppHelper.mainDb.getCount("Bonds") == 1);

        // form BondSmart_a4: the line under the header (122) and the titles (22), credited 100;
        // the total under it
        Bitmap page = preview(bonds);
        assertFalse(inked(page, 144, 244, 107));
        assertTrue(inked(page, 144, 351, 107));
        assertTrue(inked(page, 170, 415, 150));

        // the sales chart's cash box, debited 100 by the receipt
        ChartActivity chart = HomeScreen.show(HomeScreen.open(main, "Sales chart"));
        TextView cash = chart.findViewById(R.id.textTotal);
        String shown = chart.getLang(R.string.cash) + ": " + PosAppHelper.formatAmountWithSettings(100, true);
        DatabaseDialogTest.waitFor("the balance", () -> shown.equals(cash.getText().toString()));
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("Acc1135") || ArbGlobal.messageError.contains("DB481"));
    }

    @Test
    public void journalEntryPreviewsItsLines() throws Exception {
        Bonds entry = HomeScreen.show(HomeScreen.open(main, "Entry bonds"));
        BondsTest.addLine(entry, BANK, 50, 0);
        BondsTest.addLine(entry, CASH, 0, 50);
        entry.findViewById(R.id.buttonSave).performClick();
        DatabaseDialogTest.waitFor("the entry", () -> AppHelper.mainDb.getCount("EntryBondsItems") == 2);

        // form EntryBonds_a4: the lines under the header (104) and the titles (22), the bank's
        // debit, the cash box's credit; the total under them
        Bitmap page = preview(entry);
        assertTrue(inked(page, 126, 244, 107));
        assertFalse(inked(page, 126, 351, 107));
        assertFalse(inked(page, 144, 244, 107));
        assertTrue(inked(page, 144, 351, 107));
        assertTrue(inked(page, 170, 415, 150));
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("Acc1136"));
    }

    @Test
    public void posReceiptPrintsOnTheNetworkPrinter() throws Exception {
        printerStandIn();
        BondsPos bond = HomeScreen.show(HomeScreen.open(main, "POS receipt"));
        bond.accountsEdit.setGUID(CUSTOMERS);
        bond.amountEdit.setText("40");
        bond.findViewById(R.id.buttonSave).performClick();
        DatabaseDialogTest.waitFor("the voucher", () -> AppHelper.mainDb.getCount("PosBonds") == 1);

        bond.findViewById(R.id.buttonPrint).performClick();
        DatabaseDialogTest.waitFor("the print", () -> printer.received().length > 0);
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("Acc1134"));
    }

    /**
     * On SQL Server: a keypad POS bill of two cups of tea (3 each) with one taken back,
     * merged on the billing migration with its print, then its cancelled items printed: both
     * reports come from the server's procedures (proMigrateTaxPrint, proMigrateCancelPrint).
     */
    @Test
    public void billingMigrationPrintsItsTaxReportAndItsCancelledItems() throws Exception {
        printerStandIn();
        tea();
        // the keypad POS's settings (its menu): cancelling allowed, each scan a line of its own
        PosSales sales = HomeScreen.show(HomeScreen.open(main, "Keypad POS"));
        PosSalesTest.menu(sales, R.string.acc_setting);
        SettingPOS pos = SettingMainTest.next(sales, SettingPOS.class);
        pos.findViewById(R.id.layoutPatternOptions).findViewWithTag("IsAllowCancel").performClick();
        SettingMainTest.control(pos, "isAccumulationMaterial").performClick();
        SettingMainTest.save(pos);
        // two cups, one taken back ("Cancelling order"); the print closes the bill
        sales = HomeScreen.show(HomeScreen.open(main, "Keypad POS"));
        PosSalesTest.scan(sales, "5001");
        PosSalesTest.scan(sales, "5001");
        PosSalesTest.menu(sales, R.string.cancelling_order);
        PosSalesTest.scan(sales, "5001");
        sales.findViewById(R.id.butPrint).performClick();
        DatabaseDialogTest.waitFor("the bill", () -> server.getCount("Pos", "StateBill = 2") == 1);
        ArbGlobal.messageError = "";

        // the merge with "Print" ticked prints the tax migration: the group's row and Tea's, each
        // 3 before VAT, no VAT, 3 after; the totals 3, 0, 3
        MigrateBilling billing = HomeScreen.show(HomeScreen.open(main, "Billing migration"));
        billing.findViewById(R.id.checkPrint).performClick();
        billing.findViewById(R.id.buttonMigrate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DatabaseDialogTest.waitFor("the tax migration", () -> printer.job(0, 0) != null);
        assertEquals(1, server.getCount("Pos", "IsExport = 1 and TaxID = 1"));
        // header 105, column titles 29, two rows of 29, totals 99, footer 42, the unlicensed copy's line 32
        PrintingTest.Receipt tax = new PrintingTest.Receipt(printer.job(0, 0));
        assertEquals(361, tax.rows.size());
        for (int top : new int[]{137, 166}) {
            assertTrue(tax.inked(top, top + 20, 6, 179));                                   // General, Tea
            assertTrue(tax.inked(top, top + 20, 250, 265) && !tax.inked(top, top + 20, 179, 250));   // 3
            assertFalse(tax.inked(top, top + 20, 265, 352));                                // no VAT
            assertTrue(tax.inked(top, top + 20, 425, 441) && !tax.inked(top, top + 20, 352, 425));   // 3
        }
        for (int top : new int[]{200, 229, 258})
            assertTrue(tax.inked(top, top + 20, 425, 441) && !tax.inked(top, top + 20, 230, 425));

        // "Canceled": the cancelled cup of the merged bill, bill 1, Tea, -1, by Admin
        billing.findViewById(R.id.buttonPrintCancel).performClick();
        DatabaseDialogTest.waitFor("the cancelled items", () -> printer.job(1, 0) != null);
        // header 48, column titles 29, one row of 29, totals 13, footer 42, the unlicensed copy's line 32
        PrintingTest.Receipt cancel = new PrintingTest.Receipt(printer.job(1, 0));
        assertEquals(189, cancel.rows.size());
        assertTrue(cancel.inked(77, 106, 6, 20) && !cancel.inked(77, 106, 20, 70));        // 1
        assertTrue(cancel.inked(77, 106, 70, 110) && !cancel.inked(77, 106, 110, 280));    // Tea
        assertTrue(cancel.inked(77, 106, 285, 307));                                      // -1
        assertTrue(cancel.inked(77, 106, 307, 360) && !cancel.inked(77, 106, 360, 441));   // Admin
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("Acc606") || ArbGlobal.messageError.contains("Acc1123"));
    }

    /** Whether some dot is printed in rows top..bottom between x left and right. */
    private interface Ink {
        boolean at(int top, int bottom, int left, int right);
    }

    /**
     * Form Pos1 or Bill1 at 1.6 times (as PrintingTest reads them): header 163 rows (the bill's
     * name, number, date, customer, user), column titles 28, the line 28 (material, quantity,
     * price, total), totals 128 (total, discount, VAT, net), footer 41, the unlicensed copy's line 32.
     */
    private static void showsItsLineAndTotals(int width, int height, Ink ink) {
        assertEquals(448, width);
        assertEquals(163 + 28 + 28 + 128 + 41 + 32, height);
        assertTrue(ink.at(0, 38, 0, 448));                      // the bill's name
        assertTrue(ink.at(41, 70, 141, 448));                   // its number
        int line = 163 + 28, totals = line + 28;
        assertTrue(ink.at(line, line + 28, 6, 190));            // Tea
        assertTrue(ink.at(line, line + 28, 344, 448));          // its total, 6
        assertTrue(ink.at(totals + 10, totals + 38, 230, 448)); // the total, 6
        assertTrue(ink.at(totals + 96, totals + 124, 230, 448)); // the net, 6
    }

    /** The preview shown: its page shows the line and the totals; its print button prints them. */
    private void previewedAndPrinted() throws Exception {
        DatabaseDialogTest.waitFor("the preview", () -> PrintingTest.shownPages().size() == 1);
        Bitmap page = PrintingTest.page(PrintingTest.shownPages().get(0), 0);
        showsItsLineAndTotals(page.getWidth(), page.getHeight(), (top, bottom, left, right) -> PrintingTest.inked(page, top, bottom, left, right));
        PrintingTest.shownPages().get(0).getRootView().findViewById(R.id.imagePrint).performClick();
        DatabaseDialogTest.waitFor("the print", () -> new PrintingTest.Receipt(printer.received()).cuts == 1);
        PrintingTest.Receipt paper = new PrintingTest.Receipt(printer.received());
        showsItsLineAndTotals(paper.width, paper.rows.size(), paper::inked);
    }

    @Test
    public void keypadPosBillPreviewsItsLinesAndTotalsAndPrints() throws Exception {
        printerStandIn();
        tea();
        PosSales sales = HomeScreen.show(HomeScreen.open(main, "Keypad POS"));
        PosSalesTest.scan(sales, "5001");
        PosSalesTest.scan(sales, "5001");
        // print, with the preview on: the bill saved, its page shown
        sales.findViewById(R.id.butPrint).performClick();
        previewedAndPrinted();
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("Acc1127"));
    }

    @Test
    public void salesInvoicePreviewsItsLinesAndTotalsAndPrints() throws Exception {
        printerStandIn();
        tea();
        Bills bills = HomeScreen.show(HomeScreen.open(main, "Sales"));
        PrintingTest.addLine(bills, server.getValueGuid("Materials", "GUID", "Name = 'Tea'"), 2);
        bills.findViewById(R.id.butPrint).performClick();
        previewedAndPrinted();
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("Acc144"));
    }
}
