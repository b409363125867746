/*
 * Wraps one database connection of a chosen kind (SQLite2, ClientSQL, Web, MySQL or MSSQL) behind
 * a single set of methods, and dispatches each call on typeSQL to the backend object that excute
 * created. Callers construct it, call open, then run SQL through execSQL, rawQuery or
 * compileStatement, and finally close. Work can be bracketed by transactionBegin and then
 * transactionSuccess or transactionRollback. Value helpers such as getValue, getCount and
 * getValueSQL build a one-row query, read it through rawQuery and close the cursor. Script runners
 * read SQL text split on GO lines, can rewrite MSSQL syntax for SQLite or MySQL, and feed each
 * block to execSQL, while counters and message buffers record what ran.
 */
package arb.mhm.arbsqlserver;

import android.content.Context;
import android.graphics.Bitmap;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbDeveloper;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

/**
 * excute assigns exactly one of the five backend fields, the one matching typeSQL; the rest stay
 * null, so each type-specific branch may touch only the field for its own type.
 */
public class ArbDbSQL {
    /**
     * Connection settings as passed in; excute reads type, server, database, credentials, port and
     * timeout from it.
     */
    public ArbSQLClass.TConnection connection;
    /**
     * Copied from connection.type in excute and used by nearly every method to choose the backend
     * branch; a value outside the five handled kinds makes most methods fall through to their
     * default return.
     */
    public ArbSQLClass.TypeSQL typeSQL;
    /**
     * Incremented by execSQL, compileStatement and rawQuery and printed in their log headers; open
     * resets it and the other counters to zero.
     */
    public int indexProcessorTotal = 0;
    public int indexProcessorSelect = 0;
    /**
     * Table counted by isClosed to confirm a live connection; it must exist in the target
     * database, otherwise the probe query fails and the connection is reported as closed.
     */
    public String tableCheck = "Users";
    public int indexProcessorExecute = 0;
    public int indexProcessorStatement = 0;
    public int indexProcessorQuery = 0;
    /**
     * Raised by transactionBegin, transactionRollback and transactionSuccess for the kinds they
     * handle, and reset by open.
     */
    public int indexTransactionBegin = 0;
    public int indexTransactionRollback = 0;
    public int indexTransactionSuccessful = 0;
    /**
     * Gates transactionBegin, transactionSuccess and transactionRollback; excute sets it to true
     * only for MySQL and MSSQL, so for the other kinds those methods return at once unless a
     * caller sets it.
     */
    public boolean IsTransaction = false;
    private ArbMySQL conMy;
    private ArbMSSQL conSQL;
    private ArbSQLClient conClient;
    private ArbSQLite conLite;
    private ArbSQLUrl conWeb;
    private Context activity;
    private String databaseName = "";
    /**
     * Titles handed to addError so a logged failure shows which step raised it, for example
     * Error007 from getFieldTable and Error016 from a statement run by updateFile.
     */
    private final String Error000 = "ArbDbSQL000";
    private final String Error001 = "ArbDbSQL001";
    private final String Error002 = "ArbDbSQL002";
    private final String Error003 = "ArbDbSQL003";
    private final String Error004 = "ArbDbSQL004";
    private final String Error005 = "ArbDbSQL005";
    private final String Error006 = "ArbDbSQL006";
    private final String Error007 = "ArbDbSQL007";
    private final String Error008 = "ArbDbSQL008";
    private final String Error010 = "ArbDbSQL010";
    private final String Error011 = "ArbDbSQL011";
    private final String Error012 = "ArbDbSQL012";
    private final String Error013 = "ArbDbSQL013";
    private final String Error014 = "ArbDbSQL014";
    private final String Error015 = "ArbDbSQL015";
    private final String Error016 = "ArbDbSQL016";
    private final String Error017 = "ArbDbSQL017";
    private final String Error018 = "ArbDbSQL018";
    private final String Error019 = "ArbDbSQL019";
    private final String Error020 = "ArbDbSQL020";
    /**
     * Local log used by addMesSQL when isMesGeneral is false; it is emptied once it passes 100000
     * characters.
     */
    public String mesSQL = "";
    /**
     * Statements gathered by addHistorySql, each followed by a semicolon, and sent by
     * executeHistorySql to the Web backend.
     */
    private String historySQL = "";
    public OnGetOperation mOnGetOperation;
    /**
     * Callback through which the ClientSQL backend asks the host for the answer to a command; the
     * returned string goes back to that backend.
     */
    public interface OnGetOperation {
        String onGetOperation(String command, String args);
    }
    public OnClientClose mOnClientClose;
    /**
     * Called when the ClientSQL backend reports that its client has closed.
     */
    public interface OnClientClose {
        void onClientClose();
    }
    /**
     * True routes addMesSQL output to the shared ArbGlobal SQL log; false keeps it in mesSQL.
     */
    private boolean isMesGeneral = true;
    /**
     * When true, addMesSQLStart checks ArbGlobal.isRunThread() and marks SQL logged while that
     * check returns false.
     */
    public boolean isCheckThread = false;
    /**
     * Enables the per-statement log blocks written by execSQL, compileStatement, rawQuery and the
     * transaction methods; excute overwrites it from ArbDeveloper.isSql.
     */
    public boolean isMesCPU = false;
    /**
     * Controls whether addError reports anything, and open copies it into the backend.
     */
    public boolean isMesError = true;
    public ArbDbSQL(Context mActivity, ArbSQLClass.TConnection mConnection, boolean mIsMesGeneral) {
        // Delegates all setup to excute.
        excute(mActivity, mConnection, mIsMesGeneral);
    }
    public ArbDbSQL(Context mActivity, String connectionText, boolean mIsMesGeneral) {
        // Builds a connection whose database and text are both the given string, leaving every
        // other setting, including the type, to what the TConnection(0) constructor sets.
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        connection.database = connectionText;
        connection.text = connectionText;
        databaseName = connectionText;
        excute(mActivity, connection, mIsMesGeneral);
    }
    /**
     * Stores the settings, takes isMesCPU from ArbDeveloper.isSql and creates the backend matching
     * connection.type. Passwords pass through ArbSQLGlobal.decrypt before they reach the server
     * backends. A second call replaces connection, typeSQL and the chosen backend field, while
     * backend fields and IsTransaction set for an earlier type keep their values.
     */
    public void excute(Context mActivity, ArbSQLClass.TConnection mConnection, boolean mIsMesGeneral) {
        addMessage("ArbDbSQL: Start");
        connection = mConnection;
        isMesCPU = ArbDeveloper.isSql;
        databaseName = connection.database;
        isMesGeneral = mIsMesGeneral;
        activity = mActivity;
        typeSQL = connection.type;
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            addMessage("ArbDbSQL: SQLite");
            conLite = new ArbSQLite(mActivity, connection.database);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            addMessage("ArbDbSQL: ClientSQL");
            // The client backend gets host, database, user, decrypted password, port and timeout;
            // the two listeners below are attached right after.
            conClient = new ArbSQLClient(mActivity, connection.server, connection.database, connection.username, ArbSQLGlobal.decrypt(connection.password), connection.port, connection.timeout);
            // The anonymous listener calls setGetOperation when the event arrives, so a listener
            // registered on this object later through setOnGetOperation still receives the
            // request.
            conClient.setOnGetOperation(new ArbSQLClient.OnGetOperation() {
                @Override
                public String onGetOperation(String command, String args) {
                    return setGetOperation(command, args);
                }
            });
            // Close events are deferred the same way: setClientClose looks up mOnClientClose only
            // when the event arrives.
            conClient.setOnClientClose(new ArbSQLClient.OnClientClose() {
                @Override
                public void onClientClose() {
                    setClientClose();
                }
            });
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            addMessage("ArbDbSQL: WebSQL");
            // Beyond the usual server settings, the Web backend also takes the SSL flag, a file
            // name and extra post data.
            conWeb = new ArbSQLUrl(mActivity, connection.server, connection.database, connection.username, ArbSQLGlobal.decrypt(connection.password), connection.port, connection.timeout, connection.isStartSSL, connection.fileName, connection.postAdd);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            addMessage("ArbDbSQL: Mysql");
            conMy = new ArbMySQL(mActivity, connection.server, connection.database, connection.username, ArbSQLGlobal.decrypt(connection.password), connection.port, connection.timeout);
            // Enables transactions for this kind; the transaction methods drive them through
            // auto-commit, commit and rollback on the backend's con.
            IsTransaction = true;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            addMessage("ArbDbSQL: MSSQL");
            conSQL = new ArbMSSQL(mActivity, connection.server, connection.database, connection.username, ArbSQLGlobal.decrypt(connection.password), connection.port, connection.timeout);
            IsTransaction = true;
        }
    }
    /**
     * Only the Web backend can upload a bitmap; every other kind returns false without doing
     * anything.
     */
    public boolean uploadBmp(Bitmap bmp, String name) {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return conWeb.uploadBmp(bmp, name);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return false;
        }else {
            return false;
        }
    }
    /**
     * Only the Web backend downloads images; other kinds return null.
     */
    public Bitmap downloadImage(String fileName, String mode, boolean isRound) {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return null;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return null;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return conWeb.downloadImage(fileName, mode, isRound);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return null;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return null;
        }else {
            return null;
        }
    }
    /**
     * Delegates to the Web backend; other kinds report false.
     */
    public boolean updateImages(String mode, boolean isResize) {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return conWeb.updateImages(mode, isResize);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return false;
        }else {
            return false;
        }
    }
    /**
     * Version comes from the Web backend only; every other kind reports 0.
     */
    public int getVersion() {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return 0;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return 0;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return conWeb.getVersion();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return 0;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return 0;
        } else {
            return 0;
        }
    }
    /**
     * Set from connection.database in excute, or from the connection string by the string
     * constructor.
     */
    public String getDatabaseName() {
        return databaseName;
    }
    /**
     * Only the Web backend reports an IP; the rest return an empty string.
     */
    public String getIP() {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return conWeb.getIP();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return "";
        }else {
            return "";
        }
    }
    /**
     * Only Web answers; the others return an empty string.
     */
    public String getDateTime() {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return conWeb.getDateTime();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return "";
        }else {
            return "";
        }
    }
    /**
     * Sends the whole accumulated historySQL to the Web backend and leaves the buffer as it is, so
     * clearHistorySql must be called to start a new batch. Other kinds return false.
     */
    public boolean executeHistorySql() throws Exception {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return conWeb.executeHistorySql(historySQL);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return false;
        }else {
            return false;
        }
    }
    /**
     * Only the ClientSQL backend forwards operations, and its exceptions reach the caller; other
     * kinds return an empty string.
     */
    public String sendOperation(String command, String args) throws Exception {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return conClient.sendOperation(command, args);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return "";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return "";
        }else {
            return "";
        }
    }
    /**
     * Only ClientSQL fetches images here; other kinds return null rather than an empty string.
     */
    public String getImage(String fileName) throws Exception {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return null;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return conClient.getImage(fileName);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return null;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return null;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return null;
        }else {
            return null;
        }
    }
    /**
     * Reads column metadata with the catalog query each kind supports, then maps the type text of
     * each column to a TypeField. It returns null after logging Error007 if the query or the
     * reading fails.
     */
    public ArbSQLClass.TFieldData[] getFieldTable(String tableName) {
        String sql = "";
        ArbDbCursor c = null;
        try {
            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
                sql = "pragma table_info(" + tableName + ")";
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
                sql = "pragma table_info(" + tableName + ")";
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
                // Web and MySQL share the MySQL column listing.
                sql = "show columns from " + tableName;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
                sql = "show columns from " + tableName;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                // For MSSQL the table name is placed inside a quoted literal in the WHERE clause.
                sql = "SELECT COLUMN_NAME, DATA_TYPE FROM information_schema.columns WHERE table_name = '" + tableName + "'";
            }

            String columnName = "";
            String columnTypeText = "";
            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2 || typeSQL == ArbSQLClass.TypeSQL.ClientSQL) { columnName = "name"; }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web || typeSQL == ArbSQLClass.TypeSQL.MySQL) { columnName = "Field"; }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) { columnName = "COLUMN_NAME"; }

            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2 || typeSQL == ArbSQLClass.TypeSQL.ClientSQL) { columnTypeText = "type"; }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web || typeSQL == ArbSQLClass.TypeSQL.MySQL) { columnTypeText = "Type"; }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) { columnTypeText = "DATA_TYPE"; }

            c = rawQuery(sql);
            // The array is sized from the row count up front and filled by index; index starts at
            // -1 and is incremented before each write.
            ArbSQLClass.TFieldData[] fields = new ArbSQLClass.TFieldData[c.getCountRow()];
            int index = -1;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String text = c.getStr(columnTypeText);
                index++;
                fields[index] = new ArbSQLClass.TFieldData();
                fields[index].Name = c.getStr(columnName);
                // String is the fallback type, and the checks below compare the lower-cased text
                // exactly. So "INT(11)" becomes Integer and "varchar(38)" becomes GUID, while
                // "varchar(50)" stays String silently and something like "text" stays String but
                // is logged as Not Found.
                fields[index].Type = ArbSQLClass.TypeField.String;
                fields[index].TypeText = text;
                if (text.toLowerCase().equals("int")) { fields[index].Type = ArbSQLClass.TypeField.Integer; }
                else if (text.toLowerCase().equals("int(11)")) { fields[index].Type = ArbSQLClass.TypeField.Integer; }
                else if (text.toLowerCase().equals("datetime")) { fields[index].Type = ArbSQLClass.TypeField.DateTime; }
                else if  (text.toLowerCase().equals("uniqueidentifier")) { fields[index].Type = ArbSQLClass.TypeField.GUID; }
                else if  (text.toLowerCase().equals("uniqueidentifier rowguidcol")) { fields[index].Type = ArbSQLClass.TypeField.GUID; }
                else if  (text.toLowerCase().equals("varchar(38)")) { fields[index].Type = ArbSQLClass.TypeField.GUID; }
                else if (text.toLowerCase().equals("float")) { fields[index].Type = ArbSQLClass.TypeField.Double; }
                else if (text.toLowerCase().equals("bit")) { fields[index].Type = ArbSQLClass.TypeField.Boolean; }
                else if (text.toLowerCase().equals("bit(1)")) { fields[index].Type = ArbSQLClass.TypeField.Boolean; }
                else if (text.toLowerCase().indexOf("varchar") >= 0) {  }
                else { ArbGlobal.addMes("Not Found: " + text); }
                c.moveToNext();
            }
            // Closed here on success and in the catch below on failure, where a close error is
            // only logged.
            c.close();
            return fields;
        } catch (Exception e) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception closeError) {
                    addMessage("close cursor: " + closeError.getMessage());
                }
            }
            addError(Error007, e, sql);
            return null;
        }
    }
    /**
     * With isCheckThread on and ArbGlobal.isRunThread() false, it logs the SQL with a marker and
     * then writes " *" in place of the SQL; otherwise it logs the SQL as given.
     */
    public void addMesSQLStart(String SQL) {
        if (isCheckThread) {
            if (!ArbGlobal.isRunThread()) {
                addMesSQL(SQL + "**********Not Thread");
                SQL = " *";
            }
        }
        addMesSQL(SQL);
    }
    /**
     * For the local buffer at 100001 characters, the next call empties mesSQL and then appends, so
     * it holds only the new line plus its newline.
     */
    public void addMesSQL(String SQL) {
        if (isMesGeneral) {
            ArbGlobal.addSQL(SQL);
        }
        else {
            if (mesSQL.length() > 100000) {
                mesSQL = "";
            }
            mesSQL = mesSQL + SQL + "\n";
        }
    }
    public void addMessage(String SQL) {
        ArbGlobal.addMes(SQL);
    }
    /**
     * Reports nothing when isMesError is false.
     */
    private void addError(String Title, Exception e, String SQL) {
        if (isMesError) {
            ArbGlobal.addError(Title, e, SQL);
        }
    }
    /**
     * Writes the counters to the general message log; the total shown comes from
     * getTotalProcessor, not from indexProcessorTotal.
     */
    public void addInfoToMes() {
        try {
            ArbGlobal.addMes("ProcessorTotal: " + Integer.toString(getTotalProcessor()));
            ArbGlobal.addMes("ProcessorEdit: " + Integer.toString(indexProcessorSelect));
            ArbGlobal.addMes("ProcessorExecute: " + Integer.toString(indexProcessorExecute));
            ArbGlobal.addMes("ProcessorQuery: " + Integer.toString(indexProcessorQuery));
            ArbGlobal.addMes("ProcessorSelect: " + Integer.toString(indexProcessorSelect));
            ArbGlobal.addMes("ProcessorStatement: " + Integer.toString(indexProcessorStatement));
            ArbGlobal.addMes("TransactionBegin: " + Integer.toString(indexTransactionBegin));
            ArbGlobal.addMes("TransactionSuccessful: " + Integer.toString(indexTransactionSuccessful));
            ArbGlobal.addMes("TransactionRollback: " + Integer.toString(indexTransactionRollback));
        } catch (Exception e) {
            addError(Error008, e, "");
        }

    }
    /**
     * Blank or whitespace-only SQL returns before any counter changes. Backend exceptions are not
     * caught here, so the script runners wrap each call; a typeSQL outside the five kinds still
     * raises the counters but runs nothing.
     */
    public void execSQL(String SQL) {
        if (SQL.trim().equals("")) { return; }
        indexProcessorExecute++;
        indexProcessorTotal++;
        if (isMesCPU) {
            addMesSQLStart("------------execSQL: " + Integer.toString(indexProcessorTotal));
            addMesSQL(SQL);
            addMesSQL("------------------------------------");
        }
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            conLite.execSQL(SQL);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            conClient.execSQL(SQL);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            conWeb.execSQL(SQL);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            conMy.execSQL(SQL);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            conSQL.execSQL(SQL);
        }
    }
    /**
     * Runs the blocks of a raw-resource migration script whose version marker is above the given
     * version, converting each line with curructLine first. Lines are trimmed, marker lines switch
     * MSSQL-only and NotSync regions on and off, and a GO line ends a block. A failed statement is
     * logged as Error016 and the script continues; only a read error returns false.
     */
    public boolean updateFile(int fileRawHelp, int version, ArbSQLClass.ConvertFile convert , boolean isNotSyncCheck){
        try {
            String sSQL = "";
            addMessage("updateFile: " + Integer.toString(version));
            // The raw resource is opened through the Context stored by excute, so activity must be
            // set before this runs.
            InputStream in_s = activity.getResources().openRawResource(fileRawHelp);
            BufferedReader bffRead = new BufferedReader(new InputStreamReader(in_s));
            boolean file = false;
            boolean isMSSQL = false;
            boolean isNotSync = false;
            while (true) {
                String tempLine = bffRead.readLine();
                if (tempLine == null) {
                    break;
                }
                tempLine = tempLine.trim();
                // Region markers are consumed here and never become part of a statement.
                if (tempLine.equals("--MSSQL_Begin")) {
                    isMSSQL = true;
                    continue;
                }
                else if (tempLine.equals("--MSSQL_End")) {
                    isMSSQL = false;
                    continue;
                }
                else if (tempLine.equals("--NotSync_Begin")) {
                    isNotSync = true;
                    continue;
                }
                else if (tempLine.equals("--NotSync_End")) {
                    isNotSync = false;
                    continue;
                }
                else if (tempLine.equals("GO")) {
                    // A GO read before any version above the given one has started is skipped
                    // without clearing sSQL; the next version marker empties it.
                    if (file == false) {
                        continue;
                    }
                    // The InnoDB and utf8 suffix is added only when the block contains the
                    // lower-case text "create table".
                    if (convert == ArbSQLClass.ConvertFile.MssqlToMySQL) {
                        if (sSQL.contains("create table")) {
                            sSQL = sSQL + " ENGINE=InnoDB DEFAULT CHARSET=utf8; ";
                        }
                    }
                }
                else if (tempLine.equals("")) {
                    continue;
                }
                else if (tempLine.trim().indexOf("//") == 0) {
                    // version marker: once a newer version has started, every following block runs
                    if (file == true) { sSQL = ""; continue; }
                    // A marker like "//7" parses to 7: with version 5, 7 > 5 turns execution on,
                    // while with version 7 or higher the block stays off.
                    int v = ArbConvert.StrToInt(tempLine.substring(2, tempLine.length()));
                    if (v > version) {
                        file = true;
                        addMessage("start v: " + Integer.toString(v));
                    }
                    else {
                        file = false;
                    }
                    sSQL = "";
                    continue;
                }
                else {
                    // Each statement line is padded with spaces so joined lines do not run
                    // together; lines are appended even while file is false.
                    sSQL = sSQL + " " + curructLine(tempLine, convert) + " ";
                    continue;
                }
                // Reached only on a GO line with file true. On other kinds, statements inside an
                // MSSQL region are logged and skipped. NotSync regions are skipped on SQLite2 when
                // isNotSyncCheck is set, and everything else goes to execSQL.
                if (typeSQL != ArbSQLClass.TypeSQL.MSSQL && isMSSQL) {
                    addMessage("------No MSSQL:Start");
                    addMessage(sSQL);
                    addMessage("------No MSSQL:End");
                }
                else if (typeSQL == ArbSQLClass.TypeSQL.SQLite2 && isNotSyncCheck && isNotSync) {
                    addMessage("------No NotSync:Start");
                    addMessage(sSQL);
                    addMessage("------No NotSync:End");
                }
                else {
                    addMessage("------Execute:Start");
                    addMessage(sSQL);
                    addMessage("------Execute:End");
                    try {
                        execSQL(sSQL);
                    } catch (Exception e) {
                        addError(Error016, e, sSQL);
                    }
                }
                // Cleared after each executed or skipped block, so the next block starts empty.
                sSQL = "";
            }
            in_s.close();
            bffRead.close();
        } catch (IOException ioe) {
            addMessage("ArbDbSQL006: " + ioe.getMessage());
            return false;
        }
        return true;
    }
    /**
     * Splits the given text on newline characters and runs everything between lines that equal
     * exactly "GO". The outer loop runs once and exits at the break. Failed statements are logged
     * with Error013, Error014 or Error015 and skipped; false comes back only if something outside
     * those inner catches throws.
     */
    public boolean executeFileStr(String fileStr){
        try {
            String SQL;
            while(true) {
                SQL = "";
                // Each pass cuts one line off the front of fileStr. Example: "A\nGO\nB\nC" runs
                // "A\n" at the GO, then collects "B\n", and leaves "C" without a newline for the
                // final step.
                while (fileStr.indexOf("\n") >= 0) {
                    int i = fileStr.indexOf("\n");
                    String SQLTemp = fileStr.substring(0, i);
                    fileStr = fileStr.substring(i + 1, fileStr.length());
                    if (SQLTemp.equals("GO")) {
                        try{
                            execSQL(SQL);
                        } catch (Exception e) {
                            addError(Error013, e, SQL);
                        }
                        SQL = "";
                        continue;
                    }
                    SQL = SQL + SQLTemp + "\n";
                }
                // Lines collected after the last GO and ended by a newline run here as one
                // statement.
                if (!SQL.equals(""))
                {
                    try{
                        execSQL(SQL);
                    } catch (Exception e) {
                        addError(Error014, e, SQL);
                    }
                    SQL = "";
                }

                // Whatever follows the last newline runs on its own unless it is just GO; in the
                // example above that is "C".
                SQL = fileStr.trim();
                if (!SQL.equals("")) {
                    if (!SQL.equals("GO")) {
                        try{
                            execSQL(SQL);
                        } catch (Exception e) {
                            addError(Error015, e, SQL);
                        }
                        SQL = "";
                    }
                }
                break;
            }
        } catch (Exception e) {
            addMessage("ArbDbSQL005: " + e.getMessage());
            return false;
        }
        return true;
    }
    /**
     * Reads a raw resource line by line and runs each block ended by a GO line, after curructLine
     * conversion and ArbConvert.trimAll. Lines are not trimmed, so only a line that is exactly
     * "GO" ends a block, and text after the final GO line is not run. A failing statement is
     * logged as Error012; false comes back only when reading the resource fails.
     */
    public boolean executeFile(int fileRawHelp, ArbSQLClass.ConvertFile convert) {
        try {
            InputStream is = activity.getResources().openRawResource(fileRawHelp);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(is));
            String sSQL = "";
            while (true) {
                String tempLine = myReader.readLine();
                if (tempLine == null) {
                    break;
                }
                if (tempLine.equals("GO")) {
                    if (convert == ArbSQLClass.ConvertFile.MssqlToMySQL) {
                        if (sSQL.contains("create table")) {
                            sSQL = sSQL + " ENGINE=InnoDB DEFAULT CHARSET=utf8; ";
                        }
                    }
                    try {
                        execSQL(ArbConvert.trimAll(sSQL));
                    } catch (Exception e) {
                        addError(Error012, e, sSQL);
                    }
                    sSQL = "";
                    continue;
                }
                // Lines are joined with a leading newline, and the whole block goes through
                // ArbConvert.trimAll before execSQL.
                sSQL = sSQL + "\n" + curructLine(tempLine, convert);
            }
            is.close();
            myReader.close();
            return true;
        } catch (Exception e) {
            addMessage("ArbDbSQL004: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Rewrites one line of MSSQL script for the target named by convert; any other convert value
     * returns the line unchanged. String.replace rewrites every occurrence on the line, so a
     * pattern such as "0x0" is replaced wherever it appears, not only as a whole token.
     */
    private String curructLine(String data, ArbSQLClass.ConvertFile convert) {
        String SQL = data;
        if (convert == ArbSQLClass.ConvertFile.MssqlToSqlite) {
            // GETDATE() becomes a fixed date literal on both paths. The SQLite path keeps
            // uniqueidentifier and ROWGUIDCOL as written; only the MySQL path below rewrites them.
            SQL = SQL.replace("COLLATE ARABIC_CI_AI", " ");
            SQL = SQL.replace("GETDATE()", " '2000-01-01 00:00:00' ");
            SQL = SQL.replace("nvarchar", "varchar");
            SQL = SQL.replace("Data image NULL", "Data BLOB NULL");
            SQL = SQL.replace("Logo image NULL", "Logo BLOB NULL");
            SQL = SQL.replace("Data varbinary(Max) NULL", "Data BLOB NULL");
            SQL = SQL.replace("0x0", "00000000-0000-0000-0000-000000000000");
            // A column with an inline foreign key is cut before the keyword and closed with a
            // comma, so "CustId int FOREIGN KEY REFERENCES Cust(Id)," becomes "CustId int  ,"; a
            // line that starts with the keyword (index 0) is left whole.
            int i = SQL.indexOf("FOREIGN KEY REFERENCES");
            if (i>0) {
                SQL = SQL.substring(0, i) + " ,";
            }
            // Separate foreign key statements and count-guarded lines are dropped by returning an
            // empty string for the whole line.
            if ((SQL.contains("ALTER TABLE")) && (SQL.contains("ADD FOREIGN KEY"))) {
                SQL = "";
            }
            if (SQL.contains("if ((select count(*) from")) {
                SQL = "";
            }
        }
        else if (convert == ArbSQLClass.ConvertFile.MssqlToMySQL) {
            SQL = SQL.replace("COLLATE ARABIC_CI_AI", " ");
            SQL = SQL.replace("GETDATE()", " '2000-01-01 00:00:00' ");
            SQL = SQL.replace("nvarchar", "varchar");
            // For MySQL, uniqueidentifier becomes varchar(36) and ROWGUIDCOL is blanked out.
            SQL = SQL.replace("uniqueidentifier", "varchar(36)");
            SQL = SQL.replace("ROWGUIDCOL", " ");
            SQL = SQL.replace("Data image NULL", "Data BLOB NULL");
            SQL = SQL.replace("Logo image NULL", "Logo BLOB NULL");
            SQL = SQL.replace("Data varbinary(Max) NULL", "Data BLOB NULL");
            SQL = SQL.replace("0x0", "00000000-0000-0000-0000-000000000000");
            int i = SQL.indexOf("FOREIGN KEY REFERENCES");
            if (i>0) {
                SQL = SQL.substring(0, i) + " ,";
            }
            if ((SQL.contains("ALTER TABLE")) && (SQL.contains("ADD FOREIGN KEY"))) {
                SQL = "";
            }
            if (SQL.contains("if ((select count(*) from")) {
                SQL = "";
            }
        }
        return SQL;
    }
    /**
     * Looks for an exact, case-sensitive name match among the columns of the table. Any failure
     * ends in the catch and returns false, including getFieldTable returning null.
     */
    public boolean isFieldFound(String tableName, String fieldName) {
        try {
            ArbSQLClass.TFieldData[] fields = getFieldTable(tableName);
            for(int i=0;i<fields.length;i++) {
                if (fields[i] != null) {
                    if (fields[i].Name.equals(fieldName)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e)
        {
            addMessage("ArbDbSQL000: " + e.getMessage());
            return false;
        }
    }
    /**
     * Sums the four per-kind counters; memoryQuery and the transaction calls do not add to them.
     */
    public int getTotalProcessor() {
        return indexProcessorSelect + indexProcessorExecute + indexProcessorStatement + indexProcessorQuery;
    }
    /**
     * Counts the statement, logs it when isMesCPU is on and hands all five backend fields to
     * ArbDbStatement along with typeSQL.
     */
    public ArbDbStatement compileStatement(String SQL) {
        indexProcessorTotal++;
        indexProcessorStatement++;
        if (isMesCPU) {
            addMesSQLStart("------------compileStatement: " + Integer.toString(indexProcessorTotal));
            addMesSQL(SQL);
            addMesSQL("------------------------------------");
        }
        return new ArbDbStatement(typeSQL, conLite, conMy, conSQL, conClient, conWeb, SQL);
    }
    /**
     * Opens a cursor of kind Memory with the index passed as text in place of SQL; it bypasses the
     * counters and logging.
     */
    public ArbDbCursor memoryQuery(int index) throws SQLException {
        return new ArbDbCursor(ArbSQLClass.TypeSQL.Memory, conLite, conMy, conSQL, conClient, conWeb, Integer.toString(index));
    }
    /**
     * Counts and logs the query, then lets ArbDbCursor run it with typeSQL and the backend fields;
     * the caller receives the cursor and closes it, as getValueSQL does in its finally.
     */
    public ArbDbCursor rawQuery(String SQL) throws SQLException {
        indexProcessorTotal++;
        indexProcessorQuery++;
        if (isMesCPU) {
            addMesSQLStart("------------rawQuery: " + Integer.toString(indexProcessorTotal));
            addMesSQL(SQL);
            addMesSQL("------------------------------------");
        }
        return new ArbDbCursor(typeSQL, conLite, conMy, conSQL, conClient, conWeb, SQL);
    }
    /**
     * SQLite2 counts as connected without checking. For the other kinds a closed connection leads
     * to a notice, then a close of the client and a one-second pause. It then reconnects, pauses
     * again and checks isClosed afresh, so true means the connection is usable. Any exception is
     * logged as Error011 and yields false.
     */
    public boolean checkConnect(){
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return true;
        }
        try {
            if (isClosed()) {
                ArbGlobal.showMesC(activity, R.string.arb_connect_again);
                addMessage("Connect again SQL Client");
                if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL){
                    conClient.closeClient();
                }
                else if (typeSQL == ArbSQLClass.TypeSQL.Web){
                    conWeb.closeClient();
                }
                else if (typeSQL == ArbSQLClass.TypeSQL.MySQL){
                    conMy.closeClient();
                }
                else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL){
                    conSQL.closeClient();
                }
                addMessage("Reconnect02");
                ArbGlobal.sleepThread(1000, "reconnect");
                addMessage("Reconnect03");
                boolean isOk = reconnect();
                addMessage("Reconnect04");
                ArbGlobal.sleepThread(1000, "reconnect");
                addMessage("Reconnect05");
                if (isOk) {
                    return isClosed() == false;
                }
                else {
                    return false;
                }
            }
            else {
                return true;
            }
        } catch (Exception e) {
            addError(Error011, e, "");
            return false;
        }
    }
    /**
     * Asks the backend first, and if it reports open, confirms with a count query that goes
     * through rawQuery and so adds to the query counters. A table of 12 rows gives 12 and an empty
     * table gives 0, both counting as open. No row gives the "-1" default and counts as closed,
     * and any exception is logged as Error010 and counts as closed.
     */
    private boolean isClosed() {
        try {
            boolean isClosedConnection;
            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) { isClosedConnection = conLite.isClosed();  }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) { isClosedConnection = conClient.isClosed();  }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web) { isClosedConnection = conWeb.isClosed();  }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) { isClosedConnection = conMy.isClosed();  }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) { isClosedConnection = conSQL.isClosed();  }
            else { isClosedConnection = true; }
            if (isClosedConnection) {
                return true;
            }

            // the connection reports open; confirm it with a query on the check table
            String sql = "select Count(*) as Num from " + tableCheck;
            int n = ArbConvert.StrToInt(getValueSQL(sql, "Num", "-1"), -1);
            if (n < 0 ) {
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            addError(Error010, e, "");
            return true;
        }
    }
    /**
     * Delegates to the reconnect of the backend; an unknown kind returns false.
     */
    private boolean reconnect() {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) { return conLite.reconnect();  }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) { return conClient.reconnect();  }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) { return conWeb.reconnect();  }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) { return conMy.reconnect();  }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) { return conSQL.reconnect();  }
        else { return false; }
    }
    /**
     * Only SQLite2 databases can be backed up here; all other kinds return false.
     */
    public boolean backupDB(File backupFile, String address, boolean isExportFull) {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return conLite.backupDB(backupFile, address, isExportFull);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return false;
        }else {
            return false;
        }
    }
    /**
     * Restores only into SQLite2 through its restoreFile; other kinds return false.
     */
    public boolean restoreDB(File backupFile, String address) {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return conLite.restoreFile(backupFile, address);
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return false;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return false;
        }else {
            return false;
        }
    }
    /**
     * Passing two spellings lets one query match either, as in "Options" and "options"; the name
     * from the first row is logged as found. With no row, getValueSQL returns "", so TableA is
     * logged as not found and false is returned.
     */
    public boolean checkTableExists(String TableA, String TableB) throws SQLException {
        String Table = "";
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            // For SQLite2 and ClientSQL the lookup is in sqlite_master, restricted to tables.
            Table = "SELECT name as Name FROM sqlite_master WHERE type='table' and (name='" + TableA + "' or name='" + TableB + "')" ;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            Table = "SELECT name as Name FROM sqlite_master WHERE type='table' and (name='" + TableA + "' or name='" + TableB + "')" ;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            // Web and MySQL limit the search to the current schema via database().
            Table = "SELECT table_name as Name FROM information_schema.tables where table_schema = database() and (table_name='" + TableA + "' or table_name='" + TableB + "')";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            Table = "SELECT table_name as Name FROM information_schema.tables where table_schema = database() and (table_name='" + TableA + "' or table_name='" + TableB + "')";
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            Table = "SELECT TABLE_NAME as Name FROM INFORMATION_SCHEMA.TABLES WHERE (TABLE_NAME = '" + TableA + "' or TABLE_NAME = '" + TableB + "')";
        }
        String Name = getValueSQL(Table, "Name", "");
        if (Name.equals(""))  {
            ArbGlobal.addMes(TableA + ":Not Found");
            return false;
        }
        else {
            ArbGlobal.addMes(Name + ":Found");
            return true;
        }
    }
    /**
     * Checks for the Options table under either capitalisation.
     */
    public boolean checkOptionsExists() throws SQLException {
        return checkTableExists( "Options","options");
    }
    /**
     * For MySQL and MSSQL, auto-commit is switched back on even when the rollback itself failed,
     * because the inner catch only logs. For the other kinds it calls endTransaction without
     * setTransactionSuccessful, the call transactionSuccess makes only after marking success.
     * Errors are logged and never thrown, and the number logged is indexTransactionBegin.
     */
    public  void transactionRollback() {
        if (IsTransaction == false) {
            return;
        }
        try {
            if (isMesCPU) {
                addMesSQL("*****Rollback:" + Integer.toString(indexTransactionBegin));
            }
            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)   {
                indexTransactionRollback++;
                conLite.con.endTransaction();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
                indexTransactionRollback++;
                conClient.endTransaction();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
                indexTransactionRollback++;
                conWeb.endTransaction();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
                indexTransactionRollback++;
                try {
                    conMy.con.rollback();
                }catch (Exception e) {
                    addMessage("Error transactionRollback : " + e.getMessage());
                }
                conMy.con.setAutoCommit(true);
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                indexTransactionRollback++;
                try {
                    conSQL.con.rollback();
                } catch (Exception e) {
                    addMessage("Error transactionRollback : " + e.getMessage());
                }
                conSQL.con.setAutoCommit(true);
            }
        }
        catch (Exception e) {
            addMessage("Error transactionRollback : " + e.getMessage());
        }
    }
    /**
     * Returns true without doing anything when IsTransaction is false. The counter rises only
     * after the backend call succeeds; on failure the error is logged and false means no
     * transaction was started.
     */
    public boolean transactionBegin() {
        if (IsTransaction == false) {
            return true;
        }
        try {
            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)   {
                conLite.con.beginTransaction();
                indexTransactionBegin++;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
                conClient.beginTransaction();
                indexTransactionBegin++;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
                conWeb.beginTransaction();
                indexTransactionBegin++;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
                // Turning auto-commit off starts the transaction for MySQL and MSSQL;
                // transactionSuccess or transactionRollback turns it back on.
                conMy.con.setAutoCommit(false);
                indexTransactionBegin++;
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                conSQL.con.setAutoCommit(false);
                indexTransactionBegin++;
            }
            if (isMesCPU) {
                addMesSQL("*****BeginTransaction: " + Integer.toString(indexTransactionBegin));
            }
        }
        catch (Exception e) {
            addMessage("Error transactionBegin : " + e.getMessage());
            return false;
        }
        return true;
    }
    /**
     * Marks success and ends the transaction, or for MySQL and MSSQL commits and restores
     * auto-commit. Exceptions propagate to the caller here, so a failed commit leaves auto-commit
     * off until transactionRollback runs.
     */
    public void transactionSuccess() throws SQLException {
        if (IsTransaction == false) {
            return;
        }

        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2)   {
            conLite.con.setTransactionSuccessful();
            conLite.con.endTransaction();
            indexTransactionSuccessful++;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            conClient.setTransactionSuccessful();
            conClient.endTransaction();
            indexTransactionSuccessful++;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            conWeb.setTransactionSuccessful();
            conWeb.endTransaction();
            indexTransactionSuccessful++;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            conMy.con.commit();
            conMy.con.setAutoCommit(true);
            indexTransactionSuccessful++;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            conSQL.con.commit();
            conSQL.con.setAutoCommit(true);
            indexTransactionSuccessful++;
        }
        if (isMesCPU) {
            addMesSQL("*****Commit:" + Integer.toString(indexTransactionBegin));
        }
    }
    /**
     * Resets every counter, copies isMesError into the chosen backend and opens it. The backend
     * holds its own copy of the flag, so changing isMesError later does not reach it until the
     * next open. Unknown kinds return false.
     */
    public boolean open(){
        indexProcessorTotal = 0;
        indexProcessorSelect = 0;
        indexProcessorExecute = 0;
        indexProcessorStatement = 0;
        indexProcessorQuery = 0;
        indexTransactionBegin = 0;
        indexTransactionRollback = 0;
        indexTransactionSuccessful = 0;
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            conLite.isMesError = isMesError;
            return conLite.open();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            conClient.isMesError = isMesError;
            return conClient.open();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            conWeb.isMesError = isMesError;
            return conWeb.open();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            conMy.isMesError = isMesError;
            return conMy.open();
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            conSQL.isMesError = isMesError;
            return conSQL.open();
        }else {
            return false;
        }
    }
    /**
     * Closes the backend connection; exceptions are swallowed, so a failed close is not reported.
     */
    public void close() {
        try {
            if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
                conLite.con.close();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
                conClient.closeClient();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
                conWeb.close();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
                conMy.con.close();
            }
            else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                conSQL.con.close();
            }
        } catch (Exception e) {
        }
    }
    /**
     * Returns the isContact flag of the backend; an unknown kind gives false.
     */
    public boolean isContact() {
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
            return conLite.isContact;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
            return conClient.isContact;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) {
            return conWeb.isContact;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) {
            return conMy.isContact;
        }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            return conSQL.isContact;
        }else {
            return false;
        }
    }
    /**
     * Only MSSQL wraps the expression, so "Num" becomes "CONVERT(varchar, Num)"; other kinds
     * return it unchanged.
     */
    public String convertToStr(String field) {
        String Value = field;
        if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            Value = "CONVERT(varchar, " + field + ")";
        }
        return Value;
    }
    /**
     * Builds a string concatenation in each dialect. For "A" and "B" it gives "A || B" on SQLite2
     * and ClientSQL, " CONCAT(A, B) " on Web and MySQL, and " A + B " on MSSQL; an unknown kind
     * gives an empty string.
     */
    public String sumFieldString(String item1, String item2) {
        String f = "";
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) { f = item1 + " || " + item2; }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) { f = item1 + " || " + item2; }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) { f = " CONCAT(" + item1 + ", " + item2 + ") "; }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) { f = " CONCAT(" + item1 + ", " + item2 + ") "; }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) { f = " " + item1 + " + " + item2 + " " ; }
        return f;
    }
    /**
     * Three-part form of the same, for example "A || B || C" on SQLite2 and ClientSQL.
     */
    public String sumFieldString(String item1, String item2, String item3) {
        String f = "";
        if (typeSQL == ArbSQLClass.TypeSQL.SQLite2) { f = item1 + " || " + item2 + " || " + item3; }
        else if (typeSQL == ArbSQLClass.TypeSQL.ClientSQL) { f = item1 + " || " + item2 + " || " + item3; }
        else if (typeSQL == ArbSQLClass.TypeSQL.Web) { f = " CONCAT(" + item1 + ", " + item2 + ", " + item3 + ") "; }
        else if (typeSQL == ArbSQLClass.TypeSQL.MySQL) { f = " CONCAT(" + item1 + ", " + item2 + ", " + item3 + ") "; }
        else if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) { f = " " + item1 + " + " + item2 + " + " + item3 + " " ; }
        return f;
    }
    /**
     * Counts every row of the table by passing an empty condition.
     */
    public int getCount(String TableName) throws SQLException {
        return getCount(TableName, "");
    }
    /**
     * An empty Where adds no clause; otherwise it is appended after " where " as raw SQL.
     * ("Users", "Id > 3") gives " select Count(*) as Num from Users where Id > 3", and no row
     * yields 0.
     */
    public int getCount(String TableName, String Where) throws SQLException {
        String sql = " select Count(*) as Num from " + TableName ;
        if (!Where.equals("")) {
            sql = sql + " where " + Where ;
        }
        return getIntSQL(sql, "Num", 0);
    }
    /**
     * Same as getValue.
     */
    public String getValueStr(String TableName, String FieldCode, String Where, String defaultStr) throws SQLException {
        return getValue(TableName, FieldCode, Where, defaultStr);
    }
    /**
     * Uses a fixed GUID-shaped string as the default when no row matches.
     */
    public String getValueGuid(String TableName, String FieldCode, String Where) throws SQLException {
        return getValue(TableName, FieldCode, Where, "00000000-0000-0000-0000-000000000000");
    }
    /**
     * An empty result and a conversion exception both give defaultNumber; a non-empty value is
     * parsed by ArbConvert.StrToInt.
     */
    public int getValueInt(String TableName, String FieldCode, String Where, int defaultNumber) throws SQLException {
        String SQL = getValue(TableName, FieldCode, Where, "");
        if (SQL.equals("")) {
            return defaultNumber;
        }
        try {
            return ArbConvert.StrToInt(SQL);
        } catch (Exception e) {
            addMessage("ArbDbSQL001: " + e.getMessage());
            return defaultNumber;
        }
    }
    /**
     * Reads Max into column Num, with "0" as the default when no row comes back.
     */
    public int getValueMax(String TableName, String FieldCode, String Where) throws SQLException {
        String sql = " select Max(" + FieldCode + ") as Num from " + TableName;
        if (!Where.equals("")) {
            sql = sql + " where " + Where ;
        }
        return ArbConvert.StrToInt(getValueSQL(sql, "Num", "0"));
    }
    /**
     * An empty result is passed to ArbConvert.StrToBool as well; defaultBool is returned only when
     * that call throws.
     */
    public boolean getValueBool(String TableName, String FieldCode, String Where, boolean defaultBool) throws SQLException {
        String SQL = getValue(TableName, FieldCode, Where, "");
        try {
            return ArbConvert.StrToBool(SQL);
        } catch (Exception e) {
            addMessage("ArbDbSQL002: " + e.getMessage());
            return defaultBool;
        }
   }
    /**
     * Builds a one-row select: " select  Top 1 F from T where W" on MSSQL and " select F from T
     * where W limit 1 " elsewhere. The result is read by the same FieldCode text, so FieldCode
     * must match the name of the column the query returns.
     */
    public String getValue(String TableName, String FieldCode, String Where, String defaultStr) throws SQLException {
        String Top =  "";
        if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {Top = " Top 1 ";}
        String sql = " select " + Top +  FieldCode + " from " + TableName;
        if (!Where.equals("")) {
            sql = sql + " where " + Where ;
        }
        if (typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
            sql = sql + " limit 1 ";
        }
        return getValueSQL(sql, FieldCode, defaultStr);
    }
    /**
     * Same query shape as getValue, read as a double through getDoubleSQL.
     */
    public double getValueDouble(String TableName, String FieldCode, String Where, double defaultNumber) throws SQLException {
        String Top =  "";
        if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {Top = " Top 1 ";}
        String sql = " select " + Top +  FieldCode + " from " + TableName;
        if (!Where.equals("")) {
            sql = sql + " where " + Where ;
        }
        if (typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
          sql = sql + " limit 1 ";
        }
        return  getDoubleSQL(sql, FieldCode, defaultNumber);
    }
    /**
     * Returns the FieldCode column of the first row as text, or DefaultValue when there is no row.
     * The finally closes the cursor whether reading succeeded or threw; if rawQuery itself throws,
     * cursor is still null and nothing is closed.
     */
    public String getValueSQL(String SQL, String FieldCode, String DefaultValue) throws SQLException {
        ArbDbCursor cursor = null;
        String result = "";
        try {
            cursor = rawQuery(SQL);
            cursor.moveToFirst();
            // check for empty before accessing any data
            if(!cursor.isAfterLast()) {
                result = cursor.getStr(FieldCode);
                return result;
            }
            else
            {
                return DefaultValue;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * The integer default travels as text through getValueSQL, so 0 becomes "0", and the result is
     * parsed back.
     */
    public int getIntSQL(String SQL, String FieldCode, int DefaultValue) throws SQLException {
        String bb = getValueSQL(SQL, FieldCode, Integer.toString(DefaultValue));
        return ArbConvert.StrToInt(bb);
    }
    /**
     * Works like getValueSQL but reads the column with getDouble, so the default is returned
     * untouched when there is no row.
     */
    public double getDoubleSQL(String SQL, String FieldCode, double DefaultValue) throws SQLException {
        ArbDbCursor cursor = null;
        double result = 0;
        try {
            cursor = rawQuery(SQL);
            cursor.moveToFirst();
            // check for empty before accessing any data
            if(!cursor.isAfterLast()) {
                result = cursor.getDouble(FieldCode);
                return result;
            }
            else
            {
                return DefaultValue;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * The default becomes "true" or "false" and is parsed with ArbConvert.StrToBool, the same as
     * any value found.
     */
    public boolean getBoolSQL(String SQL, String FieldCode, boolean DefaultValue) throws SQLException {
        String bb = getValueSQL(SQL, FieldCode, Boolean.toString(DefaultValue));
        return ArbConvert.StrToBool(bb);
    }
    public void setOnGetOperation(OnGetOperation onGetOperation) {
        this.mOnGetOperation = onGetOperation;
    }
    /**
     * Forwards a ClientSQL request to the registered listener and returns its answer. With no
     * listener, or when the listener throws (logged as Error003), it returns the fixed error
     * string "err@r".
     */
    public String setGetOperation(String command, String args) {
        try {
            if (mOnGetOperation != null) {
                return mOnGetOperation.onGetOperation(command, args);
            }
            else {
                return "err@r";
            }
        } catch (Exception e) {
            addError(Error003, e, "");
            return "err@r";
        }
    }
    public void setOnClientClose(OnClientClose onClientClose) {
        this.mOnClientClose = onClientClose;
    }
    /**
     * Forwards the ClientSQL close event to the listener if one is set.
     */
    public void setClientClose() {
        if (mOnClientClose != null) {
            mOnClientClose.onClientClose();
        }
    }
    public void clearHistorySql() {
        historySQL = "";
    }
    /**
     * Each call appends the statement and a semicolon, so after adding "A" and "B" the buffer
     * holds "A;B;".
     */
    public void addHistorySql(String sql) {
        historySQL = historySQL + sql;
        historySQL = historySQL + ";";
    }
}
