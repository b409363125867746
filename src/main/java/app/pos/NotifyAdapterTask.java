/*
 * Tells a BalanceReconciliationAdapter its data changed when run, logging any exception under an
 * error code instead of letting it escape.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class NotifyAdapterTask implements Runnable {
    public final BalanceReconciliationAdapter adapter;

    public NotifyAdapterTask(BalanceReconciliationAdapter adapter) {
        this.adapter = adapter;
    }

    public void run() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ArbGlobal.addError("Acc345", e);
        }
    }
}
