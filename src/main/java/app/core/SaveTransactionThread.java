/*
 * Saves a record off the UI thread, inside one database transaction, for a RecordEditActivity. It
 * runs checkBeforeSave first and stops there if the check fails. Otherwise saveRecordDetails runs
 * between transactionBegin and transactionSuccess, and an exception rolls back, logs, keeps the
 * message and reconnects. Finally it reports to the activity, closes the wait dialog and calls
 * closeIfRequested only after a successful save.
 */
package app.core;

import android.view.View;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import acc.db.arbdatabase.RecordEditActivity;

public final class SaveTransactionThread extends Thread {

    public SaveTransactionThread(RecordEditActivity recordEditActivity) {
        this.owner         = recordEditActivity;
        this.waitView      = null;
        this.validateFlag  = true;
        this.refreshFlag   = true;
    }

    @Override
    public final void run() {
        if(!this.owner.checkBeforeSave(this.waitView)) {
            this.owner.closeDialogWait(this.waitView);
            return;
        }
        String message      = "";
        boolean saved       = false;
        try {
            AppHelper.getDatabase().transactionBegin();
            // The first argument is true only when validateFlag is set and the activity shows its
            // New button.
            saved = this.owner.saveRecordDetails((this.validateFlag && this.owner.showNewButton), this.refreshFlag);
            AppHelper.getDatabase().transactionSuccess();
        } catch (Exception e) {
            // Roll back and reconnect after a failed save
            saved = false;
            AppHelper.getDatabase().transactionRollback();
            ArbGlobal.addError("DB206", e);
            message = e.getMessage();
            AppHelper.connectDatabase(this.owner);
        } finally {
            // A true result calls onSaveFailed with the same arguments as the save. A false result
            // or an exception shows the error dialog with the saved message, which is empty when
            // saveRecordDetails simply returned false.
            if(saved) {
                this.owner.onSaveFailed((this.validateFlag && this.owner.showNewButton), this.refreshFlag);
            } else {
                this.owner.showMesDialog(R.string.meg_error_saving, message);
            }
            this.owner.closeDialogWait(this.waitView);
            if(saved) {
                RecordEditActivity.closeIfRequested(this.owner);
            }
        }
    }

    public final RecordEditActivity owner;

    public final View waitView;

    public final boolean validateFlag;

    public final boolean refreshFlag;
}
