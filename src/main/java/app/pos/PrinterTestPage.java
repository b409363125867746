/*
 * Renders a printer test page as bitmaps. An in-memory table gets a title column plus label/value
 * pairs for company, user, server and margin, and is handed to a ReportPrinter with the given
 * paper size and margin, which renders it into pages. The cursor is closed in finally whether
 * rendering succeeds or not, and any failure is logged under Acc574 and returns null.
 */
package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.currency.ReportPrinter;

public final class PrinterTestPage extends InvoiceReport {
    public final Bitmap[] printTestPage(int printerSize, int printerMargin, String companyName, String userName, String serverName)
    {
        try
        {
            // Clears the inherited stopped flag before a new page is built.
            stopped = false;

            ArbDbCursor dt = AppHelper.getDatabase().memoryQuery(4);
            try
            {
                dt.AddColumns(ArbSQLClass.TypeField.String, "TitleTest");
                dt.AddColumns(ArbSQLClass.TypeField.String, "InofItems");
                dt.AddColumns(ArbSQLClass.TypeField.String, "TypeItems");

                // Rows are filled by position: 0 company, 1 user, 2 server, 3 the printer margin
                // as text (3 becomes "3"). Any later row gets only the title.
                dt.moveToFirst();
                int index = -1;
                while (!dt.isAfterLast()) {
                    // The title is written on every row, so each row carries the page heading.
                    dt.SetValue("TitleTest", AppHelper.getResString(R.string.test_printers));
                    index++;
                    if (index == 0) {
                        dt.SetValue("TypeItems", AppHelper.getResString(R.string.company));
                        dt.SetValue("InofItems", companyName);
                    } else if (index == 1) {
                        dt.SetValue("TypeItems", AppHelper.getResString(R.string.acc_name));
                        dt.SetValue("InofItems", userName);
                    } else if (index == 2) {
                        dt.SetValue("TypeItems", AppHelper.getResString(R.string.server));
                        dt.SetValue("InofItems", serverName);
                    } else if (index == 3) {
                        dt.SetValue("TypeItems", AppHelper.getResString(R.string.print_margins));
                        dt.SetValue("InofItems", Integer.toString(printerMargin));
                    }
                    dt.moveToNext();
                }
                // The cursor is moved back to the start so that the ReportPrinter reads from the
                // first row.
                dt.moveToFirst();

                ReportPrinter rb = new ReportPrinter(dt, "TestPrint", false, printerSize, printerMargin, false);
                Bitmap[] items = rb.renderPages();
                return items;
            } finally {
                if (dt != null)
                    dt.close();
            }
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("Acc574", ex);
        }

        // Reached only after an exception, so callers must handle a null result.
        return null;
    }
}
