package arb.mhm.arbstandard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers: resizing, reading a picked image or a drawable, and saving into the app's files.
 */
public class ArbImage {

    /**
     * Scales the bitmap, keeping its proportions, so it fits in maxWidth x maxHeight. A bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, float maxWidth, float maxHeight) {
        try {
            float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
            if (scale >= 1)
                return bitmap;
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (Exception e) {
            ArbGlobal.addError("ArbImage001", e);
        }
        return bitmap;
    }

    // The longer side at most maxSize.
    public static Bitmap getResizedBitmap(Bitmap bitmap, float maxSize) {
        return getResizedBitmap(bitmap, maxSize, maxSize);
    }

    // The image a picker returned (data.getData()), or null.
    public static Bitmap getBitmapSdcard(Activity activity, Intent data) {
        try {
            InputStream stream = activity.getContentResolver().openInputStream(data.getData());
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("ArbImage002", e);
        }
        return null;
    }

    // A drawable resource as a Bitmap; a drawable that is not a bitmap is drawn at its own size.
    public static Bitmap getDrawable(Context context, int resId) {
        try {
            Drawable drawable = context.getResources().getDrawable(resId);
            if (drawable instanceof BitmapDrawable)
                return ((BitmapDrawable) drawable).getBitmap();
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            ArbGlobal.addError("ArbImage003", e);
        }
        return null;
    }

    // Saves into the app's files as path + type (".png" as PNG, anything else as JPEG).
    public static void saveBitmapSystem(Context context, Bitmap bitmap, String path, String type) {
        try {
            File file = new File(context.getFilesDir(), path + type);
            FileOutputStream output = new FileOutputStream(file);
            try {
                if (type.equalsIgnoreCase(".png"))
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("ArbImage004", e);
        }
    }
}
