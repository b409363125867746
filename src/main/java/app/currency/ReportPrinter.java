/*
 * Loads a report layout file into a fixed pool of items and scales it for either the A4 profile or
 * a thermal printer type. The items then serve on-screen preview here or PDF printing through
 * PrintAdapter. The constructor picks scale, margin and a file name with language and A4 suffixes,
 * then calls prepareFile. prepareFile loads the file through ReportEngine, rescales it and rejects
 * a file whose paper kind does not match the profile. renderPages chooses the paged, single-ticket
 * or continuous layout by the A4 flag and the page band's sizePaper, and empties items when done.
 */
package app.currency;

import android.graphics.Bitmap;
import android.print.pdf.PrintedPdfDocument;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.SettingsStore;
import app.core.AppHelper;
import app.core.ReportEngine;
import app.core.FileHelper;

/**
 * Loads a report file, scales it to the selected printer
 * and renders it to bitmaps for on-screen preview.
 */
public final class ReportPrinter {

    /**
     * Pool of 1000 preallocated items that loadReport fills in place. The layouts and PrintAdapter
     * read this same array after prepareFile reruns.
     */
    public ReportItem[] items   = null;
    // Header/footer field groups handed to the page layouts
    public ColumnSpec[] previewPages = null;
    public ColumnSpec[] pages   = null;
    public String  fileName;
    public String  currency   = "";
    public boolean useStoredLocale = false;

    // True when rendering to A4; false when rendering to thermal receipt
    public boolean     isA4      = true;
    /**
     * Scale used by the constructor's prepareFile call; later rescaling is decided by
     * prepareFile's own argument.
     */
    public double      scale    = 1f;
    // offset passed to the layout scaling; zero for A4
    public int         margin   = 0;
    // scale last applied when printing to PDF
    public double      rate    = 1f;
    /**
     * Row source handed to every layout's prepare or render call.
     */
    public ArbDbCursor cursor;

    public ReportPrinter(ArbDbCursor cursor, String fileName, boolean useStoredLocale,
                   int printerType, int printerMargin, boolean forceA4) throws Exception {
        ArbGlobal.addMes("SmartPrint: " + fileName);
        this.cursor = cursor;
        this.fileName = fileName;
        this.useStoredLocale = useStoredLocale;
        // Items are created up front so loadReport fills existing objects rather than null slots.
        items = new ReportItem[1000];
        for (int i = 0; i < items.length; i++) items[i] = new ReportItem();

        // Scale factor by printer type
        if (forceA4) printerType = -1;  // force A4 profile

        // Only printer type -1, or forceA4, selects the A4 profile. Types 0 to 13 map to scales 1.3
        // through 2.7, and any other type keeps 1.0.
        isA4 = false;
        // For example, printerType 5 gives 1.9. forceA4 with printResolutionA4 of 2 gives 2.0,
        // while a resolution of 1 or less leaves 1.0.
        scale = 1.0;
        if (printerType == -1) {
            isA4 = true;
            if (SettingsStore.printResolutionA4 > 1)
                scale *= SettingsStore.printResolutionA4;
        } else if (printerType == 0)  scale = 1.3;
        else if  (printerType == 1)   scale = 1.37;
        else if (printerType == 2)   scale = 1.6;
        else if (printerType == 3)   scale = 1.7;
        else if (printerType == 4)   scale = 1.8;
        else if (printerType == 5)   scale = 1.9;
        else if (printerType == 6)   scale = 2;
        else if (printerType == 7)   scale = 2.1;
        else if (printerType == 8)   scale = 2.2;
        else if (printerType == 9)   scale = 2.3;
        else if (printerType == 10)   scale = 2.4;
        else if (printerType == 11)   scale = 2.5;
        else if (printerType == 12)   scale = 2.6;
        else if (printerType == 13)   scale = 2.7;

        // A4 uses no margin offset
        margin = isA4 ? 0 : printerMargin;

        // Select the report file based on language and paper size
        int langIx = (useStoredLocale ? SettingsStore.indexTemp : SettingsStore.getLangIndex());
        // An index other than 1, 3 or 4 keeps the base name; the language suffix is appended
        // before the A4 suffix.
        if      (langIx == 1)     this.fileName = FileHelper.appendAssetSuffix(this.fileName, "_ar");
        else if (langIx == 4)     this.fileName = FileHelper.appendAssetSuffix(this.fileName, "_tr");
        else if (langIx == 3)       this.fileName = FileHelper.appendAssetSuffix(this.fileName, "_de");

        if (isA4) this.fileName = FileHelper.appendAssetSuffix(this.fileName, "_a4");
        ArbGlobal.addMes("FileReport: " + this.fileName);
        // Any failure here propagates, so the constructor throws and no half-loaded printer is
        // returned.
        prepareFile(scale);
    }

    public static double computeScale(ReportPrinter p, PrintedPdfDocument document, PageSize pageSize) {
        // Fits the report inside the page by taking the smaller of the height and width ratios. A
        // 595x842 point page and a 1000x1400 report give 0.601 and 0.595, so 0.595 is used; a
        // non-positive result falls back to 1.
        double newRate =  (document.getPageHeight() / (double) pageSize.height);
        double rdate2 = document.getPageWidth() / (double) pageSize.width;
        if (newRate > rdate2) newRate = rdate2;
        return newRate <= 0 ? 1 : newRate;
    }

