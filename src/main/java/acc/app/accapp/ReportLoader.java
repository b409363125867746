/*
 * Loads a report grid on a background thread. It builds the ReportGridAdapter on this thread, then
 * posts a runnable that shows the preview box, attaches the adapter, and disables print, export
 * and search when there are no rows. The progress dialog is cancelled in finally, whether loading
 * succeeded or failed.
 */
package acc.app.accapp;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ReportLoader extends Thread {
    public final ProgressDialog dialog;
    public final ReportPreview preview;

    public ReportLoader(ReportPreview preview, ProgressDialog dialog) {
        this.preview = preview;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        try {
            this.preview.listView = (ListView) this.preview.findViewById(R.id.listReport);
            this.preview.gridAdapter = new ReportGridAdapter(this.preview, this.preview.listView, this.preview.getDatabase(), this.preview.getColumns(), this.preview.sql);
            // View changes must happen on the UI thread, so they are posted rather than done in
            // run.
            this.preview.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        ReportLoader.this.preview.findViewById(R.id.layoutBoxPreview).setVisibility(View.VISIBLE);
                        ReportLoader.this.preview.listView.setAdapter(ReportLoader.this.preview.gridAdapter);
                        if (ReportLoader.this.preview.gridAdapter.rowCount == 0) {
                            ReportLoader.this.preview.findViewById(R.id.imagePrint).setEnabled(false);
                            ReportLoader.this.preview.findViewById(R.id.imageExcel).setEnabled(false);
                            ReportLoader.this.preview.findViewById(R.id.imagePDF).setEnabled(false);
                            ReportLoader.this.preview.findViewById(R.id.imageCSV).setEnabled(false);
                            ReportLoader.this.preview.findViewById(R.id.imageSearch).setEnabled(false);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc351", e);
                    }
                }
            });
        } catch (Exception e2) {
            ArbGlobal.addError("Acc351", e2);
        } finally {
            // This runs as soon as the runnable is posted, not after it has executed.
            this.dialog.cancel();
        }
    }
}
