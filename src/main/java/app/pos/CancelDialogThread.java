/*
 * Thread whose run cancels the given progress dialog. A failure during cancel is logged and not
 * passed on.
 */
package app.pos;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class CancelDialogThread extends Thread
{
	public final ProgressDialog dialog;

	public CancelDialogThread(ProgressDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	@Override
	public final void run()
	{		
		try
		{
			dialog.cancel();
		}
		catch(Exception error)
		{
			ArbGlobal.addError("Acc479", error);
		}
	}
}
