/*
 * Runnable that calls printBillAsync with the stored host, guid, text and callback, the constant
 * GUID, both stored flags (always false) and fixed true and false arguments. The print-preview
 * setting is read when run executes, not when the task is created.
 */
package app.pos;

import app.core.PreviewLabels;

import acc.app.accapp.SettingsActivity;

public final class SaveEntryTask implements Runnable {
    public final ActivityHost host;
    public final String guid;
    public final boolean withFlag;
    public final String text;
    public final boolean flagNo;
    public final PreviewLabels callback;

    public SaveEntryTask(ActivityHost host0, String guid0, String text0, PreviewLabels callback0) {
        host = host0;
        guid = guid0;
        withFlag = false;
        text = text0;
        flagNo = false;
        callback = callback0;
    }

    @Override
    public void run() {
        AppHolder.printManager.printBillAsync(host, guid, "00000000-0000-0000-0000-000000000000", withFlag, text, true, false, SettingsActivity.isPrintPreview, flagNo, callback);
    }
}
