/*
 * The wait runs on this separate thread so the UI thread is not blocked. The focus request is then
 * posted back with runOnUiThread, because views must be changed on the UI thread. Any failure
 * there is logged rather than thrown.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;

import arb.mhm.arbstandard.ArbGlobal;

// Requests focus on the barcode field after a 300 ms delay
public final class FocusRequestThread2 extends Thread {
    public final PosBillActivity activity;

    public FocusRequestThread2(PosBillActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        ArbGlobal.sleepThread(300L);
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    activity.barcodeEdit.requestFocus();
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc1015", ex);
                }
            }
        });
    }
}
