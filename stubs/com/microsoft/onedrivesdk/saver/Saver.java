package com.microsoft.onedrivesdk.saver;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the OneDrive saver (no OneDrive app or account here): startSaving copies the file
 * into the folder "onedrive" in the activity's files folder, under the given name. A copy that
 * fails leaves no file.
 */
public final class Saver implements ISaver {
    public final String appId;

    private Saver(String appId) {
        this.appId = appId;
    }

    public static ISaver createSaver(String appId) {
        return new Saver(appId);
    }

    @Override
    public void startSaving(Activity activity, String fileName, Uri uri) {
        File folder = new File(activity.getFilesDir(), "onedrive");
        File target = new File(folder, fileName);
        try {
            folder.mkdirs();
            InputStream in = new FileInputStream(new File(uri.getPath()));
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) >= 0)
                    out.write(buffer, 0, read);
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception e) {
            target.delete();
        }
    }
}
