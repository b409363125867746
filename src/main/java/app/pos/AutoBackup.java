/*
 * Makes database backups. backupDatabase first decides whether to run at all and raises a saved
 * backup counter. For MSSQL it then sends a remote command; for SQLite2 it builds a local file
 * through createBackupFile and, when online, hands that file to the Google Drive and OneDrive
 * uploaders. createBackupFile names the file with buildBackupName, removes older files of that
 * name and lets the database write the backup. It may copy the result to a chosen document folder,
 * and without writable external storage it moves the file out. Errors are logged under one code
 * and end in an early return or null.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.FileUtils;
import app.core.SettingsStore;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AutoBackup {
    public static void backupDatabase(BaseActivity activity, ArbDbSQL dbUtil, boolean useGoogle, boolean useOneDrive, boolean fullDumpMode) {
        // An offline installation backs up only when offline backup is enabled; otherwise nothing
        // happens, and the counter is not raised either.
        if (AppHelper.isOffline && !SettingsStore.isOfflineBackup) return;
        try {
            FileHelper.createPathDefaults();
            // The counter is raised and saved before the database type check, so it also grows for
            // types that never get a backup.
            SettingsActivity.indexBackup = SettingsActivity.indexBackup + 1;
            SettingsStore.setInt("indexBackup", SettingsActivity.indexBackup);

            // Only SQLite2 and MSSQL connections go on from here; every other type returns without
            // a backup.
            if (dbUtil.typeSQL != ArbSQLClass.TypeSQL.SQLite2 && dbUtil.typeSQL != ArbSQLClass.TypeSQL.MSSQL) return;

            // MSSQL backups are only recorded; the file is made on the server side.
            if (dbUtil.typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                String field;
                String value;
                // fullDumpMode picks the command field: backup_time for timed backups, backup_date
                // for daily ones. Each call sends a freshly generated GUID as the value.
                if (fullDumpMode) {
                    field = "backup_time";
                    value = ArbSQLGlobal.newGuid();
                } else {
                    field = "backup_date";
                    value = ArbSQLGlobal.newGuid();
                }
                AppHolder.sendRemoteCommand(field, value, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", false);
                return;
            }

            // A null file means an older file of the same name could not be removed or the backup
            // failed; createBackupFile has already logged any caught exception.
            File backupFile = createBackupFile(activity, dbUtil, fullDumpMode, false);
            if (backupFile == null) return;

            // Cloud uploads start only when online; the uploader objects are constructed here and
            // not kept.
            if (!AppHelper.isOffline) {
                if (useGoogle) new GoogleDriveBackup(activity, backupFile);
                if (useOneDrive) new OneDriveUploader(activity, backupFile);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc361", ex);
        }
    }

    /**
     * With keepOutput set, the file is returned where it was written, and the move to external
     * storage is skipped. Returns null on any caught exception, or when an older file of the same
     * name could not be deleted.
     */
    public static File createBackupFile(BaseActivity activity, ArbDbSQL dbUtil, boolean fullDumpMode, boolean keepOutput) {
        FileHelper.ensureStorageAccess(activity, activity.getLang(R.string.backup_failed));
        ArbGlobal.addMes(fullDumpMode ? "-------getFileBackup1: time" : "-------getFileBackup1: date");
        String backupFileName = "";
        try {
            // Checked once: the same answer picks the output folder here and decides the move at
            // the end.
            boolean externalAvailable = FileUtils.canWriteExternalStorage();

            backupFileName = buildBackupName(dbUtil, fullDumpMode);
            ArbGlobal.addMes(backupFileName);

            File outputDir = externalAvailable ? FileUtils.getExternalStorage() : FileHelper.getBaseDir();

            // Both possible outputs are removed first. backupDB may write either the .gbak file
            // or, when zipping, a .zip, and the result check below only tests whether a file
            // exists, so a leftover file would pass for the new backup.
            File maybeGbak = new File(outputDir, backupFileName + ".gbak");
            if (maybeGbak.exists()) maybeGbak.delete();

            File maybeZip = new File(outputDir, backupFileName + ".zip");
            if (maybeZip.exists()) maybeZip.delete();

            // If either delete failed, stop here rather than report a stale file as this backup.
            if (maybeGbak.exists() || maybeZip.exists()) {
                return null;
            }

            dbUtil.backupDB(maybeGbak, AppHelper.getString(R.string.backup_successfully_process), SettingsActivity.isZipBackup);

            // The zip is preferred over the .gbak; if neither file exists, resultFile stays null.
            File resultFile = null;
            if (maybeZip.exists()) {
                resultFile = maybeZip;
            } else if (maybeGbak.exists()) {
                resultFile = maybeGbak;
            }

            // The copy keeps the backup's folders under the chosen folder (a path or a document tree).
            if (!SettingsStore.getDocumentFolder().equals("")) {
                File copyOut = new File(SettingsStore.getDocumentFolder(), backupFileName + "." + FileUtils.getFileExtension(resultFile.getPath()));
                FileUtils.createParentDirs(AppHelper.appContext, SettingsStore.getDocumentFolder(), new File(SettingsStore.getDocumentFolder()), new File(backupFileName).getParent());
                FileUtils.copyFile(AppHelper.appContext, SettingsStore.getDocumentFolder(), new File(SettingsStore.getDocumentFolder()), resultFile, copyOut, true);
            }

            // A null result is returned unchanged.
            if (resultFile == null || externalAvailable || keepOutput) {
                return resultFile;
            }

            // Without writable external storage the file is copied out and the local one removed.
            ArbGlobal.addMes("-------getFileBackup1: 01");
            File fallbackOut = new File(FileUtils.getExternalStorage(), backupFileName + "." + FileUtils.getFileExtension(resultFile.getPath()));
            FileUtils.copyFile(AppHelper.appContext, SettingsStore.documentExternal, FileUtils.getExternalStorage(), resultFile, fallbackOut, true);
            resultFile.delete();
            return fallbackOut;
        } catch (Exception ex) {
            ArbGlobal.addError("Acc361", ex);
            return null;
        }
    }

    /**
     * The name is the monthly backup folder from FileHelper, then the database name and a stamp
     * written with Locale.US digits. The stamp includes hours and minutes in fullDumpMode and only
     * the day otherwise. So daily backups on the same day, or timed backups within the same
     * minute, share one name, and createBackupFile replaces the earlier file. Returns an empty
     * string on error.
     */
    public static String buildBackupName(ArbDbSQL dbUtil, boolean fullDumpMode) {
        try {
            String dbName = dbUtil.connection.database;
            String stamp;
            if (fullDumpMode) {
                stamp = dbName + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US).format(new Date());
            } else {
                stamp = dbName + "_" + new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date());
            }
            return FileHelper.getMonthlyBackupDir(new Date(), true) + stamp;
        } catch (Exception ex) {
            ArbGlobal.addError("Acc361", ex);
            return "";
        }
    }
}
