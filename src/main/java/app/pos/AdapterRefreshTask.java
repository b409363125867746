/*
 * Runnable that tells the order items adapter its data changed, so the list redraws; any exception
 * is logged rather than thrown to whoever runs it.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class AdapterRefreshTask implements Runnable {
    public final OrderItemsAdapter adapter;

    public AdapterRefreshTask(final OrderItemsAdapter adptr) {
        this.adapter = adptr;
    }

    @Override
    public final void run() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception err) {
            ArbGlobal.addError("Acc345", err);
        }
    }
}
