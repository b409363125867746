/*
 * Runs up to two offline syncs on a background thread, then quits the activity on the UI thread.
 * Each non-empty GUID gets its own SyncRunner; only the first receives thirdGuid, and the second
 * receives an empty string. The progress dialog is dismissed in finally, whether the syncs
 * finished or threw.
 */
package app.core;

import android.app.ProgressDialog;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Background thread for synchronising offline data with the server.
 */
public final class OfflineSyncThread extends Thread {

    public final DataSync owner;
    public final String firstGuid;
    public final String secondGuid;
    public final String thirdGuid;
    public final BaseActivity activity;
    public final ProgressDialog progressDialog;

    public OfflineSyncThread(DataSync owner, String firstGuid, String secondGuid, String thirdGuid, BaseActivity activity, ProgressDialog progressDialog) {
        this.owner = owner;
        this.firstGuid = firstGuid;
        this.secondGuid = secondGuid;
        this.thirdGuid = thirdGuid;
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            ArbGlobal.addMes("SyncOffline: " + firstGuid);
            ArbGlobal.addMes("SyncOffline: " + secondGuid);

            // A null GUID throws here. The error is logged, the activity is not quit, and the
            // progress dialog still closes.
            if (!firstGuid.equals("")) {
                new SyncRunner().runSync(AppHelper.context, firstGuid, false, true, false, thirdGuid);
            }
            if (!secondGuid.equals("")) {
                new SyncRunner().runSync(AppHelper.context, secondGuid, false, true, false, "");
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.quit();
                    } catch (Exception ex) {
                        ArbGlobal.addError("DB197", ex);
                    }
                }
            });
        } catch (Exception ex) {
            ArbGlobal.addError("DB197", ex);
        } finally {
            progressDialog.dismiss();
        }
    }
}
