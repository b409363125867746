/*
 * Refreshes the given currency adapter's views when run, logging any failure instead of throwing;
 * as a Runnable it can be queued for later execution.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class NotifyAdapterTask2 implements Runnable {
    public final ExchangeCurrencyAdapter adapter;

    public NotifyAdapterTask2(ExchangeCurrencyAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc345", ex);
        }
    }
}
