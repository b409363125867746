package app.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import app.core.AppHelper;
import app.core.DatabaseDialogTest;
import app.core.FileHelper;
import app.core.FileUtils;
import app.core.SettingsStore;

import acc.app.accapp.SettingMainTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Cloud backups: the timed backup hands the backup file to the clouds the user
 * turned on in the settings. On this device (SDK 35) Google Drive is skipped, as the code rules
 * for SDK above 30, and the OneDrive saver gets the file (its stand-in keeps it in files/onedrive).
 * On an SDK 30 device the Drive client connects and the upload task stores the same bytes in the
 * Drive root as auto_<database>_<time>.zip (the stand-in's files/google_drive).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private static final String BACKUP = "data_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.(gbak|zip)";

    @After
    public void noClouds() {
        SettingsStore.isDriveBackup = false;
        SettingsStore.isOneBackup = false;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static void collect(File dir, String name, List<File> found) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                if (file.isDirectory())
                    collect(file, name, found);
                else if (file.getName().matches(name))
                    found.add(file);
    }

    /** The newest local backup with this name pattern. */
    private static File local(String name) {
        List<File> found = new ArrayList<File>();
        collect(FileUtils.getExternalStorage(), name, found);
        collect(FileHelper.getBaseDir(), name, found);
        File newest = null;
        for (File file : found)
            if (newest == null || file.lastModified() >= newest.lastModified())
                newest = file;
        assertNotNull(name, newest);
        return newest;
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void theBackupIsHandedToTheCloud() throws Exception {
        final MainActivity main = DatabaseDialogTest.startApp();
        final File oneDrive = new File(main.getFilesDir(), "onedrive");
        final File googleDrive = new File(main.getFilesDir(), "google_drive");
        // the settings: both clouds
        SettingMainTest.pressAndSave(main, "isDriveBackup", "isOneBackup");

        main.backupAutoTime(AppHelper.getDb());
        DatabaseDialogTest.waitFor("the OneDrive upload", () -> list(oneDrive).length == 1
                && list(oneDrive)[0].length() == local(list(oneDrive)[0].getName()).length());
        File uploaded = list(oneDrive)[0];
        assertTrue(uploaded.getName(), uploaded.getName().matches(BACKUP));
        File backup = local(uploaded.getName());
        assertTrue(backup.length() > 0);
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(uploaded.toPath()));
        // no Drive above SDK 30
        assertEquals(0, list(googleDrive).length);

        // an SDK 30 device: the Drive upload
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        SettingMainTest.pressAndSave(main, "isOneBackup");
        main.backupAutoTime(AppHelper.getDb());
        DatabaseDialogTest.waitFor("the Drive upload", () -> list(googleDrive).length == 1
                && list(googleDrive)[0].length() == local(BACKUP).length());
        File stored = list(googleDrive)[0];
        assertTrue(stored.getName(), stored.getName().matches("auto_data_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.zip"));
        assertArrayEquals(Files.readAllBytes(local(BACKUP).toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals(1, list(oneDrive).length);
        assertFalse(stored.length() == 0);
    }
}
