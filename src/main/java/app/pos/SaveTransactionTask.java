/*
 * Saves the POS order on a worker thread inside one database transaction: applyOrder(orderId),
 * saveData(false, false), applyOrder(orderId) again, then transactionSuccess. Any exception in
 * these steps logs Acc713, rolls the transaction back and shows the save error dialog. When the
 * connection check fails, only the connection message is shown and no transaction starts.
 * closeDialogWait(null) runs in every case through finally.
 */
package app.pos;

import acc.app.accapp.PosTouchBase;
import app.core.AppHelper;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class SaveTransactionTask extends Thread {
    public final PosTouchBase base;
    public final String orderId;

    public SaveTransactionTask(PosTouchBase posTouchBase, String str) {
        super();
        this.base = posTouchBase;
        this.orderId = str;
    }

    @Override
    public final void run() {
        try {
            if (AppHelper.isConnected(base)) {
                AppHelper.db().transactionBegin();
                base.applyOrder(orderId);
                base.saveData(false, false);
                base.applyOrder(orderId);
                AppHelper.db().transactionSuccess();
                return;
            }
            base.showMes(R.string.meg_error_connecting_database);
        } catch (Exception e) {
            ArbGlobal.addError("Acc713", e);
            AppHelper.db().transactionRollback();
            base.showMesDialog(R.string.meg_error_saving);
        } finally {
            base.closeDialogWait(null);
        }
    }
}
