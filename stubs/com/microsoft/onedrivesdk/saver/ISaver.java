package com.microsoft.onedrivesdk.saver;

import android.app.Activity;
import android.net.Uri;

/**
 * Stand-in for the OneDrive saver's interface: save a local file under a name.
 */
public interface ISaver {
    void startSaving(Activity activity, String fileName, Uri uri);
}
