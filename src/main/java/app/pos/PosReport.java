/*
 * Renders a single Pos record as printable bitmaps. It selects the record's day number, dates,
 * item quantity and totals by GUID and hands the cursor to printDocument with the "RemoteSystem"
 * layout. It yields null when no row matches or on any error.
 */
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
	public boolean  forceA4;
	public int      printerSize;
	public int      printerMargin;

	public PosReport(String guid, int printerSize, int printerMargin, boolean forceA4)
	{
		super();
		this.guid = guid;
		this.printerSize = printerSize;
		this.printerMargin = printerMargin;
		this.forceA4 = forceA4;
	}

	@Override
	public final Bitmap[] render(Canvas2 canvas)
	{
		try
		{
			// QtyItems is renamed to QtyTotal here.
			String sql = " select NumberDay, Date, DateTime, QtyItems as QtyTotal, TotalFinal, TotalNet from Pos "
					+ " where Pos.GUID = '" + guid + "'";

			ArbDbCursor c = null;

			try
			{
				c = AppHelper.getDatabase().rawQuery(sql);
				c.moveToFirst();

				if (c.getCountRow() != 0)
					return printDocument(new ReportPrinter(c, "RemoteSystem", latinNames, printerSize, printerMargin, forceA4), canvas, c);

				return null;
			}
			finally
			{
				// The cursor is closed after printDocument returns, or after a failure.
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
