/*
 * Background thread that saves the editor's record inside one database transaction, always as a
 * new record with reload. A failed checkBeforeSave closes the wait dialog and ends before any
 * transaction starts. On an exception the transaction is rolled back, the error logged, its
 * message kept and the record id reset. Whichever way the save ends, the wait dialog is closed;
 * success runs onSaveSucceeded and then closeIfRequested, while failure shows the saving error
 * with the kept message, which is empty when saveBaseRecord returned false without throwing.
 */
package app.core;

import android.view.View;

import acc.db.arbdatabase.RecordEditActivity;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

final public class SaveTask extends Thread {

    public final boolean isNew;
    public final View view;
    public final boolean isReload;
    public final RecordEditActivity db;

    public SaveTask(RecordEditActivity activity) {
        super();
        this.db = activity;
        this.view = null;
        this.isNew = true;
        this.isReload = true;
    }

    @Override
    final public void run() {
        if (!db.checkBeforeSave(view)) {
            db.closeDialogWait(view);
            return;
        }
        boolean saved = false;
        String message = "";
        try {
            AppHelper.getDatabase().transactionBegin();
            saved = db.saveBaseRecord(isNew, isReload);
            AppHelper.getDatabase().transactionSuccess();
        } catch (Exception e1) {
            saved = false;
            AppHelper.getDatabase().transactionRollback();
            ArbGlobal.addError("DB205", e1);
            message = e1.getMessage();
            AppHelper.afterSaveError(db);
            db.resetRecordId();
        } finally {
            if (saved) {
                db.onSaveSucceeded(isNew, isReload);
            } else {
                db.showMesDialog(R.string.meg_error_saving, message);
            }
            db.closeDialogWait(view);
            if (saved) {
                RecordEditActivity.closeIfRequested(db);
            }
        }
    }
}
