/*
 * Posted task that cancels the dialog only if it is still showing and logs any failure.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.ArabicAlignDialog;

public final class DismissDialogTask implements Runnable {
	public final ArabicAlignDialog dialog;
	public DismissDialogTask(ArabicAlignDialog h) { dialog = h; }
	
	@Override
	public void run() {
		 try {
			 if (dialog.isShowing())
				 dialog.cancel();
		 } catch (Exception e) {
			 ArbGlobal.addError("Acc503", e);
		 }
	}
}
