/*
 * Starts a OneDrive Saver upload from the constructor: the work is posted to the activity's UI
 * thread, where an existing file is handed to a saver created with the app GUID and start and end
 * messages are logged; a missing file does nothing.
 */
package app.pos;

import android.net.Uri;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.microsoft.onedrivesdk.saver.ISaver;
import com.microsoft.onedrivesdk.saver.Saver;

import java.io.File;

public final class OneDriveUploader {
    /**
     * Assigned only inside the posted runnable, so it stays null until that has run.
     */
    public ISaver saver;

    public OneDriveUploader(final ArbCompatActivity activity, final File file) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (file.exists()) {
                        ArbGlobal.addMes("AppOneDrive: Start");
                        ArbGlobal.addMes(file.getPath());

                        saver = Saver.createSaver(PosAppHelper.appGuid);
                        saver.startSaving(activity, file.getName(), Uri.fromFile(file));

                        ArbGlobal.addMes("AppOneDrive: End");
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Acc674", e);
                }
            }
        });

    }

}
