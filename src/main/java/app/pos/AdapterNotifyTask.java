/*
 * Runnable that refreshes a PermanenceListAdapter by calling notifyDataSetChanged.
 * PermanenceListAdapter posts it with runOnUiThread after the selection changes, and any exception
 * is logged.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class AdapterNotifyTask implements Runnable {
    public final PermanenceListAdapter adapter;

    public AdapterNotifyTask(PermanenceListAdapter value) {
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
