/*
 * Starts a full data sync from the given activity: it shows an indeterminate, non-cancelable
 * progress dialog with the sync-wait text, then starts a FullSyncThread with a new DataSync, the
 * current SettingsStore.isSyncFast value, the activity, restartOnError and that dialog.
 * ProgressDialog.show creates a window, so this must run on the activity's UI thread; failures are
 * logged, not thrown.
 */
package app.pos;

import acc.db.arbdatabase.BaseActivity;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.FullSyncThread;
import app.core.SettingsStore;
import app.core.DataSync;

public final class SyncProgressRunnable implements Runnable {

    public final BaseActivity activity;
    public final boolean restartOnError;

    public SyncProgressRunnable(BaseActivity activity, boolean restartOnError) {
        this.activity = activity;
        this.restartOnError = restartOnError;
    }

    @Override
    public void run() {
        try {
           ArbGlobal.addMes("showSyncOffline:04");
            DataSync syncManager = new DataSync();
            final BaseActivity activity = this.activity;
            boolean isQuick = SettingsStore.isSyncFast;
            boolean restartOnError = this.restartOnError;
            final ProgressDialog dialog = ProgressDialog.show(activity, "", AppHelper.getResString(R.string.sync_please_wait), true);
            new FullSyncThread(syncManager, isQuick, activity, restartOnError, dialog).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc247", e);
        }
    }

}
