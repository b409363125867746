/*
 * Runs on its own thread: it names the archive after the current database and time, has
 * GoogleDriveBackup.writeFileContents fill the given Drive contents, then asks the Drive API to
 * create the file in the root folder through host.apiClient. The create result is delivered to
 * host.fileCallback, and any exception is logged through ArbGlobal.addError instead of escaping
 * the thread.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the backup archive and creates it as a starred file in the Drive root folder.
 */
public final class DriveBackupTask extends Thread {

    public final GoogleDriveBackup host;
    public final DriveContents driveContents;

    public DriveBackupTask(GoogleDriveBackup host, DriveContents driveContents) {
        this.host = host;
        this.driveContents = driveContents;
    }

    @Override
    public void run() {
        try {
            String db_name = AppHelper.getDatabase().connection.database;
            Date date = new Date();
            // Produces auto_<database>_yyyy_MM_dd_HH_mm.zip; Locale.US keeps the digits ASCII
            // whatever the device language is.
            String fileName = "auto_" + db_name + "_" +
                    new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US).format(date) + ".zip";

            GoogleDriveBackup.writeFileContents(host, driveContents);

            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .setTitle(fileName)
                            .setMimeType("zip/plain")
                            .setStarred(true).build();

            Drive.DriveApi.getRootFolder(host.apiClient)
                    .createFile(host.apiClient, changeSet, driveContents)
                    .setResultCallback(host.fileCallback);
        } catch(Exception e) {
            ArbGlobal.addError("Acc673", e);
        }
    }

}
