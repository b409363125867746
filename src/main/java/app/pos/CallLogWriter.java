/*
 * Background thread that writes one CallLog row when started. If the connection check passes, the
 * row holds a new GUID, the phone, the current branch GUID and the current time. A failed check
 * writes nothing, and errors are only logged.
 */
package app.pos;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

public final class CallLogWriter extends Thread {
    public final String phone;

    public CallLogWriter(String phone) {
        this.phone = phone;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        try {
            if (AppHelper.getDbConnection().checkConnect()) {
                ArbDbStatement stat = AppHelper.getDbConnection().compileStatement(" insert into CallLog " + " (GUID, Phone, BranchGUID, DateTime) values (?, ?, ?, ?) ");
                stat.bindGuid(1, ArbSQLGlobal.newGuid());
                stat.bindStr(2, this.phone);
                stat.bindGuid(3, AppHelper.branchInfo.guid);
                stat.bindDateTime(4, AppHelper.getDateTimeNow());
                stat.executeInsert();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1141", ex);
        }
    }
}
