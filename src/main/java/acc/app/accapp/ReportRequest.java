/*
 * Turns a report grid into printable pages. render copies the grid's printable columns and all
 * their rows into an in-memory cursor, adds report header fields and totals to its first row, and
 * passes it with a ReportPrinter to printDocument. Callers set table, the header strings,
 * totalTexts and totalCount before calling render. getKey builds a short identifying text from the
 * report key and the search text.
 */
package acc.app.accapp;

import app.pos.InvoiceReport;

import android.graphics.Bitmap;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.currency.Canvas2;
import app.currency.ColumnSpec;
import app.currency.ReportPrinter;

public final class ReportRequest extends InvoiceReport {
    public ReportGridAdapter table;
    /**
     * Set to false by the constructor and passed to ReportPrinter as it stands.
     */
    public boolean forceA4;
    public int printerSize;
    public int printerMargin;
    /**
     * Number of leading totalTexts entries that render reads. Each of those entries must be
     * non-null.
     */
    public int totalCount = 0;
    /**
     * Room for 15 totals, each held as "label:value".
     */
    public String[] totalTexts = new String[15];
    public String reportKey = "";
    public String dateFrom = "";
    public String dateTo = "";
    public String searchText = "";
    public String currencyName = "";
    public String costCenterName = "";
    public String filterName = "";

    public ReportRequest(boolean pdfLatin, int printerSize, int printerMargin) {
        this.latinNames = pdfLatin;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = false;
    }

