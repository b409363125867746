/*
 * Finishes a settings save on the UI thread: when language-change confirmation is on, the user
 * language index changed, the Latin-name option did not, and the old or new index is 1, it shows
 * the display-name dialog with the old option; otherwise the settings screen finishes with the
 * change.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;

import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

public final class SyncFinishRunnable implements Runnable {
    public final SettingsActivity activity;
    public final int previousMode;
    public final boolean previousFlag;

    public SyncFinishRunnable(SettingsActivity activity, int previousMode, boolean previousFlag) {
        this.activity = activity;
        this.previousMode = previousMode;
        this.previousFlag = previousFlag;
    }

    @Override
    public void run() {
        try {
            if (SettingsStore.confirmLangChange && previousMode != SettingsStore.indexLangUser
                    && previousFlag == SettingsStore.isUseLatinName
                    && (SettingsStore.indexLangUser == 1 || previousMode == 1)) {
                SettingsActivity.showDisplayNameDialog(activity, previousFlag);
            } else {
                activity.finishWithChangeSetting();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc351", e);
        }
    }
}
