/*
 * Runnable that sets the order screen's syncStatus to 0, shows a wait message if requested, and
 * starts an OrderLoadThread with the same flag; failures are logged under Acc270.
 */
package app.pos;

import acc.app.accapp.PosOrder;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class OrderSyncStarter implements Runnable {
    public final PosOrder postOrder;
    public final boolean showWait;

    public OrderSyncStarter(PosOrder acitivity, boolean z) {
        this.postOrder = acitivity;
        this.showWait = z;
    }

    @Override public void run() {
        try {
            this.postOrder.syncStatus = 0;
            if (this.showWait)
                this.postOrder.showProgress(R.string.sync_please_wait);
            new OrderLoadThread(this.postOrder, this.showWait).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc270", e);
        }
    }
}
