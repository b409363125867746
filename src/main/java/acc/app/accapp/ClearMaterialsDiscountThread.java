/*
 * Clears each material row of a ListMaterials screen on a background thread, passing each row's
 * qty minus its storeQty, then selects the first row on the UI thread.
 */
package acc.app.accapp;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class ClearMaterialsDiscountThread extends Thread {

    public final ProgressDialog progressDialog;
    public final ListMaterials materials;

    public ClearMaterialsDiscountThread(ListMaterials materialsA, ProgressDialog progressDialogA) {
        materials = materialsA;
        progressDialog = progressDialogA;
    }

    @Override
    public final void run() {
        try {
            try {
                // rowCount is read again on every pass. A row with qty 10 and storeQty 4 passes 6,
                // and the last argument is always false here.
                for (int i = 0; i < materials.adapter.rowCount; i++) {
                    ArbGlobal.addMes("clearAllMaterials:" + Integer.toString(i));
                    materials.clearMaterial(materials.adapter.items[i].qty - materials.adapter.items[i].storeQty, materials.adapter.items[i], i, materials.adapter.items[i].unityId, materials.adapter.items[i].unitFact, false);
                }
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
