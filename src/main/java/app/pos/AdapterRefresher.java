/*
 * Runnable that calls notifyDataSetChanged on the VisitedListAdapter it was built with, logging
 * any exception as Acc345 instead of letting it escape.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class AdapterRefresher implements Runnable {
    public final VisitedListAdapter adapter;

    public AdapterRefresher(VisitedListAdapter visitedListAdapter) {
        this.adapter = visitedListAdapter;
    }

    @Override
    public final void run() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ArbGlobal.addError("Acc345", e);
        }
    }
}
