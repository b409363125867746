package app.pos;

import acc.app.accapp.Bonds;

import android.content.DialogInterface;

import app.core.AppHelper;

/**
 * Ignores which button was pressed. It prints the bond with AppHelper.userGuid and the bond's print labels.
 */
public final class BondsDialogClickListener implements DialogInterface.OnClickListener {

    public final Bonds bonds;

    public BondsDialogClickListener(final Bonds bonds) {
        this.bonds = bonds;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        bonds.printBond(
                false,
                AppHelper.userGuid,
                false,
                false,
                bonds.getPrintLabels());
    }
}
