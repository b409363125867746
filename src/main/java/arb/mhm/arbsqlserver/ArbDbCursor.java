/*
 * Gives one cursor-style API over query results from several backends, chosen by TypeSQL: an
 * Android Cursor for SQLite2, an ArbCursor for ClientSQL and Web, a JDBC PreparedStatement and
 * ResultSet for MySQL and MSSQL, and a Memory mode that holds nothing but a row count. The
 * constructor opens or prepares the query, moveToFirst, moveToNext and isAfterLast walk the rows,
 * and the typed getters read zero-based column indexes, adding one for JDBC. Callers can append
 * named in-memory columns with AddColumns and fill them with SetValue; they sit after the query's
 * columns and are stored as strings per row, addressed by indexRow. Most SQLExceptions are
 * rethrown unchecked.
 */
package arb.mhm.arbsqlserver;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

public class ArbDbCursor implements AutoCloseable
{
    /**
     * Used only in SQLite2 mode; null in every other mode.
     */
    private Cursor cursorLite = null;
    /**
     * Shared by the ClientSQL and Web modes, which read it the same way.
     */
    private ArbCursor cursor = null;
    /**
     * JDBC result set. It stays null until moveToFirst executes the statement, and each later
     * moveToFirst replaces it with a fresh one.
     */
    private java.sql.ResultSet result = null;
    /**
     * Prepared in the constructor for MySQL and MSSQL, but executed only by moveToFirst, so no
     * query runs before the first positioning call.
     */
    private java.sql.PreparedStatement statement = null;
    /**
     * Zero-based row position that moveToFirst resets and moveToNext increments in every mode. It
     * selects the dataExtra row and is the only position Memory mode has. Setting it from outside
     * moves those two without moving the backend cursor.
     */
    public int indexRow = 0;
    /**
     * Cached JDBC row count; -1 means not yet counted. Nothing resets it, so a count taken once is
     * reused for the life of the cursor.
     */
    private int countRowHold = -1;

    private ArbSQLClass.TypeSQL typeSQL;

    /**
     * String values of the extra columns, indexed by row and then by slot. The first AddColumns
     * call allocates it with getCountRow() rows and 500 slots.
     */
    private String[][] dataExtra = null;
    /**
     * 500 fixed slots. A slot whose Name is empty is free; named slots are the extra columns, in
     * the order they were added.
     */
    private ArbSQLClass.TFieldData[] fieldExtra = null;

    /**
     * Result of the last ResultSet.next() in JDBC modes; false means the cursor is past the last
     * row or the result is empty.
     */
    private boolean isEnableNext = false;

    /**
     * Row count used only in Memory mode.
     */
    private int countRowMemory = 0;

