/*
 * Parses a delimited text result into an in-memory table and exposes it through a forward-only
 * cursor. The constructor splits the input into rows that end in ";" and cells that end in ",". It
 * reads the first row as column names and each later row as values, after getCountRow and
 * getCountCol have sized the arrays. The getters then read only the row at indexRow, which
 * moveToFirst and moveToNext move and isAfterLast bounds. Every parsing loop throws a coded
 * exception after 100000 passes.
 */
package arb.mhm.arbsqlserver;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

public class ArbCursor {
    /**
     * When true, the constructor logs its input and progress through ArbGlobal.addMes; loop-guard
     * failures are logged whatever its value.
     */
    public static boolean isMesApp = false;
    private final String Error001 = "ArbCursor001";
    private final String Error002 = "ArbCursor002";
    private final String Error003 = "ArbCursor003";
    private final String Error004 = "ArbCursor004";
    private final String Error005 = "ArbCursor005";
    private final String Error006 = "ArbCursor006";
    private final String Error007 = "ArbCursor007";
    private final String Error008 = "ArbCursor008";
    private final String Error009 = "ArbCursor009";
    private final String Error010 = "ArbCursor010";
    /**
     * Current row for all value getters; moveToNext does not bound it, so readers check
     * isAfterLast before reading.
     */
    private int indexRow = 0;
    /**
     * Number of data rows, header excluded; it is -1 when the input has no ";" after its first
     * character.
     */
    private int countRow = 0;
    private int countColumn = 0;
    private String[] columnsName;
    private String[][] fieldsValue;

    public ArbCursor(String data) throws Exception {
        if (ArbCursor.isMesApp) {
            ArbGlobal.addMes("ArbCursor:Start");
            ArbGlobal.addMes(data);
        }

        // Count Row
        this.indexRow = 0;
        this.countRow = getCountRow(data);
        String row = data;
        // Starts at -2 so the first segment becomes -1, the header, and data rows then count from
        // 0 as indexes into fieldsValue. Example: "id,name,;1,Ann,;2,Bob,;" yields names [id,
        // name] and rows [1, Ann] and [2, Bob].
        int counter_row = -2;
        int counter_guard = 0;
        // A ";" at position 0 ends parsing, as in getCountRow, and any text after the last ";" is
        // ignored.
        while (row.indexOf(";") > 0) {
            int tempPos = row.indexOf(";");
            String rowData = row.substring(0, tempPos).trim();
            row = row.substring(tempPos + 1, row.length());

            counter_row++;
            // Begins at -1 because it is incremented before each store.
            int counter_col = -1;
            int counter_guard_col;

            if (counter_row == -1) {
                this.countColumn = getCountCol(rowData);
                if (ArbCursor.isMesApp)
                    ArbGlobal.addMes("row: " + Integer.toString(this.countRow) + "_col: " + Integer.toString(this.countColumn));

                this.columnsName = new String[this.countColumn];
                this.fieldsValue = new String[this.countRow][this.countColumn];
                // Name Col
                counter_guard_col = 0;
                // Stops at a leading comma, as getCountCol does, so the names fit the array
                // exactly; text after the last comma is dropped.
                while (rowData.indexOf(",") > 0) {
                    counter_col++;
                    tempPos = rowData.indexOf(",");
                    columnsName[counter_col] = rowData.substring(0, tempPos).trim();
                    rowData = rowData.substring(tempPos + 1, rowData.length());

                    counter_guard_col++;
                    if (counter_guard_col > 100000) {
                        ArbGlobal.addMes("Exception: ArbCursor002");
                        throw new Exception("ArbCursor002");
                    }
                }
            } else {
                if (ArbCursor.isMesApp)
                    ArbGlobal.addMes("0:" + rowData);
                // Value Col
                counter_guard_col = 0;
                // Unlike the header loop, this one accepts a comma at position 0, so ",x," passes
                // an empty first cell to ArbSQLGlobal.restoreCurrect.
                while (rowData.indexOf(",") >= 0) {
                    counter_col++;
                    tempPos = rowData.indexOf(",");
                    fieldsValue[counter_row][counter_col] = ArbSQLGlobal.restoreCurrect(rowData.substring(0, tempPos).trim());
                    rowData = rowData.substring(tempPos + 1, rowData.length());

                    if (ArbCursor.isMesApp)
                        ArbGlobal.addMes("1:" + rowData);

                    counter_guard_col++;
                    if (counter_guard_col > 100000) {
                        ArbGlobal.addMes("Exception: ArbCursor003");
                        throw new Exception("ArbCursor003");
                    }
                }
            }
            counter_guard++;
            if (counter_guard > 100000) {
                ArbGlobal.addMes("Exception: ArbCursor001");
                throw new Exception("ArbCursor001");
            }
        }

        if (ArbCursor.isMesApp)
            ArbGlobal.addMes("ArbCursor:End");
    }

