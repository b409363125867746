/*
 * Moves table data between the database and CSV files on external storage. It can write a
 * header-only template or a full export, and it can import rows back from a file or from a bundled
 * asset. Both import paths first read every line into memory and take the separator from the first
 * line. Lines with too few separators are then joined with the lines after them, before any insert
 * runs. The table import matches the header against the columns from getColumnNames, which drops
 * Number, and builds one compiled insert. The attendance import turns code and date-time pairs
 * into Permanences rows. All methods share db and filePrefix.
 */
package app.pos;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.FileUtils;
import app.core.MessageDialogLauncher;

import com.Q_Link.smartpos.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public final class ImportTool {
    /**
     * Links a table column to its position in the imported file's header. A column whose
     * columnIndex stays -1 is never bound, so file fields under unknown headers are ignored.
     */
    public final class ColumnSpec {
        public String columnName;
        /**
         * -1 means unmatched. The header matcher only assigns a column that is still -1, so the
         * first header field that matches a column wins.
         */
        public int columnIndex = -1;

        public ColumnSpec(String columnName) {
            this.columnName = columnName;
        }
    }

    /**
     * Prepended directly to the table name to build a path under external storage. For example,
     * prefix "pos/" and table Items give pos/Items.csv.
     */
    public String filePrefix;
    public ArbDbSQL db;

    /**
     * When true, importTableRows deletes every row of the table just before the first data line is
     * inserted. This happens only if the header matched at least one column.
     */
    public boolean clearBeforeImport = false;
    
    public ImportTool(ArbDbSQL db, String filePrefix) {
        this.db = db;
        this.filePrefix = filePrefix;
    }

    //يقوم اضافة القيم الافتراضية على الحقول عندما تكون قيمها null
    public final void fillNullColumns(String tableName) {
        // Runs one UPDATE per column of the table and sets only the rows where that column is
        // NULL. The default depends on the exact lower-case type text: 0 for int or float, the
        // current time for datetime, the zero GUID for uniqueidentifier, and '' for any other
        // type.
        try {
            ArbGlobal.addMes("correctTable: " + tableName);
            ArbSQLClass.TFieldData[] fields = db.getFieldTable(tableName);

            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i].Name;
                String defValue = "''";
                String typeText = fields[i].TypeText;

                // Only these exact type texts are recognised. A type such as nvarchar or bit falls
                // through to the quoted empty string.
                if (typeText.equals("int") || typeText.equals("float"))
                    defValue = "0";
                else if (typeText.equals("datetime")) {
                    String now = AppHelper.getDateTimeNow();
                    defValue = "'" + now + "'";
                } else if (typeText.equals("uniqueidentifier"))
                    defValue = "'00000000-0000-0000-0000-000000000000'";

                // The table and field names go into the statement unquoted, straight from
                // getFieldTable.
                String vSQL = " update " + tableName + " set " + fieldName + " = " + defValue + " where " + fieldName + " IS NULL ";
                db.execSQL(vSQL);
            }
        } catch (Exception e) {
            // A failure is logged and skips the remaining columns. Updates that already ran stay
            // applied.
            ArbGlobal.addError("", e);
        }
    }

