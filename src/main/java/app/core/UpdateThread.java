/*
 * Waits one second, runs runUpgrades on the shared updater, then shows the success message. The
 * wait dialog is cancelled in finally either way. An exception that escapes runUpgrades is logged
 * and skips the success message.
 */
package app.core;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import acc.db.arbdatabase.BaseActivity;

/**
 * Runs database upgrade operations on a background thread.
 */
public final class UpdateThread extends Thread {

    public final DatabaseUpdater owner;
    public final BaseActivity activity;
    public final ProgressDialog dialog;

    public UpdateThread(DatabaseUpdater owner, BaseActivity activity, ProgressDialog dialog) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            sleep(1000);

            DatabaseUpdater.runUpgrades(owner);
            activity.showMesDialog(R.string.mes_database_updated_successfully);
        } catch (Exception ex) {
            ArbGlobal.addError("DB320", ex);
        } finally {
            dialog.cancel();
        }
    }
}