    @Override
    public final Bitmap[] render(Canvas2 canvas) {
        ArbDbCursor itemsCursor = null;
        Bitmap[] result;
        ColumnSpec[] columns;
        String key = this.reportKey;
        // With no table or no rows, null is returned before any cursor is opened.
        if (this.table == null || this.table.rowCount == 0) {
            return null;
        }
        try {
            try {
                // key gains a marker at each step ("-00" to "-05") and is logged on failure,
                // showing how far render got. For example, a failure while filling rows logs
                // reportKey-00-01-02-03.
                key = key + "-00";
                // The cursor gets one row per grid row.
                itemsCursor = AppHelper.memoryDatabase().memoryQuery(this.table.rowCount);
                itemsCursor.moveToFirst();
                // Blank filter and currency names are replaced with defaults. They are stored on
                // the object, so later renders reuse them.
                if (this.filterName.equals("")) {
                    this.filterName = this.translateForeign(R.string.filtering);
                }
                if (this.currencyName.equals("")) {
                    this.currencyName = AppHelper.defaultCurrency.name;
                }
                // The header columns are set while the cursor is on its first row, so only that
                // row carries them.
                itemsCursor.AddColumns(ArbSQLClass.TypeField.String, "TypeReport");
                itemsCursor.AddColumns(ArbSQLClass.TypeField.DateTime, "DateFrom");
                itemsCursor.AddColumns(ArbSQLClass.TypeField.DateTime, "DateTo");
                itemsCursor.AddColumns(ArbSQLClass.TypeField.String, "CurrencyNameReport");
                itemsCursor.AddColumns(ArbSQLClass.TypeField.String, "CostCenterNameReport");
                itemsCursor.AddColumns(ArbSQLClass.TypeField.String, "SearchReport");
                itemsCursor.AddColumns(ArbSQLClass.TypeField.String, "FilterNameReport");
                itemsCursor.AddColumns(ArbSQLClass.TypeField.String, "NotesReport");
                itemsCursor.SetValue("TypeReport", this.reportKey);
                itemsCursor.SetValue("DateFrom", this.dateFrom);
                itemsCursor.SetValue("DateTo", this.dateTo);
                itemsCursor.SetValue("CurrencyNameReport", this.currencyName);
                itemsCursor.SetValue("CostCenterNameReport", this.costCenterName);
                itemsCursor.SetValue("SearchReport", this.searchText);
                itemsCursor.SetValue("FilterNameReport", this.filterName);
                itemsCursor.SetValue("NotesReport", "");
                key = key + "-01";
                int columnCount = 0;
                for (int col = 0; col < this.table.cells.length; col++) {
                    // A column is printed only when its weight is positive and it is searchable.
                    // This first pass only counts such columns, to size the columns array.
                    if (this.table.columns[col].weight > 0.0 && this.table.columns[col].searchable) {
                        columnCount++;
                    }
                }
                key = key + "-02";
                columns = new ColumnSpec[columnCount];
                int columnIndex = -1;
                for (int col2 = 0; col2 < this.table.cells.length; col2++) {
                    if (this.table.columns[col2].weight > 0.0 && this.table.columns[col2].searchable) {
                        String fieldName = "Field" + col2;
                        itemsCursor.AddColumns(ArbSQLClass.TypeField.String, fieldName);
                        // The header view is found by id name: "text" plus a two-digit column
                        // number. Column 3 gives text03 and column 12 gives text12.
                        String prefix = "text";
                        if (col2 <= 9) {
                            prefix = prefix + "0";
                        }
                        int layoutID = ArbFile.getLayoutID(this.table.preview, prefix + Integer.toString(col2));
                        // A ColumnSpec is built only when that header view exists, labelled with
                        // the header's current text.
                        if (layoutID != 0) {
                            String headerText = ((TextView) this.table.preview.findViewById(layoutID)).getText().toString();
                            columnIndex++;
                            columns[columnIndex] = new ColumnSpec();
                            columns[columnIndex].fieldName = fieldName;
                            columns[columnIndex].label = headerText;
                            columns[columnIndex].selected = true;
                            columns[columnIndex].weight = this.table.columns[col2].weight;
                        }
                    }
                }
                key = key + "-03";
                itemsCursor.moveToFirst();
                for (int row = 0; row < this.table.rowCount; row++) {
                    for (int col3 = 0; col3 < this.table.cells.length; col3++) {
                        if (this.table.columns[col3].weight > 0.0 && this.table.columns[col3].searchable) {
                            String fieldName2 = "Field" + col3;
                            // Cells are indexed column first, as cells[col][row]. A null cell is
                            // written as an empty string.
                            String fieldValue = this.table.cells[col3][row] != null ? this.table.cells[col3][row] : "";
                            itemsCursor.SetValue(fieldName2, fieldValue);
                        }
                    }
                    itemsCursor.moveToNext();
                }
                key = key + "-04";
                itemsCursor.moveToFirst();
                ColumnSpec[] pages = null;
                if (this.totalCount > 0) {
                    pages = new ColumnSpec[this.totalCount];
                    for (int total = 0; total < this.totalCount; total++) {
                        String fieldName3 = "FieldTotal" + total;
                        String fieldHeader = "";
                        String fieldText = "";
                        // Each total is stored as "label:value".
                        String fieldTextStr = this.totalTexts[total];
                        // Splits at the first colon: "Total:150" gives label "Total" and value
                        // "150", and "Net:10:5" gives "Net" and "10:5". With no colon, or a colon
                        // at position 0, both stay empty.
                        int separatorIndex = fieldTextStr.indexOf(":");
                        if (separatorIndex > 0) {
                            fieldHeader = fieldTextStr.substring(0, separatorIndex);
                            fieldText = fieldTextStr.substring(separatorIndex + 1);
                        }
                        pages[total] = new ColumnSpec();
                        pages[total].fieldName = fieldName3;
                        pages[total].label = fieldHeader;
                        pages[total].selected = true;
                        pages[total].weight = 1.0;
                        // Each total becomes its own column, set on the first row because the
                        // cursor was moved back there above.
                        itemsCursor.AddColumns(ArbSQLClass.TypeField.String, fieldName3);
                        itemsCursor.SetValue(fieldName3, fieldText);
                    }
                }
                key = key + "-05";
                itemsCursor.moveToFirst();
                ReportPrinter reportPrinter = new ReportPrinter(itemsCursor, "ReportGeneral", this.latinNames, this.printerSize, this.printerMargin, this.forceA4);
                // Grid columns go to previewPages and totals go to pages. pages stays null when
                // totalCount is 0.
                reportPrinter.previewPages = columns;
                reportPrinter.pages = pages;
                result = this.printDocument(reportPrinter, canvas, itemsCursor);
            } finally {
                // The cursor is closed on success and on failure. On failure the exception is
                // logged with key and render returns null.
                if (itemsCursor != null) {
                    itemsCursor.close();
                }
            }
            return result;
        } catch (Exception e) {
            ArbGlobal.addError("Acc1142", e, key);
        }
        return null;
    }

    /**
     * With isShowNameReportSend on, reportKey "Sales" and search "abc" give "Sales=abc". With it
     * off they give "abc". An empty search gives "Sales" in both cases.
     */
    public final String getKey() {
        try {
            if (SettingsActivity.isShowNameReportSend) {
                String keyName = this.reportKey;
                if (!this.searchText.equals("")) {
                    return keyName + "=" + this.searchText;
                }
                return keyName;
            }
            if (!this.searchText.equals("")) {
                return this.searchText;
            }
            return this.reportKey;
        } catch (Exception e) {
            ArbGlobal.addError("Acc1138", e, this.reportKey);
            return "";
        }
    }
}
