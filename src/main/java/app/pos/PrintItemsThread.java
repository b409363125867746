/*
 * Background thread that increments the print counter on PosItems rows and then refreshes the
 * owning PrintListScreen. The wait dialog is closed in finally, whether the update succeeds or
 * fails.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;

public final class PrintItemsThread extends Thread {
	public final PrintListScreen owner;
	public PrintItemsThread(PrintListScreen host) { owner = host; }
	
	@Override
	public void run() {
		try {
		    if (AppHelper.checkConnection(owner) == false) {
		    	// With no database connection, nothing is updated.
		    	owner.showMes(R.string.meg_error_connecting_database);
		    	owner.closeDialogWait(null);
		    	return;
		    }
		    String id = owner.printAdapter.getSelectedGuid();
		    // The zero GUID means no single row is selected. In that case every printable row is
		    // counted and the whole screen reloads; otherwise only the selected row is counted and
		    // its parent list is reloaded.
		    if (id.equals("00000000-0000-0000-0000-000000000000")) {
		    	String sql = " update PosItems set " +
				   " Printer = Printer + 1 " +
				   " where GUID in (" + owner.printAdapter.getPrintableGuids() + ")";
		    	AppHelper.getDb().execSQL(sql);
		    	owner.onDataLoaded();
		    }
		    else {
		    	String sql = " update PosItems set " +
				   " Printer = Printer + 1 " +
				   " where GUID = '" + id.replace("'", "''") + "'";
		    	AppHelper.getDb().execSQL(sql);
		    	owner.loadPrintList(owner.printAdapter.parentGuid);
		    }
		}
		catch (Exception e) {
			ArbGlobal.addError("Acc271", e);
		} finally {
	    	owner.closeDialogWait(null);
	    }
	}
}
