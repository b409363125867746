package app.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import acc.app.accapp.MigrateBilling;
import acc.app.accapp.SettingMain;
import acc.app.accapp.SettingMainTest;
import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.AppSettings;
import app.core.DatabaseDialogTest;
import app.core.FileHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Backup and restore: the daily backup at login, a backup made on demand (AutoBackup.createBackupFile) and by the timed rule
 * (MainActivity.backupAutoTime), rows changed, the backup restored (RestoreDbThread): the
 * database management shows, its Cancel opens the database again and the old rows are back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private static final String GROUP = "7A2B3C4D-0000-4000-8000-000000000001";

    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                File found = file.isDirectory() ? find(file, name) : (file.getName().matches(name) ? file : null);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @After
    public void noCopyFolder() {
        AppSettings.useSDCardDocument = false;
        AppSettings.documentSDCard = "";
    }

    /** The billing merge screen with "back up afterwards" ticked, run. */
    private static void mergeWithBackup() {
        MigrateBilling billing = Robolectric.buildActivity(MigrateBilling.class).setup().get();
        billing.findViewById(R.id.checkBackup).performClick();
        billing.findViewById(R.id.buttonMigrate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theTimedBackupIsKeptAndCopiedToTheFolderChosenInTheSettings() throws Exception {
        MainActivity main = DatabaseDialogTest.startApp();
        // a folder outside the app's storage, as a card's folder
        final File card = new File(main.getCacheDir(), "card");
        assertTrue(card.mkdirs());
        SettingMain settings = SettingMainTest.openSettings(main);
        SettingMainTest.control(settings, "useSDCardDocument").performClick();
        ((EditText) SettingMainTest.control(settings, "documentSDCard")).setText(card.getPath());
        SettingMainTest.save(settings);

        mergeWithBackup();
        final String timed = "data_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.(gbak|zip)";
        DatabaseDialogTest.waitFor("the copy", () -> find(card, timed) != null);
        final File copy = find(card, timed);
        // the backup where the code keeps it, under the same folders, with the same bytes
        final File local = new File(FileHelper.getBaseDir(), copy.getPath().substring(card.getPath().length()));
        DatabaseDialogTest.waitFor("the whole copy", () -> copy.length() > 0 && copy.length() == local.length());
        assertTrue(local.getPath(), local.exists());
        assertTrue(Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void backupIsMadeAndRestoringItBringsTheOldRowsBack() throws Exception {
        final MainActivity main = DatabaseDialogTest.startApp();
        ArbDbSQL db = AppHelper.getDb();
        db.execSQL("insert into Groups (GUID, Number, Name) values ('" + GROUP + "', 95, 'Before')");

        // the daily backup of the login (made once the login, on its thread, hands the home on)
        final String dailyName = "data_\\d{4}_\\d{2}_\\d{2}\\.(gbak|zip)";
        DatabaseDialogTest.waitFor("daily backup", () -> find(Environment.getExternalStorageDirectory(), dailyName) != null
                || find(FileHelper.getBaseDir(), dailyName) != null);

        File backup = AutoBackup.createBackupFile(main, db, false, true);
        assertTrue(backup.getPath(), backup.exists());
        assertTrue(backup.getName(), backup.getName().startsWith("data_"));

        // the timed backup, asked for on the billing merge screen: a file of its own (with the time
        // in its name) in the same folder, made even when there is nothing to merge
        final Set<String> before = new HashSet<String>(Arrays.asList(backup.getParentFile().list()));
        final File folder = backup.getParentFile();
        mergeWithBackup();
        DatabaseDialogTest.waitFor("the timed backup", new Callable<Boolean>() {
            public Boolean call() {
                return folder.list().length > before.size();
            }
        });
        Set<String> after = new HashSet<String>(Arrays.asList(folder.list()));
        after.removeAll(before);
        assertEquals(after.toString(), 1, after.size());
        assertTrue(after.toString(), after.iterator().next().matches("data_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.(gbak|zip)"));

        db.execSQL("update Groups set Name = 'After' where GUID = '" + GROUP + "'");
        db.execSQL("delete from Users");

        BaseActivity settings = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ProgressDialog progress = ProgressDialog.show(settings, "", "", true);
        new RestoreDbThread(settings, backup, progress).run();
        DatabaseDialogTest.waitFor("the databases management", new Callable<Boolean>() {
            public Boolean call() {
                return main.databaseManagement != null && main.databaseManagement.dialog.isShowing();
            }
        });
        main.databaseManagement.dialog.findViewById(R.id.buttonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatabaseDialogTest.waitLogin(main);

        assertEquals(ArbSQLClass.TypeSQL.SQLite2, AppHelper.getDb().typeSQL);
        assertEquals("Before", AppHelper.getDb().getValue("Groups", "Name", "GUID = '" + GROUP + "'", ""));
        assertEquals(1, AppHelper.getDb().getCount("Users"));
    }
}
