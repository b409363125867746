package acc.app.accapp;

import acc.db.arbdatabase.BaseActivity;

import app.pos.BarcodeLabelLoader;
import app.pos.InvoiceReport;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Prints a previewed report (the print button of ReportPreview2) on the printer whose GUID the
 * preview was opened with: one copy, as labels when the report is a barcode label sheet.
 */
public final class PrintThread extends Thread {

    public final PrintManager2 manager;
    public final String printerGuid;
    public final boolean withDetails;
    public final BaseActivity activity;
    public final InvoiceReport report;

    public PrintThread(PrintManager2 manager, String printerGuid, boolean withDetails, BaseActivity activity,
                       InvoiceReport report) {
        this.manager = manager;
        this.printerGuid = printerGuid;
        this.withDetails = withDetails;
        this.activity = activity;
        this.report = report;
    }

    @Override
    public final void run() {
        try {
            PrintManager2.PrinterRecord record = manager.loadPrinterRecord(printerGuid);
            manager.sendToPrinter(activity, report, record, true, 1, report instanceof BarcodeLabelLoader);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7003", e);
        }
    }
}
