/*
 * Renders a fund movement report as bitmaps. render copies the entry lines of an EntryBondAdapter
 * into an in-memory cursor with fixed columns and adds a running balance to each row. It then
 * writes a total without its sign, with a debit or credit label, on the first row. Finally it
 * passes the cursor to a ReportPrinter built for the MovementFund layout and prints through the
 * inherited printDocument. The filter string supplies the date and account name shown on every
 * row. Any exception is logged and gives null.
 */
package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass.TypeField;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.currency.Canvas2;
import app.currency.ReportPrinter;

public final class MovementFundRenderer extends InvoiceReport {
    /**
     * Holds three parts, each ending in ';': an ignored part, the end date and the account name.
     * render consumes this field by reassigning it, so a second render on the same object parses
     * only the leftover text.
     */
    public String filter;
    public EntryBondAdapter data;
    public int printerSize;
    public int printerMargin;
    public boolean forceA4;

    /**
     * printerSize, printerMargin and forceA4 go unchanged to ReportPrinter.
     */
    public MovementFundRenderer(EntryBondAdapter adapter, String filterText, boolean isLatin, int printerSize, int printerMargin, boolean forceA4) {
        this.latinNames = isLatin;
        this.filter = filterText;
        this.data = adapter;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = forceA4;
    }

    @Override
    public Bitmap[] render(Canvas2 canvasObj) {
        Bitmap[] bitmaps;
        try {
            this.latinNames = this.latinNames;
            if (this.data.rowCount == 0) {
                return null;
            }
            // The memory cursor is sized to rowCount, so the loop below visits rowCount rows and
            // expects lines to hold at least that many entries.
            ArbDbCursor cur = AppHelper.database().memoryQuery(this.data.rowCount);
            try {
                // The filter holds three ';'-terminated parts; the first one is not used.
                int posSemecolomn = filter.indexOf(";");
                this.filter.substring(0, posSemecolomn).trim().toUpperCase();
                this.filter = this.filter.substring(posSemecolomn + 1, this.filter.length());
                posSemecolomn = this.filter.indexOf(";");
                // For example, the filter x; end ;cash; gives endDate END and accName CASH,
                // because each part is trimmed and uppercased. A part without its ';' makes
                // indexOf return -1, substring then throws, and render returns null.
                String endDate = this.filter.substring(0, posSemecolomn).trim().toUpperCase();
                this.filter = this.filter.substring(posSemecolomn + 1, this.filter.length());
                posSemecolomn = this.filter.indexOf(";");
                String accName = this.filter.substring(0, posSemecolomn).trim().toUpperCase();
                cur.AddColumns(TypeField.Integer, "NoItems");
                cur.AddColumns(TypeField.String, "BondName");
                cur.AddColumns(TypeField.String, "AccountName");
                cur.AddColumns(TypeField.String, "AccountLatinName");
                cur.AddColumns(TypeField.DateTime, "Date");
                cur.AddColumns(TypeField.String, "AccountCodeItems");
                cur.AddColumns(TypeField.String, "AccountNameItems");
                cur.AddColumns(TypeField.String, "AccountLatinNameItems");
                cur.AddColumns(TypeField.Double, "DebitItems");
                cur.AddColumns(TypeField.Double, "CreditItems");
                cur.AddColumns(TypeField.Double, "BalanceItems");
                cur.AddColumns(TypeField.String, "NotesItems");
                cur.AddColumns(TypeField.Double, "TotalBalance");
                cur.AddColumns(TypeField.String, "TotalName");
                double balanceFund = 0.0;
                int itemIdx = -1;
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    itemIdx++;
                    cur.SetValue("NoItems", itemIdx + 1);
                    // A null line keeps its row number, leaves the other columns unset and does
                    // not change the balance.
                    if (this.data.lines[itemIdx] != null) {
                        balanceFund += this.data.lines[itemIdx].price - this.data.lines[itemIdx].discount;
                        cur.SetValue("BondName", translateForeign(R.string.movement_fund));
                        cur.SetValue("AccountName", accName);
                        cur.SetValue("AccountLatinName", accName);
                        cur.SetValue("Date", endDate);
                        cur.SetValue("AccountCodeItems", this.data.lines[itemIdx].prefix);
                        cur.SetValue("AccountNameItems", this.data.lines[itemIdx].code);
                        cur.SetValue("AccountLatinNameItems", this.data.lines[itemIdx].code);
                        cur.SetValue("DebitItems", this.data.lines[itemIdx].price);
                        cur.SetValue("CreditItems", this.data.lines[itemIdx].discount);
                        cur.SetValue("BalanceItems", balanceFund);
                        cur.SetValue("NotesItems", this.data.lines[itemIdx].image);
                    }
                    cur.moveToNext();
                }
                // The total goes on the first row only.
                cur.moveToFirst();
                int balanceNoteId;
                // The total is shown without its sign, with a label: a final balance of -70
                // becomes 70 with the credit string, and zero counts as debit.
                if (balanceFund >= 0.0) {
                    balanceNoteId = R.string.debit;
                } else {
                    balanceFund *= -1.0;
                    balanceNoteId = R.string.credit;
                }
                String balanceNote = AppHelper.getString(balanceNoteId);
                cur.SetValue("TotalBalance", balanceFund);
                cur.SetValue("TotalName", balanceNote);
                ReportPrinter printer = new ReportPrinter(cur, "MovementFund", this.latinNames, this.printerSize, this.printerMargin, this.forceA4);
                bitmaps = printDocument(printer, canvasObj, cur);
            } catch (Throwable th) {
                if (cur != null) {
                    cur.close();
                }
                throw th;
            }
            // On success the cursor is closed only after printing, when the printer has finished
            // with it.
            cur.close();
            return bitmaps;
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1026", ex);
            bitmaps = null;
        }
        return bitmaps;
    }
}