    public Bitmap[] renderBitmaps() {
        try {
            PagedTableLayout tbl = new PagedTableLayout();
            tbl.headerFields   = previewPages;
            tbl.footerFields   = pages;
            tbl.imageFieldName        = currency;
            tbl.numberFieldName    = "CurrencyCode";
            tbl.arabicMode = useStoredLocale;
            tbl.prepare(items, cursor);

            // The array holds at most 1000 pages and the loop also stops at printMaximumPages, so
            // trailing entries can stay null. For example, 40 pages with a maximum of 25 give 40
            // slots and 15 nulls.
            Bitmap[] ret = new Bitmap[tbl.pageCount > 1000 ? 1000 : tbl.pageCount];
            while (tbl.currentRow < tbl.pageCount && tbl.currentRow < SettingsStore.printMaximumPages && tbl.currentRow < ret.length) {
                tbl.currentRow++;
                // currentRow is one-based after the increment, so page n is stored in slot n-1.
                ret[tbl.currentRow - 1] = tbl.renderPage(tbl.currentRow, null);
            }
            if (tbl.pageCount > SettingsStore.printMaximumPages) {
                String meg = AppHelper.getString(R.string.mes_possible_view_more_than) + " " + SettingsStore.printMaximumPages + AppHelper.getString(R.string.page);
                meg += "\n";
                meg += AppHelper.getString(R.string.mes_full_report_exported_pdf);
                AppHelper.showMessage(meg);
            }
            return ret;
        } catch (Exception e) {
            ArbGlobal.addError("DB469", e);
            // Callers get null instead of an exception and must handle a null array.
            return null;
        }
    }

    public void prepareFile(double newRate) throws Exception {
        // ok gathers every failure path so that one exception with the print-file error text is
        // thrown at the end, after any more specific message has been shown.
        boolean ok = true;
        ReportEngine rl = new ReportEngine(1);
        int ofs = margin;
        try {
            rl.loadReport(fileName, items, false);
            // Files of version 1 or lower are refused with no message of their own, only the final
            // exception.
            if (rl.versionCode > 1) {
                boolean convertA0 = false;
                // Conversion applies only to thermal output and only when the setting is on.
                if (SettingsStore.convertFlag && !isA4) {
                    convertA0 = true;
                }
                if (rl.findBandElement(items).sizePaper == 3) {
                    // Tickets (sizePaper 3) ignore the requested rate and use ticketRatio, or 1
                    // when it is not positive, with no offset and no conversion.
                    newRate = SettingsStore.printResolutionSticker > 0 ? SettingsStore.printResolutionSticker : 1;
                    ofs = 0;
                    convertA0 = false;
                }
                rl.scaleLayout(items, newRate, ofs, convertA0);
                // Files of version 2 or below get their fields upgraded after scaling, not before.
                if (rl.versionCode <= 2) rl.upgradeLegacyFields(items, fileName);

                // A4 requires a page of sizePaper 1 and thermal printers reject sizePaper 1, so the file
                // must match the paper.
                if (isA4 && rl.findBandElement(items).sizePaper != 1) {
                    String meg = AppHelper.getString(R.string.mes_print_file_compatible_printer) + "\n" + AppHelper.getString(R.string.printer_general) + "\n" + AppHelper.getString(R.string.file_thermal_paper);
                    ok = false;
                    AppHelper.showMessage(meg);
                } else if (!isA4 && rl.findBandElement(items).sizePaper == 1) {
                    String meg = AppHelper.getString(R.string.mes_print_file_compatible_printer) + "\n" + AppHelper.getString(R.string.thermal_printer) + "\n" + AppHelper.getString(R.string.file_general_paper);
                    ok = false;
                    AppHelper.showMessage(meg);
                }
            } else {
                ok = false;
            }
        } catch (Exception ex) {
            ok = false;
            ArbGlobal.addError("DB462", ex);
            AppHelper.showMessageById(R.string.mes_there_error_print_file);
        }
        if (!ok) throw new Exception(AppHelper.getString(R.string.meg_print_file_error));
    }

    /** Returns a bitmap array for on-screen preview. */
    public Bitmap[] renderPages() {

        try {
            // A4 previews use the paged layout and may give many bitmaps; other profiles give a
            // one-element array.
            if (isA4) return renderBitmaps();

            // The first item of type 2 is the page, whose sizePaper picks the layout.
            ReportItem band = null;
            for (int index = 0; index < items.length; index++)
                if (items[index].type == 2) {
                    band = items[index];
                    break;
                }
            if (band.sizePaper == 3) {
                return new Bitmap[]{this.renderTicket()};
            }
            return new Bitmap[]{this.renderPage()};
        } finally {
            // Items are released on every outcome, so afterwards items is null and prepareFile,
            // the renderers and PrintAdapter can no longer use this instance's layout.
            if (items != null) {
                for (int i = 0; i < items.length; i++) items[i] = null;
            }
            items = null;
        }
    }

    public Bitmap renderTicket() {
        try {
            // Tickets are drawn by the single-page layout as one bitmap from all items.
            SinglePageLayout tbl = new SinglePageLayout();
            tbl.headerFields   = previewPages;
            tbl.footerFields   = pages;
            tbl.imageFieldName        = currency;
            tbl.numberFieldName    = "CurrencyCode";
            tbl.arabicMode = useStoredLocale;
            return tbl.renderBitmap(items, cursor);
        } catch (Exception e) {
            ArbGlobal.addError("DB469", e);
            return null;
        }
    }

    public Bitmap renderPage() {
        try {
            // Non-ticket thermal reports are drawn as one continuous bitmap. On error null is
            // returned, and renderPages then returns an array holding null.
            ContinuousLayout tbl = new ContinuousLayout();
            tbl.headerFields   = previewPages;
            tbl.footerFields   = pages;
            tbl.imageFieldName        = currency;
            tbl.numberFieldName    = "CurrencyCode";
            tbl.arabicMode = useStoredLocale;
            return tbl.renderBitmap(items, cursor, null);
        } catch (Exception e) {
            ArbGlobal.addError("DB469", e);
            return null;
        }

    }


}
