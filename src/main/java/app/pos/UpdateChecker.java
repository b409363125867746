/*
 * Checks a remote service for a newer app version and hands a package file to the system
 * installer. initiateUpdateCheck limits automatic checks to one per day, sends app and settings
 * values as query parameters, parses a semicolon-separated reply into latestVersion and
 * downloadUrl, and compares versions segment by segment. When an update or reinstall applies, it
 * asks the user and registers an UpdateInstallCallback. openInstaller starts an install intent and
 * falls back to a view intent if that throws.
 */
package app.pos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.core.AppHelper;
import app.core.LaunchMode;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;

import java.io.File;
import java.util.List;

public final class UpdateChecker {
    public ProgressDialog progressDialog;
    /**
     * Both reply fields are reset to empty before each request, so they hold only the latest
     * reply's values.
     */
    public String downloadUrl = "";
    public String latestVersion = "";

    public UpdateChecker() {
    }

    public static void initiateUpdateCheck(UpdateChecker updateChecker, MainActivity mainActivity, LaunchMode updateMode) {
        ArbGlobal.addMes("checkUpdate:00");
        try {
            boolean canAutoCheck = true;
            String updateDate = AppHelper.getDateNow();
            // Automatic checks run at most once per day: checkUpdate holds the date of the last
            // check and is compared with today's; other modes always proceed.
            if (updateMode == LaunchMode.Auto && SettingsStore.checkUpdate.equals(updateDate)) {
                canAutoCheck = false;
            }
            if (canAutoCheck) {
                ArbGlobal.addMes("checkUpdate:01");
                if (!SettingsStore.checkUpdate.equals(updateDate)) {
                    SettingsStore.checkUpdate = updateDate;
                    SettingsStore.savePreferences();
                }
                ArbGlobal.addMes("checkUpdate:02");
                // updateDate is reused from here on, first as the query string, then as a parse
                // buffer.
                updateDate = "?package_name=" + mainActivity.getApplicationContext().getPackageName();
                updateDate += "&version=" + ArbGlobal.getVersionCode(mainActivity);
                updateDate += "&active_id=" + SettingsStore.activityID;
                updateDate += "&country=" + AppHelper.getCountry(true);
                updateDate += "&agent=" + SettingsStore.agent;
                updateDate += "&compile_sdk=33";
                ArbGlobal.addMes(updateDate);
                updateChecker.latestVersion = "";
                updateChecker.downloadUrl = "";
                String responseText = ArbInternet.getHtmlsURL(updateDate, "").trim();
                ArbGlobal.addMes("*******Res: " + responseText);
                // Response is "version;downloadUrl;..."
                if (responseText.indexOf(";") > 0) {
                    updateDate = responseText.substring(0, responseText.indexOf(";")).trim();
                    int semiIndex = responseText.indexOf(";");
                    updateChecker.latestVersion = updateDate;
                    updateDate = responseText.substring(semiIndex + 1, responseText.length());
                    responseText = updateDate.substring(0, updateDate.indexOf(";"));
                    int betaIndex = updateDate.indexOf(";");
                    updateChecker.downloadUrl = responseText.trim();
                    responseText = updateDate.substring(betaIndex + 1, updateDate.length());
                }
                ArbGlobal.addMes("*******Version: " + updateChecker.latestVersion);
                ArbGlobal.addMes("*******UrlDownWeb: " + updateChecker.downloadUrl);
                // Stops silently when no version was parsed or it has no dot after its first
                // character.
                if (updateChecker.latestVersion.equals("") || updateChecker.latestVersion.indexOf(".") <= 0) return;

                // The dot-stripped integer forms only feed the log line below; the decision uses
                // compareVersions.
                String currentStr = ArbGlobal.getVersionName(mainActivity).replace(".", "");
                int currentVersion = ArbConvert.StrToInt(currentStr);
                String latestStr = updateChecker.latestVersion.replace(".", "");
                int latestVersion = ArbConvert.StrToInt(latestStr);

                int versionCompare = compareVersions(ArbGlobal.getVersionName(mainActivity), updateChecker.latestVersion);
                // No prompt when the installed version is newer or equal, except that Reinstall
                // mode still prompts on equal versions. Example: installed 1.2 and latest 1.10
                // compare as 2 < 10, so the update question is shown.
                if (versionCompare >= 0 && (versionCompare != 0 || updateMode != LaunchMode.Reinstall)) {
                    ArbGlobal.addMes("There is no new update");
                    if (updateMode != LaunchMode.Auto) {
                        mainActivity.showMesDialog(AppHelper.translate("There is no new update"));
                    }
                } else {
                    ArbGlobal.addMes("A new update is available from the version: " + latestVersion);
                    String message = AppHelper.translate("New update? Would you like to update the version?");
                    if (updateMode == LaunchMode.Developer) {
                        message = AppHelper.translate("New beta update? Would you like to update the version?");
                    } else if (updateMode == LaunchMode.Reinstall) {
                        message = AppHelper.translate("Would you like to reinstall the version?");
                    }
                    mainActivity.showQuestion(message, 100);
                    mainActivity.setOnSetDBQuestion(new UpdateInstallCallback(updateChecker, mainActivity));
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1151", e);
        }
    }

    public static void openInstaller(UpdateChecker updateChecker, MainActivity mainActivity, File file) {
        boolean useViewIntent = false;
        try {
            // A missing file does nothing, not even the fallback below.
            if (file.exists()) {
                // On API 26 and later without install permission, the method returns without
                // trying the fallback.
                if (Build.VERSION.SDK_INT >= 26 && !mainActivity.getPackageManager().canRequestPackageInstalls()) return;
                ArbGlobal.addMes("openUpdate: " + file.getPath());
                Intent installIntent = new Intent("android.intent.action.INSTALL_PACKAGE");
                Uri fileUri = FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationContext().getPackageName() + ".fileprovider", file);
                installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");

                List<ResolveInfo> resolveList = mainActivity.getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // Each activity that can handle the install intent is granted read and write
                // access to the file URI before the intent is started.
                for (ResolveInfo resolveInfo : resolveList) {
                    mainActivity.grantUriPermission(resolveInfo.activityInfo.packageName, fileUri,
                            (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }

                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mainActivity.startActivity(installIntent);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1158", ex, false);
            // Any failure above switches to a plain view intent for the same file.
            useViewIntent = true;
        }
        if (useViewIntent) {
            try {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                // API 24 and later get a content URI from the FileProvider; older versions take a
                // file URI.
                Uri viewUri = Build.VERSION.SDK_INT >= 24
                        ? FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationContext().getPackageName() + ".fileprovider", file)
                        : Uri.fromFile(file);
                viewIntent.setDataAndType(viewUri, "application/vnd.android.package-archive");
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mainActivity.startActivity(viewIntent);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc1157", ex, false);
            }
        }
    }

    /**
     * Compares dot-separated versions number by number, treating missing segments as 0: returns -1
     * when current is older, 1 when newer, 0 when equal, so 1.2 and 1.2.0 are equal.
     */
    private static int compareVersions(String current, String latest) {
        String[] a = current.split("\\.");
        String[] b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? ArbConvert.StrToInt(a[i].trim()) : 0;
            int y = i < b.length ? ArbConvert.StrToInt(b[i].trim()) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }
}
