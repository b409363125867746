/*
 * Holds everything needed to open a report preview and builds it when run is called, so the
 * preview can be handed to another thread and created later. Only the activity, printer GUID,
 * report, labels and isBillOne flag reach the preview.
 */
package acc.app.accapp;

import acc.db.arbdatabase.BaseActivity;

import app.core.PreviewLabels;
import app.pos.InvoiceReport;
import app.pos.ReportPreview2;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Runs on the UI thread and opens the preview of a document instead of sending it straight to the
 * printer; the preview's print button then prints it on printGuid.
 */
public final class PrintPreviewTask implements Runnable {

    public final PrintManager2 manager;
    public final BaseActivity activity;
    public final String printGuid;
    public final InvoiceReport report;
    public final PreviewLabels labels;
    public final boolean isBillOne;
    public final int docType;
    public final boolean cutAfterPrint;
    public final String guid;
    public final PrintManager2.PrinterRecord record;

    public PrintPreviewTask(PrintManager2 manager, BaseActivity activity, String printGuid, InvoiceReport report,
                            PreviewLabels labels, boolean isBillOne, int docType, boolean cutAfterPrint, String guid,
                            PrintManager2.PrinterRecord record) {
        this.manager = manager;
        this.activity = activity;
        this.printGuid = printGuid;
        this.report = report;
        this.labels = labels;
        this.isBillOne = isBillOne;
        this.docType = docType;
        this.cutAfterPrint = cutAfterPrint;
        this.guid = guid;
        this.record = record;
    }

    @Override
    public final void run() {
        try {
            // Creating the preview is the whole effect of this task; the new object is not kept.
            new ReportPreview2(activity, printGuid, report, labels, isBillOne);
        } catch (Exception e) {
            // Any failure while building the preview is logged under this code and swallowed, so
            // run returns normally and no preview appears.
            ArbGlobal.addError("Acc7002", e);
        }
    }
}
