package arb.mhm.arbstandard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Resources found by name at run time (view ids, raw files, drawables) and small file helpers.
 */
public class ArbFile {

    // 0 when there is no resource of that name and type.
    private static int getID(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    // The id of a view by its name, e.g. "text00".
    public static int getLayoutID(Context context, String name) {
        return getID(context, name, "id");
    }

    // The id of a raw resource by its name, e.g. "lang_en".
    public static int getRawID(Context context, String name) {
        return getID(context, name, "raw");
    }

    public static int getDrawableID(Context context, String name) {
        return getID(context, name, "drawable");
    }

    // A title usable as a file name: the characters a file system refuses become "_".
    public static String correctFileTitle(String title) {
        return title.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }

    // The whole raw resource as UTF-8 text, lines joined with "\n"; "" on failure.
    public static String getFileText(Context context, int rawId) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(rawId), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (text.length() > 0)
                        text.append("\n");
                    text.append(line);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("ArbFile001", e);
        }
        return text.toString();
    }

    // Copies the stream into the file and closes both. A failure is thrown, so the caller knows the copy is incomplete.
    public static void copyFileSystem(InputStream input, File file) throws Exception {
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) > 0)
                    output.write(buffer, 0, count);
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }
}