    /**
     * Counts cells that end in a comma: "id,name," gives 2, while "id,name" gives 1.
     */
    private int getCountCol(String rowData) throws Exception {
        int count = 0;
        int counter_guard_col = 0;
        while (rowData.indexOf(",") > 0) {
            int tempPos = rowData.indexOf(",");
            rowData = rowData.substring(tempPos + 1, rowData.length());
            count++;

            counter_guard_col++;
            if (counter_guard_col > 100000) {
                ArbGlobal.addMes("Exception: ArbCursor005");
                throw new Exception("ArbCursor005");
            }
        }

        return count;
    }

    /**
     * Counts ";" separators that are not at the start of the remaining text, minus one for the
     * header. "h,;a,;b,;" gives 2, and an empty string gives -1, in which case the constructor
     * never allocates either array.
     */
    private int getCountRow(String rows) throws Exception {
        int count = -1;
        int counter_guard_row = 0;

        while (rows.indexOf(";") > 0) {
            int tempPos = rows.indexOf(";");
            rows = rows.substring(tempPos + 1, rows.length());
            count++;

            counter_guard_row++;
            if (counter_guard_row > 100000) {
                ArbGlobal.addMes("Exception: ArbCursor004");
                throw new Exception("ArbCursor004");
            }
        }

        return count;
    }

    /**
     * The counts survive, so getCount, getColumnCount and cursor movement still work, while name
     * and value lookups would dereference null.
     */
    public void close() {
        this.columnsName = null;
        this.fieldsValue = null;
    }

    public int getColumnCount() {
        return this.countColumn;
    }

    /**
     * Case-insensitive; the first matching column wins, and -1 means no match.
     */
    public int getColumnIndex(String columnName) {
        for (int index = 0; index < columnsName.length; index++) {
            if (columnName.toLowerCase().equals(columnsName[index].toLowerCase()))
                return index;
        }

        return -1;
    }

    public String getColumnName(int columnIndex) {
        return columnsName[columnIndex];
    }

    public int getCount() {
        return this.countRow;
    }

    /**
     * Reads the current row through ArbConvert.StrToDouble with 0.0 as its second argument; getInt
     * passes 0 the same way.
     */
    public double getDouble(int columnIndex) {
        return ArbConvert.StrToDouble(this.fieldsValue[this.indexRow][columnIndex], 0.0);
    }

    public int getInt(int columnIndex) {
        return ArbConvert.StrToInt(this.fieldsValue[this.indexRow][columnIndex], 0);
    }

    public String getString(int columnIndex) {
        return this.fieldsValue[this.indexRow][columnIndex];
    }

    /**
     * True once indexRow reaches countRow, so a result with no data rows is already after-last
     * right after moveToFirst.
     */
    public boolean isAfterLast() {
        return !(this.indexRow < this.countRow);
    }

    public void moveToFirst() {
        this.indexRow = 0;
    }

    public void moveToNext() {
        this.indexRow++;
    }
}
