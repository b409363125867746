/*
 * When the dialog button is clicked, every PosBonds row whose ExportGUID matches the Bonds
 * screen's exportGuid gets IsExport set to 0 and a fixed ExportGUID. The screen's data is then
 * reloaded and redrawn, and any failure is logged under Acc901 instead of being thrown.
 */
package app.pos;

import acc.app.accapp.Bonds;

import android.content.DialogInterface;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class BondsResetClickListener implements DialogInterface.OnClickListener
{
	public final Bonds bonds;

	public BondsResetClickListener(Bonds bonds)
    {
    	this.bonds = bonds;
    }

	@Override public void onClick(DialogInterface dialogInterface, int i)
	{
		try
		{
			// quotes are doubled so the value stays a single SQL literal
			String sql = "update PosBonds set IsExport = 0, ExportGUID = '00000000-0000-0000-0000-000000000000' where ExportGUID = '"
					+ String.valueOf(bonds.exportGuid).replace("'", "''") + "'";
			AppHelper.getDatabase().execSQL(sql);
        	// The reload comes first so that the refreshed views show the rows just changed.
        	bonds.reloadData();
        	bonds.refreshViews();
		}
        catch (Exception ex)
        {
        	ArbGlobal.addError("Acc901", ex);
        }
	}
}
