/*
 * Runs UpdateChecker.initiateUpdateCheck on its own thread and logs any exception. Only in Manual
 * launch mode does it dismiss the parent's progress dialog, and it does so in finally, so that
 * dialog closes even when the check fails.
 */
package app.pos;

import app.core.LaunchMode;

import arb.mhm.arbstandard.ArbGlobal;

public final class SaveThread extends Thread
{
    public final UpdateChecker parentClass;
    public final MainActivity activity;
    public final LaunchMode launchMode;
    
    public SaveThread(UpdateChecker parentClass, MainActivity activity, LaunchMode launchMode) {
        super();
        this.parentClass = parentClass;
        this.activity = activity;
        this.launchMode = launchMode;
    }
    
    @Override
    public void run() 
    {
        try{
            UpdateChecker.initiateUpdateCheck(parentClass, activity, launchMode);
        }catch(Exception e){
            ArbGlobal.addError("Acc1150", e);
        }finally {
            if (launchMode == LaunchMode.Manual) parentClass.progressDialog.dismiss();
        }
    }
    
}
