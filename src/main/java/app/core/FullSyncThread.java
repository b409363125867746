package app.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import acc.db.arbdatabase.BaseActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbSQLClient;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Runs a sync on a background thread, pulling tables from the sync connection in a fixed order. If
 * any table fails and restartOnError is set, it asks the user on the UI thread. The progress
 * dialog is dismissed on every exit path.
 */
public final class FullSyncThread extends Thread {
    private final BaseActivity database;
    private final SyncManager engine;
    private final boolean fastSync;
    private final boolean restartOnError;
    private final ProgressDialog progressDialog;

    public FullSyncThread(SyncManager engine, boolean fastSync, BaseActivity database,
                          boolean restartOnError, ProgressDialog progressDialog) {
        this.engine = engine;
        this.fastSync = fastSync;
        this.database = database;
        this.restartOnError = restartOnError;
        this.progressDialog = progressDialog;
    }

    public final void run() {
        // This is a local copy because the fast flag may be downgraded to a full sync below, while
        // the field stays final.
        var isFast = fastSync;
        try {
            AppHelper.init();
            // These early returns still run the finally block, so the progress dialog is dismissed
            // and no restart prompt is shown.
            if (AppHelper.getSyncConnection() == null) {
                AppHelper.showMessage(R.string.mes_must_restart_program);
                return;
            }
            if (!AppHelper.getSyncConnection().checkConnect()) return;
            // The flag is set before any table is pulled. The finally block resets it only when
            // appType is 2, so other app types leave it true.
            ArbSQLClient.isBigSync = true;
            // If preparation fails, the thread stops quietly: no error prompt, and only the
            // finally block runs.
            if (!engine.prepareSync(database)) return;
            var result = true;
            // When table sync is skipped, result stays true, so the restart prompt can never
            // appear.
            if (!AppHelper.skipTableSync) {
                // A fast sync falls back to a full one when the master user changed or a full sync
                // is forced. Both checks only apply when restartOnError is set.
                if (isFast && restartOnError && !SyncManager.isSameMasterUser(engine))
                    isFast = false;
                if (restartOnError && AppHelper.forceFullSync) isFast = false;

                // Most tables below receive isFast && restartOnError, so without restartOnError
                // every table is pulled in full.
                AppHelper.showMessage(((isFast && restartOnError) ?
                        R.string.sync_fast : R.string.mes_sync_all));

                ArbGlobal.addMes("******isFast: " + isFast);

                // Offline customers and offline data are handled before any table is pulled, and
                // only while the fiscal year is not locked. A missing setting reads as "false",
                // which counts as unlocked.
                if (SettingsStore.isAppOffline &&
                        !ArbConvert.StrToBool(SettingsStore.readSetting(AppHelper.getSyncConnection(),
                                "isLockFiscalYear", "false", "00000000-0000-0000-0000-000000000000"))) {
                    SyncManager.syncOfflineCustomers(engine);
                    SyncManager.syncOffline(engine);
                }

                // This is assigned rather than combined because Options is the first table and
                // result still holds its initial true.
                result = SyncManager.syncTableOptions(engine,
                        "Options", (isFast && restartOnError),
                        true, false, false).success;

                // Groups _______________________________________________________________________
                var tableSync = SyncManager.syncTableSimple(engine,
                        "Groups", (isFast && restartOnError));
                // A failure clears result but never stops the run, so later tables are still
                // pulled. Example: Groups fails, Parts succeeds, and result ends false.
                if (!tableSync.success) result = false;
                // Child tables are pulled only when the parent returned rows, and they are always
                // pulled in full (fast flag false).
                if (tableSync.rowCount > 0) {
                    tableSync = SyncManager.syncTableOptions(engine, "GroupItems",
                            false, false, false, false);
                    if (!tableSync.success) result = false;
                }
                // Parts _______________________________________________________________________
                tableSync = SyncManager.syncTableSimple(engine,
                        "Parts", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                if (tableSync.rowCount > 0) {
                    tableSync = SyncManager.syncTableOptions(engine, "PartItems",
                            false, false, false, false);
                    if (!tableSync.success) result = false;
                }
                // Materials ____________________________________________________________________
                tableSync = SyncManager.syncTableSimple(engine,
                        "Materials", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                if (tableSync.rowCount > 0) {
                    if (!SyncManager.syncTableOptions(engine, "PriceBranch",
                            false, false, false, false).success) result = false;
                    if (!SyncManager.syncTableOptions(engine, "BarcodeMat",
                            false, false, false, false).success) result = false;
                    if (!SyncManager.syncTableOptions(engine, "AssembleMaterial",
                            false, false, false, false).success) result = false;
                }

                // tableSync still holds the Materials result here, because the branch above does
                // not reassign it. These two tables take isFast alone, not isFast &&
                // restartOnError.
                if (SettingsStore.useStores) {
                    if (tableSync.rowCount > 0)
                        if (!SyncManager.syncTableOptions(engine, "StoresInventory",
                                isFast,
                                false, false, true).success) result = false;
                    if (tableSync.rowCount > 0)
                        if (!SyncManager.syncTableOptions(engine, "StoresPos",
                                isFast,
                                false, false, true).success) result = false;
                }

                tableSync = SyncManager.syncTableSimple(engine, "Notes", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "NotesCancel", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Prices", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Currency", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableOptions(engine, "CurrencyBulletin",
                        (isFast && restartOnError),
                        false, false, false);
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Showrooms", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Tables", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Printers", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Hosts", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Stores", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Cost", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                if (tableSync.rowCount > 0) {
                    tableSync = SyncManager.syncTableOptions(engine, "CostItems",
                            false, false, false, false);
                    if (!tableSync.success) result = false;
                }
                tableSync = SyncManager.syncTableSimple(engine, "Taxes", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Employees", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Accounts", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                if (tableSync.rowCount > 0) {
                    tableSync = SyncManager.syncTableOptions(engine, "AccountItems",
                            false, false, false, false);
                    if (!tableSync.success) result = false;
                }
                tableSync = SyncManager.syncTableSimple(engine, "Addy", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Customers", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Patients", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "Branchs", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "BillsPatterns", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "BondsPatterns", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "PosPatterns", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "PosBondsPatterns", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "TransferPatterns", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "AssemblePatterns", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                tableSync = SyncManager.syncTableSimple(engine, "OffersForm", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                if (tableSync.rowCount > 0) {
                    tableSync = SyncManager.syncTableSimple(engine, "OffersFormItems", false);
                    if (!tableSync.success) result = false;
                    tableSync = SyncManager.syncTableSimple(engine, "OffersFormWithout", false);
                    if (!tableSync.success) result = false;
                    tableSync = SyncManager.syncTableSimple(engine, "OffersFormSource", false);
                    if (!tableSync.success) result = false;
                }

                tableSync = SyncManager.syncTableSimple(engine, "Users", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                // This call does not reassign tableSync, so the UserAcc check below still sees the
                // Users row count.
                if (SettingsStore.isAppOffline && tableSync.rowCount > 0) {
                    if (!SyncManager.syncTableOptions(engine, "UserPower",
                            (isFast && restartOnError),
                            false, true, false).success) result = false;
                }
                if (tableSync.rowCount > 0) {
                    tableSync = SyncManager.syncTableOptions(engine, "UserAcc",
                            (isFast && restartOnError),
                            true, false, false);
                    if (!tableSync.success) result = false;
                }

                tableSync = SyncManager.syncTableSimple(engine, "Property", (isFast && restartOnError));
                if (!tableSync.success) result = false;
                if (tableSync.rowCount > 0) {
                    tableSync = SyncManager.syncTableOptions(engine, "PropertyItems",
                            false, false, false, false);
                    if (!tableSync.success) result = false;
                }

                tableSync = SyncManager.syncTableOptions(engine, "Translation", (isFast && restartOnError),
                        false, false, false);
                if (!tableSync.success) result = false;

                // Fav is pulled only in offline mode and only for app types 1, 11 and 12.
                if (SettingsStore.isAppOffline &&
                        (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 ||
                                PosAppHelper.appType == 11)) {
                    tableSync = SyncManager.syncTableOptions(engine, "Fav",
                            (isFast && restartOnError),
                            true, false, false);
                    if (!tableSync.success) result = false;
                }
                // ____________________________________________________________________________
                SyncManager.writeInitialVersionInfo(engine, database, AppHelper.getVersionInfo());
            }

            // The prompt appears only when a failure occurred and the caller asked for restart
            // handling. The dialog is built inside runOnUiThread because Android views must be
            // created on the UI thread.
            if (!result && restartOnError) {
                database.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AppHelper.showMessage(R.string.meg_sync_error_restart);
                            AlertDialog.Builder builder = new AlertDialog.Builder(database);
                            builder.setMessage(AppHelper.getLang(R.string.meg_sync_error_restart));
                            // The dialog cannot be cancelled, so the user must choose one of the
                            // two buttons.
                            builder.setCancelable(false);
                            builder.setPositiveButton(AppHelper.getLang(R.string.acc_ok), new SyncErrorOkListener());
                            builder.setNeutralButton(AppHelper.getLang(R.string.acc_cancel), new SyncErrorCancelListener());
                            builder.create().show();
                            // onSyncFailed is called right after the dialog is shown, without
                            // waiting for the user's choice.
                            engine.onSyncFailed();
                        } catch (Exception ex) {
                            ArbGlobal.addError("DB400", ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // An exception here is only logged. No restart prompt is shown, even with
            // restartOnError set.
            ArbGlobal.addError("DB273", ex);
        } finally {
            if (PosAppHelper.appType == 2) {
                ArbSQLClient.isBigSync = false;
                ArbGlobal.addMes("isBigSync: False");
            }
            // Dismissal is wrapped in its own try so that a failure here is logged and does not
            // escape the thread.
            try {
                progressDialog.dismiss();
            } catch (Exception exdlg) {
                ArbGlobal.addError("DB336", exdlg);
            }
        }
    }
}
