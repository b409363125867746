/*
 * Makes one PrintManager2.printDocument call on its own thread, using the values captured at
 * construction and passing mode through unchanged. SettingsActivity.isPrintRemoteSystem is read
 * when run starts, not when the thread is created. Exceptions are logged under Acc612 instead of
 * being thrown out of the thread.
 */
package app.pos;

import acc.app.accapp.PrintManager2;
import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import app.core.PreviewLabels;

import arb.mhm.arbstandard.ArbGlobal;

public final class SendAsyncThread extends Thread
{
    public final String guid;
    public final String title;
    public final PrintManager2 activity;
    public final BaseActivity database;
    public final boolean flagSilent;
    public final boolean flagNotify;
    public final int mode;
    public final PreviewLabels callback;

    public SendAsyncThread(final PrintManager2 activity, final BaseActivity database, String guid, String title, boolean flagNotify, PreviewLabels callback, int mode)
    {
    	this.activity = activity;
    	this.database = database;
    	this.guid = guid;
    	this.title = title;
    	// This is fixed at false; the constructor offers no way to change it.
    	this.flagSilent = false;
    	this.flagNotify = flagNotify;
    	this.callback = callback;
    	this.mode = mode;
    }

    @Override
    public void run()
    {
        try
    	{
    		// The fixed GUID string and the literal 11 and false are passed as they are; the
    		// caller supplies only guid, title, flagNotify, callback and mode.
    		PrintManager2.printDocument(activity, database, guid, title, 11, flagSilent, "00000000-0000-0000-0000-000000000000", SettingsActivity.isPrintRemoteSystem, flagNotify, false, callback, mode);
    	}
    	catch (Exception ex)
    	{
    		ArbGlobal.addError("Acc612", ex);
    	}
    }

}