    /**
     * Runs or prepares the query for the chosen backend. Only the argument that matches typeSQL is
     * read, so the others may be null. A type with no branch leaves every backend field null.
     */
    public ArbDbCursor(ArbSQLClass.TypeSQL ITypeSQL, ArbSQLite arbSQLite, ArbMySQL arbMySQL, ArbMSSQL arbMSSQL, ArbSQLClient arbSQLClient, ArbSQLUrl arbSQLUrl, String sql) throws SQLException
    {
        // Global count of open cursors, lowered again in close, so each instance should be closed
        // exactly once to keep the count balanced.
        ArbGlobal.indexOpenCloseCursor++;

        typeSQL = ITypeSQL;

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            cursorLite = arbSQLite.rawQuery(sql);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {
            cursor = arbSQLClient.rawQuery(sql);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {
            cursor = arbSQLUrl.rawQuery(sql);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {
            statement = arbMySQL.con.prepareStatement(sql);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            statement = arbMSSQL.con.prepareStatement(sql);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Memory)
        {
            // In Memory mode the sql text is the row count itself. For example "25" gives 25 rows,
            // and 0 is passed as the fallback for StrToInt.
            countRowMemory = ArbConvert.StrToInt(sql, 0);
        }
    }

    /**
     * Maps a global column index to an extra-column slot on the current row. For example, with 5
     * query columns, index 7 reads slot 2. indexRow must lie within the row count used to allocate
     * dataExtra.
     */
    private String getFieldExtraStr(int columnIndex) throws SQLException
    {
        int columnFieldIndex;

        columnFieldIndex = columnIndex - getColumnCount();
        return dataExtra[indexRow][columnFieldIndex];
    }

    /**
     * Registers a named, typed extra column in the first free slot. Returns false once all 500
     * slots are named. Names are not checked for duplicates: adding a name twice uses two slots,
     * and lookups find the first.
     */
    public boolean AddColumns(ArbSQLClass.TypeField IType, String Name)
    {
        // Allocation is lazy and sized by the row count at that moment. For JDBC, getCountRow may
        // walk every row and reposition on the first one. Rows added to the source later have no
        // storage.
        if ((fieldExtra == null) || (dataExtra == null))
        {
            dataExtra = new String[getCountRow()][500];
            fieldExtra = new ArbSQLClass.TFieldData[500];

            for (int i = 0; i < fieldExtra.length; i++)
            {
                fieldExtra[i] = new ArbSQLClass.TFieldData();
            }

            for (int i = 0; i < dataExtra.length; i++)
            {
                // Every cell starts as the empty string, so unset extra values read as "" rather
                // than null.
                for (int j = 0; j < dataExtra[0].length; j++)
                {
                    dataExtra[i][j] = "";
                }
            }
        }

        int indexColumnFree = -1;

        for (int i = 0; i < fieldExtra.length; i++)
        {
            // The first slot with an empty name is taken, so slots fill from 0 upward.
            if (fieldExtra[i].Name.equals(""))
            {
                indexColumnFree = i;
                break;
            }
        }

        if (indexColumnFree == -1) { return false; }

        fieldExtra[indexColumnFree].Name = Name;
        fieldExtra[indexColumnFree].Type = IType;
        return true;
    }

    public void SetValue(String Name, double Value)
    {
        // Stores the value as Double.toString text, and getDouble later converts it back through
        // StrToDouble.
        SetValue(Name, Double.toString(Value));
    }

    public void SetValue(String Name, int Value)
    {
        SetValue(Name, Integer.toString(Value));
    }

    /**
     * Writes the value on the current row into the first slot whose name matches exactly, case
     * included. An unknown name changes nothing. AddColumns must have run first, because
     * fieldExtra is null until then.
     */
    public void SetValue(String Name, String Value)
    {
        for (int i = 0; i < fieldExtra.length; i++)
        {
            if (fieldExtra[i].Name.equals(Name))
            {
                dataExtra[indexRow][i] = Value;
                break;
            }
        }
    }

    public void SetValue(String Name, boolean Value)
    {
        // Booleans are stored through the int overload as "1" or "0".
        SetValue(Name, Value ? 1 : 0);
    }

    /**
     * Releases the backend resources for the active mode. The open-cursor counter drops before any
     * check, so it falls even when nothing is open.
     */
    public void close()
    {
        ArbGlobal.indexOpenCloseCursor--;

        try
        {
            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                if (cursorLite != null) {  cursorLite.close();  }
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                if (cursor == null) { return; }
                cursor.close();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                if (cursor == null) { return; }
                cursor.close();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                // In JDBC modes the statement is closed first, and then the result set if
                // moveToFirst ever created one.
                if (statement != null) { statement.close(); }
                if (result == null) { return; }
                result.close();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                if (statement != null) { statement.close(); }
                if (result == null) { return; }
                result.close();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Memory)
            {
                return;
            }
        }
        catch (SQLException ex)
        {
            // Keeps close free of a checked throws clause, as AutoCloseable callers expect, while
            // still passing the SQLException on.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Decodes a stored image with BitmapFactory. Only SQLite2 and MSSQL read any bytes. Every
     * other mode, and a null blob, returns null, and extra columns are never consulted.
     */
    public Bitmap getBitmap(int columnIndex)  throws SQLException
    {
        Bitmap Result = null;

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            byte[] Bytes = cursorLite.getBlob(columnIndex);
            if (Bytes != null) { Result = BitmapFactory.decodeByteArray(Bytes, 0, Bytes.length); }
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            // JDBC columns are one-based, so the zero-based index is shifted by one.
            byte[] Bytes = result.getBytes(columnIndex + 1);
            if (Bytes != null) { Result = BitmapFactory.decodeByteArray(Bytes, 0, Bytes.length); }
        }

        return Result;
    }

    public Bitmap getBitmap(String fieldName) throws SQLException
    {
        return getBitmap(getColumnIndex(fieldName));
    }

    /**
     * Only SQLite2 returns data; every other mode returns null.
     */
    public byte[] getBlob(int columnIndex)
    {
        byte[] Result = null;

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            Result = cursorLite.getBlob(columnIndex);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {

        }

        return Result;
    }

    public byte[] getBlob(String fieldName)
    {
        return getBlob(getColumnIndex(fieldName));
    }

    /**
     * A stored integer is true only when it equals exactly 1, so 2 or -1 read as false. Extra
     * columns go through StrToBool on their text.
     */
    public boolean getBool(int columnIndex)
    {
        boolean Result = false;

        try
        {
            if (isFieldExtra(columnIndex))
            {
                Result = ArbConvert.StrToBool(getFieldExtraStr(columnIndex));
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                Result = cursorLite.getInt(columnIndex) == 1;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                Result = cursor.getInt(columnIndex) == 1;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                Result = cursor.getInt(columnIndex) == 1;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                int Value = result.getInt(columnIndex + 1);
                Result = Value == 1;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                int Value = result.getInt(columnIndex + 1);
                Result = Value == 1;
            }

            return Result;
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    public boolean getBool(String fieldName)
    {
        return getBool(getColumnIndex(fieldName));
    }

    /**
     * Only MSSQL reads bytes; every other mode returns null.
     */
    public byte[] getByte(int columnIndex) throws SQLException
    {
        byte[] Result = null;

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {

        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            Result = result.getBytes(columnIndex + 1);
        }

        return Result;
    }

    public byte[] getByte(String fieldName) throws SQLException
    {
        return getByte(getColumnIndex(fieldName));
    }

    /**
     * Reads a colour as a plain int, like getInt. Unlike getInt it declares SQLException instead
     * of wrapping it.
     */
    public int getColor(int columnIndex) throws SQLException
    {
        int Result = 0;

        if (isFieldExtra(columnIndex))
        {
            Result = ArbConvert.StrToInt(getFieldExtraStr(columnIndex));
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            Result =  cursorLite.getInt(columnIndex);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {
            Result =  cursor.getInt(columnIndex);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {
            Result =  cursor.getInt(columnIndex);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {
            Result =  result.getInt(columnIndex + 1);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            Result =  result.getInt(columnIndex + 1);
        }

        return Result;
    }

    public int getColor(String fieldName) throws SQLException
    {
        return getColor(getColumnIndex(fieldName));
    }

    /**
     * Counts only the query's columns, never the extra ones, and returns -1 when typeSQL matches
     * no branch. This count is also the index at which extra columns begin.
     */
    public int getColumnCount() throws SQLException
    {
        int Result = -1;

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            Result = cursorLite.getColumnCount();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {
            Result = cursor.getColumnCount();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {
            Result = cursor.getColumnCount();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {
            // When the statement has not run yet, moveToFirst executes it so metadata is
            // available. This also resets indexRow to 0 as a side effect.
            if (result == null) { moveToFirst(); }
            java.sql.ResultSetMetaData rsmd = result.getMetaData();
            Result = rsmd.getColumnCount();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            if (result == null) { moveToFirst(); }
            java.sql.ResultSetMetaData rsmd = result.getMetaData();
            Result = rsmd.getColumnCount();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Memory)
        {
            // Memory mode has no query columns, so extra columns start at index 0.
            Result = 0;
        }

        return Result;
    }

    /**
     * Adds one for each named extra slot. For example, 4 query columns plus 2 extra columns give
     * 6.
     */
    public int getColumnCountAll() throws SQLException
    {
        int Result = getColumnCount();

        if (fieldExtra != null)
        {
            for (int i = 0; i < fieldExtra.length; i++)
            {
                if (!fieldExtra[i].Name.equals("")) { Result++; }
            }
        }

        return Result;
    }

    /**
     * Resolves a name to a zero-based global index. Extra columns are searched first, by exact
     * match and then ignoring case, so an extra name hides a query column of the same name.
     */
    public int getColumnIndex(String fieldName)
    {
        try
        {
            int Result = -1;

            if (fieldExtra != null)
            {
                for (int i = 0; i < fieldExtra.length; i++)
                {
                    if (fieldExtra[i].Name.equals(fieldName))
                    {
                        // Extra columns are numbered after the query's columns: slot i maps to
                        // getColumnCount() + i.
                        return getColumnCount() + i;
                    }
                }

                for (int i = 0; i < fieldExtra.length; i++)
                {
                    if (fieldExtra[i].Name.toLowerCase().equals(fieldName.toLowerCase()))
                    {
                        return getColumnCount() + i;
                    }
                }
            }

            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                Result =  cursorLite.getColumnIndex(fieldName);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                Result =  cursor.getColumnIndex(fieldName);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                Result =  cursor.getColumnIndex(fieldName);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                // findColumn is one-based and throws SQLException for an unknown label instead of
                // returning -1; that exception is rethrown unchecked below.
                Result =  result.findColumn(fieldName) - 1;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                Result =  result.findColumn(fieldName) - 1;
            }

            // -1 is the not-found value from the Android cursor, and it is also what Memory mode
            // returns when no extra name matches. The miss is logged and -1 is still returned.
            if (Result == -1)
            {
                ArbGlobal.addMes("ColumnIndex: " + fieldName + "_" + Result);
            }

            return Result;
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    public String getColumnName(int columnIndex) throws SQLException
    {
        // Indexes at or past the query column count are read from the extra-column slots.
        if ((fieldExtra != null) && (columnIndex >= getColumnCount()))
        {
            int columnFieldIndex = columnIndex - getColumnCount();
            return fieldExtra[columnFieldIndex].Name;
        }

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            return cursorLite.getColumnName(columnIndex);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {
            return cursor.getColumnName(columnIndex);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {
            return cursor.getColumnName(columnIndex);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {
            // JDBC reports the column label, which reflects SQL aliases, at the shifted one-based
            // position.
            return result.getMetaData().getColumnLabel(columnIndex + 1);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            return result.getMetaData().getColumnLabel(columnIndex + 1);
        }

        return "";
    }

    /**
     * Returns the number of rows. JDBC offers no count, so the rows are walked once and the result
     * is cached in countRowHold.
     */
    public int getCountRow()
    {
        int Result = 0;

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            Result = cursorLite.getCount();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {
            Result = cursor.getCount();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {
            Result = cursor.getCount();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {
            // Later calls return the cache directly and do not move the cursor.
            if (countRowHold != -1) { return countRowHold; }

            try
            {
                int Count = 0;

                moveToFirst();

                while (!isAfterLast())
                {
                    Count++;

                    moveToNext();
                }

                countRowHold = Count;

                ArbGlobal.addMes("GetCountRow MySQL: " + countRowHold );
            }
            finally
            {
                // The finally block executes the query again, so the cursor is back on the first
                // row even if the walk throws. The first uncached call therefore runs the
                // statement twice and discards any earlier position.
                moveToFirst();
            }

            Result = countRowHold;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            if (countRowHold != -1) { return countRowHold; }

            try
            {
                int Count = 0;

                moveToFirst();

                while (!isAfterLast())
                {
                    Count++;

                    moveToNext();
                }

                countRowHold = Count;

                ArbGlobal.addMes("GetCountRow MSSQL: " + countRowHold );
            }
            finally
            {
                moveToFirst();
            }

            Result = countRowHold;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Memory)
        {
            Result = countRowMemory;
        }

        return Result;
    }

    public String getDate(int columnIndex)
    {
        return getDate(columnIndex, true);
    }

    /**
     * When fullDate is false, a text longer than 10 characters is cut to its first 10. For
     * example, "YYYY-MM-DD hh:mm:ss" becomes "YYYY-MM-DD"; shorter or blank text is returned
     * unchanged.
     */
    public String getDate(int columnIndex, boolean fullDate)
    {
        String Result = getDateTime(columnIndex);

        if (Result == null) { Result = "1989-01-01"; }

        if (!fullDate)
        {
            if (!Result.trim().equals(""))
            {
                Result = Result.length() > 10 ? Result.substring(0, 10) : Result;
            }
        }

        return Result;
    }

    public String getDate(String fieldName)
    {
        return getDate(getColumnIndex(fieldName));
    }

    public String getDate(String fieldName, boolean fullDate)
    {
        return getDate(getColumnIndex(fieldName), fullDate);
    }

    /**
     * Returns the raw text of a date/time column. A null from any backend becomes "1989-01-01".
     * Extra columns return their stored text, possibly "", and a mode with no branch returns "".
     */
    public String getDateTime(int columnIndex)
    {
        String Result = null;

        try
        {
            if (isFieldExtra(columnIndex))
            {
                return getFieldExtraStr(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                Result = cursorLite.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                Result = cursor.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                Result = cursor.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                Result = result.getString(columnIndex + 1);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                Result = result.getString(columnIndex + 1);
            }
            else
            {
                Result = "";
            }

            if (Result == null) { Result = "1989-01-01"; }

            return Result;
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    public String getDateTime(String fieldName)
    {
        return getDateTime(getColumnIndex(fieldName));
    }

    /**
     * Extra columns are parsed from text with StrToDouble; the backends return their own numeric
     * conversion.
     */
    public double getDouble(int columnIndex)
    {
        double Result = 0;

        try
        {
            if (isFieldExtra(columnIndex))
            {
                Result = ArbConvert.StrToDouble(getFieldExtraStr(columnIndex));
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                Result = cursorLite.getDouble(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                Result = cursor.getDouble(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                Result = cursor.getDouble(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                Result = result.getDouble(columnIndex + 1);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                Result = result.getDouble(columnIndex + 1);
            }

            return Result;
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    public double getDouble(String fieldName)
    {
        return getDouble(getColumnIndex(fieldName));
    }

    /**
     * Extra columns return the type given to AddColumns, matched exactly and then ignoring case.
     * Otherwise the default is String, and each backend may refine it.
     */
    public ArbSQLClass.TypeField getFieldType(String fieldName) throws SQLException
    {
        if (fieldExtra != null)
        {
            for (int i = 0; i < fieldExtra.length; i++)
            {
                if (fieldExtra[i].Name.equals(fieldName))
                {
                    return fieldExtra[i].Type;
                }
            }

            for (int i = 0; i < fieldExtra.length; i++)
            {
                if (fieldExtra[i].Name.toLowerCase().equals(fieldName.toLowerCase()))
                {
                    return fieldExtra[i].Type;
                }
            }
        }

        ArbSQLClass.TypeField Result = ArbSQLClass.TypeField.String;

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            int index = getColumnIndex(fieldName);
            // Cursor.getType inspects the current row's value: 1 is FIELD_TYPE_INTEGER and 2 is
            // FIELD_TYPE_FLOAT. A null value in that row therefore falls through to the name
            // check.
            int resultLite = cursorLite.getType(index);
            if (resultLite == 1) { Result = ArbSQLClass.TypeField.Integer; }
            else if (resultLite == 2) { Result = ArbSQLClass.TypeField.Double; }
            else
            {
                // Case-sensitive name guess: any name containing "Date" or "Time" is treated as
                // DateTime.
                if ((fieldName.contains("DateTime")) || (fieldName.contains("Date")) || (fieldName.contains("Time")))
                {
                    Result = ArbSQLClass.TypeField.DateTime;
                }
            }
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {
            // ClientSQL exposes no column types, so the type comes from the lower-cased name
            // alone. The exact Integer names are tested before the date and time substrings, and
            // those substrings before the Double list.
            String lowFieldName = fieldName.toLowerCase();

            if     (  (lowFieldName.equals("number"))
                    || (lowFieldName.equals("numberday"))
                    || (lowFieldName.equals("noitems"))
                    || (lowFieldName.equals("isnotpart"))
                    || (lowFieldName.equals("fact"))
            )
            { Result = ArbSQLClass.TypeField.Integer; }
            else if (lowFieldName.contains("datetime"))
            { Result = ArbSQLClass.TypeField.DateTime; }
            else if (lowFieldName.contains("date"))
            { Result = ArbSQLClass.TypeField.DateTime; }
            else if (lowFieldName.contains("time"))
            { Result = ArbSQLClass.TypeField.DateTime; }
            else if     (  (lowFieldName.equals("qtyitems"))
                    || (lowFieldName.equals("priceitems"))
                    || (lowFieldName.equals("totalitems"))
                    || (lowFieldName.equals("totalfinal"))
                    || (lowFieldName.equals("totalnet"))
                    || (lowFieldName.equals("qtytotal"))
                    || (lowFieldName.equals("vattotal"))
                    || (lowFieldName.equals("totalbalance"))
                    || (lowFieldName.equals("vatvalueitems"))
                    || (lowFieldName.equals("discvalueitems"))
                    || (lowFieldName.equals("extravalueitems"))
                    || (lowFieldName.equals("pricefinalitems"))
                    || (lowFieldName.equals("totalfinalitems"))
                    || (lowFieldName.equals("debititems"))
                    || (lowFieldName.equals("credititems"))
                    || (lowFieldName.equals("vatitems"))
                    || (lowFieldName.equals("balanceitems"))
            )
            { Result = ArbSQLClass.TypeField.Double; }
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {
            int index = getColumnIndex(fieldName);

            java.sql.ResultSetMetaData rsmd = result.getMetaData();

            int resultMySQL = rsmd.getColumnType(index + 1);

            // These are the java.sql.Types codes INTEGER (4), TIMESTAMP (93) and DOUBLE (8). Every
            // other SQL type, for example VARCHAR or DECIMAL, stays String.
            if     (resultMySQL == 4) { Result = ArbSQLClass.TypeField.Integer; }
            else if(resultMySQL == 93) { Result = ArbSQLClass.TypeField.DateTime; }
            else if(resultMySQL == 8) { Result = ArbSQLClass.TypeField.Double; }
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            int index = getColumnIndex(fieldName);

            java.sql.ResultSetMetaData rsmd = result.getMetaData();

            int resultMySQL = rsmd.getColumnType(index + 1);

            if     (resultMySQL == 4) { Result = ArbSQLClass.TypeField.Integer; }
            else if(resultMySQL == 93) { Result = ArbSQLClass.TypeField.DateTime; }
            else if(resultMySQL == 8) { Result = ArbSQLClass.TypeField.Double; }
        }

        return Result;
    }

    /**
     * Reads a GUID column as text. A null value becomes the all-zero GUID string, while a mode
     * with no branch returns "".
     */
    public String getGuid(int columnIndex)
    {
        String Result = null;

        try
        {
            if (isFieldExtra(columnIndex))
            {
                return getFieldExtraStr(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                Result = cursorLite.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                Result = cursor.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                Result = cursor.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                Result = result.getString(columnIndex + 1);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                Result = result.getString(columnIndex + 1);
            }
            else
            {
                Result = "";
            }

            if (Result == null) { Result = "00000000-0000-0000-0000-000000000000"; }

            return Result;
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    public String getGuid(String fieldName)
    {
        return getGuid(getColumnIndex(fieldName));
    }

    /**
     * Extra columns are parsed from text with StrToInt; JDBC columns are read at index + 1.
     */
    public int getInt(int columnIndex)
    {
        int Result = 0;

        try
        {
            if (isFieldExtra(columnIndex))
            {
                Result = ArbConvert.StrToInt(getFieldExtraStr(columnIndex));
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                Result = cursorLite.getInt(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                Result = cursor.getInt(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                Result = cursor.getInt(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                Result = result.getInt(columnIndex + 1);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                Result = result.getInt(columnIndex + 1);
            }

            return Result;
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    public int getInt(String fieldName)
    {
        return getInt(getColumnIndex(fieldName));
    }

    /**
     * Reads any column as text, and a null value becomes "" so callers never see null. Extra
     * columns return their stored text unchanged.
     */
    public String getStr(int columnIndex)
    {
        String Result = null;

        try
        {
            if (isFieldExtra(columnIndex))
            {
                return getFieldExtraStr(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                Result =  cursorLite.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                Result =  cursor.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                Result =  cursor.getString(columnIndex);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                Result =  result.getString(columnIndex + 1);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                Result =  result.getString(columnIndex + 1);
            }

            if (Result == null) { Result = ""; }

            return Result;
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    public String getStr(String fieldName)
    {
        return getStr(getColumnIndex(fieldName));
    }

    /**
     * Takes characters 11 to 15 of a text longer than 16, which is "hh:mm" in "YYYY-MM-DD
     * hh:mm:ss". Text of 16 characters or fewer, such as the "1989-01-01" fallback, comes back
     * whole.
     */
    public String getTime(int columnIndex)
    {
        String Result = getDateTime(columnIndex);

        if (Result == null) { Result = "00:00"; }

        if (!Result.trim().equals(""))
        {
            Result = Result.length() > 16 ? Result.substring(11, 16) : Result;
        }

        return Result;
    }

    public String getTime(String fieldName)
    {
        return getTime(getColumnIndex(fieldName));
    }

    /**
     * Like getTime, but keeps seconds: a text of at least 19 characters yields characters 11 to
     * 18, "hh:mm:ss".
     */
    public String getTimeS(int columnIndex)
    {
        String Result = getDateTime(columnIndex);

        if (Result == null) { Result = "00:00"; }

        if (!Result.trim().equals(""))
        {
            Result = Result.length() >= 19 ? Result.substring(11, 19) : Result;
        }

        return Result;
    }

    public String getTimeS(String fieldName)
    {
        return getTimeS(getColumnIndex(fieldName));
    }

    /**
     * JDBC modes answer from the last next() result. Memory mode compares indexRow with the count;
     * for example, with 3 rows it turns true once indexRow reaches 3. A mode with no branch always
     * reports false.
     */
    public boolean isAfterLast()
    {
        boolean Result  = false;

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
        {
            Result =  cursorLite.isAfterLast();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
        {
            Result =  cursor.isAfterLast();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web)
        {
            Result =  cursor.isAfterLast();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
        {
            Result =  !isEnableNext;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
        {
            Result =  !isEnableNext;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Memory)
        {
            if (indexRow < countRowMemory)
            { Result =  false; }
            else
            { Result =  true; }
        }

        return Result;
    }

    /**
     * True only for an index at or beyond the query columns while at least one extra slot is
     * named. The slot at that exact index is not itself checked.
     */
    public boolean isFieldExtra(int columnIndex) throws SQLException
    {
        if (columnIndex < getColumnCount()) { return false; }
        if (fieldExtra == null) { return false; }

        for (int i = 0; i < fieldExtra.length; i++)
        {
            if (!fieldExtra[i].Name.equals("")) { return true; }
        }

        return false;
    }

    /**
     * Searches the extra names first, then the query columns through getColumnIndex. Any
     * exception, such as JDBC's findColumn failing on an unknown label, is logged and reported as
     * false.
     */
    public boolean isFieldFound(String fieldName)
    {
        try
        {
            boolean Result = false;

            if (fieldExtra != null)
            {
                for (int i = 0; i < fieldExtra.length; i++)
                {
                    if (fieldExtra[i].Name.equals(fieldName))
                    {
                        return true;
                    }
                }

                for (int i = 0; i < fieldExtra.length; i++)
                {
                    if (fieldExtra[i].Name.toLowerCase().equals(fieldName.toLowerCase()))
                    {
                        return true;
                    }
                }
            }

            if (getColumnIndex(fieldName) != -1) { Result = true;}

            return Result;

        }
        catch (Exception ex)
        {
            ArbGlobal.addMes(ex.getMessage());
            ArbGlobal.addMes("isFieldFoundError: " + fieldName);
            return false;
        }
    }

    public void moveToFirst()
    {
        try
        {
            // indexRow is reset before the backend moves, so in Memory mode this is the whole
            // effect.
            indexRow = 0;

            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                cursorLite.moveToFirst();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                cursor.moveToFirst();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                cursor.moveToFirst();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                // Each call executes the statement again and starts a fresh ResultSet; under JDBC
                // rules, re-executing a statement closes its previous result set. isEnableNext is
                // true only when at least one row exists.
                result = statement.executeQuery();
                isEnableNext = result.next();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                result = statement.executeQuery();
                isEnableNext = result.next();
            }
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Moves by walking forward from the first row, so the cost grows with the index. An index that
     * is negative or not below the row count returns false and leaves the cursor past the last
     * row.
     */
    public boolean moveToIndex(int index)
    {
        boolean Result = false;

        moveToFirst();

        while (!isAfterLast())
        {
            if (indexRow == index)
            {
                Result = true;
                break;
            }

            moveToNext();
        }

        return Result;
    }

    public void moveToNext()
    {
        try
        {
            // indexRow advances before the backend does, so it stays aligned with the row
            // position. In Memory mode it is the only thing that moves.
            indexRow++;

            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)
            {
                cursorLite.moveToNext();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL)
            {
                cursor.moveToNext();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web)
            {
                cursor.moveToNext();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL)
            {
                isEnableNext = result.next();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                isEnableNext = result.next();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Memory)
            {

            }
        }
        catch (SQLException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so nothing is checked and the original exception is
        // thrown as is. The RuntimeException return type is never produced; it only lets callers
        // write "throw rethrowUnchecked(ex)" so the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
