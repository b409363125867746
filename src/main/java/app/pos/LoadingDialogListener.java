/*
 * Handles a choice in a search table by showing an indeterminate loading dialog over the owning
 * RoleSystem activity, then starting a RoleSystemInserter thread with the chosen item's guid and
 * that dialog.
 */
package app.pos;

import acc.app.accapp.RoleSystem;
import acc.db.arbdatabase.SearchTableAdapter;

import android.app.ProgressDialog;

import app.core.AppHelper;
import app.core.GuidItem;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

final public class LoadingDialogListener implements SearchTableAdapter.ItemChosenListener {
    public final RoleSystem owner;

    public LoadingDialogListener(RoleSystem roleSystem) {
        this.owner = roleSystem;
    }

    @Override
    public void onItemChosen(GuidItem guidItem) {
        try {
            RoleSystem roleSystem = this.owner;
            String guid = guidItem.guid;
            try {
                // The dialog is handed to the thread and nothing here dismisses it; if show fails,
                // no thread is started.
                ProgressDialog dialog = ProgressDialog.show(roleSystem, "", AppHelper.getResString(R.string.loading_please_wait), true);
                new RoleSystemInserter(roleSystem, guid, dialog).start();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc621", ex);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc481", ex);
        }
    }
}
