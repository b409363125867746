/*
 * Writes a report grid into a one-sheet jxl workbook saved as an .xls file, then passes the file
 * to FileHelper.shareFile. Layout depends on currentRow, which starts at -1 and is pre-incremented
 * before each row is used, and on lastColumn, which ends as the index of the last column title
 * written. export runs writeHeader, leaves a blank row, writes the column titles and the data
 * rows, lays out the headers array below the data, merges the header rows across the table width,
 * and then writes and closes the workbook. Callers set report and the optional fields between the
 * constructor and a single export call.
 */
package acc.app.accapp;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.FileHelper;
import app.core.SettingsStore;
import app.pos.AppContext;

import android.graphics.Color;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public final class ExcelReportWriter {
    public ReportGridAdapter report;
    public String title;
    public String filePath ;
    public String directoryPath;
    public WritableWorkbook workbook;
    public WritableSheet sheet;
    public File file;
    public String primaryCode = "" ;
    public String secondaryCode = "" ;
    public String currency = "" ;
    public String costCenter = "" ;
    public String note = "" ;
    /**
     * Up to ten labels laid out by writeColumnHeaders, with headerCount giving how many are used.
     * A count of zero skips that row.
     */
    public String[] headers = new String[10];
    public int headerCount = 0;
    public int currentRow = -1;
    /**
     * Starts at -1 and grows by one per column title, so eight titles leave it at 7. It is the
     * right edge for every merge.
     */
    public int lastColumn = -1;
    public boolean showAfterSave ;
    /**
     * Uses the same path rule as the CSV writer, with an English workbook locale and one sheet
     * named after the title. If creation fails, Acc865 is logged, sheet stays null, and export
     * then logs Acc622.
     */
    public ExcelReportWriter(String title, boolean showAfterSave) {
        try {
            this.showAfterSave = showAfterSave ;
            this.title = title;
            directoryPath = AppPaths.getAppDir() + "files" + File.separator;
            String title_c = ArbFile.correctFileTitle(title);
            filePath = directoryPath + title_c + ".xls" ;
            file = new File(FileHelper.getBaseDir(),filePath);
            WorkbookSettings ws = new WorkbookSettings();
            ws.setLocale(new Locale("en", "EN"));
            workbook = Workbook.createWorkbook(file, ws);
            sheet = workbook.createSheet(title, 0);
        } catch (Exception ex){
            ArbGlobal.addError("Acc865",ex);
        }
    }
    public final void export() {
        try{
            writeHeader();
            // With only a title and currency set, the header uses rows 0 and 1, so headerEnd is 1.
            // The two increments leave row 2 blank, the column titles go on row 3 and the first
            // data row on row 4.
            int headerEnd = currentRow;
            currentRow++;
            currentRow++;
            // colIndex counts only the titles actually written, so skipped columns leave no empty
            // sheet columns.
            int colIndex = -1;
            for (int i = 0; i < report.cells.length; i++) {
                if(report.columns[i].weight > 0 && report.columns[i].searchable) {
                    String tag = "text";
                    if (i <= 9) tag += "0"; //text0
                    tag += Integer.toString(i);
                    int id = ArbFile.getLayoutID(report.preview, tag);
                    if (id != 0) {
                        colIndex++;
                        TextView textView = (TextView) report.preview.findViewById(id);
                        WritableCellFormat headerFormat = new WritableCellFormat();
                        headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                        headerFormat.setAlignment(Alignment.CENTRE);
                        headerFormat.setBackground(Colour.SKY_BLUE);
                        sheet.addCell(new Label(colIndex, currentRow, textView.getText().toString(), headerFormat));
                        lastColumn++;
                    }
                }
            }
            // Each data row takes the next sheet row. columnIndex counts only written cells, so a
            // null cell uses no sheet column.
            for (int r = 0; r < report.rowCount; r++) {
                currentRow++;
                int columnIndex = -1;
                for (int i = 0; i < report.cells.length; i++) {
                    if(report.columns[i].weight > 0 && report.columns[i].searchable) {
                        if (report.cells[i][r] != null) {
                            columnIndex++;
                            writeDataCell(i, r, columnIndex);
                        }
                    }
                }
            }
            writeColumnHeaders();
            // These row numbers are fixed and not taken from writeHeader. Rows 0 and 1 always
            // merge across all columns. Row 2 merges only when currency is set, and row 3 only when
            // cost center is set and row 3 still belongs to the header block.
            mergeCells(0, lastColumn, 0);
            mergeCells(0, lastColumn, 1);
            if (!currency.equals("")) {
                mergeCells(0, lastColumn, 2);
            }
            // If the title, both codes, currency and cost center are all set, headerEnd is 3 and
            // row 3 holds the cost center, so it is merged. If only the title and cost center are
            // set, row 3 is the column title row and is left alone.
            if (!costCenter.equals("") && headerEnd >= 3) {
                mergeCells(0, lastColumn, 3);
            }

            // write must come before close, because close releases the file that is then shared.
            workbook.write ();
            workbook.close();
            FileHelper.shareFile(AppContext.activity,file,"xlsx",showAfterSave);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc622", ex);
        }
    }
    public final void writeHeader() {
        try {
            // One centred format serves every header label. Each label is placed in column 0 and
            // widened later by export's merges.
            WritableCellFormat headerFormat = new WritableCellFormat();
            headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
            headerFormat.setAlignment(Alignment.CENTRE);
            currentRow++;
            sheet.addCell(new Label(0, currentRow, title, headerFormat));

            if (!primaryCode.equals("") && !secondaryCode.equals("")) {
                currentRow++;
                sheet.addCell(new Label(0, currentRow, AppContext.formatPair(primaryCode, secondaryCode), headerFormat));
            }
            if (!currency.equals("")) {
                currentRow++;
                sheet.addCell(new Label(0, currentRow, AppHelper.getString(R.string.currency) + ": " + currency, headerFormat));
            }
            if (!costCenter.equals("")) {
                currentRow++;
                sheet.addCell(new Label(0, currentRow, AppHelper.getString(R.string.cost_center) + ": " + costCenter, headerFormat));
            }
            if (!note.equals("")) {
                currentRow++;
                sheet.addCell(new Label(0, currentRow, note, headerFormat));
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc456", ex);
        }
    }
    public final void writeColumnHeaders() {
        try {
            // cellCount is lastColumn / headerCount, with a minimum of 1. Each label except the
            // last spans cellCount columns, and the last label stretches to lastColumn. For
            // example, with lastColumn 7 and three headers, cellCount is 2 and the spans are 0–1,
            // 2–3 and 4–7.
            if (headerCount == 0) return;
            // Runs after the data, so these increments leave one blank row below the last data
            // row.
            currentRow++;
            currentRow++;
            int cellCount = lastColumn / headerCount;
            if (cellCount <= 1) cellCount = 1;
            int c = 0;
            for (int i = 0; i < headerCount; i++) {
                WritableCellFormat headerFormat = new WritableCellFormat();
                headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                headerFormat.setAlignment(Alignment.CENTRE);
                headerFormat.setBackground(Colour.LIGHT_GREEN);
                sheet.addCell(new Label(c, currentRow, headers[i], headerFormat));
                if (i != headerCount - 1) {
                    mergeCells(c, c + cellCount - 1, currentRow);
                } else {
                    mergeCells(c, lastColumn, currentRow);
                }
                c += cellCount;
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc457", ex);
        }

    }
    /**
     * Takes the columns first and the row last, and reorders them into jxl's (col1, row1, col2,
     * row2) form.
     */
    public final void mergeCells(int startCol, int endCol, int row) throws WriteException {
        sheet.mergeCells(startCol, row, endCol, row);
    }
    public final void writeDataCell(int row, int col, int columnIndex) throws WriteException {

        // export passes the cells column index as row and the data row as col, so the colour
        // arrays are read per data row.
        int backgroundColor = (report.rowBackgroundColors[col] != Color.WHITE) ? report.rowBackgroundColors[col] : Color.WHITE;
        // A white text colour becomes black here, and every other colour passes through unchanged.
        int rowFontColor = (report.rowTextColors[col] != Color.WHITE) ? report.rowTextColors[col] : Color.BLACK;
        WritableFont rowFont = new WritableFont(WritableFont.TIMES,11);
        // Maps the ARGB text colour onto jxl's palette. Any colour not listed becomes black.
        switch (rowFontColor) {
            case Color.GREEN :
            case -16744448 : // dark green
                rowFont.setColour(Colour.GREEN);
                break;
            case Color.RED :
            case -5767168 : // dark red
                rowFont.setColour(Colour.RED);
                break;

            case Color.WHITE :
            case -65537 : // near white
                rowFont.setColour(Colour.WHITE);
                break;
            default:
                rowFont.setColour(Colour.BLACK);
                break;
        }
        WritableCellFormat headerFormat = new WritableCellFormat(rowFont);
        headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
        headerFormat.setAlignment(SettingsStore.isUseRightLang ? Alignment.RIGHT : Alignment.LEFT);
        // Only these two background values get a fill, and any other background leaves the cell
        // unfilled.
        if (backgroundColor == -10559619) {
            headerFormat.setBackground(Colour.GREEN);
        }
        if (backgroundColor == -1579547) {
            headerFormat.setBackground(Colour.LIGHT_TURQUOISE);
        }

        sheet.addCell(new Label(columnIndex, currentRow, report.cells[row][col], headerFormat));

    }
}
