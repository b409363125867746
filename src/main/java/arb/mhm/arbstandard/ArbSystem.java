/*
 * Passes version lookups on to ArbGlobal and puts plain text on the system clipboard.
 */
package arb.mhm.arbstandard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * App version and clipboard helpers.
 */
public class ArbSystem {

    public static String getVersionName(Context context) {
        return ArbGlobal.getVersionName(context);
    }

    public static void copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip's label "text" is only a description; a failure to reach the clipboard is
            // logged, not thrown.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        } catch (Exception e) {
            ArbGlobal.addError("ArbSystem001", e);
        }
    }
}
