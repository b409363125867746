package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import acc.app.accapp.Bills;
import acc.app.accapp.CardMaterials;
import acc.app.accapp.HomeScreen;
import acc.app.accapp.PosSales;
import acc.app.accapp.PosSalesTest;
import acc.app.accapp.PrintingTest;
import acc.app.accapp.SettingMainTest;

import app.pos.AppHolder;
import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.MssqlStandIn;
import standin.NetworkPrinterStandIn;

/**
 * Prints on a connection to SQL Server (the stand-in), where the app takes a bill's print rows
 * from the server's procedures (proPosPrint, proBillPrint): a keypad POS bill and a sales invoice
 * preview their lines and totals and print on the network printer (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MssqlPrintsTest {
    private static final String PRINTER = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";

    private MssqlStandIn mssql;
    private NetworkPrinterStandIn printer;
    private MainActivity main;
    private ArbDbSQL server;

    /** On a new database of SQL Server: the printer at the stand-in, a material made on its card (Tea, 3). */
    @Before
    public void open() throws Exception {
        ArbGlobal.messageError = "";
        mssql = new MssqlStandIn("sa", "secret");
        main = ServerSyncTest.openSqlServer(mssql);
        server = AppHelper.getDb();
        printer = new NetworkPrinterStandIn(0, null);
        server.execSQL("update Printers set Company = 1, Model = 0, Contact = 1, Size = 2, Footer = 0, IsOpenDrawer = 0, IsBuzzer = 0,"
                + " Server = '127.0.0.1:" + printer.getPort() + "' where GUID = '" + PRINTER + "'");
        CardMaterials card = HomeScreen.show(HomeScreen.open(main, "Material"));
        card.nameEdit.setText("Tea");
        card.unitEdits[0].setText("Cup");
        card.barcodeEdits[0].setText("5001");
        card.priceEdits[0].setText("3");
        card.addImage.performClick();
        DatabaseDialogTest.waitFor("the material", () -> server.getCount("Materials", "Name = 'Tea'") == 1);
        SettingMainTest.pressAndSave(main, "isAllowNegativeStocks");
        ArbGlobal.messageError = "";
    }

    @After
    public void close() throws Exception {
        AppHolder.printManager.closeAll();
        printer.close();
        main.closeDB();
        mssql.close();
        ArbGlobal.messageError = "";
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
        Bills bills = HomeScreen.show(HomeScreen.open(main, "Sales"));
        PrintingTest.addLine(bills, server.getValueGuid("Materials", "GUID", "Name = 'Tea'"), 2);
        bills.findViewById(R.id.butPrint).performClick();
        previewedAndPrinted();
        assertFalse(ArbGlobal.messageError, ArbGlobal.messageError.contains("Acc144"));
    }
}
