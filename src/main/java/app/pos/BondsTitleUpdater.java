/*
 * Shows the origin row on a Bonds screen and fills it with the localized entry-bonds label, a
 * colon and the given text, so text "12" gives "<label>: 12". It changes views, so it has to run
 * on the thread that owns them; failures are logged.
 */
package app.pos;

import android.view.View;

import acc.app.accapp.Bonds;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class BondsTitleUpdater implements Runnable {
    public final Bonds bonds;
    public final String text;

    public BondsTitleUpdater(Bonds bonds, String text) {
        this.bonds = bonds;
        this.text = text;
    }

    @Override public void run() {
        try {
            bonds.findViewById(R.id.layoutOrigin).setVisibility(View.VISIBLE);
            bonds.textOrigin.setText(bonds.getLang(R.string.entry_bonds) + ": " + text);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc568", ex);
        }
    }
}
