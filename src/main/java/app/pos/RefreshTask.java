/*
 * Runnable that reloads the POS activity's data and then redraws its view, in that order so the
 * view shows fresh data.
 */
package app.pos;

import acc.app.accapp.PosTouchBase;

import arb.mhm.arbstandard.ArbGlobal;

public final class RefreshTask implements Runnable {
    public final PosTouchBase activity;

    public RefreshTask(PosTouchBase activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.reloadData();
            activity.refreshView();
        }
        catch (Exception e) {ArbGlobal.addError("Acc270", e);}
    }
}
