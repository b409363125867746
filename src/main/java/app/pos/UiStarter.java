package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Creating this object posts a task to the main activity's UI thread that starts a new
 * FavoriteResetThread, logging any failure to start it under Acc276.
 */
public final class UiStarter {
    public UiStarter() {
        AppHolder.mainActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    new FavoriteResetThread().start();
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc276", ex);
                }
            }
        });
    }
}
