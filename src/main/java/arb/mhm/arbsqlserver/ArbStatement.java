/*
 * Collects parameter bindings as text and passes the SQL, a semicolon and those bindings to the
 * client's statement methods; bindings are cleared only after a call returns true, so a false
 * result keeps them.
 */
package arb.mhm.arbsqlserver;

public class ArbStatement {
    private ArbSQLClientBase client;
    private String sql, send;

    public ArbStatement(ArbSQLClientBase mClient, String mSql) {
        client = mClient;
        sql = mSql;
        send = "";
    }

    public void bindDouble(int i, double valKey) {
        send += Integer.toString(i) + "," + "2" + "," + Double.toString(valKey) + "," + ";";
    }

    /**
     * Each binding appends "index,type,value,;" with type 0 for string, 1 for long and 2 for
     * double; bindLong(1, 5) adds "1,1,5,;".
     */
    public void bindLong(int i, long valKey) {
        send += Integer.toString(i) + "," + "1" + "," + Long.toString(valKey) + "," + ";";
    }

    public void bindString(int i, String valKey) {
        send += Integer.toString(i) + "," + "0" + "," + ArbSQLGlobal.currectString(valKey) + "," + ";";
    }

    public void close() {
    }

    public boolean execute() {
        if (client.statementExecute(sql + ";" + send)) {
            send = "";
            return true;
        } else {
            return false;
        }
    }

    public boolean executeInsert() {
        if (client.statementExecuteInsert(sql + ";" + send)) {
            send = "";
            return true;
        } else {
            return false;
        }
    }
}
