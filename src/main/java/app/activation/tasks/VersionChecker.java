/*
 * Opens the activation server connection for an ActivationManager on a background thread and keeps
 * it only when the server's version is accepted. The connection is stored in activation.database.
 * The field is set back to null when opening fails, when the version is not listed, or when the
 * license has expired.
 */
package app.activation.tasks;

import acc.app.acclva.ActivationManager;
import acc.db.arbdatabase.BaseActivity;

import app.pos.PosAppHelper;
import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class VersionChecker extends Thread {
    public final ActivationManager activation;
    public final BaseActivity database;

    public VersionChecker(ActivationManager activation, BaseActivity database) {
        this.activation = activation;
        this.database = database;
    }

    @Override
    public void run() {
        try {
            // The server name is kept encrypted in the code and is decrypted only at run time.
            String serverName = AppHelper.decrypt("qEtBOK+TEpdsQiTcbD6j2R58u4MLm6CjKIT5jMJWEUc=");
            ArbSQLClass.TConnection con = new ArbSQLClass.TConnection(0);
            con.type = ArbSQLClass.TypeSQL.Web;
            con.server = serverName;
            con.isStartSSL = true;
            activation.database = new ArbDbSQL(database, con, false);
            if (!activation.database.open()) {
                activation.database = null;
                return;
            }

            // only the listed server versions are supported
            int version = activation.database.getVersion();
            // && binds tighter than ||. The connection is therefore dropped when the version is
            // none of the four listed, or when the license has expired, whatever the version.
            if (version != 2300000
                    && version != 2321131
                    && version != 2332200
                    && version != 2400000
                    || PosAppHelper.isLicenseExpired()) {
                AppHelper.showMessage(R.string.mes_please_update_version);
                activation.database = null;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc866", e);
        }
    }
}
