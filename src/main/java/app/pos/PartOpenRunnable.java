/*
 * Runnable that opens a ReportPreview2 for the given report and activity, with a title from the
 * part string resource; withDetails is passed through unchanged.
 */
package app.pos;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.PreviewLabels;

import com.Q_Link.smartpos.R;

public final class PartOpenRunnable implements Runnable {

    public final BaseActivity activity;
    public final String reportName;
    public final InvoiceReport report;
    public final boolean withDetails;

    public PartOpenRunnable(final BaseActivity activity, final String reportName,
                            final InvoiceReport report, final boolean withDetails) {
        this.activity = activity;
        this.reportName = reportName;
        this.report = report;
        this.withDetails = withDetails;
    }

    @Override
    public void run() {
        try {
            final PreviewLabels reportLabels = new PreviewLabels(0);
            reportLabels.title = AppHelper.getLang(R.string.part);

            // Only constructing the preview matters here, since the reference is not used
            // afterwards. Any exception is printed to the stack trace, not reported through
            // ArbGlobal.
            final ReportPreview2 preview2 = new ReportPreview2(activity, reportName, report,
                    reportLabels, withDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
