/*
 * Runnable that calls notifyDataSetChanged on the ReportGridAdapter it was given when it runs, and
 * logs any exception under code Acc345 instead of throwing it.
 */
package app.pos;

import acc.app.accapp.ReportGridAdapter;

import arb.mhm.arbstandard.ArbGlobal;

public final class AdapterNotifyRunnable implements Runnable {
    public final ReportGridAdapter adapter;

    public AdapterNotifyRunnable(ReportGridAdapter value) {
        this.adapter = value;
    }

    @Override
    public void run() {
        try {
            this.adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc345", ex);
        }
    }
}
