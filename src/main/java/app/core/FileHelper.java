package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's file store: its folder tree, storage access, report forms, images and logos, and
 * sharing. Two roots are used. The base dir is external storage when it is writable, otherwise the
 * app's internal files; it is always reached with plain java.io. The external store is external
 * storage reached through FileUtils, directly or through the document tree in
 * SettingsStore.documentExternal. Paths under either root start with AppPaths.getAppDir().
 *
 * Report forms are reports/<name>.rpg: a copy in getReportsDir() wins over the asset of that name
 * (as ReportEngine.loadReport reads them). A name is a base (Bill<billType>, Pos<patternType>,
 * Order, ReportGeneral...), then the language suffix (_ar, _de, _tr for language indexes 1, 3, 4),
 * then _a4 for the general-paper form.
 *
 * Images and logos are <guid>.jpg in the images and logos folders; the logo is the full-size
 * picture and the image the display copy. The assets may hold images/<guid>.jpg and
 * logos/<guid>.jpg for the shipped data.
 */
public class FileHelper {
    public static final String IMAGES = "images";
    public static final String LOGOS = "logos";
    /** The base folder whose folder tree was last created, so it is created once per folder. */
    public static String preparedDir = "";

    // ---------------------------------------------------------------- folders

    /**
     * The root under which the app's folder (AppPaths.getAppDir()) lies: external storage when it
     * is writable, otherwise the internal files dir. The app's folder tree is created there on
     * first use.
     */
    public static File getBaseDir() {
        File base = FileUtils.canWriteExternalStorage() ? FileUtils.getExternalStorage() : FileUtils.getInternalFilesDir(AppHelper.appContext);
        try {
            String appDir = new File(base, AppPaths.getAppDir()).getPath();
            if (!appDir.equals(preparedDir)) {
                createFolders(base);
                preparedDir = appDir;
            }
        } catch (Exception e) {
            ArbGlobal.addError("FH001", e);
        }
        return base;
    }

    public static void createPathDefaults() {
        createFolders(getBaseDir());
    }

    public static void createFolders(File base) {
        String[] folders = {"reports", "files", "documents", "backup", IMAGES, LOGOS};
        for (int i = 0; i < folders.length; i++) {
            FileUtils.createLocalDir(base, AppPaths.getAppDir() + folders[i]);
        }
    }

    public static File getReportsDir() {
        return new File(getBaseDir(), AppPaths.getAppDir() + "reports");
    }

    /**
     * The backup folder of the month of date, relative to the base dir, ending in a separator; for
     * example /GoldenAccount/POS/backup/2024_05/.
     */
    public static String getMonthlyBackupDir(Date date, boolean create) {
        String dir = AppPaths.getAppDir() + "backup" + File.separator + new SimpleDateFormat("yyyy_MM", Locale.US).format(date) + File.separator;
        if (create) {
            FileUtils.createLocalDir(getBaseDir(), dir);
        }
        return dir;
    }

    /** Creates path, folder by folder, on external storage (directly or through the document tree). */
    public static void ensureExternalDirectory(String path) {
        FileUtils.createParentDirs(AppHelper.appContext, SettingsStore.documentExternal, FileUtils.getExternalStorage(), path);
    }

