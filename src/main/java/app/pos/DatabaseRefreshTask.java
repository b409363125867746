/*
 * Checks the database connection on a worker thread and, when connected, runs
 * activity.saveAndRefresh(refresh) on the UI thread. targetView is set enabled again on every
 * path: after saveAndRefresh in its finally block, after the connection error message, and after
 * any exception in the check itself. The class never disables the view; it only enables it.
 */
package app.pos;

import acc.app.accapp.GeneralReportActivity;
import android.view.View;
import app.core.AppHelper;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class DatabaseRefreshTask extends Thread {
    public final GeneralReportActivity activity;
    public final boolean refresh;
    public final View targetView;

    public DatabaseRefreshTask(GeneralReportActivity gt, boolean z, View view) {
        super();
        this.activity = gt;
        this.refresh = z;
        this.targetView = view;
    }

    @Override
    public final void run() {
        try {
            if (AppHelper.isConnected(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            DatabaseRefreshTask.this.activity.saveAndRefresh(DatabaseRefreshTask.this.refresh);
                            // The view is re-enabled once saveAndRefresh finishes, whether or not
                            // it throws.
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc272", e);
                        } finally {
                            DatabaseRefreshTask.this.targetView.setEnabled(true);
                        }
                    }
                });
            } else {
                activity.showMes(R.string.meg_error_connecting_database);
                enableTargetView();
            }
        } catch (Exception e2) {
            ArbGlobal.addError("Acc713", e2);
            enableTargetView();
        }
    }

    /**
     * Posts setEnabled(true) to the UI thread, since the not-connected and failure branches of run
     * call it from this worker thread.
     */
    private void enableTargetView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                DatabaseRefreshTask.this.targetView.setEnabled(true);
            }
        });
    }
}
