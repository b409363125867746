/*
 * Thread that waits 300 ms off the UI thread, then posts a focus request for the inventory
 * screen's focus view to the UI thread through runOnUiThread. The view is only touched inside the
 * posted Runnable, and any failure there is logged.
 */
package app.pos;

import acc.app.accapp.ManualInventory;

import arb.mhm.arbstandard.ArbGlobal;

public final class FocusRequestThread extends Thread {
    public final ManualInventory inventory;

    public FocusRequestThread(final ManualInventory invent) {
        super();
        inventory = invent;
    }

    @Override
    public final void run() {
        ArbGlobal.sleepThread(300L);
        inventory.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    inventory.focusView.requestFocus();
                } catch (Exception err) {
                    ArbGlobal.addError("Acc1015", err);
                }
            }
        });
    }
}
