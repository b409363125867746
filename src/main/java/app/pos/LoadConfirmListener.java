/*
 * Dialog button handler for ListMaterials. It shows an indeterminate loading dialog and starts a
 * ClearMaterialsDiscountThread, handing that dialog to the thread.
 */
package app.pos;

import acc.app.accapp.ClearMaterialsDiscountThread;
import acc.app.accapp.ListMaterials;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.Q_Link.smartpos.R;

public final class LoadConfirmListener implements DialogInterface.OnClickListener {
    public final ListMaterials materials;

    public LoadConfirmListener(ListMaterials model) {
        this.materials = model;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ListMaterials m = this.materials;
        // The dialog uses the activity as its context and the activity's localized loading text;
        // the thread receives it as its second argument.
        ProgressDialog progress = ProgressDialog.show(m, "", m.getLang(R.string.loading_please_wait), true);
        new ClearMaterialsDiscountThread(m, progress).start();
    }
}
