/*
 * Deletes every InventoryStore row whose StoreGUID matches the given GUID on its own thread, then
 * posts a refresh of the ManualInventory screen to the UI thread. The progress dialog passed in is
 * cancelled once the work ends, whether the delete succeeded or failed.
 */
package app.pos;

import acc.app.accapp.ManualInventory;

import android.app.ProgressDialog;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class DeleteStoreTask extends Thread {
    public final String storeGuid;
    public final ProgressDialog progressDialog;
    public final ManualInventory inventory;

    public DeleteStoreTask(ManualInventory ins, String storeGuid, ProgressDialog progress) {
        this.inventory = ins;
        this.storeGuid = storeGuid;
        this.progressDialog = progress;
    }

    public void run() {
        try {

            String query = "(1 = 1) ";
            query += " and StoreGUID = '" + storeGuid + "'";

            String deleteSql = "delete from InventoryStore where " + query;
            AppHelper.getDatabase().execSQL(deleteSql);

            // The refresh has to go through runOnUiThread because run executes off the UI thread.
            inventory.runOnUiThread(new Runnable() {
                public void run() {
                    inventory.refreshInventory("00000000-0000-0000-0000-000000000000", false);
                }
            });
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc346", e);
        } finally {
            progressDialog.cancel();
        }
    }
}
