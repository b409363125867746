package arb.mhm.arbsqlserver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import arb.mhm.arbstandard.ArbGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The local SQLite back end of ArbDbSQL: one database file, named by the connection's database
 * ("data", "data02", "sync_offline"...), in the app's database folder (Context.getDatabasePath).
 * ArbDbSQL, ArbDbCursor and ArbDbStatement use con directly for transactions and statements.
 * Backups are a plain copy of the file, or a zip holding that copy.
 */
public class ArbSQLite {
    public SQLiteDatabase con = null;
    public boolean isContact = false;
    public boolean isMesError = true;
    private Context activity;
    private String databaseName;

    public ArbSQLite(Context activity, String databaseName) {
        this.activity = activity;
        this.databaseName = databaseName;
    }

    private void addError(String code, Exception e) {
        if (isMesError) {
            ArbGlobal.addError(code, e);
        }
    }

    private File getFile() {
        return activity.getDatabasePath(databaseName);
    }

    /**
     * Opens the database file, creating it (and its folder) when missing.
     */
    public boolean open() {
        try {
            con = activity.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
            isContact = true;
            return true;
        } catch (Exception e) {
            addError("ArbSQLite001", e);
            isContact = false;
            return false;
        }
    }

    private void close() {
        try {
            isContact = false;
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
            addError("ArbSQLite002", e);
        }
    }

    public boolean isClosed() {
        return con == null || !con.isOpen();
    }

    public boolean reconnect() {
        close();
        return open();
    }

    /**
     * One statement. Failures throw android.database.SQLException (unchecked); the callers catch
     * and log them.
     */
    public void execSQL(String sql) {
        con.execSQL(sql);
    }

    public Cursor rawQuery(String sql) {
        return con.rawQuery(sql, null);
    }

    /**
     * Copies the database to target, or, when zip is set, writes <target base>.zip beside it
     * holding the copy under target's name (AutoBackup looks for the zip first). The message is
     * shown once the backup is written.
     */
    public boolean backupDB(File target, String message, boolean zip) {
        try {
            // Writes pages still in the write-ahead log into the file before it is copied.
            if (!isClosed()) {
                Cursor c = con.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
                c.moveToFirst();
                c.close();
            }
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            if (zip) {
                String name = target.getName();
                int i = name.lastIndexOf('.');
                String base = (i > 0) ? name.substring(0, i) : name;
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(target.getParentFile(), base + ".zip")));
                try {
                    out.putNextEntry(new ZipEntry(name));
                    copyStream(new FileInputStream(getFile()), out);
                    out.closeEntry();
                } finally {
                    out.close();
                }
            } else {
                OutputStream out = new FileOutputStream(target);
                try {
                    copyStream(new FileInputStream(getFile()), out);
                } finally {
                    out.close();
                }
            }
            ArbGlobal.addMes("backupDB: " + target.getPath());
            showMessage(message);
            return true;
        } catch (Exception e) {
            addError("ArbSQLite003", e);
            return false;
        }
    }

    /**
     * Replaces the database with a copy made by backupDB, a plain file or a .zip whose first
     * entry is the copy, then opens it again. The current file stays until the copy has been
     * read in full. The message is shown once the database is back open.
     */
    public boolean restoreFile(File source, String message) {
        File dbFile = getFile();
        File temp = new File(dbFile.getPath() + ".restore");
        try {
            InputStream in = new FileInputStream(source);
            if (source.getName().toLowerCase().endsWith(".zip")) {
                ZipInputStream zipIn = new ZipInputStream(in);
                ZipEntry entry;
                try {
                    entry = zipIn.getNextEntry();
                } catch (Exception e) {
                    zipIn.close();
                    throw e;
                }
                if (entry == null) {
                    zipIn.close();
                    throw new Exception("ArbSQLite: empty zip " + source.getPath());
                }
                in = zipIn;
            }
            dbFile.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(temp);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
            close();
            // Also removes the -journal, -wal and -shm files of the old database.
            SQLiteDatabase.deleteDatabase(dbFile);
            if (!temp.renameTo(dbFile)) {
                throw new Exception("ArbSQLite: rename " + temp.getPath());
            }
            if (!open()) {
                return false;
            }
            ArbGlobal.addMes("restoreFile: " + source.getPath());
            showMessage(message);
            return true;
        } catch (Exception e) {
            addError("ArbSQLite004", e);
            temp.delete();
            return false;
        }
    }

    // Closes the input; the caller closes the output.
    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    // Backups and restores run on worker threads, so the toast goes through the main looper.
    private void showMessage(final String message) {
        if (message == null || message.equals("")) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArbGlobal.showMes(activity, message);
            }
        });
    }
}
