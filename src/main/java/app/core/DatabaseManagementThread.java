/*
 * Waits one second off the UI thread, then posts a DatabaseManagementRunnable to the activity's UI
 * thread; that runnable reads this thread's activity and databaseName. Any exception is logged,
 * and then nothing is posted.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

public final class DatabaseManagementThread extends Thread
{
    public DatabaseManagementThread(AppActivity appActivity, String s) {
        this.activity = appActivity;
        this.databaseName = s;
    }

    @Override
    public final void run() {
        try {
            ArbGlobal.sleepThread(1000L);
            this.activity.runOnUiThread(new DatabaseManagementRunnable(this));
        } catch (Exception e) {
            ArbGlobal.addError("DB204", e);
        }
    }

    public final AppActivity activity;

    public final String databaseName;
}
