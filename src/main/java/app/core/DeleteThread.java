/*
 * Deletes the record of a RecordEditActivity on a worker thread inside a database transaction,
 * committing on success and rolling back on any exception. Whatever happens, the wait dialog is
 * closed afterwards, and an error dialog appears unless the delete committed.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import acc.db.arbdatabase.RecordEditActivity;

public final class DeleteThread extends Thread {
    public final RecordEditActivity activity;

    public DeleteThread(RecordEditActivity recordEditActivity) {
        this.activity = recordEditActivity;
    }

    @Override
    public final void run() {
        // Stays empty when the connection check fails, so the error dialog then shows no detail.
        String errorMes = "";
        boolean isDeleted = false;
        try {
            // With no connection the delete fails before any transaction starts.
            if (!AppHelper.checkConnection(activity))
                return;
            try {
                AppHelper.getDatabase().transactionBegin();
                activity.deleteRecord();
                AppHelper.getDatabase().transactionSuccess();
                isDeleted = true;
            } catch (Exception ex) {
                AppHelper.getDatabase().transactionRollback();
                errorMes = ex.getMessage();
                ArbGlobal.addError("DB207", ex);
                // The result of this second check is not used.
                AppHelper.checkConnection(activity);
            }
        } finally {
            // The error message is only shown when the delete did not complete
            if (!isDeleted)
                activity.showMesDialog(R.string.meg_error_delete, errorMes);
            activity.closeDialogWait(null);
        }
    }
}
