package app.core;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Fetches the server's images of the Groups, Materials and Notes rows in that order, then the
 * branches' screen images, and repairs material images. Nothing runs without a connection.
 */
public final class SyncThread extends Thread {
    public final DataSync owner;
    public final ProgressDialog progressDialog;

    public SyncThread(DataSync owner, ProgressDialog progressDialog) {
        this.owner = owner;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {

            boolean conn = AppHelper.getDatabase().checkConnect();

            if (conn) {

                // An exception in any step skips all later steps.
                DataSync.syncTableImages(owner, "Groups");

                DataSync.syncTableImages(owner, "Materials");

                DataSync.syncTableImages(owner, "Notes");

                owner.syncTableImages(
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
