/*
 * When run, looks up the layoutOrigin view in the given Bonds screen and sets it to GONE; any
 * failure is logged under Acc568 instead of thrown.
 */
package app.pos;

import android.view.View;

import acc.app.accapp.Bonds;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class OriginHider implements Runnable {
    public final Bonds bonds;

    public OriginHider(Bonds bonds) {
        this.bonds = bonds;
    }

    @Override
    public final void run() {
        try {
            this.bonds.findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
        } catch (Exception e) {
            ArbGlobal.addError("Acc568", e);
        }
    }
}
