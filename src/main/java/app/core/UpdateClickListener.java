/*
 * Starts the database upgrade from the recovery dialog's OK button. A stored version of zero or
 * below only shows a too-old message and leaves the dialog open. Otherwise it shows an
 * indeterminate wait dialog, starts UpdateThread with it and closes the recovery dialog.
 */
package app.core;

import acc.db.arbdatabase.BaseActivity;

import com.Q_Link.smartpos.R;

/**
 * Handles the click on the update button from recovery dialog.
 */
public final class UpdateClickListener implements android.view.View.OnClickListener {

    public final DatabaseUpdater owner;
    public final BaseActivity activity;
    public final ArabicAlignDialog dialog;

    public UpdateClickListener(DatabaseUpdater owner, BaseActivity activity, ArabicAlignDialog dialog) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.view.View v) {
        if (owner.dbVersion <= 0) {
            AppHelper.activity.showMesDialog(R.string.mes_database_too_old_update);
            return;
        }
        android.app.ProgressDialog dialogWait = android.app.ProgressDialog.show(activity, "", activity.getLang(R.string.loading_please_wait), true);
        new UpdateThread(owner, activity, dialogWait).start();
        dialog.dismiss();
    }
}