    /**
     * The root of the first removable volume (the SD card), or external storage when there is none.
     */
    public static File findSdCard() {
        try {
            // Index 0 is the primary volume; the others are removable ones, as <root>/Android/data/<package>/files
            File[] dirs = AppHelper.appContext.getExternalFilesDirs(null);
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] == null) continue;
                String path = dirs[i].getPath();
                int index = path.indexOf(File.separator + "Android" + File.separator);
                if (index > 0) {
                    return new File(path.substring(0, index));
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("FH002", e);
        }
        return FileUtils.getExternalStorage();
    }

    public static boolean moveFile(File source, File target) {
        ArbGlobal.addMes("move: " + source.getPath() + " -> " + target.getPath());
        return source.renameTo(target);
    }

    // ---------------------------------------------------------------- storage access

    /**
     * True when external storage is writable, or the document tree in documentExternal is still
     * granted (taking the grant again, as FileUtils does). Otherwise the storage permission is
     * requested from activity (request code 23, as StartupActivity) and, with showMessage, message
     * is shown; activity may be null for a silent check.
     */
    public static boolean checkStorageAccess(Activity activity, String message, boolean showMessage) {
        try {
            File root = FileUtils.getExternalStorage();
            if (root != null && root.canWrite()) {
                return true;
            }
            Context context = activity != null ? activity : AppHelper.appContext;
            if (!SettingsStore.documentExternal.equals("") && FileUtils.getDocumentTree(context, SettingsStore.documentExternal) != null) {
                return true;
            }
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
                if (showMessage) {
                    ArbGlobal.showMes(activity, message);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("FH003", e);
        }
        return false;
    }

    public static void ensureStorageAccess(Activity activity, String message) {
        checkStorageAccess(activity, message, true);
    }

    public static void prepareOpen(Activity activity, String message) {
        ensureStorageAccess(activity, message);
    }

    public static void setErrorMessage(Activity activity, String message) {
        ensureStorageAccess(activity, message);
    }

    // ---------------------------------------------------------------- text files on external storage

    /** The last line of path on external storage; "" when it is missing or empty. */
    public static String readLastLine(String path) {
        try {
            File root = FileUtils.getExternalStorage();
            if (!root.canWrite()) {
                return FileUtils.readLastLine(AppHelper.appContext, SettingsStore.documentExternal, root, path);
            }
            File file = new File(root, path);
            if (!file.exists()) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String lastLine = "";
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    lastLine = line;
                }
            } finally {
                reader.close();
            }
            return lastLine;
        } catch (Exception e) {
            ArbGlobal.addError("FH004", e);
            return "";
        }
    }

    /** Replaces path on external storage with text, creating its folders. */
    public static void writeTextFile(String path, String text) {
        try {
            File root = FileUtils.getExternalStorage();
            int slash = path.lastIndexOf(File.separator);
            if (slash > 0) {
                ensureExternalDirectory(path.substring(0, slash));
            }
            OutputStream out;
            if (root.canWrite()) {
                out = new FileOutputStream(new File(root, path));
            } else {
                Context context = AppHelper.appContext;
                FileUtils.deleteFileOrDocument(context, SettingsStore.documentExternal, root, path);
                DocumentFile parent = FileUtils.findDocumentFile(context, SettingsStore.documentExternal, root, path, false);
                DocumentFile file = parent.createFile("*/*", FileUtils.getFileName(path));
                out = context.getContentResolver().openOutputStream(file.getUri());
            }
            OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
            try {
                writer.write(text);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("FH005", e);
        }
    }

    // ---------------------------------------------------------------- sharing and picked files

    /**
     * Hands file to other apps through the FileProvider <package>.fileprovider: opened (VIEW) when
     * open is set, otherwise offered in a share chooser.
     */
    public static void shareFile(Context context, File file, String extension, boolean open) {
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) type = "*/*";
            Intent intent;
            if (open) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(type);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent = Intent.createChooser(send, file.getName());
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ArbGlobal.addError("FH006", e);
        }
    }

    /**
     * Copies the document picked in data to folder/<fileName>.rpg and tells the user how it went.
     */
    public static void copyFromIntent(Activity activity, Intent data, String fileName, String folder) {
        try {
            File dir = new File(folder);
            dir.mkdirs();
            InputStream in = activity.getContentResolver().openInputStream(data.getData());
            copyStream(in, new FileOutputStream(new File(dir, fileName + ".rpg")));
            ArbGlobal.showMes(activity, activity.getString(R.string.mes_copy_form_successfully));
        } catch (Exception e) {
            ArbGlobal.addError("FH007", e);
            ArbGlobal.showMes(activity, activity.getString(R.string.meg_there_error_file));
        }
    }

    /** Imports the picked form as the user copy of report fileName. */
    public static void importReport(Activity activity, Intent data, String fileName, String reportName) {
        ArbGlobal.addMes("importReport: " + reportName + " -> " + fileName);
        copyFromIntent(activity, data, fileName, getReportsDir().getPath());
    }

    /** isTablet has already chosen fileName (getBillReportName). */
    public static void importReport(Activity activity, Intent data, String fileName, boolean isTablet) {
        importReport(activity, data, fileName, "");
    }

    /**
     * Exports form fileName (the user copy, else the asset) to the place picked in data: a folder
     * (document tree), where it is created as <fileName>.rpg, with the date and time added when
     * addTime is set; or a document, which is overwritten.
     */
    public static void saveReport(Activity activity, Intent data, String fileName, boolean addTime) {
        try {
            Uri uri = data.getData();
            if (DocumentsContract.isTreeUri(uri)) {
                String name = fileName;
                if (addTime) {
                    name += "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US).format(new Date());
                }
                uri = DocumentFile.fromTreeUri(activity, uri).createFile("*/*", name + ".rpg").getUri();
            }
            copyStream(openReport(fileName), activity.getContentResolver().openOutputStream(uri));
            ArbGlobal.showMes(activity, activity.getString(R.string.meg_save_successfully));
        } catch (Exception e) {
            ArbGlobal.addError("FH008", e);
            ArbGlobal.showMes(activity, activity.getString(R.string.meg_there_error_file));
        }
    }

    /** Writes a form received from the server; name already ends in .rpg. */
    public static void saveReportFile(byte[] data, String name) {
        try {
            File dir = getReportsDir();
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("FH009", e);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    // ---------------------------------------------------------------- report names

    public static InputStream openReport(String name) throws IOException {
        File file = new File(getReportsDir(), name + ".rpg");
        if (file.exists()) {
            return new FileInputStream(file);
        }
        return AppHelper.appContext.getAssets().open("reports/" + name + ".rpg");
    }

    /** True when form name exists as a user copy or an asset. */
    public static boolean reportExists(String name) {
        try {
            openReport(name).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** name + suffix when that form exists, else name, so a missing variant falls back to the plain form. */
    public static String appendAssetSuffix(String name, String suffix) {
        if (reportExists(name + suffix)) {
            return name + suffix;
        }
        return name;
    }

    public static String getLanguageSuffix(int langIndex) {
        if (langIndex == 1) return "_ar";
        if (langIndex == 3) return "_de";
        if (langIndex == 4) return "_tr";
        return "";
    }

    /**
     * The form of base in language langIndex. A named report uses its own form
     * (<reportName><language>) when one exists, otherwise the form of base.
     */
    public static String applyReportSuffix(String base, int langIndex, String reportName) {
        String language = getLanguageSuffix(langIndex);
        if (!reportName.equals("") && reportExists(reportName + language)) {
            return reportName + language;
        }
        return base + language;
    }

    /**
     * Bill<billType>, with the language suffix and _a4 on a tablet. With langIndex -1 and isTablet
     * false it is the plain name, to which ReportPrinter adds the suffixes when printing.
     */
    public static String getBillReportName(int billType, int langIndex, boolean isTablet) {
        return "Bill" + billType + getLanguageSuffix(langIndex) + (isTablet ? "_a4" : "");
    }

    /**
     * Pos<patternType>, or PosReturn<patternType> for a return pattern (typeMerge 1). A bill kind
     * other than internal (typeBill 1 external, 2 hospitality, 3 delivery) uses its own form,
     * <name>_<typeBill>, when one exists.
     */
    public static String getPosReportName(int patternType, int typeBill, int typeMerge) {
        String name = (typeMerge == 1 ? "PosReturn" : "Pos") + patternType;
        if (typeBill != 0) {
            name = appendAssetSuffix(name, "_" + typeBill);
        }
        return name;
    }

    /** The POS form in language; addTime only matters when the form is exported (saveReport). */
    public static String getReportFile(int patternType, int typeBill, int typeMerge, int language, boolean addTime) {
        return getPosReportName(patternType, typeBill, typeMerge) + getLanguageSuffix(language);
    }

    /** The order form in language; addTime only matters when the form is exported (saveReport). */
    public static String getOrderReportFile(String base, int language, boolean addTime) {
        return base + getLanguageSuffix(language);
    }

    // ---------------------------------------------------------------- images and logos

    public static String imagePath(String folder, String guid) {
        return AppPaths.getAppDir() + folder + File.separator + guid + ".jpg";
    }

    /** From the external store, directly or through the document tree. */
    public static Bitmap loadExternal(String folder, String guid) {
        return FileUtils.loadBitmap(AppHelper.appContext, SettingsStore.documentExternal, FileUtils.getExternalStorage(), imagePath(folder, guid));
    }

    public static void saveExternal(String folder, Bitmap bitmap, String guid) {
        ensureExternalDirectory(AppPaths.getAppDir() + folder);
        FileUtils.saveBitmap(AppHelper.appContext, SettingsStore.documentExternal, FileUtils.getExternalStorage(), bitmap, imagePath(folder, guid));
    }

    /** From the base dir, else from the assets; null when neither has it. */
    public static Bitmap loadBaseOrAsset(String folder, String guid) {
        Bitmap bitmap = FileUtils.loadBitmap(AppHelper.appContext, "", getBaseDir(), imagePath(folder, guid));
        if (bitmap != null) {
            return bitmap;
        }
        try {
            InputStream in = AppHelper.appContext.getAssets().open(folder + "/" + guid + ".jpg");
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveToBaseDir(String folder, Bitmap bitmap, String guid) {
        File base = getBaseDir();
        FileUtils.createLocalDir(base, AppPaths.getAppDir() + folder);
        FileUtils.saveBitmap(AppHelper.appContext, "", base, bitmap, imagePath(folder, guid));
    }

    public static Bitmap loadImage(String guid) {
        return loadExternal(IMAGES, guid);
    }

    /**
     * The image from the base dir or the assets; with useExternal, the external store is tried
     * last.
     */
    public static Bitmap loadImageOrAsset(String guid, boolean useExternal) {
        Bitmap bitmap = loadBaseOrAsset(IMAGES, guid);
        if (bitmap == null && useExternal) {
            bitmap = loadImage(guid);
        }
        return bitmap;
    }

    public static Bitmap loadLogo(String guid) {
        return loadExternal(LOGOS, guid);
    }

    public static Bitmap loadLogoAsset(String guid) {
        return loadBaseOrAsset(LOGOS, guid);
    }

    public static void saveImage(Bitmap bitmap, String guid) {
        saveExternal(IMAGES, bitmap, guid);
    }

    public static void saveLogo(Bitmap bitmap, String guid) {
        saveExternal(LOGOS, bitmap, guid);
    }

    public static void saveImageToBaseDir(Bitmap bitmap, String guid) {
        saveToBaseDir(IMAGES, bitmap, guid);
    }

    public static void saveLogoToBaseDir(Bitmap bitmap, String guid) {
        saveToBaseDir(LOGOS, bitmap, guid);
    }

    /** Removes the image and the logo of guid from both stores. */
    public static void deleteImage(String guid) {
        String[] folders = {IMAGES, LOGOS};
        for (int i = 0; i < folders.length; i++) {
            String path = imagePath(folders[i], guid);
            new File(getBaseDir(), path).delete();
            FileUtils.deleteFileOrDocument(AppHelper.appContext, SettingsStore.documentExternal, FileUtils.getExternalStorage(), path);
        }
    }
}
