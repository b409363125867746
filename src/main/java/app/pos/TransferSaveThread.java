/*
 * Saves a TransferOperation on a separate thread. run validates the input, checks the operation,
 * then saves it inside a database transaction unless it is already saved, rolling back and logging
 * if the save throws. After a successful save it calls afterSave, then either starts a new record
 * or reloads the saved one depending on SettingsStore.isNewAfterAdd, and refreshes the view. The
 * wait dialog is closed at the end on every path that returns normally.
 */
package app.pos;

import acc.app.accapp.TransferOperation;
import acc.db.arbdatabase.BaseOperation;

import android.view.View;

import app.core.AppHelper;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class TransferSaveThread extends Thread {
    public final View view;
    public final boolean isForeign;
    public final boolean print;
    public final TransferOperation operation;

    public TransferSaveThread(TransferOperation operation, View view, boolean print) {
        super();
        this.operation = operation;
        this.view = view;
        // isForeign is always false, and it is what afterSave receives.
        this.isForeign = false;
        this.print = print;
    }

    @Override
    public void run() {
        String guid;
        BaseOperation opr;
        // When validation fails nothing is saved, and only the final closeDialogWait runs.
        if (this.operation.checkInput(this.view)) {
            opr = this.operation;
            guid = opr.guid;
            boolean isSaved = false;
            boolean isCompleted = false;
            try {
                try {
                    if (AppHelper.checkOperation(opr)) {
                        AppHelper.database().transactionBegin();
                        // An operation that is already saved counts as saved without saving again,
                        // so afterSave still runs for it.
                        if (this.operation.isAlreadySaved() ||
                                (this.operation.save(false, false))) {
                            isSaved = true;
                            // loadRecord later uses the guid as it stands after save.
                            guid = this.operation.guid;
                        }
                        // The transaction is also committed when save returns false; isSaved then
                        // stays false and no after-save steps run.
                        AppHelper.database().transactionSuccess();
                    } else {
                        this.operation.closeDialogWait(this.view);
                        this.operation.showMes(R.string.meg_error_saving);
                    }
                } catch (Exception ex) {
                    isSaved = false;
                    ArbGlobal.addError("Acc419", ex);
                    AppHelper.database().transactionRollback();
                    // The operation is checked again after rollback so its state is re-examined
                    // after the failed save.
                    AppHelper.checkOperation(this.operation);
                }
                // Only something thrown from the catch block, such as an exception from
                // transactionRollback, or an Error leaves this false; it then propagates out of
                // run after the finally block.
                isCompleted = true;
            } finally {
                // on an unexpected error a saved operation is still finished and the wait dialog closed
                if (!isCompleted) {
                    if (isSaved) {
                        this.operation.afterSave(this.isForeign, AppHelper.printSettings, this.print, TransferOperation.getSaveExtras(this.operation));
                        if (SettingsStore.isNewAfterAdd) {
                            this.operation.newRecord();
                        } else {
                            this.operation.loadRecord(guid);
                        }
                        this.operation.refresh();
                        this.operation.updateView();
                    }
                    this.operation.closeDialogWait(this.view);
                }
            }
            if (isSaved) {
                this.operation.afterSave(this.isForeign, AppHelper.printSettings, this.print, TransferOperation.getSaveExtras(this.operation));
                if (SettingsStore.isNewAfterAdd) {
                    this.operation.newRecord();
                    this.operation.refresh();
                    this.operation.updateView();
                } else {
                    this.operation.loadRecord(guid);
                    this.operation.refresh();
                    this.operation.updateView();
                }
            }
        }
        // On the normal path this runs even after a failed checkOperation, which has already
        // closed the dialog once.
        this.operation.closeDialogWait(this.view);
    }
}
