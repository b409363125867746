/*
 * Runnable that shows the POS bill form's lock dialog, logging rather than rethrowing any
 * exception.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;

import arb.mhm.arbstandard.ArbGlobal;

public final class RefreshRunnable2 implements Runnable {
    public final PosBillActivity form;

    public RefreshRunnable2(PosBillActivity form) {
        this.form = form;
    }

    @Override
    public void run() {
        try {
            form.showLockDialog();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1084", e);
        }
    }
}
