/*
 * Answer handler for the update question. Only a yes to question id 100 does anything. On Android
 * 8 and later, if the app may not install packages, it opens the unknown-sources settings for this
 * package. When both the download URL and the version are non-empty, it shows a progress dialog
 * and starts an UpdateDownloader.
 */
package app.pos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.core.AppActivity2;
import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class UpdateInstallCallback implements AppActivity2.QuestionCallback 
{
    public final UpdateChecker   updateInfo;
    public final MainActivity    activity;
    
    public UpdateInstallCallback(UpdateChecker updateInfo, MainActivity activity)
    {
        super();
        this.updateInfo = updateInfo;
        this.activity = activity;
    }
    
    @Override
    public final void onAnswer(boolean result, int id)
    {
        if (result && id == 100)
        {
            // دالة تحميل تطبيق الاندرويد الجديد
            try
            {
                // The settings screen is opened without waiting for a result, so the download
                // below starts either way.
                if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls())
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", activity.getPackageName()))));
                
                if (!updateInfo.downloadUrl.equals("") && !updateInfo.latestVersion.equals(""))
                {
                    // The dialog is stored on updateInfo before the thread starts, because
                    // UpdateDownloader dismisses it when it finishes.
                    updateInfo.progressDialog = ProgressDialog.show(activity, "", AppHelper.getString(R.string.loading_please_wait), true);
                    new UpdateDownloader(updateInfo, activity).start();
                }
            }
            catch (Exception e)
            {
                ArbGlobal.addError("Acc1154", e);
            }
        }
    }
}
