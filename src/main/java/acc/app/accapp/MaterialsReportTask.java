/*
 * Turns a MaterialsAdapter's loaded rows into an in-memory cursor and prints it through
 * ReportPrinter under the report name ListMaterials, returning the bitmaps printDocument yields.
 * materials must be assigned before render runs. Printer size and margin come from the
 * constructor, while forceA4 and latinNames start false.
 */
package acc.app.accapp;

import app.core.AppHelper;
import app.pos.InvoiceReport;
import app.currency.Canvas2;
import app.currency.ReportPrinter;

import android.graphics.Bitmap;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

/** Builds materials report bitmaps. */
public final class MaterialsReportTask extends InvoiceReport {

    public int printerSize;
    public int printerMargin;
    public boolean forceA4;
    /**
     * Must be set before render; if it is left null, render logs the resulting exception and
     * returns null.
     */
    public MaterialsAdapter materials;

    /** Initializes a materials report task. */
    public MaterialsReportTask(int printerSize, int printerMargin) {
        super();
        latinNames = false;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = false;
    }

    /** Renders the materials list into report bitmaps. */
    @Override
	public final Bitmap[] render(Canvas2 printerCanvas) {
        try {
            // No rows means no report: null is returned before any cursor is made.
            if (this.materials.rowCount == 0) {
                return null;
            }

            // Grand total over every non-null row, e.g. rows of 2, 5 and -1 give 6, which is
            // written into each row's QtyTotal.
            double qtySum = 0;
            for (int j = 0; j < this.materials.rowCount; j++) {
                if (this.materials.items[j] != null) {
                    qtySum += this.materials.items[j].qty;
                }
            }

            // Created with the adapter's row count, so the loop below can index items by cursor
            // row position.
            ArbDbCursor reportCursor = AppHelper.getDatabase().memoryQuery(this.materials.rowCount);
            try {
                reportCursor.AddColumns(ArbSQLClass.TypeField.Integer, "NoItems");
                reportCursor.AddColumns(ArbSQLClass.TypeField.String, "MaterialCode");
                reportCursor.AddColumns(ArbSQLClass.TypeField.String, "MaterialName");
                reportCursor.AddColumns(ArbSQLClass.TypeField.String, "MaterialLatinName");
                reportCursor.AddColumns(ArbSQLClass.TypeField.String, "GroupName");
                reportCursor.AddColumns(ArbSQLClass.TypeField.String, "GroupLatinName");
                reportCursor.AddColumns(ArbSQLClass.TypeField.Double, "QtyItems");
                reportCursor.AddColumns(ArbSQLClass.TypeField.String, "UnityName");
                reportCursor.AddColumns(ArbSQLClass.TypeField.String, "StoreName");
                reportCursor.AddColumns(ArbSQLClass.TypeField.String, "StoreLatinName");
                reportCursor.AddColumns(ArbSQLClass.TypeField.Double, "QtyTotal");
                // rowIndex walks items in step with the cursor's rows; a null item leaves every
                // column except NoItems unset.
                int rowIndex = -1;
                reportCursor.moveToFirst();

                while (!reportCursor.isAfterLast()) {
                    rowIndex++;
                    reportCursor.SetValue("NoItems", rowIndex + 1);
                    if (this.materials.items[rowIndex] != null) {
                        reportCursor.SetValue("MaterialCode", this.materials.items[rowIndex].code);
                        reportCursor.SetValue("MaterialName", this.materials.items[rowIndex].name);
                        // The Latin columns repeat the plain names because a MaterialRow holds a
                        // single name.
                        reportCursor.SetValue("MaterialLatinName", this.materials.items[rowIndex].name);
                        reportCursor.SetValue("GroupName", this.materials.items[rowIndex].groupName);
                        reportCursor.SetValue("GroupLatinName", this.materials.items[rowIndex].groupName);
                        reportCursor.SetValue("QtyItems", this.materials.items[rowIndex].qty);
                        reportCursor.SetValue("UnityName", this.materials.items[rowIndex].unity);
                        reportCursor.SetValue("StoreName", this.materials.items[rowIndex].storeName);
                        reportCursor.SetValue("StoreLatinName", this.materials.items[rowIndex].storeName);
                        reportCursor.SetValue("QtyTotal", qtySum);
                    }

                    reportCursor.moveToNext();
                }

                // latinNames, size, margin and forceA4 are handed to ReportPrinter for the layout.
                ReportPrinter reportInfo = new ReportPrinter(reportCursor, "ListMaterials", latinNames, printerSize, printerMargin, forceA4);
                return printDocument(reportInfo, printerCanvas, reportCursor);
            } finally {
                // The cursor is closed after printDocument has returned, on success or failure.
                if (reportCursor != null) {
                    reportCursor.close();
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and render returns null, the same result as an empty list.
            ArbGlobal.addError("Acc1123", ex);
        }
        return null;
    }
}
