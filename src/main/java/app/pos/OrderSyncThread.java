package app.pos;

import acc.app.accapp.PosOrder;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * One sync of the orders board: reloads the open orders from the database (OrderLoadThread, run
 * on this thread) and marks the sync finished (syncStatus 1), so the board's timer may start the
 * next one.
 */
public final class OrderSyncThread extends Thread {
    public final PosOrder order;
    public final boolean showWait;

    public OrderSyncThread(PosOrder order, boolean showWait) {
        this.order = order;
        this.showWait = showWait;
    }

    @Override
    public void run() {
        try {
            new OrderLoadThread(order, showWait).run();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7018", e);
        } finally {
            order.syncStatus = 1;
        }
    }
}
