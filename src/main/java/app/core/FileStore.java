package app.core;

import android.graphics.Bitmap;

/**
 * The store calls under the name the server sync uses; FileHelper does the work.
 */
public class FileStore {
    public static void saveImage(Bitmap bitmap, String guid) { FileHelper.saveImage(bitmap, guid); }

    public static void saveLogo(Bitmap bitmap, String guid) { FileHelper.saveLogo(bitmap, guid); }

    public static void saveReportFile(byte[] data, String name) { FileHelper.saveReportFile(data, name); }
}
