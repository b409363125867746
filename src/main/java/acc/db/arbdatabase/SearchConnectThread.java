/*
 * Checks the database connection on a worker thread before a search field opens a record screen.
 * If AppHelper.checkConnection succeeds, the owner's startRecordActivity is posted to the UI
 * thread; otherwise an error message is shown. The wait dialog passed in is cancelled on every
 * path through run, by the finally block.
 */
package acc.db.arbdatabase;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;

public final class SearchConnectThread extends Thread {
    public final SearchEditText owner;
    public final String cardTableGuid;
    public final String cardTableName;
    public final Class<?> recordClass;
    public final ProgressDialog progressDialog;

    public SearchConnectThread(final SearchEditText owner, final String cardTableGuid, final String cardTableName, final Class<?> recordClass, final ProgressDialog progressDialog) {
        this.owner = owner;
        this.cardTableGuid = cardTableGuid;
        this.cardTableName = cardTableName;
        this.recordClass = recordClass;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        try {
            if (AppHelper.checkConnection(this.owner.activity)) {
                // Opening the screen is posted to the UI thread. A failure there is logged under
                // DB358, apart from this thread's DB357.
                this.owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SearchConnectThread.this.owner.startRecordActivity(SearchConnectThread.this.cardTableGuid, SearchConnectThread.this.cardTableName, SearchConnectThread.this.recordClass);
                        } catch (final Exception ex) {
                            ArbGlobal.addError("DB358", ex);
                        }
                    }
                });
                // The return still runs the finally block, so the dialog can close before the
                // posted runnable has run.
                return;
            }
            AppHelper.showMessage(R.string.meg_error_connecting_database);
        } catch (final Exception ex) {
            ArbGlobal.addError("DB357", ex);
        } finally {
            this.progressDialog.cancel();
        }
    }
}
