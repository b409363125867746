package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;

import app.core.AppHelper;
import app.core.AppSettings;
import app.core.ConfigData2;
import app.core.DatabaseDialogTest;
import app.core.FileHelper;
import app.currency.Canvas2;
import app.pos.AppHolder;
import app.pos.BillPrinter2;
import app.pos.MainActivity;
import app.pos.PosAppHelper;
import app.pos.PrinterListAdapter;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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

import standin.NetworkPrinterStandIn;

/**
 * Printing with the default print forms (assets/reports): a POS bill saved on the keypad POS goes
 * to the network receipt printer of its pattern (stubs/standin/NetworkPrinterStandIn on a port of this machine) as an ESC/POS image of
 * the bill, with the cash drawer's pulse; a touch POS order's lines go as a kitchen ticket to the
 * printer of their part (an item's name and a cancelled line's notes each in one line), and a paid touch POS bill to the receipt printer; the printers' status
 * prints a test page on every printer; an invoice renders to A4 pages and to a PDF of as many
 * pages; a barcode label renders through its preview; an unlicensed copy previews instead of
 * printing, with a line of its own, and prints five times a day at most.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPdfDocument.class)
public class PrintingTest {
    static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    static final String PATTERN = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
    static final String PRINTER = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
    static final String SALES = "F28C48FC-AEAE-4090-AF45-11F4574B11D7";
    static final String APPLE = "33333333-0000-0000-0000-000000000001";
    static final String BREAD = "33333333-0000-0000-0000-000000000002";
    static final String GROUP = "44444444-0000-0000-0000-000000000001";
    static final String KITCHEN = "55555555-0000-0000-0000-000000000001";

    ArbDbSQL db;
    NetworkPrinterStandIn printer;
    MainActivity main;

    @Before
    public void openDatabase() throws Exception {
        db = CardTestSupport.schemaDatabase("printing_test");
        AppHelper.prepareCurrency();
        main = Robolectric.buildActivity(MainActivity.class).get();
        AppHolder.mainActivity = main;
        AppHolder.screen = main;
        AppHolder.current = main;
        AppHolder.activity = main;
        AppHelper.activity = main;
        AppHelper.appContext = RuntimeEnvironment.getApplication();
        AppHolder.printManager = new PrintManager2();
        AppSettings.fiscalYearStart = "2000-01-01";
        AppSettings.fiscalYearEnd = "2100-12-31";
        AppSettings.defaultLevelQ2 = 1;
        PosAppHelper.appType = 1;
        PosAppHelper.loadUserPermissions(true, ADMIN, new ConfigData2());
        AppHelper.userGuid = ADMIN;
        AppHelper.isTrialMode = false;
        SettingsActivity.isAllowNegativeStocks = true;
        // printing goes straight to the printer, without a preview
        SettingsActivity.isPrintBill = true;
        SettingsActivity.isPrintPreview = false;
        ArbGlobal.messageError = "";
        db.execSQL("update PosPatterns set Type = 1, IsShowPrint = 1 where GUID = '" + PATTERN + "'");
        db.execSQL("insert into Groups (GUID, Number, Code, Name, LatinName, IsView, IsViewPos) values ('" + GROUP + "', 1, 'G', 'Fruit', 'Fruit', 1, 1)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Barcode, Unity, Consumer,"
                + " DefUnit, IncQty, Type) values ('" + APPLE + "', 1, 'A1', 'Apple', 'Apple', 1, 1, '" + GROUP + "', '1001', 'Piece', 2.5, 0, 1, 0)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Barcode, Unity, Consumer,"
                + " DefUnit, IncQty, Type) values ('" + BREAD + "', 2, 'B1', 'Bread', 'Bread', 1, 1, '" + GROUP + "', '2001', 'Piece', 4, 0, 1, 0)");
        printer = new NetworkPrinterStandIn(0, null);
        printOn(db, printer);
    }

    /**
     * The default printer (the pattern's): a thermal printer (company 1) on the network (contact
     * 1), paper 80 mm (size 2: the forms are drawn 1.6 times their size), at the stand-in's port.
     */
    public static void printOn(ArbDbSQL db, NetworkPrinterStandIn printer) {
        db.execSQL("update Printers set Company = 1, Model = 0, Contact = 1, Size = 2, Footer = 0, IsOpenDrawer = 0, IsBuzzer = 0,"
                + " Server = '127.0.0.1:" + printer.getPort() + "' where GUID = '" + PRINTER + "'");
    }

    @After
    public void closeDatabase() throws Exception {
        AppHolder.printManager.closeAll();
        printer.close();
        PosAppHelper.appType = 1;
        SettingsActivity.isPrintPreview = true;
        SettingsActivity.isShowOpenDrawer = false;
        SettingsActivity.isPrintOrdersDepartments = false;
        AppSettings.defaultLevelQ2 = 3;
        db.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.call()) {
                idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The sales invoice screen, opened as the dashboard opens it. */
    static Bills openInvoice() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bills.class);
        intent.putExtra("PatternsGUID", SALES);
        Bills bills = Robolectric.buildActivity(Bills.class, intent).setup().get();
        idle();
        return bills;
    }

    /** A line of the invoice: its material and quantity, then the add button. */
    public static void addLine(Bills bills, String material, double qty) {
        bills.editItemMaterial.setGUID(material);
        idle();
        bills.editItemQty.setQty(qty);
        bills.findViewById(R.id.buttonAddItems).performClick();
        idle();
    }

    /** How many previews (ReportPreview2's dialog) are open. */
    static long previews() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof app.core.ArabicAlignDialog && d.isShowing()).count();
    }

    /** The paper of everything the printer was sent, over as many connections as it opened. */
    Receipt receipt() {
        return new Receipt(printer.received());
    }

    /**
     * The paper an ESC/POS job prints: the rows of its raster images (GS v 0) and paper feeds
     * (ESC J) one after another, its cuts (ESC i) and drawer pulses (ESC p).
     */
    public static final class Receipt {
        public final List<boolean[]> rows = new ArrayList<boolean[]>();
        public int width;
        public int cuts;
        int drawers;

        /** A job still arriving is read up to its last whole command. */
        public Receipt(byte[] b) {
            int i = 0;
            while (i + 1 < b.length) {
                if (b[i] == 29 && b[i + 1] == 118) {
                    if (i + 8 > b.length)
                        break;
                    int w = (b[i + 4] & 255) + 256 * (b[i + 5] & 255);
                    int h = (b[i + 6] & 255) + 256 * (b[i + 7] & 255);
                    if (i + 8 + w * h > b.length)
                        break;
                    i += 8;
                    width = Math.max(width, w * 8);
                    for (int r = 0; r < h; r++) {
                        boolean[] row = new boolean[w * 8];
                        for (int x = 0; x < w * 8; x++)
                            row[x] = (b[i + x / 8] & (128 >> (x % 8))) != 0;
                        rows.add(row);
                        i += w;
                    }
                } else if (b[i] == 27 && b[i + 1] == 74) {
                    if (i + 3 > b.length)
                        break;
                    for (int r = 0; r < (b[i + 2] & 255); r++)
                        rows.add(new boolean[0]);
                    i += 3;
                } else if (b[i] == 27 && b[i + 1] == 105) {
                    cuts++;
                    i += 2;
                } else if (b[i] == 27 && b[i + 1] == 112) {
                    if (i + 5 > b.length)
                        break;
                    drawers++;                                        // ESC p m t1 t2: the drawer pulse
                    i += 5;
                } else {
                    throw new AssertionError("not ESC/POS at byte " + i);
                }
            }
        }

        /** Some dot printed in rows top..bottom between x left and right. */
        public boolean inked(int top, int bottom, int left, int right) {
            for (int y = top; y < bottom && y < rows.size(); y++)
                for (int x = left; x < right && x < rows.get(y).length; x++)
                    if (rows.get(y)[x])
                        return true;
            return false;
        }
    }

    /** Some pixel of the area is clearly darker than the paper. */
    public static boolean inked(Bitmap bitmap, int top, int bottom, int left, int right) {
        for (int y = top; y < bottom && y < bitmap.getHeight(); y++)
            for (int x = left; x < right && x < bitmap.getWidth(); x++)
                if (Color.red(bitmap.getPixel(x, y)) < 128)
                    return true;
        return false;
    }

    /** The page preview (ReportPreview2) once its pages are shown. */
    public static ViewGroup previewPages() throws Exception {
        final ViewGroup[] pages = new ViewGroup[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                ViewGroup layout = (ViewGroup) dialog.findViewById(R.id.layoutPreview);
                if (layout != null && layout.getChildCount() > 0) {
                    pages[0] = layout;
                    return true;
                }
            }
            return false;
        });
        return pages[0];
    }

    public static Bitmap page(ViewGroup pages, int index) {
        return ((BitmapDrawable) ((ImageView) pages.getChildAt(index)).getDrawable()).getBitmap();
    }

    PosSales sellAppleAndThreeBread() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosSales.class);
        intent.putExtra("PatternsGUID", PATTERN);
        PosSales sales = Robolectric.buildActivity(PosSales.class, intent).setup().get();
        idle();
        for (String code : new String[]{"A1", "B1", "B1", "B1"}) {
            sales.barcodeEdit.setText(code);
            sales.barcodeEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            idle();
        }
        return sales;
    }

    /** The pattern's printer as a user sets it in the printer card: thermal, network, the stand-in's address, open drawer. */
    void definePrinterInCard() throws Exception {
        final CardPrinters card = Robolectric.buildActivity(CardPrinters.class, new Intent().putExtra("GUID", PRINTER)).setup().get();
        waitFor(() -> card.nameEdit.getStr().equals("Printer"));
        card.companySpinner.setIndex(1);
        card.contactSpinner.setIndex(1);
        card.sizeSpinner.setIndex(2);
        card.ipEdit.setText("127.0.0.1:" + printer.getPort());
        card.drawerCheck.setChecked(true);
        card.modifiedImage.performClick();
        waitFor(() -> db.getCount("Printers", "GUID = '" + PRINTER + "' and IsOpenDrawer = 1") == 1);
    }

    @Test
    public void posBillPrintsOnTheNetworkPrinterOfItsPatternAndOpensTheDrawer() throws Exception {
        definePrinterInCard();
        SettingsActivity.isShowOpenDrawer = true;
        PosSales sales = sellAppleAndThreeBread();
        assertEquals(2, sales.itemsAdapter.getItemsCount());

        // the print menu (a long tap on print), its row "Preview": the bill saved and its page shown
        sales.findViewById(R.id.butPrint).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.preview), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        assertEquals(1, previewPages().getChildCount());
        assertEquals(1, db.getCount("Pos", "PosPatternsGUID = '" + PATTERN + "'"));
        assertEquals(0, printer.received().length);

        // the saved bill opened again, its print button: the bill printed, the drawer pulse before it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosSales.class);
        intent.putExtra("PatternsGUID", PATTERN);
        intent.putExtra("GUID", db.getValueGuid("Pos", "GUID", "PosPatternsGUID = '" + PATTERN + "'"));
        final PosSales stored = Robolectric.buildActivity(PosSales.class, intent).setup().get();
        waitFor(() -> stored.itemsAdapter.getItemsCount() == 2);
        stored.findViewById(R.id.butPrint).performClick();
        waitFor(() -> receipt().cuts == 1);
        assertEquals(1, receipt().drawers);

        // Form Pos1 at 1.6 times: 448 dots wide; header 163 rows (title, number, date, customer,
        // user), column titles 28, one row of 28 per line, totals 128, footer 41, the unlicensed copy's line 32
        Receipt paper = receipt();
        assertEquals(448, paper.width);
        assertEquals(163 + 28 + 2 * 28 + 128 + 41 + 32, paper.rows.size());
        assertTrue(paper.inked(paper.rows.size() - 32, paper.rows.size(), 0, 448));
        assertTrue(paper.inked(0, 38, 0, 448));                       // the pattern's name
        for (int line = 0; line < 2; line++) {
            int top = 163 + 28 + 28 * line;
            assertTrue(paper.inked(top, top + 28, 6, 190));           // the material
            assertTrue(paper.inked(top, top + 28, 330, 448));         // its total
        }
        int net = 163 + 28 + 2 * 28 + (int) (60 * 1.6);
        assertTrue(paper.inked(net, net + 28, 6, 230));               // "Net"
        assertTrue(paper.inked(net, net + 28, 230, 448));             // 14.5

        // the open-drawer button: one more pulse, nothing printed
        ((ViewGroup) stored.findViewById(R.id.layoutOpenStairs)).getChildAt(0).performClick();
        waitFor(() -> receipt().drawers == 2);
        assertEquals(1, receipt().cuts);
    }

    @Test
    public void invoicePrintButtonSavesTheInvoiceAndPrintsIt() throws Exception {
        final Bills bills = openInvoice();
        addLine(bills, APPLE, 2);
        bills.findViewById(R.id.butPrint).performClick();
        waitFor(() -> receipt().cuts == 1);
        assertEquals(1, db.getCount("Bills", "BillsPatternsGUID = '" + SALES + "'"));
        assertTrue(receipt().rows.size() > 100);
    }

    @Test
    public void transferSaveAndPrintButtonSavesTheTransferAndPrintsIt() throws Exception {
        String store = "66666666-0000-0000-0000-000000000002";
        String pattern = "66666666-0000-0000-0000-000000000001";
        db.execSQL("insert into Stores (Number, GUID, Code, Name, LatinName, IsView) values (2, '" + store + "', '2', 'Shop', 'Shop', 1)");
        db.execSQL("insert into TransferPatterns (Number, GUID, Code, Name, LatinName, IsView) values (1, '" + pattern + "', '1', 'Transfer', 'Transfer', 1)");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransferOperation.class);
        intent.putExtra("PatternsGUID", pattern);
        TransferOperation transfer = Robolectric.buildActivity(TransferOperation.class, intent).setup().get();
        idle();
        transfer.storeFromEdit.setGUID("42E60A23-3964-4611-B721-D43E472BE292");
        transfer.storeToEdit.setGUID(store);
        transfer.materialsEdit.setGUID(APPLE);
        transfer.qtyEdit.setText("3");
        transfer.findViewById(R.id.buttonAdd).performClick();
        transfer.findViewById(R.id.buttonSavePrint).performClick();
        waitFor(() -> receipt().cuts == 1);
        assertEquals(1, db.getCount("TransferOperation", "TransferPatternsGUID = '" + pattern + "'"));
        assertTrue(receipt().rows.size() > 100);
    }

    @Test
    public void invoicePreviewShowsItsPageAndSharesItAsAPdf() throws Exception {
        SettingsActivity.isPrintPreview = true;
        final Bills bills = openInvoice();
        addLine(bills, APPLE, 2);
        // the print button saves the invoice and, with the preview setting, shows its page
        bills.findViewById(R.id.butPrint).performClick();
        ViewGroup pages = previewPages();
        assertEquals(1, pages.getChildCount());
        assertEquals(1, db.getCount("Bills", "BillsPatternsGUID = '" + SALES + "'"));

        // share: the page written to a PDF and offered in the share chooser; WhatsApp: the PDF opened
        // (FileProvider keeps the folders of the test that shared first; each test has its own)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        pages.getRootView().findViewById(R.id.imageShare).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(1, ShadowPdfDocument.pages.size());
        pages.getRootView().findViewById(R.id.imageWhatsapp).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("application/pdf", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
        assertEquals(0, printer.received().length);
    }

    @Test
    public void invoicesPrintFormIsEditedSavedAndResetFromThePrintMenu() throws Exception {
        final Bills bills = openInvoice();
        // the print menu's "printing forms" row: the invoice's form as text
        bills.findViewById(R.id.butPrint).performLongClick();
        CardTestSupport.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), AppHelper.getLangText(R.string.printing_forms));
        StylePrint style = Robolectric.buildActivity(StylePrint.class, shadowOf(bills).getNextStartedActivity()).setup().get();
        String shipped = style.formEdit.getText().toString();
        assertTrue(shipped.length() > 100);
        File copy = style.getFormFile();
        assertFalse(copy.exists());

        // saved: the user's copy, which printing then reads; reset: the shipped form again
        style.formEdit.setText(shipped + "\n");
        style.findViewById(R.id.buttonSave).performClick();
        assertEquals(shipped + "\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        style.findViewById(R.id.buttonClearAll).performClick();
        assertFalse(copy.exists());
        assertEquals(shipped, style.formEdit.getText().toString());
    }

    @Test
    public void aFormEditedThroughPrintingFormsShowsInTheNextPreview() throws Exception {
        // the printer of a new database: a page printer, so the invoice prints its A4 form
        db.execSQL("update Printers set Company = 0, Contact = 0, Size = 0, Server = '' where GUID = '" + PRINTER + "'");
        final Bills bills = openInvoice();
        addLine(bills, APPLE, 2);
        bills.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Bills", "BillsPatternsGUID = '" + SALES + "'") == 1);
        // the print menu's "printing forms": the page made 600 high (842 shipped), saved
        bills.findViewById(R.id.butPrint).performLongClick();
        CardTestSupport.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), AppHelper.getLangText(R.string.printing_forms));
        StylePrint style = Robolectric.buildActivity(StylePrint.class, shadowOf(bills).getNextStartedActivity()).setup().get();
        style.formEdit.setText(style.formEdit.getText().toString().replaceFirst("Height=\"842\"", "Height=\"600\""));
        style.findViewById(R.id.buttonSave).performClick();
        // the print menu's "Preview": the page of the edited form, 600 at 1.5
        bills.findViewById(R.id.butPrint).performLongClick();
        CardTestSupport.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), AppHelper.getLangText(R.string.preview));
        assertEquals(900, page(previewPages(), 0).getHeight());
    }

    @Test
    public void invoiceOfFortyLinesRendersOnTwoA4PagesAndAsATwoPagePdf() throws Exception {
        final Bills bills = openInvoice();
        for (int i = 0; i < 40; i++) {
            addLine(bills, i % 2 == 0 ? APPLE : BREAD, i + 1);
        }
        assertEquals(40, bills.getDetailsCount());
        bills.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Bills", "BillsPatternsGUID = '" + SALES + "'") == 1);
        final String bill = db.getValueGuid("Bills", "GUID", "BillsPatternsGUID = '" + SALES + "'");

        // Form Bill1_a4 at 1.5 times: 892 x 1263; the first page holds the header and 36 lines,
        // the second the other 4 and the totals; each page's foot (30 taller) the unlicensed copy's line
        Bitmap[] pages = new BillPrinter2(bill, false, -1, 0, false, false, false).renderDefault();
        assertNotNull(pages);
        assertEquals(2, pages.length);
        assertEquals(892, pages[0].getWidth());
        assertEquals(1263, pages[0].getHeight());
        int rows = 183 + 33;
        assertTrue(inked(pages[0], 0, 45, 300, 600));                  // the title
        assertTrue(inked(pages[0], 60, 170, 45, 300));                 // number, date...
        assertTrue(inked(pages[0], rows + 35 * 27, rows + 36 * 27, 45, 400));   // line 36
        assertFalse(inked(pages[0], rows + 36 * 27 + 2, 1263 - 70, 0, 892));
        assertTrue(inked(pages[0], 1263 - 30, 1263, 45, 400));         // the unlicensed copy's line
        assertTrue(inked(pages[1], 0, 33, 45, 400));                   // the column titles again
        assertTrue(inked(pages[1], 33 + 3 * 27, 33 + 4 * 27, 45, 400));         // line 40
        assertTrue(inked(pages[1], 33 + 4 * 27, 33 + 4 * 27 + 123, 440, 848));  // the totals
        assertFalse(inked(pages[1], 33 + 4 * 27 + 125, 1263 - 70, 0, 892));
        assertTrue(inked(pages[1], 1263 - 30, 1263, 45, 400));         // the unlicensed copy's line

        BillPrinter2 pdf = new BillPrinter2(bill, false, -1, 0, false, false, false);
        pdf.context = bills;
        pdf.jobName = "Invoice";
        pdf.render(Canvas2.PDF);
        File file = new File(FileHelper.getBaseDir(), app.core.AppPaths.getAppDir() + "documents/Invoice.pdf");
        assertTrue(file.exists());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("/Count 2 "));
        assertEquals(2, ShadowPdfDocument.pages.size());
        assertTrue(inked(ShadowPdfDocument.pages.get(1), 33 + 4 * 27, 33 + 4 * 27 + 123, 440, 848));
    }

    @Test
    public void invoiceShowsItsNetInWordsBesideTheTotals() throws Exception {
        Bills bills = openInvoice();
        addLine(bills, BREAD, 3);
        bills.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Bills", "BillsPatternsGUID = '" + SALES + "'") == 1);
        String bill = db.getValueGuid("Bills", "GUID", "BillsPatternsGUID = '" + SALES + "'");

        // Form Bill1_a4 at 1.5 times: the totals band after the header (183), the column titles
        // (33) and one line (27); left of the totals, the net of 12 in words ("Twelve US Dollar",
        // the default currency), far wider than the figure
        Bitmap page = new BillPrinter2(bill, false, -1, 0, false, false, false).renderDefault()[0];
        int top = 183 + 33 + 27;
        int left = 892, right = 0;
        for (int y = top + 12; y < top + 120; y++)
            for (int x = 45; x < 390; x++)
                if (Color.red(page.getPixel(x, y)) < 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
        assertTrue("words from " + left + " to " + right, right - left > 100);
    }

    @Test
    public void barcodeLabelPreviewShowsTheMaterialAndItsBarcode() throws Exception {
        final BarcodePrinter screen = Robolectric.buildActivity(BarcodePrinter.class).setup().get();
        // the material typed and searched: its barcode and the unit of its card fill in
        screen.materialsEdit.setText("Apple");
        screen.materialsEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> screen.barcodeEdit.getStr().equals("1001"));
        assertEquals("Piece", screen.unityEdit.getStr());
        // the menu's row "Preview"
        screen.findViewById(R.id.imageMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ViewGroup pages = previewPages();
        assertEquals(1, pages.getChildCount());
        Bitmap label = page(pages, 0);

        // Form Barcode at the sticker's 2 times: 320 x 200, and 40 more for the unlicensed copy (the form
        // has no band for its line); the barcode in rows 36..124
        assertEquals(320, label.getWidth());
        assertEquals(240, label.getHeight());
        assertTrue(inked(label, 0, 36, 0, 320));                      // the name
        int changes = 0;
        for (int x = 17; x < 303; x++)
            if ((Color.red(label.getPixel(x, 80)) < 128) != (Color.red(label.getPixel(x - 1, 80)) < 128))
                changes++;
        assertTrue("bars: " + changes, changes > 20);
        assertTrue(inked(label, 156, 200, 0, 184));                   // the price
    }

    @Test
    public void unlicensedCopyPreviewsAndPrintsFiveTimesADay() throws Exception {
        PosSales sales = sellAppleAndThreeBread();
        PosAppHelper.appType = 12;
        // the print button saves the bill and opens the preview instead of the printer
        sales.findViewById(R.id.butPrint).performClick();
        ViewGroup pages = previewPages();
        assertEquals(1, db.getCount("Pos", "PosPatternsGUID = '" + PATTERN + "'"));
        View print = pages.getRootView().findViewById(R.id.imagePrint);
        assertEquals(0, receipt().rows.size());
        // the page carries the line of the unlicensed copy: 20 more (32 rows at 1.6)
        Bitmap page = page(pages, 0);
        assertEquals(163 + 28 + 2 * 28 + 128 + 41 + 32, page.getHeight());
        assertTrue(inked(page, page.getHeight() - 32, page.getHeight(), 0, 448));

        for (int i = 1; i <= 5; i++) {
            print.performClick();
            final int copies = i;
            waitFor(() -> receipt().cuts == copies);
        }
        print.performClick();
        idle();
        Thread.sleep(1500);
        idle();
        assertEquals(5, receipt().cuts);
        String refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(refusal, refusal.startsWith(main.getString(R.string.mes_trial_version_restricted_limited_number_exports_prints)));
        assertEquals(6, db.getValueInt("Options", "Name", "KeyName like 'indexPrintDemo_%'", 0));
    }

    @Test
    public void printersStatusPrintsATestPageOnEachPrinterAndListsItConnected() throws Exception {
        // the app as its launcher starts it, its printer at the stand-in; the main menu's row
        main = DatabaseDialogTest.startApp();
        printOn(AppHelper.getDb(), printer);
        DatabaseDialogTest.menu(main, R.string.printers_status);
        final AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.printers_status), shadowOf(status).getTitle().toString());
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> receipt().cuts == 1);
        // form TestPrint at 1.6 times: the title, then company, name, server and margins
        Receipt paper = receipt();
        assertEquals(448, paper.width);
        assertTrue(paper.inked(0, 45, 0, 448));
        for (int row = 0; row < 4; row++)
            assertTrue(paper.inked(48 + 32 * row, 48 + 32 * (row + 1), 166, 448));

        // then the list again, with the printer connected
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != status);
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        PrinterListAdapter rows = (PrinterListAdapter) list.getAdapter();
        boolean connected = false;
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.items[i].text.equals("127.0.0.1:" + printer.getPort()))
                connected = rows.items[i].enabled;
        assertTrue(connected);
    }

    @Test
    public void touchPosOrderPrintsItsKitchenTicketAndAPaidBillPrints() throws Exception {
        db.execSQL("insert into Parts (GUID, Number, Code, Name, LatinName, IsView, PrinterGUID) values ('" + KITCHEN
                + "', 1, '1', 'Kitchen', 'Kitchen', 1, '" + PRINTER + "')");
        db.execSQL("update Materials set PartGUID = '" + KITCHEN + "'");
        // the setting that prints the order by part
        SettingsActivity.isPrintOrdersDepartments = true;
        final PosTouchBase touch = PosTouchBaseTest.open();
        PosSalesTest.tap(touch.groupsList, 0);
        PosSalesTest.tap(touch.materialsList, 0);
        PosSalesTest.tap(touch.materialsList, 1);

        // save (sends the order): its lines on the ticket of their part, form Order at 1.6 times:
        // header 192 rows (title, order, type, table, time, notes), column titles 28, 28 a line,
        // 12 below the lines, footer 41, the unlicensed copy's line 32; the lines are marked printed
        touch.findViewById(R.id.butSave).performClick();
        waitFor(() -> receipt().cuts == 1);
        assertEquals(0, db.getCount("PosItems", "Printer = 0"));
        Receipt paper = receipt();
        assertEquals(192 + 28 + 2 * 28 + 12 + 41 + 32, paper.rows.size());
        assertTrue(paper.inked(paper.rows.size() - 32, paper.rows.size(), 0, 448));
        for (int line = 0; line < 2; line++) {
            int top = 192 + 28 + 28 * line;
            assertTrue(paper.inked(top, top + 28, 6, 54));            // the quantity
            assertTrue(paper.inked(top, top + 28, 118, 298));         // the material
        }

        // the screen has started a new bill; the print menu (a long tap on pay), its row "Preview":
        // the bill just saved previewed, nothing printed
        touch.findViewById(R.id.butPrint).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHelper.getLangText(R.string.preview), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        assertEquals(1, previewPages().getChildCount());
        assertEquals(1, receipt().cuts);

        // a second bill, an apple: pay, then cash; the bill saved closed and printed, with its ticket
        PosSalesTest.tap(touch.materialsList, 0);
        touch.findViewById(R.id.butPrint).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butCash).performClick();
        waitFor(() -> receipt().cuts == 3);
        assertEquals(1, db.getCount("Pos", "StateBill = 2"));
        assertEquals(0, db.getCount("PosItems", "Printer = 0"));
    }

    @Test
    public void anOrdersTicketsShowTheItemsNameAndTheCancelNotesEachOnOneLine() throws Exception {
        db.execSQL("insert into Parts (GUID, Number, Code, Name, LatinName, IsView, PrinterGUID) values ('" + KITCHEN
                + "', 1, '1', 'Kitchen', 'Kitchen', 1, '" + PRINTER + "')");
        db.execSQL("update Materials set PartGUID = '" + KITCHEN + "'");
        db.execSQL("update Materials set Name = 'Chicken shawarma', LatinName = 'Chicken shawarma' where GUID = '" + APPLE + "'");
        db.execSQL("update PosPatterns set IsAllowCancel = 1 where GUID = '" + PATTERN + "'");
        SettingsActivity.isPrintOrdersDepartments = true;
        PosTouchBase touch = PosTouchBaseTest.open();
        PosSalesTest.tap(touch.groupsList, 0);
        PosSalesTest.tap(touch.materialsList, 0);
        touch.findViewById(R.id.butSave).performClick();
        waitFor(() -> receipt().cuts == 1);
        // its line (rows 220..248): the item's name, right of the unit, in one line centred in the row,
        // no second line cut off above or below it
        oneLine(new Receipt(printer.job(0, 5000)), 118, 298);

        // the order opened again, cancelling (the POS menu), its apple taken back and saved: the cancel ticket
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosTouchBase.class);
        intent.putExtra("PatternsGUID", PATTERN);
        intent.putExtra("GUID", db.getValueGuid("Pos", "GUID", "PosPatternsGUID = '" + PATTERN + "'"));
        final PosTouchBase again = HomeScreen.show(intent);
        waitFor(() -> again.itemsAdapter.getItemsCount() == 1);
        PosSalesTest.menuRow(again, again.getString(R.string.cancelling_order));
        PosSalesTest.tap(again.groupsList, 0);
        PosSalesTest.tap(again.materialsList, 0);
        again.findViewById(R.id.butSave).performClick();
        waitFor(() -> receipt().cuts == 2);
        // its line, as on the order's ticket: the item's name and the notes right of it, each in one line
        Receipt paper = new Receipt(printer.job(1, 5000));
        oneLine(paper, 118, 298);
        oneLine(paper, 298, 448);
    }

    /** The first line's cell between x left and right inked in the middle of the row only. */
    static void oneLine(Receipt paper, int left, int right) {
        assertTrue(paper.inked(224, 245, left, right));
        assertFalse(paper.inked(220, 223, left, right));
        assertFalse(paper.inked(246, 248, left, right));
    }

    /** The pages of each preview shown so far, oldest first. */
    public static List<ViewGroup> shownPages() {
        List<ViewGroup> shown = new ArrayList<ViewGroup>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ViewGroup layout = (ViewGroup) dialog.findViewById(R.id.layoutPreview);
            if (layout != null && layout.getChildCount() > 0)
                shown.add(layout);
        }
        return shown;
    }

    /** The material Tea (3 a cup, barcode 5001) typed on its card. */
    public static void tea(MainActivity main, ArbDbSQL db) throws Exception {
        CardMaterials card = HomeScreen.show(HomeScreen.open(main, "Material"));
        card.nameEdit.setText("Tea");
        card.unitEdits[0].setText("Cup");
        card.barcodeEdits[0].setText("5001");
        card.priceEdits[0].setText("3");
        card.addImage.performClick();
        waitFor(() -> db.getCount("Materials", "Name = 'Tea'") == 1);
    }

    @Test
    public void materialMadeOnTheCardOfANewDatabasePrintsOnAnInvoiceAPosBillAndALabel() throws Exception {
        // a new database as the launcher starts it; the pattern's printer at the stand-in
        main = HomeScreen.start(com.taldavik.account.Main.class);
        db.close();
        db = AppHelper.getDb();
        definePrinterInCard();
        // the material typed on its card, no group typed
        tea(main, db);

        // the invoice: its print menu's row "Preview" shows its page
        Bills bills = HomeScreen.show(HomeScreen.open(main, "Sales"));
        addLine(bills, db.getValueGuid("Materials", "GUID", "Name = 'Tea'"), 2);
        bills.findViewById(R.id.butPrint).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> shownPages().size() == 1);

        // the keypad POS bill (the settings let it sell what is not in stock): its print shows its
        // page, whose print reaches the printer
        SettingMain settings = SettingMainTest.openSettings(main);
        SettingMainTest.control(settings, "isAllowNegativeStocks").performClick();
        SettingMainTest.save(settings);
        PosSales sales = HomeScreen.show(HomeScreen.open(main, "Keypad POS"));
        PosSalesTest.scan(sales, "5001");
        sales.findViewById(R.id.butPrint).performClick();
        waitFor(() -> shownPages().size() == 2);
        shownPages().get(1).getRootView().findViewById(R.id.imagePrint).performClick();
        waitFor(() -> receipt().cuts == 1);

        // the label: the menu's row "Preview" shows the material's name
        final BarcodePrinter label = HomeScreen.show(HomeScreen.open(main, "Barcode labels"));
        label.materialsEdit.setText("Tea");
        label.materialsEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> label.barcodeEdit.getStr().equals("5001"));
        label.findViewById(R.id.imageMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> shownPages().size() == 3);
        assertTrue(inked(page(shownPages().get(2), 0), 0, 36, 0, 320));
        // the unit ("Cup") right of the barcode's digits, in rows 124..152
        assertTrue(inked(page(shownPages().get(2), 0), 124, 152, 216, 316));
    }
}
