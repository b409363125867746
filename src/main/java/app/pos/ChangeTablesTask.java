package app.pos;

import app.core.AppHelper;
import acc.app.accapp.SettingsActivity;
import app.core.SettingsStore;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * Sends a "change_tables" notification, a bill moved from the table tableName to the table guid
 * (MapTable.moveTable), only when isChangeTables is on and the database is MSSQL.
 */
public final class ChangeTablesTask implements Runnable {
    public final String tableName;
    public final String guid;
    public final boolean flag;

    public ChangeTablesTask(String str, String str2, boolean z) {
        this.tableName = str;
        this.guid = str2;
        this.flag = z;
    }

    @Override
    public final void run() {
        try {
            try {
                if (SettingsActivity.isChangeTables && AppHelper.db().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                    // The third argument is always the all-zero GUID. Errors are logged here as
                    // Acc116, so the outer catch only sees what escapes this block.
                    AppHolder.sendRemoteCommand("change_tables", this.tableName, "00000000-0000-0000-0000-000000000000", this.guid, this.flag);
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc116", e);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc991", e);
        }
    }
}
