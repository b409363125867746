/*
 * Clears each material row of a ListMaterials screen on a background thread, passing each row's
 * full qty, then selects the first row on the UI thread; errors are logged and the progress dialog
 * is always cancelled.
 */
package acc.app.accapp;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class ClearMaterialsThread extends Thread {

    public final ProgressDialog progressDialog;
    public final ListMaterials materials;

    public ClearMaterialsThread(ListMaterials materialsA, ProgressDialog progressDialogA) {
        materials = materialsA;
        progressDialog = progressDialogA;
    }

    @Override
    public final void run() {
        try {
            try {
                for (int i = 0; i < materials.adapter.rowCount; i++) {
                    ArbGlobal.addMes("clearAllMaterials:" + Integer.toString(i));
                    // The amount is the row's whole qty, not qty minus storeQty as in the discount
                    // variant.
                    materials.clearMaterial(materials.adapter.items[i].qty, materials.adapter.items[i], i, materials.adapter.items[i].unityId, materials.adapter.items[i].unitFact, false);
                }
                // selectRow touches views, so it is posted to the UI thread rather than called
                // from this worker.
                materials.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        materials.selectRow(0);
                    }
                });
            } catch (Exception e) {
                ArbGlobal.addError("Acc346", e);
            }
        } finally {
            progressDialog.cancel();
        }
    }
}
