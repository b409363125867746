/*
 * Runs a connection check off the UI thread. On success it posts dbOpener.openCard onto the UI
 * thread with the all-zero GUID, the form name and the target class; otherwise it shows a
 * connection-error message. The progress dialog is cancelled in finally as soon as the check ends,
 * without waiting for the posted openCard to run.
 */
package app.core;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import acc.db.arbdatabase.SearchDialog;

public final class DatabaseOpenThread extends Thread {
    public final SearchDialog dbOpener;
    public final String emptyGuid = "00000000-0000-0000-0000-000000000000";
    public final String formName;
    public final Class targetClass;
    public final ProgressDialog progressDialog;

    public DatabaseOpenThread(SearchDialog searchDialog, String formName, Class targetClass, ProgressDialog infoDialog) {
        this.dbOpener = searchDialog;
        this.formName = formName;
        this.targetClass = targetClass;
        this.progressDialog = infoDialog;
    }

    @Override
    public final void run() {
        try {
            // dbOpener.activity supplies both the context for the check and the UI thread for
            // openCard.
            if (AppHelper.checkConnection(dbOpener.activity)) {
                dbOpener.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            dbOpener.openCard(emptyGuid, formName, targetClass);
                        } catch (Exception e) {
                            ArbGlobal.addError("DB358", e);
                        }
                    }
                });
            } else {
                AppHelper.showMessage(R.string.meg_error_connecting_database);
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB357", e);
        } finally {
            progressDialog.cancel();
        }
    }
}
