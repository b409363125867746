/*
 * Calls clickPrinter on the main activity and logs any failure as Acc276; PrinterLoadThread posts
 * it last.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class PrinterClickRunnable implements Runnable {
    @Override
    public void run() {
        try {
            AppHolder.mainActivity.clickPrinter();
        } catch (Exception e) {
            ArbGlobal.addError("Acc276", e);
        }
    }
}
