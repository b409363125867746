/*
 * Connects a paged report to the Android print framework through state shared with ReportPrinter
 * and PagedTableLayout. onLayout records the chosen print attributes and measures the printable
 * page with a throwaway PDF document. If the fitted scale differs from reporter.rate, it rebuilds
 * reporter.items and the pager before reporting pager.pageCount. onWrite needs the attributes left
 * by the latest onLayout, and it resets pager.currentRow because that field drives its page loop.
 * onFinish is the only place the cursor is closed.
 */
package app.currency;

import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bridges PagedTableLayout to Android's PrintDocumentAdapter API.
 *
 * onWrite:
 *   1. Computes the page scale via ReportPrinter.computeScale().
 *   2. Re-runs prepareFile() + pager.prepare() when the scale changes.
 *   3. Renders every page of the report into the PDF.
 */
public final class PrintAdapter extends PrintDocumentAdapter {

    public final ReportPrinter   reporter;
    public final String          title;
    public final PagedTableLayout pager;
    public final BaseActivity             context;
    public final PageSize        pageSize;
    public final ArbDbCursor     cursor;

    /**
     * Written by onLayout and read by onWrite to create the output document, so onWrite uses the
     * attributes of the most recent layout.
     */
    public PrintAttributes printAttributes;

    public PrintAdapter(ReportPrinter reporter,
                 String        title,
                 PagedTableLayout pager,
                 BaseActivity           context,
                 PageSize      pageSize,
                 ArbDbCursor   cursor) {
        this.reporter = reporter;
        this.title    = title;
        this.pager    = pager;
        this.context  = context;
        this.pageSize = pageSize;
        this.cursor   = cursor;
    }

    @Override
    public void onLayout(PrintAttributes oldAttr,
                         PrintAttributes newAttr,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle extras) {
        printAttributes = newAttr;
        // Used only for its page width and height, and closed in the finally block whether scaling
        // succeeds or fails.
        PrintedPdfDocument probe = new PrintedPdfDocument(context, newAttr);
        try {
            double newRate = ReportPrinter.computeScale(reporter, probe, pageSize);
            // Items are rebuilt only when the fitted scale changes. rate is updated after both
            // prepare calls succeed, so a failure keeps the old rate and the next layout tries
            // again.
            if (reporter.rate != newRate) {
                reporter.prepareFile(newRate);
                pager.prepare(reporter.items, cursor);
                reporter.rate = newRate;
            }
        } catch (Exception e) {
            callback.onLayoutFailed(e.getMessage());
            return;
        } finally {
            probe.close();
        }
        // On the first layout oldAttr is null, equals returns false, and the output counts as
        // changed.
        boolean layoutChanged = !newAttr.equals(oldAttr);

        PrintDocumentInfo info = new PrintDocumentInfo.Builder(title)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pager.pageCount)
                .build();

        callback.onLayoutFinished(info, layoutChanged);
    }

    @Override
    public void onWrite(PageRange[] pageRanges,
                        ParcelFileDescriptor fileDescriptor,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        ArbGlobal.addMes("onWrite: Start");
        PrintedPdfDocument document = new PrintedPdfDocument(context, printAttributes);
        try {
            // currentRow doubles as the page counter: it starts at 0 and is incremented before
            // each page, so pageCount 3 draws pages 1, 2 and 3.
            pager.currentRow = 0;
            try {
                // Re-derive scale for the current paper size
                double newRate = ReportPrinter.computeScale(reporter, document, pageSize);

                if (reporter.rate != newRate) {
                    ArbGlobal.addMes("RateGeneral: " + newRate);
                    reporter.prepareFile(newRate);
                    pager.prepare(reporter.items, cursor);
                    reporter.rate = newRate;
                }

                // Render every page
                while (pager.currentRow < pager.pageCount) {
                    pager.currentRow++;
                    ArbGlobal.addMes("printGeneral IndexPage: " + pager.currentRow);

                    // startPage gets the same one-based number that renderPage receives, so PDF
                    // page numbers match report pages.
                    PdfDocument.Page page  = document.startPage(pager.currentRow);
                    pager.renderPage(pager.currentRow, new CanvasWrapper(page.getCanvas()));
                    document.finishPage(page);
                }
            } catch (Exception e) {
                // Rendering errors are logged and the write is reported as failed.
                ArbGlobal.addMes("Error: " + e.getMessage());
                callback.onWriteFailed(e.getMessage());
                return;
            }
            try {
                document.writeTo(new FileOutputStream(fileDescriptor.getFileDescriptor()));
                // All pages are rendered whatever pageRanges asked for, so ALL_PAGES is reported.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(null);
            }
        } finally {
            // Runs on every path; the cursor stays open until the print job finishes.
            document.close();
            if (fileDescriptor != null) {
                try { fileDescriptor.close(); } catch (IOException ignored) {}
            }
        }
    }

    @Override
    public void onFinish() {
        try {
            ArbGlobal.addMes("onWrite: Close");
            // Close errors are swallowed so finishing the job cannot throw.
            if (cursor != null) cursor.close();
        } catch (Exception ignored) {}
    }
}
