/*
 * Thread that calls reload on the given PosTouchBase off the UI thread, logging any exception as
 * Acc715.
 */
package app.pos;

import acc.app.accapp.PosTouchBase;
import arb.mhm.arbstandard.ArbGlobal;

public final class PosTouchRefresher extends Thread {
    public final PosTouchBase posTouch;

    public PosTouchRefresher(PosTouchBase posTouchBase) {
        super();
        this.posTouch = posTouchBase;
    }

    @Override
    public final void run() {
        try {
            posTouch.reload();
        } catch (Exception e) {
            ArbGlobal.addError("Acc715", e);
        }
    }
}
