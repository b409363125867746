/*
 * Worker thread that runs a transfer with the current user, the given flag and the operation's
 * selection. It logs any exception and closes the wait dialog tied to the view in finally, whether
 * or not the transfer succeeded.
 */
package app.pos;

import acc.app.accapp.TransferOperation;

import android.view.View;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class TransferWaitThread extends Thread {
    public final TransferOperation operation;
    public final boolean skipFlag;
    public final boolean flag;
    public final View view;

    public TransferWaitThread(TransferOperation operation, boolean flag, View view) {
        this.operation = operation;
        // No constructor sets this, so runTransfer always receives false as its first argument.
        this.skipFlag = false;
        this.flag = flag;
        this.view = view;
    }

    public final void run() {
        try {
            this.operation.runTransfer(this.skipFlag, AppHelper.userGuid, this.flag, TransferOperation.getSelection(this.operation));
        } catch (Exception e) {
            ArbGlobal.addError("Acc1130", e);
        } finally {
            this.operation.closeDialogWait(this.view);
        }

    }
}
