/*
 * Thread that waits one second, runs DatabaseRepairer.repairDatabase(false) on the app database,
 * then cancels the given progress dialog.
 */
package app.pos;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;
import app.core.DatabaseRepairer;

public final class OfflineSyncThread extends Thread {

    public final ProgressDialog dialog;

    public OfflineSyncThread(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
            DatabaseRepairer repairer = new DatabaseRepairer(AppHelper.getDatabase());
            repairer.repairDatabase(false);
        } catch (Exception e) {
            ArbGlobal.addError("Acc624", e);
        } finally {
            // Placed in finally so the dialog closes even when the wait or the repair throws.
            dialog.cancel();
        }
    }

}
