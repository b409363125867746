package app.pos;

import acc.app.accapp.Bonds;

import android.content.DialogInterface;

import app.core.AppHelper;

/**
 * Ignores which button was pressed. It calls Q0 with AppHelper.userGuid and the value from bonds.j1.
 */
public final class BondsDialogClickListener implements DialogInterface.OnClickListener {

    public final Bonds bonds;

    public BondsDialogClickListener(final Bonds bonds) {
        this.bonds = bonds;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        bonds.Q0(
                false,
                AppHelper.userGuid,
                false,
                false,
                bonds.j1());
    }
}
