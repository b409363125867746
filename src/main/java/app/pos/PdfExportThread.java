package app.pos;

import acc.db.arbdatabase.BaseActivity;

import android.app.ProgressDialog;

import app.currency.Canvas2;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Background thread that exports a report to PDF.
 *
 * <p>After completion, dismisses the progress dialog.</p>
 */
public final class PdfExportThread extends Thread {

    /** source report to export */
    public final ReportPreview2 report;

    /** passed to the export as its draft flag */
    public final boolean showAfterExport;

    /** progress dialog to dismiss when done */
    public final ProgressDialog progress;

    public PdfExportThread(ReportPreview2 report, boolean showAfterExport,
                           ProgressDialog progress) {
        this.report = report;
        this.showAfterExport = showAfterExport;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            // The context, job name and draft flag are set on the report before export runs.
            InvoiceReport bitmapSource = report.report;
            BaseActivity owner = report.activity;
            String title = ReportPreview2.getTitle(report);
            bitmapSource.context = owner;
            bitmapSource.jobName = title;
            bitmapSource.isDraft = showAfterExport;
            bitmapSource.render(Canvas2.PDF);
            // Reached only if export returns normally; on an exception the catch dismisses the
            // dialog.
            PdfExportThread.this.progress.dismiss();
        } catch (Exception e) {
            PdfExportThread.this.progress.dismiss();
            ArbGlobal.addError("Acc359", e);
        }
    }
}
