/*
 * Runnable that shows an order ticket in ReportPreview2 titled with the order string;
 * queuePartsPrint posts it to the UI thread when a preview is forced.
 */
package acc.app.accapp;

import acc.db.arbdatabase.BaseActivity;

import app.pos.InvoiceReport;
import app.pos.ReportPreview2;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.PreviewLabels;

public final class PrintOrderTask implements Runnable {

    public final BaseActivity activity;
    public final String printerGuid;
    public final InvoiceReport report;
    public final boolean withDetails;

    public PrintOrderTask(BaseActivity activity, String printerGuid, InvoiceReport report, boolean withDetails) {
        super();
        this.activity = activity;
        this.printerGuid = printerGuid;
        this.report = report;
        this.withDetails = withDetails;
    }

    @Override
    public final void run() {
        try {
            PreviewLabels pl = new PreviewLabels(0);
            pl.title = AppHelper.getLocalizedString(R.string.order);

            // Creating the preview object is the whole action; exceptions are only printed to the
            // stack trace, so a failure shows no message to the user.
            new ReportPreview2(activity, printerGuid, report, pl, withDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
