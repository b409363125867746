/*
 * Dialog button handler that deletes the named file through FileUtils.deleteFile, passing the app
 * context, the SettingsStore.documentExternal setting and the external-storage root, and logs any
 * failure instead of throwing.
 */
package app.pos;

import android.content.DialogInterface;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;
import app.core.FileUtils;
import app.core.SettingsStore;

public final class ConfirmFileClickListener implements DialogInterface.OnClickListener {

    public final String fileName;

    public ConfirmFileClickListener(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            FileUtils.deleteFile(AppHelper.appContext, SettingsStore.documentExternal, FileUtils.getExternalStorage(), fileName);
        } catch(Exception e) {
            ArbGlobal.addError("Acc351", e);
        }
    }

}
