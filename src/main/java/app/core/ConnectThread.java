/*
 * Background worker that connects the app's database and then opens a chosen activity, passing it
 * a server list. On success it posts a ShowActivityRunnable to the UI thread, and that runnable
 * reads this thread's public fields. On failure it shows an error message, and any exception is
 * logged.
 */
package app.core;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

import app.pos.ServerListAdapter;

import com.Q_Link.smartpos.R;

public final class ConnectThread extends Thread
{
    public ConnectThread(AppActivity appActivity, Class aClass, ServerListAdapter.ServerInfo[] server, ProgressDialog progressDialog) {
        this.activity = appActivity;
        this.activityClass = aClass;
        this.servers = server;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        try {
            if(AppHelper.connectDatabase(this.activity)) {
                this.activity.runOnUiThread(new ShowActivityRunnable(this));
            } else {
                this.activity.showMes(R.string.meg_error_connecting_database);
            }
        } catch(Exception e) {
            ArbGlobal.addError("DB352", e);
        } finally {
            // In finally so the progress dialog closes on success, on failure and after an
            // exception alike.
            this.progressDialog.cancel();
        }
    }

    public final AppActivity activity;

    public final Class activityClass;

    public final ServerListAdapter.ServerInfo[] servers;

    public final ProgressDialog progressDialog;
}
