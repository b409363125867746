/*
 * Thread that restores the database from backupFile. On success, it posts to the UI thread to
 * close the database, show the success message and quit the settings activity. The progress dialog
 * is dismissed in finally in every case.
 */
package app.pos;

import acc.db.arbdatabase.BaseActivity;

import android.app.ProgressDialog;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.File;

public final class RestoreDbThread extends Thread {
    public final BaseActivity settings;
    public final File backupFile;
    public final ProgressDialog progress;

    public RestoreDbThread(BaseActivity settings, File backupFile, ProgressDialog progress) {
        this.settings = settings;
        this.backupFile = backupFile;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            // A false result gives no message and no log; only the progress dialog closes.
            if (AppHelper.androidDb().restoreDB(backupFile, "")) {
                ArbGlobal.addMes("------------------------------------------restoreDB: OK");
                // Closing the database, showing a dialog and quitting the activity happen on the
                // UI thread.
                settings.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppHolder.dbManager.closeDB();
                            AppHolder.dbManager.showDatabaseManagementTime(false, AppHelper.getString(R.string.mes_restoration_process_successfully));
                            settings.quit();
                        }
                        catch (Exception e) {ArbGlobal.addError("Acc935", e);}
                    }
                });
            }
        }
        catch (Exception e) {ArbGlobal.addError("Acc352", e);}
        finally {progress.dismiss();}
    }
}
