/*
 * Background thread that adds a RoleSystem row for a GUID when none is stored yet, then refreshes
 * the screen's list; the progress dialog it was given is cancelled in every case.
 */
package app.pos;

import acc.app.accapp.RoleSystem;

import android.app.ProgressDialog;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class RoleSystemInserter extends Thread {
    public final RoleSystem systemScreen;
    public final String guid;
    public final ProgressDialog dialog;

    public RoleSystemInserter(RoleSystem activity, String guid, ProgressDialog dialog) {
        this.systemScreen = activity;
        this.guid = guid;
        this.dialog = dialog;
    }

    @Override public void run() {
        String str = "";
        try {
            // The early return still runs the finally block, so the dialog is cancelled after a
            // failed connection as well.
            if (!AppHelper.checkConnection(systemScreen)) {
                AppHelper.showMessage(R.string.meg_error_connecting_database);
                return;
            }
            int idCount = AppHelper.getDb().getCount("RoleSystem", "GUID = '" + this.guid + "'");
            // When a row with this GUID already exists, nothing is inserted or refreshed; a new
            // row gets the current time and State 0.
            if (idCount == 0) {
                str = "insert into RoleSystem " +
                        " (GUID, DateTime, State) " +
                        " values " +
                        " (?, ?, ?)";
                ArbDbStatement saveStatement = AppHelper.getDb().compileStatement(str);
                saveStatement.bindGuid(1, this.guid);
                saveStatement.bindDateTime(2, AppHelper.getDateTimeNow());
                saveStatement.bindInt(3, 0);
                saveStatement.executeInsert();
                RoleSystem.refreshList(this.systemScreen);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc526", e);
        } finally {
            this.dialog.cancel();
        }
    }
}
