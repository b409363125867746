package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;
import app.currency.Canvas2;
import app.currency.ReportPrinter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

public final class PosReport extends InvoiceReport
{
	public String   guid;
	public boolean  showDetails;
	public int      paperWidth;
	public int      paperHeight;

	public PosReport(String guid, int paperWidth, int paperHeight, boolean showDetails)
	{
		super();
		this.guid = guid;
		this.paperWidth = paperWidth;
		this.paperHeight = paperHeight;
		this.showDetails = showDetails;
	}

	@Override
	public final Bitmap[] render(Canvas2 canvas)
	{
		try
		{
			String sql = " select NumberDay, Date, DateTime, QtyItems as QtyTotal, TotalFinal, TotalNet from Pos "
					+ " where Pos.GUID = '" + guid + "'";

			ArbDbCursor c = null;

			try
			{
				c = AppHelper.getDatabase().rawQuery(sql);
				c.moveToFirst();

				if (c.getCountRow() != 0)
					return printDocument(new ReportPrinter(c, "RemoteSystem", latinNames, paperWidth, paperHeight, showDetails), canvas, c);

				return null;
			}
			finally
			{
				if (c != null)
					c.close();
			}
		}
		catch (Exception e)
		{
			ArbGlobal.addError("Acc617", e);
			return null;
		}
	}
}
