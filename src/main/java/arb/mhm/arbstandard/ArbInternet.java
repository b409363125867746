package arb.mhm.arbstandard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Intents that hand a text, a link or the app to other apps, and plain HTTP requests.
 */
public class ArbInternet {

    // Callers may pass the application context, which can start an activity only in a new task.
    private static void startIntent(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Shares the text, or the subject when the text is empty, through the system chooser.
    public static void shareText(Context context, String subject, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text.equals("") ? subject : text);
            startIntent(context, Intent.createChooser(intent, subject));
        } catch (Exception e) {
            ArbGlobal.addError("ArbInternet001", e);
        }
    }

    public static void openURL(Context context, String url) {
        try {
            startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ArbGlobal.addError("ArbInternet002", e);
        }
    }

    // Starts the installed app, or opens its store page when it is not installed.
    public static void openApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null)
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startIntent(context, intent);
        } catch (Exception e) {
            ArbGlobal.addError("ArbInternet003", e);
        }
    }

    // A chat with the phone number (international form, digits only) in WhatsApp.
    public static void openWhatsApp(Context context, String phone) {
        openURL(context, "https://wa.me/" + phone);
    }

    public static void sendEmail(Context context, String email) {
        try {
            startIntent(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
        } catch (Exception e) {
            ArbGlobal.addError("ArbInternet004", e);
        }
    }

    // Shares the app's store link.
    public static void shareApp(Context context) {
        shareText(context, "", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    // Opens the app's page in the store, where the user rates it.
    public static void reatingApp(Context context) {
        openURL(context, "market://details?id=" + context.getPackageName());
    }

    /**
     * GET, or a form POST when post is not empty. Returns the body, lines trimmed and joined with
     * "\n", or "" on failure. isDebugMes logs the request and the reply.
     */
    public static String getURL(String url, String post, int timeoutMs, boolean isDebugMes) {
        try {
            if (isDebugMes)
                ArbGlobal.addMes("getURL: " + url + " " + post);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                if (!post.equals("")) {
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                    try {
                        writer.write(post);
                    } finally {
                        writer.close();
                    }
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = reader.readLine()) != null)
                        text.append(line.trim()).append("\n");
                } finally {
                    reader.close();
                }
                if (isDebugMes)
                    ArbGlobal.addMes(text.toString());
                return text.toString().trim();
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            ArbGlobal.addError("ArbInternet005", e);
        }
        return "";
    }

    /**
     * A request to the update server, given only its query ("?package_name=...&version=...").
     * The server's address is not in the code, so there is nothing to reach: the reply is "".
     */
    public static String getHtmlsURL(String query, String post) {
        ArbGlobal.addMes("getHtmlsURL: no update server: " + query);
        return "";
    }
}
