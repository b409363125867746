/*
 * Makes one PrintManager2.printDocument call on its own thread with the values captured at
 * construction. SettingsActivity.isPrintRemoteSystem is read only when run starts, and mode is
 * fixed at 1. Exceptions are logged under Acc633 instead of being thrown out of the thread.
 */
package app.pos;

import acc.app.accapp.PrintManager2;
import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import app.core.PreviewLabels;

import arb.mhm.arbstandard.ArbGlobal;

public final class SendThread extends Thread
{
    public final String guid;
    public final PrintManager2 activity;
    public final BaseActivity database;
    public final boolean flagPrint;
    public final String note;
    public final boolean flagForce;
    public final boolean skipCheck;
    public final PreviewLabels callback;

    public SendThread(final PrintManager2 activity, final BaseActivity database, String guid, boolean flagPrint, String note, boolean flagForce, PreviewLabels callback)
    {
    	this.activity = activity;
    	this.database = database;
    	this.guid = guid;
    	this.flagPrint = flagPrint;
    	this.note = note;
    	this.flagForce = flagForce;
    	// This is fixed at false; the constructor offers no way to change it.
    	this.skipCheck = false;
    	this.callback = callback;
    }

    @Override
    public void run()
    {
        try
    	{
    		// The fixed GUID string is passed in the place where SendAsyncThread passes its title,
    		// and note goes in the place where SendAsyncThread passes that fixed GUID.
    		PrintManager2.printDocument(activity, database, guid, "00000000-0000-0000-0000-000000000000", 5, flagPrint, note, SettingsActivity.isPrintRemoteSystem, flagForce, skipCheck, callback, 1);
    	}
    	catch (Exception ex)
    	{
    		ArbGlobal.addError("Acc633", ex);
    	}
    }

}
