package app.core;

import android.app.ProgressDialog;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * Restores report files for a fixed list of names. It does so only when the connection succeeds
 * and the connection type is MSSQL. The progress dialog is always dismissed.
 */
public final class TableSyncThread extends Thread {
    private final SyncManager engine;
    private final ProgressDialog progressDialog;

    public TableSyncThread(SyncManager engine, ProgressDialog progressDialog) {
        this.engine = engine;
        this.progressDialog = progressDialog;
    }

    public final void run() {
        try {
            if (!AppHelper.getConnection().checkConnect() ||
                    (AppHelper.connectionSettings.type != ArbSQLClass.TypeSQL.MSSQL))
                return;
            SyncManager.restoreRpgFiles(engine, "Bill");
            SyncManager.restoreRpgFiles(engine, "Bond");
            SyncManager.restoreRpgFiles(engine, "EntryBonds");
            SyncManager.restoreRpgFiles(engine, "ListMaterials");
            SyncManager.restoreRpgFiles(engine, "Migrate");
            SyncManager.restoreRpgFiles(engine, "MovementFund");
            SyncManager.restoreRpgFiles(engine, "Order");
            SyncManager.restoreRpgFiles(engine, "Pos");
            SyncManager.restoreRpgFiles(engine, "RemoteSystem");
            SyncManager.restoreRpgFiles(engine, "ReportGeneral");
            SyncManager.restoreRpgFiles(engine, "TransferOperation");
            SyncManager.restoreRpgFiles(engine, "Barcode");
            // This keeps the dialog up for one more second after the last restore before the
            // finally block dismisses it.
            Thread.sleep(1000);
        } catch (Exception e) {
            ArbGlobal.addError("DB316", e);
        } finally {
            progressDialog.dismiss();
        }
    }
}