//-----------------------------------------------------------------------------------    

    //إنشاء ملف CSV وإضافة أسماء الأعمدة فيه
    public final void createCsvTemplate(String tableName) {
        // Writes one line of column names, without Number, for a user to fill in and import later.
        // Each name is followed by a comma, so columns Code and Name give "Code,Name,". The import
        // side skips the empty field after the last comma.
        int msgResource;
        String fileNameStr;
        
        String[] columnNames = getColumnNames(tableName);
        ColumnSpec[] columns = new ColumnSpec[columnNames.length];

        try {
            for (int i = 0; i < columnNames.length; i++) {
                columns[i] = new ColumnSpec(columnNames[i]);
            }
        } catch (Exception e) {
            ArbGlobal.addError("", e);
        }

        try {
            fileNameStr = filePrefix + tableName + ".csv";
            FileOutputStream fos;

            // Without writable storage, nothing is created and only the permission message is
            // shown.
            if (FileUtils.canWriteExternalStorage()) {

                File f = FileUtils.getExternalStorage();
                //فحص وإنشاء المجلد
                FileHelper.ensureExternalDirectory(filePrefix);

                f = new File(f, fileNameStr);
                // An existing file is never overwritten; the user is told it already exists.
                if (f.exists()) {
                    msgResource = R.string.meg_file_already_exists_complete_process;
                } else {
                    f = FileUtils.getExternalStorage();
                    f = new File(f, fileNameStr);

                    fos = new FileOutputStream(f);
                    byte[] arr = {};
                    fos.write(arr);

                    // newEncoder reports unmappable characters by throwing instead of substituting
                    // them. Such a failure lands in the empty catch, so no message is shown.
                    OutputStreamWriter out = new OutputStreamWriter(fos, Charset.forName("UTF-8").newEncoder());
                    for (int i = 0; i < columns.length; i++) {
                        out.append(columns[i].columnName);
                        out.append(",");
                    }
                    out.append("\n");

                    // Should be in a finally ... but oh well
                    out.flush();
                    out.close();

                    msgResource = R.string.meg_create_file_been_successfully;
                }
            } else {
                msgResource = R.string.meg_have_permission_create_file;
            }
            // One message is shown for each of the three outcomes. An exception thrown before this
            // point shows nothing.
            AppHelper.showMessage(msgResource);
        } catch (Exception ex) {
        }
    }

    //تصدير الاعمدة وبياناتها في ملف
    public final boolean exportTable(String tableName) {
        // Writes a header line and then one line per table row, using the same columns as the
        // template and excluding Number. It returns true only after the writer is flushed and
        // closed. Missing storage access and an existing file each show their own message and
        // return false. Any other exception is logged and shows the generic export error.
        int msgResource;
        String fileNameStr;
        String sqlStr;
        String columnsStr = "";
        
        String columnName;
        ArbDbCursor cms_Csr = null;

        String[] columnNames = getColumnNames(tableName);
        ColumnSpec[] columns = new ColumnSpec[columnNames.length];

        try {
            for (int i = 0; i < columnNames.length; i++) {
                columns[i] = new ColumnSpec(columnNames[i]);
            }
        } catch (Exception e) {
            ArbGlobal.addError("", e);
        }

        try {
            fileNameStr = filePrefix + tableName + ".csv";
            FileOutputStream fos;

            // The early returns skip the generic error message shown at the end.
            if (!FileUtils.canWriteExternalStorage()) {
                msgResource = R.string.meg_have_permission_create_file;
                AppHelper.showMessage(msgResource);
                return false;
            }
            File f = FileUtils.getExternalStorage();
            //فحص وإنشاء المجلد
            FileHelper.ensureExternalDirectory(filePrefix);

            f = new File(f, fileNameStr);
            if (f.exists()) {
                msgResource = R.string.meg_file_already_exists_complete_process;
                AppHelper.showMessage(msgResource);
                return false;
            }

            f = FileUtils.getExternalStorage();
            f = new File(f, fileNameStr);

            fos = new FileOutputStream(f);
            byte[] arr = {};
            fos.write(arr);

            OutputStreamWriter out = new OutputStreamWriter(fos, Charset.forName("UTF-8").newEncoder());

            // The header and the SELECT list are built in the same loop, so each value lands under
            // its header. For example, Code and Name give the header "Code,Name," and the select
            // list "Code, Name".
            for (int i = 0; i < columns.length; i++) {
                columnName = columns[i].columnName;
                if (!columnsStr.equals("")) {
                    columnsStr += ", ";
                }
                columnsStr += columnName;

                out.append(columns[i].columnName);
                out.append(",");
            }
            sqlStr = ""
                + " SELECT "
                + columnsStr
                + " from " + tableName;
            // No ORDER BY is used, so rows come out in whatever order the database returns them.
            cms_Csr = db.rawQuery(sqlStr);
            try {
                cms_Csr.moveToFirst();

                // Every record starts with its own newline, which ends the previous line. A final
                // newline after the loop ends the last record.
                while (!cms_Csr.isAfterLast()) {
                    out.append("\n");
                    for (int j = 0; j < columns.length; j++) {
                        columnName = columns[j].columnName;
                        if (!columnsStr.equals("")) 
                            columnsStr += ", ";
                        
                        columnsStr += columnName;

                        // Each value passes through ArbSQLGlobal.currectString before it is
                        // written. On the way back in, importTableRows passes text fields through
                        // restoreCurrect.
                        out.append(ArbSQLGlobal.currectString(cms_Csr.getStr(columns[j].columnName)));
                        out.append(",");
                    }
                    cms_Csr.moveToNext();
                }
            } catch (Exception ex) {
                // إغلاق المؤشر قبل الإبلاغ عن الخطأ
                if (cms_Csr != null) {
                    cms_Csr.close();
                }
                // Rethrown so the outer catch logs it and the method returns false with the export
                // error message.
                throw ex;
            }
            // The cursor is closed before the writer is flushed and closed.
            cms_Csr.close();
            out.append("\n");
            out.flush();
            out.close();
            AppHelper.showMessage(R.string.meg_export_file_been_successfully);
            return true;
        } catch (Exception ex) {
            ArbGlobal.addError("", ex);
        }
        // Reached only through the outer catch; every successful path returns before this.
        AppHelper.showMessage(R.string.meg_error_occurred_export_process);
        return false;
    }
    
    /**
     * Picks the separator from the first line of an import file. Comma wins if any comma is
     * present, tab is used if only tabs are present, and comma is the fallback. For example,
     * "A,B\tC" gives comma and "Code\tName" gives tab. Both loops stop one short of the end, so
     * the last character is not examined.
     */
    public final String detectSeparator(String row) {
        String columnText;
        
        int countComma = 0;
        int countTab = 0;
        
        for (int y = 0; y < row.length() - 1; y++) {
            columnText = row.substring(y, y + 1);
            if (columnText.equals(",")) {
                countComma++;
            }
        }
        // The counts only matter as zero or non-zero.
        if (countComma != 0) {
            return ",";
        }
        else {
            for (int y = 0; y < row.length() - 1; y++) {
                columnText = row.substring(y, y + 1);
                if (columnText.equals("\t")) {
                    countTab++;
                }
            }
            if (countTab != 0)
                return "\t";
            else
                return ",";
        }
    }
    
    /**
     * Returns the table's field names in getFieldTable order, leaving out any field named Number
     * in any letter case. Template, export and import all call this, so they share one column set
     * and order. On failure the error is logged and null is returned.
     */
    public final String[] getColumnNames(String tableName){
        // Holds at most 150 kept names. A wider table throws here, which the catch turns into a
        // null result.
        String[] columnNames = new String[150];
        String columnName;
        int j = -1;
        try {
            ArbSQLClass.TFieldData[] fields = db.getFieldTable(tableName);

            for (int i = 0; i < fields.length; i++) {
                columnName = fields[i].Name;
                // The comparison is case-insensitive, so "number" and "NUMBER" are both dropped.
                // The imports assign Number themselves.
                if (!columnName.toUpperCase().equals("NUMBER")) {
                    j++;
                    columnNames[j] = columnName;
                }
            }
            
            // j is the last used index, so j + 1 is the count. Three kept names leave j at 2 and
            // produce an array of length 3.
            j++;
            String[] retStrings = new String[j]; 
            for (int i = 0; i < j; i++)
                retStrings[i] = columnNames[i];
            
            return retStrings;
        } catch (Exception e) {
            ArbGlobal.addError("", e);
        }
        return null;
    }    
    
    
    
