package app.core;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Syncs Groups, Materials and Notes in that order, then loads branch screen images and repairs
 * material images. Nothing runs without a connection.
 */
public final class SyncThread extends Thread {
    public final SyncManager owner;
    public final ProgressDialog progressDialog;

    public SyncThread(SyncManager owner, ProgressDialog progressDialog) {
        this.owner = owner;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {

            boolean conn = AppHelper.getDatabase().checkConnect();

            if (conn) {

                // An exception in any step skips all later steps.
                SyncManager.syncTableWithoutFilter(owner, "Groups");

                SyncManager.syncTableWithoutFilter(owner, "Materials");

                SyncManager.syncTableWithoutFilter(owner, "Notes");

                owner.loadImagesFromView(
                        "Branchs",
                        "ScreenGUID",
                        "Photo00GUID",
                        "Photo01GUID",
                        "Photo02GUID");

                DatabaseRepairer utils = new DatabaseRepairer(AppHelper.getDatabase());
                utils.repairMaterialImages();
            }

        } catch (Exception e) {
            ArbGlobal.addError("DB316", e);
        } finally {
            // Runs on every path, including failure, so the progress dialog never stays open.
            progressDialog.dismiss();
        }
    }
}
