/*
 * Writes a report grid to a UTF-8 CSV file and passes it to FileHelper.shareFile. The constructor
 * opens the output stream at once, so a caller creates the writer, sets report and any optional
 * header fields, then calls export once, since export closes the stream. export writes the header
 * block, a line of column titles read from the preview's TextViews, one line per data row and the
 * optional extra values, then flushes, closes and shares the file. Failures are logged through
 * ArbGlobal.addError instead of being thrown to the caller.
 */
package acc.app.accapp;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.FileHelper;
import app.pos.AppContext;

import android.widget.TextView;

import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class CsvReportWriter {
    public ReportGridAdapter report;
    public String title;
    public String filePath ;
    public String directoryPath;
    public OutputStreamWriter writer;
    public File file;
    public String primaryCode = "" ;
    public String secondaryCode = "" ;
    public String currency = "" ;
    public String costCenter = "" ;
    public String note = "" ;
    /**
     * Holds up to ten values that are written on one line after the data, with extraCount giving
     * how many are used. A count above ten fails inside export's inner try and is logged as
     * Acc457, and the file is still closed and shared.
     */
    public String[] extraLines = new String[10];
    public int extraCount = 0 ;
    public boolean showAfterSave ;

    /**
     * The path is AppPaths.getAppDir() + "files" + separator + the corrected title + ".csv",
     * resolved against FileHelper.getBaseDir(). FileOutputStream opens it in overwrite mode, so an
     * earlier export with the same title is replaced. If any step throws, writer stays null and
     * export later logs Acc619.
     */
    public CsvReportWriter(String title, boolean showAfterSave) {
        try {
            this.showAfterSave = showAfterSave ;
            this.title = title;
            directoryPath = AppPaths.getAppDir() + "files" + File.separator;
            String title_c = ArbFile.correctFileTitle(title);
            filePath = directoryPath + title_c + ".csv" ;
            file = new File(FileHelper.getBaseDir(),filePath);
            writer = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
        } catch (Exception ex){
            ArbGlobal.addError("Acc618",ex);
        }
    }
    public final void writeCell(String text) throws IOException {
        writer.append(text).append(",");
    }

    public final void export() {
        try{
            writeHeader();
            // The tag is "text", then a zero pad when i is 9 or less, then i, so column 3 looks up
            // "text03" and column 12 looks up "text12". A column needs a positive weight, the
            // searchable flag and a matching view id.
            for (int i = 0; i < report.cells.length; i++) {
                if(report.columns[i].weight > 0 && report.columns[i].searchable) {
                    String tag = "text";
                    if (i <= 9) tag += "0"; //text0
                    tag += Integer.toString(i);
                    int id = ArbFile.getLayoutID(report.preview, tag);
                    if (id != 0) {
                        TextView textView = (TextView) report.preview.findViewById(id);
                        String cellValue = textView.getText().toString();
                        writeCell(cellValue);
                    }
                }
            }
            writer.append("\n");
            for (int r = 0; r < report.rowCount; r++) {
                for (int i = 0; i < report.cells.length; i++) {
                    if(report.columns[i].weight > 0 && report.columns[i].searchable) {
                        // Data rows use the same column filter but no view lookup, and a null cell
                        // writes nothing at all, not even its comma.
                        if (report.cells[i][r] != null) {
                            String cellValue = report.cells[i][r];
                            writer.append(cellValue).append(",");
                        }
                    }
                }
                writer.append("\n");
            }
            // This inner try stops a failure in the extra values from skipping the flush, close
            // and share below.
            try {
                if (extraCount != 0) {
                    writer.append("\n");
                    for (int i = 0; i < extraCount; i++) {
                        writeCell(extraLines[i]);
                    }
                    writer.append("\n");
                }
            } catch (Exception ex) {
                ArbGlobal.addError("Acc457", ex);
            }
            writer.append("\n");
            writer.flush();
            writer.close();
            FileHelper.shareFile(AppContext.activity, file, "csv",showAfterSave) ;
        } catch (Exception ex) {
            ArbGlobal.addError("Acc619", ex);
        }
    }
    public final void writeHeader() {
        try {
            writeCell(title);
            writer.append("\n");

            if (!primaryCode.equals("") && !secondaryCode.equals("")) {
                writeCell(AppContext.formatPair(primaryCode, secondaryCode));
                writer.append("\n");
            }
            if (!currency.equals("")) {
                writeCell(AppHelper.getString(R.string.currency) + ": " + currency);
                writer.append("\n");
            }
            if (!costCenter.equals("")) {
                writeCell(AppHelper.getString(R.string.cost_center) + ": " + costCenter);
                writer.append("\n");
            }
            if (!note.equals("")) {
                writeCell(note);
                writer.append("\n");
            }
            // This blank line separates the header block from the column title line.
            writer.append("\n");
        } catch (Exception ex) {
            ArbGlobal.addError("Acc456", ex);
        }
    }
}
