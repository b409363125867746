/*
 * Passes each image and logo call unchanged to the FileHelper method of the same name and keeps no
 * state; plain saves and loads use the external store, while the ToBaseDir and asset calls use the
 * base dir.
 */
package app.core;

import android.graphics.Bitmap;

/**
 * The image and logo calls under the name the card editor and the repairer use; FileHelper does
 * the work.
 */
public class DbImages {
    /**
     * Also removes the logo of guid, from both stores.
     */
    public static void deleteImage(String guid) { FileHelper.deleteImage(guid); }

    public static Bitmap loadImage(String guid) { return FileHelper.loadImage(guid); }

    /**
     * Base dir, then assets, then the external store only with useExternal; null when none has it.
     */
    public static Bitmap loadImageOrAsset(String guid, boolean useExternal) { return FileHelper.loadImageOrAsset(guid, useExternal); }

    public static Bitmap loadLogo(String guid) { return FileHelper.loadLogo(guid); }

    public static Bitmap loadLogoAsset(String guid) { return FileHelper.loadLogoAsset(guid); }

    public static void saveImage(Bitmap bitmap, String guid) { FileHelper.saveImage(bitmap, guid); }

    public static void saveImageToBaseDir(Bitmap bitmap, String guid) { FileHelper.saveImageToBaseDir(bitmap, guid); }

    public static void saveLogo(Bitmap bitmap, String guid) { FileHelper.saveLogo(bitmap, guid); }

    public static void saveLogoToBaseDir(Bitmap bitmap, String guid) { FileHelper.saveLogoToBaseDir(bitmap, guid); }
}
