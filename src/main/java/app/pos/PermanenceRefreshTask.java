/*
 * Timer task that reloads an employee permanence screen. The timer thread only posts work to the
 * handler, so reloadData runs on the handler's thread. Any reload exception is caught there and
 * logged.
 */
package app.pos;

import acc.app.accapp.EmployeePermanence;

import android.os.Handler;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import java.util.TimerTask;

public final class PermanenceRefreshTask extends TimerTask 
{
	public final EmployeePermanence   screen;
	public final Handler              handler;
	
	public PermanenceRefreshTask(EmployeePermanence screen, Handler handler)
	{
		super();
		this.screen = screen;
		this.handler = handler;
	}
	
	@Override
	public final void run() 
	{
		// Each timer tick posts a new Runnable. If ticks come faster than the handler drains them,
		// reloads pile up in its queue.
		handler.post(new Runnable() 
		{
			@Override
			public final void run() 
			{
				EmployeePermanence scr = screen;
				
				try 
				{
					scr.reloadData();
				}
				catch (Exception e)
				{
					ArbGlobal.addError("Acc986", e);
				}
			}
		});
	}
}
