/*
 * Reads, writes, copies and deletes files under a root directory. It uses plain java.io when the
 * root is writable and otherwise goes through the Storage Access Framework tree named by treeUri.
 * findDocumentFile maps a path onto that tree, starting from getDocumentTree, and each tree-based
 * read, write, copy or delete finds its document or parent folder through it. saveBitmap shows the
 * whole chain: it encodes a JPEG into a temporary internal file and then moves it into place with
 * copyFile. Most methods catch their exceptions, pass them to ArbGlobal.addError with a code, and
 * return false, null or an empty string.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Gives access when root can be written directly, or else whenever the treeUri string is
     * non-empty; the tree itself is not opened or checked here. A null root gives false before
     * treeUri is read.
     */
    public static boolean canAccessFile(String treeUri, File root) {
        if (root == null) {
            return false;
        }
        try {
            if (root.canWrite()) {
                return true;
            }
            return !treeUri.equals("");
        } catch (Exception e) {
            ArbGlobal.addError("SD006", e);
            return false;
        }
    }

    /**
     * getExternalStorage returns null when no directory is found, so canWrite then throws and the
     * catch turns that into false.
     */
    public static boolean canWriteExternalStorage() {
        try {
            return getExternalStorage().canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies source to the absolute target path under root. With a writable root, overwrite false
     * refuses an existing target and true deletes it first; without one, the copy is written as a
     * new document in the target's tree folder.
     */
    public static boolean copyFile(Context context, String treeUri, File root, File source, File target, boolean overwrite) {
        // root must not be null: this test runs outside any try, so a null root throws to the
        // caller.
        if (root.canWrite()) {
            if (!overwrite && target.exists()) {
                return false;
            }
            if (target.exists()) {
                target.delete();
            }
            return copyLocalFile(source, target);
        }
        if (treeUri.equals("")) {
            return false;
        }
        // Without direct write access the copy goes through the granted document tree
        boolean copied;
        try {
            FileInputStream fileInputStream = new FileInputStream(source);
            try {
                target.exists();
                String fileName = getFileName(target.getPath());
                // returnItem false yields the folder that should hold the target, or null when any
                // folder on the way is missing, so the folders must exist beforehand, for example
                // through createParentDirs.
                DocumentFile parent = findDocumentFile(context, treeUri, root, target.getPath(), false);
                if (parent == null) {
                    copied = false;
                } else {
                    if (overwrite) {
                        // The delete takes a root-relative path: root /r and target /r/img/a.jpg
                        // give /img/a.jpg, whose leading separator findDocumentFile then drops.
                        deleteFileOrDocument(context, treeUri, root, target.getPath().replace(root.getPath(), ""));
                    }
                    // When a document with that name is still present, as with overwrite false and
                    // an existing target, nothing is written and the method reports true.
                    if (parent.findFile(getFileName(target.getPath())) == null) {
                        DocumentFile createFile = parent.createFile("*/*", fileName);
                        OutputStream openOutputStream = context.getContentResolver().openOutputStream(createFile.getUri());
                        try {
                            // Copies in 4096-byte chunks until read returns -1 at end of stream; a
                            // 0-byte source leaves an empty new document.
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int read = fileInputStream.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                openOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable error) {
                            // The output stream is closed before the failure is rethrown, and the
                            // outer handler then closes the input stream, so neither stays open on
                            // error.
                            openOutputStream.close();
                            throw error;
                        }
                        openOutputStream.close();
                        // Success is decided by checking the target through its java.io path
                        // rather than through the document just written.
                        copied = target.exists();
                    } else {
                        copied = true;
                    }
                }
            } catch (Throwable failure) {
                fileInputStream.close();
                throw failure;
            }
            fileInputStream.close();
        } catch (Exception e) {
            ArbGlobal.addError("SD008", e);
            copied = false;
        }
        return copied;
    }

    /**
     * Streams source into target, truncating any existing target, and reports success by
     * target.exists(). A missing source, or a target whose parent folder does not exist, throws
     * FileNotFoundException, which is reported and gives false.
     */
    public static boolean copyLocalFile(File source, File target) {
        try {
            FileInputStream fileInputStream = new FileInputStream(source);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                } catch (Throwable error) {
                    fileOutputStream.close();
                    throw error;
                }
                fileOutputStream.close();
            } catch (Throwable failure) {
                fileInputStream.close();
                throw failure;
            }
            fileInputStream.close();
            return target.exists();
        } catch (Exception e) {
            ArbGlobal.addError("SD007", e);
            return false;
        }
    }

    /**
     * Creates every folder level of path under root, treating the last segment as a folder too.
     * For a/b/c the loop creates /a and /a/b, and the final step creates /a/b/c; a trailing
     * separator, as in a/b/, adds no extra level.
     */
    public static void createParentDirs(Context context, String treeUri, File root, String path) {
        if (root == null) {
            return;
        }
        try {
            String current = "";
            for (int indexOf = path.indexOf(File.separator); indexOf >= 0; indexOf = path.indexOf(File.separator)) {
                // Leading separators are removed one at a time, so /a and a//b create no empty
                // levels.
                if (indexOf == 0) {
                    path = path.substring(1);
                } else {
                    current = current + File.separator + path.substring(0, indexOf);
                    path = path.substring(indexOf);
                    // The writable check is repeated for each level to choose java.io or the tree;
                    // with neither available the level is skipped.
                    if (root.canWrite()) {
                        createLocalDir(root, current);
                    } else if (!treeUri.equals("")) {
                        createDocumentDir(context, treeUri, root, current);
                    }
                }
            }
            if (!path.equals("")) {
                String fullPath = current + File.separator + path;
                if (root.canWrite()) {
                    createLocalDir(root, fullPath);
                } else if (!treeUri.equals("")) {
                    createDocumentDir(context, treeUri, root, fullPath);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("SD001", e);
        }
    }

    /**
     * Creates the last segment of path as a folder inside its parent in the tree. Any existing
     * entry with that name, file or folder, counts as success; a missing parent gives false.
     */
    public static boolean createDocumentDir(Context context, String treeUri, File root, String path) {
        try {
            DocumentFile parent = findDocumentFile(context, treeUri, root, path, false);
            if (parent == null) {
                return false;
            }
            String fileName = getFileName(path);
            if (parent.findFile(fileName) != null) {
                return true;
            }
            return parent.createDirectory(fileName) != null;
        } catch (Exception e) {
            ArbGlobal.addError("SD002", e);
            return false;
        }
    }

    /**
     * mkdirs also creates missing parent folders and returns false when the folder cannot be made,
     * for example when a plain file already has that name. Exceptions are not caught here;
     * createParentDirs catches them.
     */
    public static boolean createLocalDir(File root, String path) {
        File dir = new File(root, path);
        if (dir.isDirectory()) {
            return true;
        }
        ArbGlobal.addMes("create: " + path);
        return dir.mkdirs();
    }

    /**
     * With a writable root the path is removed together with everything below it. In the tree
     * branch the result of DocumentFile.delete is ignored, and finding the document is enough to
     * return true.
     */
    public static boolean deleteFile(Context context, String treeUri, File root, String path) {
        if (root.canWrite()) {
            return deleteRecursively(root, path);
        }
        if (!treeUri.equals("")) {
            try {
                DocumentFile document = findDocumentFile(context, treeUri, root, path, true);
                if (document != null) {
                    document.delete();
                    return true;
                }
            } catch (Exception e) {
                ArbGlobal.addError("SD013", e);
            }
        }
        return false;
    }

    /**
     * listFiles returns null when the path is not a directory, either a plain file or nothing at
     * all, and that path is deleted directly. Directories are emptied depth-first before their own
     * delete, because File.delete does not remove a non-empty directory. The return value is true
     * once the walk ends, whatever the single delete calls returned.
     */
    public static boolean deleteRecursively(File root, String path) {
        try {
            File dir = new File(root, path);
            File[] listFiles = dir.listFiles();
            if (listFiles == null) {
                dir.delete();
                return true;
            }
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isDirectory()) {
                    deleteRecursively(dir, listFiles[i].getName());
                } else {
                    listFiles[i].delete();
                }
            }
            dir.delete();
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("SD012", e);
            return false;
        }
    }

    /**
     * Removes a single entry without recursing. With a writable root it returns File.delete's
     * result, which is false for a non-empty directory. In the tree branch finding the document is
     * enough for true. A null root is caught by the outer handler.
     */
    public static boolean deleteFileOrDocument(Context context, String treeUri, File root, String path) {
        try {
            if (root.canWrite()) {
                return new File(root, path).delete();
            }
            if (treeUri.equals("")) {
                return false;
            }
            try {
                DocumentFile document = findDocumentFile(context, treeUri, root, path, true);
                if (document != null) {
                    document.delete();
                    return true;
                }
            } catch (Exception e) {
                ArbGlobal.addError("SD013", e);
            }
            return false;
        } catch (Exception e) {
            ArbGlobal.addError("SD014", e);
            return false;
        }
    }

    /**
     * Returns the external storage directory only when it exists as a directory; otherwise, or on
     * any exception, null.
     */
    public static File getExternalStorage() {
        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory.isDirectory()) {
                return externalStorageDirectory;
            }
        } catch (Exception e) {
            ArbGlobal.addError("SD004", e);
        }
        return null;
    }

    public static File getInternalFilesDir(Context context) {
        try {
            return context.getFilesDir();
        } catch (Exception e) {
            ArbGlobal.addError("SD005", e);
            return null;
        }
    }

    /**
     * Returns the last path segment without separators. The backward scan starts at the
     * second-to-last character so a trailing separator is skipped, and it stops before index 0.
     * Example: /a/b/ finds the separator at index 2, giving b/ and then b; a.jpg has no separator
     * and comes back unchanged.
     */
    public static String getFileName(String path) {
        try {
            int index = path.length() - 2;
            while (true) {
                if (index <= 0) {
                    index = -1;
                    break;
                } else if (path.substring(index, index + 1).equals(File.separator)) {
                    break;
                } else {
                    index--;
                }
            }
            if (index == -1) {
                return path.replace(File.separator, "");
            }
            return path.substring(index + 1).replace(File.separator, "");
        } catch (Exception e) {
            ArbGlobal.addError("SD009", e);
            return "";
        }
    }

    /**
     * Returns the text after the last dot, scanning from the second-to-last character down to
     * index 1. photo.jpg gives jpg, while photo. and .profile both give an empty string.
     */
    public static String getFileExtension(String path) {
        try {
            int index = path.length() - 2;
            while (true) {
                if (index <= 0) {
                    index = -1;
                    break;
                } else if (path.substring(index, index + 1).equals(".")) {
                    break;
                } else {
                    index--;
                }
            }
            if (index == -1) {
                return "";
            }
            return path.substring(index + 1);
        } catch (Exception e) {
            ArbGlobal.addError("SD010", e);
            return "";
        }
    }

    /**
     * Decodes the image at root/path, or returns null when it is missing or cannot be decoded. The
     * tree branch first confirms the document exists, then passes the absolute path to
     * loadBitmapFromUri, whose lookup strips the root prefix again.
     */
    public static Bitmap loadBitmap(Context context, String treeUri, File root, String path) {
        try {
            if (root.canWrite()) {
                File imageFile = new File(root, path);
                if (imageFile.exists()) {
                    return BitmapFactory.decodeFile(imageFile.getPath());
                }
            } else if (!treeUri.equals("")) {
                boolean found = false;
                try {
                    if (findDocumentFile(context, treeUri, root, path, true) != null) {
                        found = true;
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("SD013", e);
                }
                if (found) {
                    return loadBitmapFromUri(context, treeUri, root, new File(root, path).getPath());
                }
            }
            return null;
        } catch (Exception e) {
            ArbGlobal.addError("SD015", e);
            return null;
        }
    }

    // Walks the document tree along the path; returnItem selects the last segment itself, otherwise its folder
    public static DocumentFile findDocumentFile(Context context, String treeUri, File root, String path, boolean returnItem) {
        // Every occurrence of the root prefix is removed and one leading separator dropped, then
        // the loop descends one folder per segment. Example: root /r and path /r/img/a.jpg become
        // img/a.jpg; the loop enters img, then returns findFile(a.jpg) when returnItem is true or
        // the img folder when it is false. A path ending in a separator, such as img/, returns the
        // img folder either way.
        try {
            String rootPath = root.getPath();
            String remaining = path;
            if (remaining.indexOf(rootPath) >= 0) {
                remaining = remaining.replace(rootPath, "");
            }
            if (remaining.indexOf(File.separator) == 0) {
                remaining = remaining.substring(1, remaining.length());
            }
            // Each lookup calls getDocumentTree, which takes the URI permission again.
            DocumentFile documentTree = getDocumentTree(context, treeUri);
            if (documentTree == null) {
                return null;
            }
            while (true) {
                if (remaining.indexOf(File.separator) <= 0) {
                    return returnItem && !remaining.equals("") ? documentTree.findFile(remaining) : documentTree;
                }
                int indexOf = remaining.indexOf(File.separator);
                documentTree = documentTree.findFile(remaining.substring(0, indexOf));
                if (documentTree == null) {
                    return null;
                }
                remaining = remaining.substring(indexOf + 1);
            }
        } catch (Exception e) {
            ArbGlobal.addError("SD019", e);
            return null;
        }
    }

    /**
     * Decodes through the content resolver of AppHelper.activity, not the context passed in.
     * Returns null when the document is missing, unreadable or not an image; both streams are
     * closed in the finally block.
     */
    public static Bitmap loadBitmapFromUri(Context context, String treeUri, File root, String path) {
        try {
            DocumentFile document = findDocumentFile(context, treeUri, root, path, true);
            if (document == null) {
                return null;
            }
            InputStream openInputStream = AppHelper.activity.getContentResolver().openInputStream(document.getUri());
            BufferedInputStream bufferedInputStream = new BufferedInputStream(openInputStream);
            try {
                return BitmapFactory.decodeStream(bufferedInputStream);
            } finally {
                openInputStream.close();
                bufferedInputStream.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("SD008", e);
            return null;
        }
    }

    /**
     * Keeps only the last line read, without its line terminator, using the platform default
     * charset. A missing document, an empty file and a failure all return an empty string, so
     * callers cannot tell them apart.
     */
    public static String readLastLine(Context context, String treeUri, File root, String path) {
        try {
            DocumentFile document = findDocumentFile(context, treeUri, root, path, true);
            if (document == null) {
                return "";
            }
            InputStream openInputStream = AppHelper.activity.getContentResolver().openInputStream(document.getUri());
            InputStreamReader inputStreamReader = new InputStreamReader(openInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String lastLine = "";
            try {
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        return lastLine;
                    }
                    lastLine = readLine;
                }
            } finally {
                openInputStream.close();
                bufferedReader.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("SD008", e);
            return "";
        }
    }

    /**
     * Encodes bitmap as JPEG at quality 85 whatever the path's extension, and returns the saved
     * path or an empty string. A null or recycled bitmap gives an empty string. On a writable root
     * any existing file is replaced, and its folder must already exist.
     */
    public static String saveBitmap(Context context, String treeUri, File root, Bitmap bitmap, String path) {
        if (bitmap == null) {
            return "";
        }
        try {
            if (bitmap.isRecycled()) {
                return "";
            }
            if (root.canWrite()) {
                File imageFile = new File(root, path);
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                return imageFile.getPath();
            } else if (treeUri.equals("")) {
                return "";
            } else {
                // Write to a temporary internal file first, then copy it into the document tree
                deleteFileOrDocument(context, treeUri, root, path);
                // The bitmap is compressed into the app's internal files folder under a name from
                // ArbSQLGlobal.newGuid(), after any leftover file with that name is cleared.
                File internalFilesDir = getInternalFilesDir(context);
                String newGuid = ArbSQLGlobal.newGuid();
                deleteFileOrDocument(context, treeUri, internalFilesDir, newGuid);
                File tempFile = new File(internalFilesDir, newGuid);
                FileOutputStream tempOutputStream = new FileOutputStream(tempFile);
                BufferedOutputStream tempBufferedStream = new BufferedOutputStream(tempOutputStream);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, tempBufferedStream);
                tempBufferedStream.flush();
                tempBufferedStream.close();
                File savedTemp = new File(internalFilesDir, newGuid);
                if (!savedTemp.exists()) {
                    return "";
                }
                File targetFile = new File(root, path);
                // overwrite false is enough because the old target was deleted above; if it still
                // exists, copyFile reports true without writing.
                boolean copied = copyFile(context, treeUri, root, savedTemp, targetFile, false);
                // The temporary file is removed whatever the copy returned.
                savedTemp.delete();
                return copied ? targetFile.getPath() : "";
            }
        } catch (Exception e) {
            ArbGlobal.addError("SD015", e);
            return "";
        }
    }

    /**
     * Builds the tree DocumentFile, then grants and persists the URI permission on every call.
     * When the app holds no such grant, takePersistableUriPermission throws SecurityException and
     * null is returned without any call to ArbGlobal.addError.
     */
    public static DocumentFile getDocumentTree(Context context, String treeUri) {
        try {
            Uri parse = Uri.parse(treeUri);
            DocumentFile fromTreeUri = DocumentFile.fromTreeUri(context, parse);
            // 3 = read and write URI permission
            context.grantUriPermission(context.getPackageName(), parse, 3);
            context.getContentResolver().takePersistableUriPermission(parse, 3);
            return fromTreeUri;
        } catch (Exception e) {
            return null;
        }
    }
}
