/*
 * On any dialog button, asks ArbInternet.openApp to open a file manager app, using the activity as
 * the launch context. The app is identified by a package name fixed in the constructor.
 */
package app.core;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbstandard.ArbInternet;

/**
 * Opens a file manager application for browsing local files.
 */
public final class FileManagerOpenListener implements android.content.DialogInterface.OnClickListener {

    public final BaseActivity activity;
    public final String packageName;

    public FileManagerOpenListener(BaseActivity activity) {
        this.activity = activity;
        packageName = "com.raldavel.filemanager";
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        ArbInternet.openApp(activity, packageName);
    }
}