//-----------------------------------------------------------------------------------
    //استيراد الحركات من الأجهزة البصمة
    public final boolean importPermanences(String importFileName, BaseActivity mActivity) {
        // Reads lines of employee code and date-time and inserts one Permanences row for each line
        // whose employee exists and has no row at that exact DateTime. Codes with no matching
        // employee are collected and shown in a dialog at the end. It returns false for an empty
        // name, no storage access, a missing file, a rejected line structure or an exception.
        // Otherwise it returns true, even when nothing was inserted.
        int j;
        String columnText;
        String rowLine, separator, tempStr = "";
        int minRowIndex;
        String tempGuidStr;
        String vSQL = "";
        ArbDbStatement dbs = null;
        String notFoundCode = "";

        // An empty name returns false without any message.
        if (importFileName.equals("")) {
            return false;
        }
        InputStream in = null;
        BufferedReader reader = null;
        try {
            
            minRowIndex = 0;
            // New numbers continue from this maximum and are pre-incremented per insert. A maximum
            // of 40 gives the first inserted row 41.
            int maxNumber = AppHelper.getDatabase().getValueMax("Permanences", "Number", "");
            
            File f;
            if (!FileUtils.canWriteExternalStorage()) {
                showMessage(R.string.mes_permission_create_file);
                return false;
            }
            f = FileUtils.getExternalStorage();
            // importFileName is used as a complete path, replacing the storage directory fetched
            // just before.
            f = new File(importFileName);
            if (!f.exists()) {
                return false;
            }
            in = new FileInputStream(f);
            reader = new BufferedReader(new InputStreamReader(in));

            //تخزين الاسطر
            String[] rows = new String[200000];
            // The whole file is held in memory so that a broken line can be joined with the next
            // one. The array takes 200000 lines; more throws into the outer catch.
            int rowsIndex = -1;
            while ((rowLine = reader.readLine()) != null) {
                rowsIndex++;
                rows[rowsIndex] = rowLine;
            }
            j = 0;
            int y;
            int countComma = 0;
            separator = ",";

            for (int x = minRowIndex; x <= rowsIndex; x++) {
                String row = rows[x];
                if (x == 0) {
                    separator = detectSeparator(row);
                    for (y = 0; y < row.length() - 1; y++) {
                        columnText = row.substring(y, y + 1);
                        if (columnText.equals(separator)) {
                            countComma++;
                        }
                    }
                    ArbGlobal.addMes("comma: %" + separator + "%");
                    ArbGlobal.addMes("CountComma: " + Integer.toString(countComma));
                } else {
                    int countRowComma = 0;
                    for (y = 0; y < row.length() - 1; y++) {
                        columnText = row.substring(y, y + 1);
                        if (columnText.equals(separator)) {
                            countRowComma++;
                        }
                    }
                    int k;
                    // A line with fewer separators than the first line is joined with the next
                    // line, with no newline between them. Later lines shift up by one, and x--
                    // re-checks the joined line. For example, with one expected comma, "17"
                    // followed by ",A" becomes "17,A".
                    if (countRowComma < countComma) {
                        ArbGlobal.addMes("" + Integer.toString(x));
                        ArbGlobal.addMes("countComma: " + Integer.toString(countComma));
                        ArbGlobal.addMes("" + Integer.toString(countRowComma));
                        ArbGlobal.addMes("" + row);

                        rows[x] += rows[x + 1];
                        for (k = x + 1; k < rowsIndex; k++) {
                            rows[k] = rows[k + 1];
                        }
                        rowsIndex--;
                        x--;

                        // j counts consecutive joins for the same line. More than 50 rejects the
                        // file, and a line that matches the count resets j to 0.
                        j++;
                        if (j > 50) {
                            showMessage(R.string.meg_there_error_file);
                            in.close();
                            reader.close();
                            return false;
                        }
                    } else if (countRowComma > countComma) {
                        ArbGlobal.addMes("" + Integer.toString(x));
                        ArbGlobal.addMes("" + Integer.toString(countRowComma));
                        ArbGlobal.addMes("" + row);
                        showMessage(R.string.meg_there_error_file);
                        in.close();
                        reader.close();
                        return false;
                    } else {
                        j = 0;
                    }
                }
            }

            // Starting at -1 lets the first pass raise j to 0, so the insert statement is compiled
            // only once.
            j = -1;
            int countInsert = 0;

            String employeeCode = "";
            String workDateStr = "";
            String employeeGuid;
            for (int x = minRowIndex; x <= rowsIndex; x++) {
                String row = rows[x];

                j++;
                if (j == 0) {
                    // تجهيز جملة الإدخال
                    vSQL = ""
                        + " insert into Permanences "
                        + "  (Number, Code, Name, LatinName, GUID, Date, DateTime, EmployeeGUID, Notes, IsView, ModifiedDate, UserGUID) "
                        + "  values "
                        + "  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    dbs = db.compileStatement(vSQL);
                }
                int w = -1;
                // Each pass cuts off the text before the first separator. Field 0 becomes the
                // employee code, field 1 the date-time, and any later fields are ignored. When the
                // remainder is empty, the row is complete and the insert check runs. The last
                // field is kept untrimmed, because nothing is cut from it.
                while (true) {
                    try {
                        if (row.indexOf(separator) < 0 && row.equals("")) {
                            // Quotes in the code are doubled because the code goes into the WHERE
                            // text directly.
                            employeeGuid = AppHelper.getDatabase().getValueGuid("Employees", "GUID", "Code = '" + employeeCode.replace("'", "''") + "'");
                            // An employee counts as found only when the returned GUID is neither
                            // empty nor the zero GUID.
                            if (!employeeGuid.equals("") && !employeeGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                vSQL = "EmployeeGUID = '" + employeeGuid + "' and DateTime = '" + workDateStr.replace("'", "''") + "'";
                                // An existing row for the same employee and the same DateTime text
                                // is skipped, so importing the same file again adds nothing.
                                if (AppHelper.getDatabase().getCount("Permanences", vSQL) == 0) {
                                    countInsert++;
                                    // The new number is bound as an int and, as text, also fills
                                    // Code, Name and LatinName. For example, 41 becomes "41" in
                                    // all three.
                                    dbs.bindInt(1, ++maxNumber);
                                    dbs.bindStr(2, Integer.toString(maxNumber));
                                    dbs.bindStr(3, Integer.toString(maxNumber));
                                    dbs.bindStr(4, Integer.toString(maxNumber));
                                    tempGuidStr = ArbSQLGlobal.newGuid();
                                    dbs.bindGuid(5, tempGuidStr);
                                    // Date takes PosAppHelper.toDateTimeStart of the text, while
                                    // DateTime keeps the text as read.
                                    dbs.bindDate(6, PosAppHelper.toDateTimeStart(workDateStr));
                                    dbs.bindDateTime(7, workDateStr);
                                    dbs.bindGuid(8, employeeGuid);
                                    dbs.bindStr(9, "");
                                    dbs.bindBool(10, true);
                                    dbs.bindDateTime(11, AppHelper.getDateTimeNow());
                                    dbs.bindGuid(12, AppHelper.userGuid);
                                    dbs.executeInsert();
                                }
                            } else {
                                // notFoundCode is newline-separated. Wrapping both sides in
                                // newlines matches whole codes only, so "12" is still added when
                                // "112" is already listed.
                                if (("\n" + notFoundCode).indexOf("\n" + employeeCode + "\n") < 0) {
                                    notFoundCode += employeeCode + "\n";
                                }
                            }
                            break;
                        }

                        if (row.indexOf(separator) >= 0) {
                            // A leading separator is an empty field. substring(1) drops it, which
                            // fits because both possible separators are one character long.
                            if (row.indexOf(separator) == 0) {
                                tempStr = row.substring(1, row.length());
                                row = "";
                            } else {
                                int separatorAt = row.indexOf(separator);
                                columnText = row.substring(0, separatorAt).trim();
                                tempStr = row.substring(separatorAt + 1, row.length());
                                row = columnText;
                            }
                        } else {
                            tempStr = "";
                        }

                        w++;

                        // w counts the fields on the line. For "E7,10:30,x", the code is E7, the
                        // date-time is "10:30", and x is ignored.
                        if (w == 0) {
                            employeeCode = row;
                        }
                        if (w == 1) {
                            workDateStr = row;
                        }
                    } catch (Exception ex) {
                        // An exception inside a line stops the import. Rows inserted before it
                        // stay, and collected unknown codes are still shown.
                        showMessage(R.string.error_occurred_download);
                        ArbGlobal.addError("", ex);
                        in.close();
                        reader.close();
                        if (!notFoundCode.equals("")) {
                            new MessageDialogLauncher(mActivity, true, AppHelper.getResString(R.string.meg_following_codes_not_found), notFoundCode);
                        }
                        return false;
                    }
                    row = tempStr;
                }
            }
            // A count message appears only when something was inserted. Otherwise the method
            // returns true silently.
            if (countInsert != 0) {
                ArbGlobal.addMes("countInsert: " + Integer.toString(countInsert));
                showMessage(AppHelper.getResString(R.string.synchronization_process_successfully) + " " + AppHelper.getResString(R.string.record) + ": " + Integer.toString(countInsert));
            }
            in.close();
            reader.close();

            if (!notFoundCode.equals("")) {
                new MessageDialogLauncher(mActivity, true, AppHelper.getResString(R.string.meg_following_codes_not_found), notFoundCode);
            }
            return true;
        } catch (Exception ex) {
            // إغلاق الملف قبل الإبلاغ عن الخطأ
            if (reader != null) {
                try {
                    // in is never null once reader exists, because reader wraps it. A failure
                    // while closing replaces the exception that gets logged.
                    in.close();
                    reader.close();
                } catch (Exception e) {
                    ex = e;
                }
            }
            // Uses a literal English text rather than a string resource.
            showMessage("There is an error in the file");
            ArbGlobal.addError("", ex);
        }
        if (!notFoundCode.equals("")) {
            new MessageDialogLauncher(mActivity, true, AppHelper.getResString(R.string.meg_following_codes_not_found), notFoundCode);
        }
        return false;
    }
    
    
    //استيراد الجدول من ملف CSV
    public final void importTable(boolean fromAssets, String tableName) {
        // An empty file name makes importTableRows use filePrefix + tableName + ".csv", or the
        // tables/ asset when fromAssets is true. The boolean result is dropped.
        importTableFromFile(fromAssets, tableName, "");
    }

    //استيراد الجدول من ملف CSV
    public final void importTableFromFile(boolean fromAssets, String tableName, String importFileNameStr) {
        // New ColumnSpec objects are built on every call, so header positions from an earlier
        // import never carry over.
        int i;
        String[] columnNames = getColumnNames(tableName);
        
        try {
            ColumnSpec[] columns = new ColumnSpec[columnNames.length];

            for (i = 0; i < columnNames.length; i++) {
                columns[i] = new ColumnSpec(columnNames[i]);
            }
            // بدء الاستيراد
            importTableRows(fromAssets, tableName, columns, importFileNameStr);

        } catch (Exception e) {
            ArbGlobal.addError("", e);
        }
    }
       
    //استيراد الجدول من ملف CSV
    public final boolean importTableRows(boolean fromAssets, String tableName, ColumnSpec[] columns, String importFileNameStr) {
        // Imports a CSV whose first line names the columns. It reads all lines, repairs the line
        // structure, and maps the header to table columns. At the first data line it compiles one
        // insert, then inserts each data line by field position. Afterwards it copies Name into
        // empty LatinName values and, on MSSQL, fills NULL columns. It returns true once every
        // line is processed. Rejected files, file errors and exceptions return false with a
        // message.
        String columnText;
        String sqlStr;
        String temp_GUI;
        int minRowIndex;
        String separator;
        String values = "", columnName;
        String col, col1 = "";
        int columnNumber;
        
        // For the tables listed here, Code and IsView are never added automatically, even when the
        // file lacks them. This check is case-sensitive and includes UserPower. The LatinName list
        // near the end is case-insensitive and does not include UserPower.
        int TableCodeOk = 0;
        if (tableName.equals("Bills")) {
            TableCodeOk = 1;
        } else if (tableName.equals("BillItems")) {
            TableCodeOk = 1;
        } else if (tableName.equals("EntryBonds")) {
            TableCodeOk = 1;
        } else if (tableName.equals("EntryBondsItems")) {
            TableCodeOk = 1;
        } else if (tableName.equals("Bonds")) {
            TableCodeOk = 1;
        } else if (tableName.equals("Pos")) {
            TableCodeOk = 1;
        } else if (tableName.equals("PosItems")) {
            TableCodeOk = 1;
        } else if (tableName.equals("UserPower")) {
            TableCodeOk = 1;
        }
        
        InputStream in = null;
        BufferedReader reader = null;
        try {
            minRowIndex = 0;

            // محاولة الحصول على الملف
            File f;
            // Reading a bundled asset needs no storage permission.
            if (!FileUtils.canWriteExternalStorage() && !fromAssets) {
                showMessage(R.string.mes_permission_create_file);
                ArbGlobal.addMes("importTable: 05");
                return false;
            }
            f = FileUtils.getExternalStorage();

            // With no name given, the path is built under external storage from filePrefix. A
            // given name is used as a full path.
            if (importFileNameStr.equals("")) {
                //فحص وإنشاء المجلد
                FileHelper.ensureExternalDirectory(filePrefix);
                importFileNameStr = filePrefix + tableName + ".csv";
                f = new File(f, importFileNameStr);
            } else {
                f = new File(importFileNameStr);
            }
            // For assets the existence check is skipped. The asset is always opened at
            // tables/<tableName>.csv, whatever importFileNameStr holds.
            if (!f.exists() && !fromAssets) {
                showMessage("File not found :" + tableName);
                ArbGlobal.addMes("importTable: 05");
                return false;
            }
            
            // قراءة الملف
            if (fromAssets) {
                ArbGlobal.addMes("importTable: tables/" + tableName + ".csv");
                reader = new BufferedReader(new InputStreamReader(AppHolder.context.getAssets().open("tables/" + tableName + ".csv")));
                
            } else {
                in = new FileInputStream(f);
                reader = new BufferedReader(new InputStreamReader(in));
            }

            //تخزين الاسطر
            String[] rows = new String[200000];
            String row;
            int rowsIndex = -1;
            while ((row = reader.readLine()) != null) {
                rowsIndex++;
                rows[rowsIndex] = row;
            }

            // التحقق من الأخطاء قبل التصحيح
            int p, y, j = 0;
            int countComma = 0;
            separator = ",";
            // Uses the same joining rules as importPermanences. Here the first line is the header,
            // and its separator count sets the expected count for every data line.
            for (int x = minRowIndex; x <= rowsIndex; x++) {
                row = rows[x];
                
                // للتأكد من تناسق الأعمدة في كل صف ليتم التصحيح لاحقاً
                if (x == 0) { 
                    separator = detectSeparator(row);
                    for (y = 0; y < row.length() - 1; y++) {
                        columnText = row.substring(y, y + 1);
                        if (columnText.equals(separator)) {
                            countComma++;
                        }
                    }
                } else {
                    int countRowComma = 0;
                    for (y = 0; y < row.length() - 1; y++) {
                        columnText = row.substring(y, y + 1);
                        if (columnText.equals(separator)) {
                            countRowComma++;
                        }
                    }
                    if (countRowComma < countComma) {
                        ArbGlobal.addMes("" + Integer.toString(x));
                        ArbGlobal.addMes("countComma: " + Integer.toString(countComma));
                        ArbGlobal.addMes("" + Integer.toString(countRowComma));
                        ArbGlobal.addMes("" + row);

                        rows[x] += rows[x + 1];
                        for (p = x + 1; p < rowsIndex; p++) {
                            rows[p] = rows[p + 1];
                        }
                        rowsIndex--;
                        x--;

                        j++;
                        if (j > 50) {
                            showMessage(R.string.meg_there_error_file);
                            // For assets in stays null, so only the reader is closed.
                            if (!fromAssets) {
                                in.close();
                            }
                            reader.close();
                            return false;
                        }
                    } else if (countRowComma > countComma) {
                        ArbGlobal.addMes("" + Integer.toString(x));
                        ArbGlobal.addMes("" + Integer.toString(countRowComma));
                        ArbGlobal.addMes("" + row);
                        showMessage(R.string.meg_there_error_file);
                        if (!fromAssets) {
                            in.close();
                        }
                        reader.close();
                        return false;
                    } else {
                        j = 0;
                    }
                }
            }
            
            ArbDbStatement dbs = null;

            // A flag of 1 means the column is appended to the insert and filled automatically. It
            // is cleared when the header maps GUID, Code or IsView.
            int guidFlag = 1;
            int codeFlag = 1;
            int isViewFlag = 1;
            // Counts processed lines after joining; 0 is the header line.
            int rowNumber = -1;
            int lastNumber = 0;
            // Maps each upper-cased GUID already in the table to its Number, so a record that the
            // file brings again keeps its number.
            java.util.HashMap<String, Integer> numbers = new java.util.HashMap<String, Integer>();
            int countInsert = 0;
            columnNumber = -1;

            // => loop on rows
            for (int x = minRowIndex; x <= rowsIndex; x++) {
                row = rows[x];
                rowNumber++;
                if (rowNumber == 0) {
                    // السطر الأول يحتوي على أسماء الأعمدة
                    columnNumber = -1;
                    while (true) {
                        // Reached once the whole header is consumed. The flags are only decided
                        // now, after every header field has had a chance to match.
                        if (row.indexOf(separator) < 0 && row.equals("")) {
                            for (int k = 0; k < columns.length; k++) {
                                if (columns[k].columnName.toUpperCase().equals("GUID") && columns[k].columnIndex != -1) {
                                    guidFlag = 0;
                                }
                                if (columns[k].columnName.toUpperCase().equals("CODE") && columns[k].columnIndex != -1) {
                                    codeFlag = 0;
                                }
                                if (columns[k].columnName.toUpperCase().equals("ISVIEW") && columns[k].columnIndex != -1) {
                                    isViewFlag = 0;
                                }
                            }
                            break;
                        }
                        if (row.indexOf(separator) < 0) {
                            columnText = row.trim().toUpperCase();
                            row = "";
                        } else {
                            if (row.indexOf(separator) == 0) {
                                row = row.substring(1, row.length());
                                columnText = "";
                            } else {
                                int x1 = row.indexOf(separator);
                                columnText = row.substring(0, x1).trim().toUpperCase();
                                row = row.substring(x1 + 1, row.length());
                            }
                        }
                        // Empty header fields, such as the one after a trailing comma, do not take
                        // a position. Fields that match no column still take a position, and their
                        // data is skipped later.
                        if (!columnText.equals("")) {
                            columnNumber++;
                            columnName = "";
                            for (int k = 0; k < columns.length; k++) {
                                // مطابقة الاسم أو الاسم المترجم، مع تجاوز الحرف الأول في العمود الأول
                                if (columns[k].columnIndex == -1 && 
                                        (columnText.toUpperCase().equals(columns[k].columnName.toUpperCase()) 
                                        || ((columnNumber == 0 && columnText.toUpperCase().indexOf(columns[k].columnName.toUpperCase()) == 1)                            
                                        || columnText.equals(AppHelper.translate(columns[k].columnName))
                                        || (columnNumber == 0 && columnText.indexOf(AppHelper.translate(columns[k].columnName)) == 1)))) {
                                    // Besides an exact or translated name match, the first header
                                    // field also matches a name that starts at its second
                                    // character. For example, "XCODE" matches Code because "CODE"
                                    // is found at index 1.
                                    columns[k].columnIndex = columnNumber;
                                    columnName = columns[k].columnName;
                                }
                            }
                            // Only matched fields enter the column list and the placeholders, so
                            // parameter order follows header order.
                            if (!columnName.equals("")) {
                                if (!col1.equals("")) {
                                    values += ", ";
                                    col1 += ", ";
                                }
                                col1 += columnName;
                                values += "?";
                            }
                        }
                    }
                } else if (col1.equals("")) {
                    // لا توجد أعمدة مطابقة فيتم تجاهل السطر
                } else {
                    // The statement is built only here, once the header flags are known.
                    if (rowNumber == 1) {
                        // بداية السطر الثاني

                        if(clearBeforeImport){
                           sqlStr = " delete from " + tableName;
                           db.execSQL(sqlStr);
                        }
                        // the rows are numbered after those the table keeps
                        lastNumber = AppHelper.getStartNumber(tableName);
                        // a row the file brings again keeps its number
                        ArbDbCursor kept = db.rawQuery(" select GUID, Number from " + tableName);
                        // Keys are upper-cased so file GUIDs match in any case. The map is filled
                        // after the optional delete, so with clearBeforeImport every record gets a
                        // new number.
                        for (kept.moveToFirst(); !kept.isAfterLast(); kept.moveToNext())
                            numbers.put(kept.getStr("GUID").toUpperCase(), kept.getInt("Number"));
                        kept.close();
                        
                        // For example, with header Code,Name and no GUID or IsView in the file
                        // (and a table not in the list above), the statement is: insert into T
                        // (Code, Name, GUID, IsView, Number) values (?, ?, ?, ?, ?).
                        col = " insert into " + tableName;
                        col += " (" + col1;
                        if (guidFlag != 0) {
                            col += ", GUID";
                        }
                        if (codeFlag != 0 && TableCodeOk == 0) {
                            col += ", Code";
                        }
                        if (isViewFlag != 0 && TableCodeOk == 0) {
                            col += ", IsView";
                        }
                        // Number is always the last column and takes the last placeholder.
                        col += ", Number) ";
                        col += " values ";
                        col += " (" + values;
                        if (guidFlag != 0) {
                            col += ", ? ";
                        }
                        if (codeFlag != 0 && TableCodeOk == 0) {
                            col += ", ? ";
                        }
                        if (isViewFlag != 0 && TableCodeOk == 0) {
                            col += ", ? ";
                        }
                        col += ", ?) ";
                        dbs = db.compileStatement(col);
                    }
                    if (dbs != null) {
                        int paramIndex = 0;
                        int w = -1, number = 0;
                        while (true) {
                            try {
                                // At the end of a line, the automatic values are bound after the
                                // file values and the row is inserted. A line where no mapped
                                // field was bound inserts nothing.
                                if (row.indexOf(separator) < 0 && row.equals("")) {
                                    if (paramIndex != 0) {
                                        // number is already set only when the line's GUID was
                                        // found in the map. Otherwise the record takes the next
                                        // value after lastNumber.
                                        if (number == 0)
                                            number = ++lastNumber;
                                        if (guidFlag != 0) {
                                            paramIndex++;
                                            temp_GUI = ArbSQLGlobal.newGuid();
                                            dbs.bindGuid(paramIndex, temp_GUI);
                                        }
                                        if (codeFlag != 0 && TableCodeOk == 0) {
                                            paramIndex++;
                                            // An automatic Code gets the same value as Number.
                                            dbs.bindInt(paramIndex, number);
                                        }
                                        if (isViewFlag != 0 && TableCodeOk == 0) {
                                            paramIndex++;
                                            dbs.bindInt(paramIndex, 1);
                                        }
                                        // paramIndex + 1 is the Number placeholder, after any
                                        // automatic GUID, Code or IsView.
                                        dbs.bindInt(paramIndex + 1, number);
                                        countInsert++;
                                        dbs.executeInsert();
                                    }

                                    break;
                                }

                                if (row.indexOf(separator) >= 0) {
                                    if (row.indexOf(separator) == 0) {
                                        row = row.substring(1, row.length());
                                        columnText = "";
                                    } else {
                                        int x1 = row.indexOf(separator);
                                        columnText = row.substring(0, x1).trim();
                                        row = row.substring(x1 + 1, row.length());
                                    }
                                } else {
                                    // The last field of a line is taken untrimmed.
                                    columnText = row;
                                    row = "";
                                }

                                // w counts every field, empty ones included, and is compared with
                                // the header positions.
                                w++;

                                for (int i = 0; i < columns.length; i++) {
                                    if (columns[i].columnIndex == w) {
                                        if (columns[i].columnName.toUpperCase().equals("GUID")) {
                                            // حذف السجل إذا وجد
                                            sqlStr = " delete from " + tableName + " where GUID = '" + columnText.replace("'", "''") + "'";

                                            // Deleting any stored record with this GUID turns the
                                            // insert into a replacement. Its number is read from
                                            // the map, which was built before any delete.
                                            db.execSQL(sqlStr);
                                            number = numbers.getOrDefault(columnText.toUpperCase(), 0);
                                        }

                                        // Advances only for mapped fields, matching the
                                        // placeholder order built from the header.
                                        ++paramIndex;
                                        // a text that is not the number's own text (a leading zero) stays text
                                        if (ArbConvert.StrToInt(columnText, -1) != -1 && Integer.toString(ArbConvert.StrToInt(columnText, -1)).equals(columnText.trim())
                                                && !columns[i].columnName.toUpperCase().equals("CODE")
                                                && !columns[i].columnName.toUpperCase().equals("PASSWORD")
                                                && !columns[i].columnName.toUpperCase().equals("BARCODE")
                                                && !columns[i].columnName.toUpperCase().equals("BARCODE2")
                                                && !columns[i].columnName.toUpperCase().equals("BARCODE3")
                                                && !columns[i].columnName.toUpperCase().equals("BARCODE4")
                                                && !columns[i].columnName.toUpperCase().equals("BARCODE5")) {

                                            // Text that is exactly an integer's own form is bound
                                            // as an int, unless the column is one of the listed
                                            // identifier columns. For example, "42" in a quantity
                                            // column becomes 42, while in Barcode it stays "42".
                                            // "4.5" and "-1" are bound as text.
                                            dbs.bindInt(paramIndex, ArbConvert.StrToInt(columnText, 1));
                                        } else if (columns[i].columnName.toUpperCase().equals("MODIFIEDDATE")) {
                                            // ModifiedDate always takes the current time, whatever
                                            // the file holds.
                                            dbs.bindDateTime(paramIndex, AppHelper.getDateTimeNow());
                                        } else {
                                            // Other text goes through restoreCurrect, the
                                            // read-side counterpart of the currectString step in
                                            // exportTable.
                                            dbs.bindStr(paramIndex, ArbSQLGlobal.restoreCurrect(columnText));
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // An exception stops the import; rows inserted before it stay in
                                // the table.
                                showMessage(R.string.error_occurred_download);
                                ArbGlobal.addError("", ex);
                                if (!fromAssets) {
                                    in.close();
                                }
                                reader.close();
                                return false;
                            }
                        }
                    }
                }
            }

            // Runs even when no row was inserted, so existing records with an empty LatinName also
            // take their Name.
            if (!tableName.toUpperCase().equals("BILLS") 
                     && !tableName.toUpperCase().equals("BILLITEMS")
                     && !tableName.toUpperCase().equals("ENTRYBONDS")
                     && !tableName.toUpperCase().equals("ENTRYBONDSITEMS")
                     && !tableName.toUpperCase().equals("BONDS")
                     && !tableName.toUpperCase().equals("POS")
                     && !tableName.toUpperCase().equals("POSITEMS")) { //Ignore import LatinName
                sqlStr = " Update " + tableName + " set  LatinName = Name  where COALESCE(LatinName, '') = '' ";
                db.execSQL(sqlStr);
            }

            // A count message appears only when something was inserted.
            if (countInsert != 0) {
                showMessage(AppHelper.getResString(R.string.synchronization_process_successfully) + " " + AppHelper.translate(tableName) + ": " + Integer.toString(countInsert));
            }
            
            // Only on MSSQL connections are NULL columns given type defaults afterwards.
            if (db.typeSQL == ArbSQLClass.TypeSQL.MSSQL){
                fillNullColumns(tableName);
            }

            // in exists only for file imports.
            if (!fromAssets) {
                in.close();
            }
            reader.close();
            return true;
        } catch (Exception ex) {
            // إغلاق الملف قبل الإبلاغ عن الخطأ
            if (reader != null) {
                try {
                    if (!fromAssets) {
                        in.close();
                    }
                    reader.close();
                } catch (Exception e) {
                    ex = e;
                }
            }
            // Uses a literal English text rather than a string resource.
            showMessage("There is an error in the file");
            ArbGlobal.addError("", ex);
            return false;
        }
    }    
    
    
    
//-----------------------------------------------------------------------------------
    public final void showMessage(int id) {AppHelper.showMessage(id);}
    /**
     * Lets the import methods show either a resource id or composed text, both through AppHelper.
     */
    public final void showMessage(String text) {AppHelper.showMessage(text);}    
}
