/*
 * Thread that waits one millisecond and then cancels the given progress dialog; any exception,
 * including interruption, is only logged.
 */
package app.pos;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class DelayedDismissThread extends Thread {
    public final ProgressDialog dialog;

    public DelayedDismissThread(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        try {
            Thread.sleep(1L);
            this.dialog.cancel();
        } catch (Exception e) {
            ArbGlobal.addError("Acc479", e);
        }

    }
}
