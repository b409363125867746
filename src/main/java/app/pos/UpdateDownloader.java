/*
 * Background thread that downloads an update package and hands it to the installer. It builds the
 * download address from the update info, deletes any older copy in the public Downloads folder and
 * streams the response into the file. It then asks the UI thread to open the installer. The
 * progress dialog created by UpdateInstallCallback is dismissed at the end, on success or failure.
 */
package app.pos;

import android.os.Environment;

import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public final class UpdateDownloader extends Thread
{
    public final UpdateChecker   updateInfo;
    public final MainActivity    activity;
    
    public UpdateDownloader(UpdateChecker updateInfo, MainActivity activity)
    {
        super();
        this.updateInfo = updateInfo;
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        try
        {
            ArbGlobal.addMes("downloadUpdate: 00");
            // For example, a downloadUrl ending in "/" with latestVersion "5" requests ".../5.apk"
            // and saves the file as 5.apk.
            String path = updateInfo.downloadUrl + updateInfo.latestVersion + ".apk";
            ArbGlobal.addMes(path);
            URL url = new URL(path);
            ArbGlobal.addMes("downloadUpdate: 01");
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final File file = new File(downloads + "//" + updateInfo.latestVersion + ".apk");
            ArbGlobal.addMes(file.getPath());
            // Removes a leftover file of the same name before copying the new download into it.
            if (file.exists()) file.delete();
            ArbGlobal.addMes("downloadUpdate: 02");
            InputStream stream = url.openConnection().getInputStream();
            ArbFile.copyFileSystem(stream, file);
            ArbGlobal.addMes("downloadUpdate: Full");
            AppHelper.showMessage("downloadUpdate: Full");
            
            // The installer is opened on the UI thread, and only after the copy has finished.
            activity.runOnUiThread(new Runnable() 
            {
                @Override
                public final void run() 
                {
                    UpdateChecker.openInstaller(updateInfo, activity, file);
                }
            });
        } 
        catch (Exception e)
        {
            ArbGlobal.addError("Acc1152", e);
        } 
        finally
        {
            // Requires updateInfo.progressDialog to be set before this thread starts, as
            // UpdateInstallCallback does.
            updateInfo.progressDialog.dismiss();
        }
    }
}
