/*
 * Supplies default statement hooks that always report success.
 */
package arb.mhm.arbsqlserver;

public class ArbSQLClientBase {

    public boolean statementExecute(String sql) {
        return true;
    }

    public boolean statementExecuteInsert(String sql) {
        return true;
    }
}
