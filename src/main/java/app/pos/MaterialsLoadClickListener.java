/*
 * Whatever button is pressed, shows an indeterminate loading progress dialog over the
 * ListMaterials screen and starts a ClearMaterialsThread that receives that dialog.
 */
package app.pos;

import acc.app.accapp.ClearMaterialsThread;
import acc.app.accapp.ListMaterials;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.Q_Link.smartpos.R;

public final class MaterialsLoadClickListener implements DialogInterface.OnClickListener {

    public final ListMaterials materials;

    public MaterialsLoadClickListener(final ListMaterials materials) {
        this.materials = materials;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        ProgressDialog pDialog = ProgressDialog.show(materials, "",
                materials.getLang(R.string.loading_please_wait), true);

        // The progress dialog is handed to the thread rather than dismissed here.
        final Thread thread = new ClearMaterialsThread(materials, pDialog);
        thread.start();
    }
}
