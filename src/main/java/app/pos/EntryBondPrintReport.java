/*
 * Renders an entry bond as printable bitmaps. It picks a query by the inherited ready flag: either
 * a stored procedure call or an inline select that joins the bond's items, currency and both
 * account sides. The rows go to printDocument through a ReportPrinter built for the "EntryBonds"
 * layout. On the select path, computeBondTotals first adds row numbers and a bond total to the
 * cursor. The cursor is closed after printing. Any failure is logged with the SQL text, and the
 * method then yields null.
 */
package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;
import app.currency.Canvas2;
import app.currency.ReportPrinter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class EntryBondPrintReport extends InvoiceReport
{
	/**
	 * GUID of the bond to print. It is put into the query text either by quoteGuid or between
	 * plain quotes.
	 */
	public String   guid;
	public int      printerSize;
	public int      printerMargin;
	/**
	 * Passed on to ReportPrinter with printerSize and printerMargin.
	 */
	public boolean  forceA4;

	public EntryBondPrintReport(String str, boolean foreign, int printerSize, int printerMargin, boolean forceA4)
	{
		super();
		// The foreign flag is stored in the inherited latinNames. It picks the language flag sent
		// to the procedure and to ReportPrinter.
		this.latinNames = foreign;
		this.guid = str;
		this.printerSize = printerSize;
		this.printerMargin = printerMargin;
		this.forceA4 = forceA4;
	}

	@Override
	public final Bitmap[] render(Canvas2 canvas2)
	{
		ArbGlobal.addMes("EntryBondPrint: " + guid);
		
		// Starts empty so the catch block can log whatever SQL had been built when the failure
		// happened.
		String sql = "";

		ArbDbCursor c = null;

		try
		{
			try
			{
				// On the ready path the procedure gets the GUID, the language flag as a flag
				// value, and two translated captions as Unicode literals.
				if (ready)
				{
					sql += "exec proEntryPrint " + PosAppHelper.quoteGuid(guid);
					sql += ", " + PosAppHelper.boolToFlag(latinNames);
					sql += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.entry_bonds));
					sql += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.net));
				}
				else
				{			
					// The foreign name column fills the plain name fields and the local name
					// column fills the *LatinName fields. Rows are ordered by item number, so the
					// NoItems numbering follows that order.
					sql += " select "; 				
					sql += " EntryBonds.GUID, "; 				
					sql += " EntryBonds.Number, "; 				
					sql += " '" + translateForeign(R.string.entry_bonds) + "' as BondName, "; 				
					sql += " '" + translateLocal(R.string.entry_bonds) + "' as BonLatinName, "; 				
					sql += " Accounts.Code as AccountCode, "; 				
					sql += " Accounts." + getForeignName() + " as AccountName, "; 				
					sql += " Accounts." + getLocalName() + " as AccountLatinName, "; 				
					sql += " AccContra.Code as ContraAccountItems, "; 				
					sql += " AccContra." + getForeignName() + " as ContraAccountName, "; 				
					sql += " AccContra." + getLocalName() + " as ContraAccountLatinName, "; 				
					sql += " EntryBonds.Date, "; 				
					sql += " EntryBonds.DateTime, "; 				
					sql += " Currency.Code as CurrencyCode, "; 				
					sql += " Currency." + getForeignName() + " as CurrencyName, "; 				
					sql += " EntryBondsItems.CurrencyVal, "; 				
					sql += " EntryBonds.Notes as NotesBond, ";				
					sql += " EntryBondsItems.Debit as DebitItems, "; 				
					sql += " EntryBondsItems.Credit as CreditItems, "; 				
					sql += " EntryBondsItems.Notes as NotesItems ";				
					sql += " from EntryBonds ";
					sql += " inner join EntryBondsItems " + "on EntryBondsItems.ParentGUID = EntryBonds.GUID ";				
					sql += " inner join Currency " + "on Currency.GUID = EntryBondsItems.CurrencyGUID ";				
					sql += " inner join Accounts " + "on Accounts.GUID = EntryBondsItems.AccountGUID ";				
					sql += " inner join Accounts as AccContra " + "on AccContra.GUID = EntryBondsItems.ContraAccGUID ";
					sql += " where EntryBonds.GUID = '" + guid + "' ";				
					sql += " order by EntryBondsItems.Number ";
				}

				c = AppHelper.getDatabase().rawQuery(sql);
				c.moveToFirst();

				// A bond with no items yields null, and nothing is printed.
				if (c.getCountRow() == 0)
					return null;
				// Only the inline select needs totals computed here. The procedure path hands its
				// rows to the printer as they are.
				if (!ready)
					computeBondTotals(c);
				
				return printDocument(new ReportPrinter(c, "EntryBonds", latinNames, printerSize, printerMargin, forceA4), canvas2, c);
			}
			finally
			{
				// This runs after printDocument has returned, so the cursor stays open for the
				// whole render.
				if (c != null)
					c.close();
			}
		}
		catch (Exception e)
		{
			ArbGlobal.addError("Acc1136", e, sql);
			return null;
		}
	}

	// اجمالي القيد المحاسبي
	public final void computeBondTotals(ArbDbCursor c)
	{
		// Adds three computed columns that the report layout can read next to the queried ones.
		c.AddColumns(ArbSQLClass.TypeField.Integer, "NoItems");
		c.AddColumns(ArbSQLClass.TypeField.Double, "TotalValueBond");
		c.AddColumns(ArbSQLClass.TypeField.String, "TotalTypeBond");
		
		c.moveToFirst();

		boolean firstRow = true;
		double totalValue = 0;
		int index = 0 ;
		
		// Numbers every row from 1 and sums DebitItems over all rows. For example, debits 100, 0
		// and 50 give NoItems 1, 2 and 3 and a total of 150.
		while (!c.isAfterLast())
		{
			index++;
			
			if (firstRow) firstRow = false;
			
			totalValue += c.getDouble("DebitItems");
			c.SetValue("NoItems", index);
			c.moveToNext();
		}

		// Rewinds so the two totals are written on the first row only. This also leaves the cursor
		// at the start for printing.
		c.moveToFirst();

		// A positive sum is labelled debit. A sum of zero or less is labelled credit.
		String totalType = translateForeign(totalValue > 0 ? R.string.debit : R.string.credit);
		// The stored total is the absolute value, so a sum of -40 is saved as 40.
		c.SetValue("TotalValueBond", totalValue < 0 ? totalValue * (-1) : totalValue);
		c.SetValue("TotalTypeBond", totalType);
	}
}
