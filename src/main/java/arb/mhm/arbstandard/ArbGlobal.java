/*
 * Keeps two in-memory logs, one for messages and SQL and one for errors, and mirrors messages and
 * errors to Logcat. Each log grows line by line and is emptied once it passes maxLog characters.
 * The appending methods are synchronized on the class, so entries from worker threads and the main
 * thread do not overwrite each other. Alongside sit helpers for thread checks, sleeping, toasts,
 * Base64 form values, the package version and the screen size.
 */
package arb.mhm.arbstandard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

/**
 * The app-wide log (messageMain for messages and SQL, messageError for errors) and the small
 * thread, toast and version helpers that every part of the app shares.
 */
public class ArbGlobal {
    private static final String TAG = "Arb";
    private static final int maxLog = 100000;
    public static String messageMain = "";
    public static String messageError = "";
    public static int indexOpenCloseCursor = 0;
    public static int indexRunApp = 0;

    /**
     * The log is cleared before adding once it is over maxLog characters, so it holds about 100000
     * characters plus one entry at most; at 100001 characters the result is only the new text and
     * a newline.
     */
    private static String append(String log, String text) {
        if (log.length() > maxLog)
            log = "";
        return log + text + "\n";
    }

    public static synchronized void addMes(String mes) {
        Log.i(TAG, String.valueOf(mes));
        messageMain = append(messageMain, mes);
    }

    public static synchronized void addSQL(String sql) {
        messageMain = append(messageMain, "SQL: " + sql);
    }

    public static void addError(String code, Exception e) {
        addError(code, e, "");
    }

    public static void addError(String code, Exception e, boolean isShow) {
        addError(code, e, "");
    }

    public static synchronized void addError(String code, Exception e, String extra) {
        // Builds "code: exception", e.g. "ArbFile001: java.io.IOException: closed", and adds "
        // [extra]" only when extra is not empty; a null exception leaves just "code: ".
        String text = code + ": " + (e == null ? "" : e.toString());
        if (extra != null && !extra.equals(""))
            text = text + " [" + extra + "]";
        Log.e(TAG, text, e);
        messageError = append(messageError, text);
    }

    public static boolean isRunThread() {
        // True off the main thread, including on a thread with no looper, where myLooper is null.
        return Looper.myLooper() != Looper.getMainLooper();
    }

    public static void sleepThread(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so the calling thread can
            // still see it was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepThread(long ms, String reason) {
        addMes("sleep " + ms + ": " + reason);
        sleepThread(ms);
    }

    public static void showMes(Context context, String mes) {
        try {
            // A failure here is logged rather than thrown, so callers need no try.
            Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            addError("ArbGlobal001", e);
        }
    }

    // Safe from any thread: the toast is posted to the main looper.
    public static void showMesC(final Context context, final int resId) {
        new Handler(Looper.getMainLooper()).post(() -> showMes(context, context.getString(resId)));
    }

    // A value sent inside a form body: Base64 without line breaks, URL-safe.
    public static String currectString64(String text) {
        if (text == null)
            text = "";
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static PackageInfo getPackageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int getVersionCode(Context context) {
        // Returns 0 after logging when the package info cannot be read.
        try {
            return (int) getPackageInfo(context).getLongVersionCode();
        } catch (Exception e) {
            addError("ArbGlobal002", e);
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            String name = getPackageInfo(context).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            addError("ArbGlobal003", e);
            return "";
        }
    }

    public static boolean isTab(Context context) {
        // The size bits run from small up to xlarge, so large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
