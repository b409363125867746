/*
 * Downloads twelve named report file sets one after another through DataSync.downloadReportFiles
 * on a background thread, then dismisses the progress dialog in finally on every path.
 */
package app.core;

import android.app.ProgressDialog;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

public final class TableSyncThread extends Thread {
    private final DataSync engine;
    private final ProgressDialog progressDialog;

    public TableSyncThread(DataSync engine, ProgressDialog progressDialog) {
        this.engine = engine;
        this.progressDialog = progressDialog;
    }

    public final void run() {
        try {
            // Proceeds only when the connection check passes and the connection type is MSSQL;
            // otherwise it returns and finally still dismisses the dialog.
            if (!AppHelper.getConnection().checkConnect() ||
                    (AppHelper.connection.type != ArbSQLClass.TypeSQL.MSSQL))
                return;
            // The downloads run in sequence, so an exception from one skips all later sets and is
            // logged as DB316.
            DataSync.downloadReportFiles(engine, "Bill");
            DataSync.downloadReportFiles(engine, "Bond");
            DataSync.downloadReportFiles(engine, "EntryBonds");
            DataSync.downloadReportFiles(engine, "ListMaterials");
            DataSync.downloadReportFiles(engine, "Migrate");
            DataSync.downloadReportFiles(engine, "MovementFund");
            DataSync.downloadReportFiles(engine, "Order");
            DataSync.downloadReportFiles(engine, "Pos");
            DataSync.downloadReportFiles(engine, "RemoteSystem");
            DataSync.downloadReportFiles(engine, "ReportGeneral");
            DataSync.downloadReportFiles(engine, "TransferOperation");
            DataSync.downloadReportFiles(engine, "Barcode");
            // Waits one second after the last download before finally dismisses the dialog.
            Thread.sleep(1000);
        } catch (Exception e) {
            ArbGlobal.addError("DB316", e);
        } finally {
            progressDialog.dismiss();
        }
    }
}
