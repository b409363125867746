/*
 * Writes pages to a PDF file under FileHelper's base directory and then shares or opens it. The
 * constructor opens the output stream. Each addLayoutPage or addCursorPage call renders one page
 * through a CanvasWrapper around the page canvas. save writes and closes everything, so it must
 * come last and only once. Errors are logged, not thrown.
 */
package app.core;

import android.graphics.pdf.PdfDocument;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;

import acc.db.arbdatabase.BaseActivity;

import app.currency.ContinuousLayout;
import app.currency.PagedTableLayout;
import app.currency.ReportItem;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.io.FileOutputStream;

public final class PdfReportWriter {
    public android.graphics.pdf.PdfDocument document;
    public FileOutputStream output;
    public BaseActivity database;
    public File file;
    public boolean openAfterSave;
    public String relativePath;

    /**
     * Counts the pages added so far. Each add raises it before use, so pages are numbered from 1.
     */
    public int pageNumber = 0;

    /**
     * An empty title falls back to the preview string. The path is folder, "documents", separator,
     * title and ".pdf", so folder "reports/" with title "Sales" gives
     * "reports/documents/Sales.pdf". If any step throws, DB220 is logged and the later fields stay
     * null.
     */
    public PdfReportWriter(BaseActivity pActivity, String pFolder, String pFileTitle, boolean pOpenAfterSave) {
        try {
            this.openAfterSave = pOpenAfterSave;
            String title = pFileTitle.equals("") ? AppHelper.getString(R.string.preview) : pFileTitle;
            title = ArbFile.correctFileTitle(title);

            this.database = pActivity;
            File dataFolder = FileHelper.getBaseDir();

            this.relativePath = pFolder + "documents" + File.separator + title + ".pdf";
            this.file = new File(dataFolder, this.relativePath);
            this.document = new android.graphics.pdf.PdfDocument();

            this.output = new FileOutputStream(dataFolder.getAbsolutePath() + this.relativePath);
        } catch (Exception e) {
            ArbGlobal.addError("DB220", e);
            return;
        }
    }

    public final void addLayoutPage(PagedTableLayout layout) {
        try {
            // The page width comes from the layout's maxRows and the height from
            // getAvailableHeight(false). The layout's current row is the one rendered.
            int pageWidth = layout.maxRows;
            int pageHeight = layout.getAvailableHeight(false);

            this.pageNumber += 1;
            android.graphics.pdf.PdfDocument.PageInfo pageInfo =
                    new android.graphics.pdf.PdfDocument.PageInfo.Builder(pageWidth, pageHeight, this.pageNumber).create();
            PdfDocument.Page page = this.document.startPage(pageInfo);

            layout.renderPage(layout.currentRow, new app.currency.CanvasWrapper(page.getCanvas()));
            this.document.finishPage(page);
        } catch (Exception e) {
            ArbGlobal.addError("DB221", e);
            return;
        }
    }

    public final void addCursorPage(ContinuousLayout layout, ReportItem[] items, ArbDbCursor cursor) {
        try {
            // computeTotalHeight is called before maxRows and maxCols are read as the page width
            // and height.
            layout.computeTotalHeight(items, cursor);

            int pageWidth = layout.maxRows;
            int pageHeight = layout.maxCols;

            this.pageNumber += 1;
            android.graphics.pdf.PdfDocument.PageInfo pageInfo =
                    new android.graphics.pdf.PdfDocument.PageInfo.Builder(pageWidth, pageHeight, this.pageNumber).create();
            PdfDocument.Page page = this.document.startPage(pageInfo);

            layout.renderBitmap(items, cursor, new app.currency.CanvasWrapper(page.getCanvas()));
            this.document.finishPage(page);
        } catch (Exception e) {
            ArbGlobal.addError("DB221", e);
            return;
        }
    }

    /**
     * The document is written and closed before the stream is flushed and closed. If writing
     * fails, the file is not shared.
     */
    public final void save() {
        try {
            this.document.writeTo(this.output);
            this.document.close();
            this.output.flush();
            this.output.close();
        } catch (Exception e) {
            ArbGlobal.addError("DB222", e);
            return;
        }

        try {
            FileHelper.shareFile(this.database, this.file, "pdf", this.openAfterSave);
        } catch (Exception e) {
            ArbGlobal.addError("DB222", e);
            return;
        }
    }
}
