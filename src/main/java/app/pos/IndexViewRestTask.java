/*
 * Thread that saves SettingsActivity.indexViewRest under the key indexViewRest through
 * SettingsStore.setInt, logging failures as Acc934.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;
import app.core.SettingsStore;
import arb.mhm.arbstandard.ArbGlobal;

public final class IndexViewRestTask extends Thread {
    @Override
    public final void run() {
        try {
            SettingsStore.setInt("indexViewRest", SettingsActivity.indexViewRest);
        } catch (Exception e) {
            ArbGlobal.addError("Acc934", e);
        }
    }
}
