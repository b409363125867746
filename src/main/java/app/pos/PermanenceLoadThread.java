/*
 * Background thread that imports permanence records from a file through ImportTool on the app
 * database, then posts a reload of the activity's data to its UI thread. The reload is posted only
 * after the import returns without throwing. The progress dialog passed in is cancelled in
 * finally, so it closes on success and on failure alike.
 */
package app.pos;

import acc.app.accapp.EmployeePermanence;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;

public final class PermanenceLoadThread extends Thread
{    
    public final EmployeePermanence activity;
    public final String importedFile;
    public final ProgressDialog dialog;
         
    public PermanenceLoadThread(EmployeePermanence activity_param, String importedFile_param, ProgressDialog dialog_param)
    {
            super();
            this.activity = activity_param;
            this.importedFile = importedFile_param;
            this.dialog = dialog_param;
    }
		    
    @Override
    public void run() 
    {
        this.run_();
    }
		   
   private void run_()
    {
        try
        {
            ImportTool tc = new ImportTool(AppHelper.getDatabase(), "");
            tc.importPermanences(this.importedFile, activity);
            activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.reloadData();
                    }
                }
            );
        }catch(Exception e){
            ArbGlobal.addError("Acc351", e);
        } finally {
            this.dialog.cancel();
        }        
    }
}
