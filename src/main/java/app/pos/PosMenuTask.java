/*
 * Runnable that asks printManager to print the parts for guid with no PosBillActivity, both stored
 * flags false, and the preview flag read from SettingsActivity.isPrintPreview when run executes.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;

public final class PosMenuTask implements Runnable {
    public final ActivityHost activity;
    public final String guid;
    public final boolean includeHidden;
    public final boolean forceRefresh;

    public PosMenuTask(ActivityHost printerHelper, String str) {
        this.activity = printerHelper;
        this.guid = str;
        this.includeHidden = false;
        this.forceRefresh = false;
    }

    @Override
    public final void run() {
        AppHolder.printManager.printPartsAsync(this.activity, this.guid, null, this.includeHidden, SettingsActivity.isPrintPreview, this.forceRefresh);
    }
}
