/*
 * Background thread that sleeps 300 ms, then posts to the PosSearch UI thread a task that focuses
 * searchEdit. Any failure in that task is logged.
 */
package app.pos;

import acc.app.accapp.PosSearch;

import arb.mhm.arbstandard.ArbGlobal;

public final class FocusRequester extends Thread {

    public final PosSearch search;

    public FocusRequester(PosSearch s) {
        search = s;
    }

    @Override
    public final void run() {
        ArbGlobal.sleepThread(300L);
        // requestFocus is a view call, so it is posted to the UI thread rather than made from this
        // background thread.
        search.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    search.searchEdit.requestFocus();
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc1015", ex);
                }
            }
        });
    }
}
