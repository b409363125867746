/*
 * Runnable that starts a new VersionChecker when run, recording any exception through
 * ArbGlobal.addError.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class BackgroundStarter implements Runnable {

    public BackgroundStarter() {
    }

    @Override
    public void run() {
        try {
            new VersionChecker().start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc998", e);
        }
    }

}
