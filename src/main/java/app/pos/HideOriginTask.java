/*
 * Runnable that hides the layoutOrigin view of the given Bonds screen by setting it to GONE; any
 * failure, such as the view not being found, is logged under Acc568.
 */
package app.pos;

import acc.app.accapp.Bonds;

import android.view.View;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class HideOriginTask implements Runnable {
    public final Bonds bonds;

    public HideOriginTask(Bonds bonds0) {
        bonds = bonds0;
    }

    @Override
    public void run() {
        try {
            bonds.findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc568", ex);
        }
    }
}
