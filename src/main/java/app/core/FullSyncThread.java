/*
 * Runs a table-by-table download from the sync server on a background thread. It checks the sync
 * connection, opens the sync database through the engine, and then calls DataSync.syncTable for a
 * fixed sequence of tables. Child tables are pulled only when their parent call reports a count
 * above zero. Any failed table turns the overall result false, and when restartOnError is set that
 * brings up a non-cancelable dialog on the UI thread. The finally block dismisses the progress
 * dialog on every path, including early returns, and clears ArbSQLClient.isBigSync only for
 * appType 2.
 */
package app.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import acc.db.arbdatabase.BaseActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbSQLClient;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class FullSyncThread extends Thread {
    /**
     * The activity passed to openSyncDatabase and writeVersionInfo, and also used to post to the
     * UI thread and to own the error dialog.
     */
    private final BaseActivity database;
    private final DataSync engine;
    /**
     * The requested mode; run may downgrade its local copy to a full sync.
     */
    private final boolean fastSync;
    /**
     * Besides enabling the error dialog, this gates fast mode: most tables get isFast &&
     * restartOnError, so with this false they are synced with false.
     */
    private final boolean restartOnError;
    private final ProgressDialog progressDialog;

    public FullSyncThread(DataSync engine, boolean fastSync, BaseActivity database,
                          boolean restartOnError, ProgressDialog progressDialog) {
        this.engine = engine;
        this.fastSync = fastSync;
        this.database = database;
        this.restartOnError = restartOnError;
        this.progressDialog = progressDialog;
    }

    public final void run() {
        // Copied into a local variable because the checks below may turn it off, while the field
        // is final.
        var isFast = fastSync;
        try {
            AppHelper.init();
            // With no sync connection, the user is told to restart and nothing is synced; finally
            // still dismisses the dialog.
            if (AppHelper.getSyncConnection() == null) {
                AppHelper.showMessage(R.string.mes_must_restart_program);
                return;
            }
            // A failed connection check returns silently, before isBigSync is set.
            if (!AppHelper.getSyncConnection().checkConnect()) return;
            ArbSQLClient.isBigSync = true;
            if (!engine.openSyncDatabase(database)) return;
            // Starts true, and only the enabled checks below ever set it false, so one failed
            // table marks the whole run failed. When skipTableSync is set it stays true and no
            // dialog is shown.
            var result = true;
            if (!AppHelper.skipTableSync) {
                // Fast mode is dropped when DataSync.isSameMasterUser returns false for this
                // engine, but only when restartOnError is also set.
                if (isFast && restartOnError && !DataSync.isSameMasterUser(engine))
                    isFast = false;
                // forceFullSync overrides fast mode in the same restartOnError case.
                if (restartOnError && AppHelper.forceFullSync) isFast = false;

                // The message matches the flag most tables receive. Example: fastSync true and
                // restartOnError false keeps isFast true, yet the message says sync all and most
                // tables get false; only StoresInventory and StoresPos receive the raw isFast.
                AppHelper.showMessage(((isFast && restartOnError) ?
                        R.string.sync_fast : R.string.mes_sync_all));

                ArbGlobal.addMes("******isFast: " + isFast);

                // In offline mode, when the isLockFiscalYear setting (read as a string, defaulting
                // to "false") does not parse as true, syncOfflineCustomers and then syncOffline
                // run before any table is pulled.
                if (SettingsStore.isAppOffline &&
                        !ArbConvert.StrToBool(SettingsStore.readSetting(AppHelper.getSyncConnection(),
                                "isLockFiscalYear", "false", "00000000-0000-0000-0000-000000000000"))) {
                    DataSync.syncOfflineCustomers(engine);
                    DataSync.syncOffline(engine);
                }

                // Options is the first table, so its enabled value can be assigned directly
                // instead of only clearing result.
                result = DataSync.syncTable(engine,
                        "Options", (isFast && restartOnError),
                        true, false, false).enabled;

                // Groups _______________________________________________________________________
                var tableSync = DataSync.syncTable(engine,
                        "Groups", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                // GroupItems is pulled only when Groups returned rows, and always with fast mode
                // off. Parts, Cost, Accounts and Property follow the same parent and child
                // pattern.
                if (tableSync.count > 0) {
                    tableSync = DataSync.syncTable(engine, "GroupItems",
                            false, false, false, false);
                    if (!tableSync.enabled) result = false;
                }
                // Parts _______________________________________________________________________
                tableSync = DataSync.syncTable(engine,
                        "Parts", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                if (tableSync.count > 0) {
                    tableSync = DataSync.syncTable(engine, "PartItems",
                            false, false, false, false);
                    if (!tableSync.enabled) result = false;
                }
                // Materials ____________________________________________________________________
                tableSync = DataSync.syncTable(engine,
                        "Materials", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                if (tableSync.count > 0) {
                    // These three calls do not reassign tableSync, so it still holds the Materials
                    // result for the store checks below.
                    if (!DataSync.syncTable(engine, "PriceBranch",
                            false, false, false, false).enabled) result = false;
                    if (!DataSync.syncTable(engine, "BarcodeMat",
                            false, false, false, false).enabled) result = false;
                    if (!DataSync.syncTable(engine, "AssembleMaterial",
                            false, false, false, false).enabled) result = false;
                }

                // Both store tables depend on the Materials count and get the uncombined isFast,
                // so they can run fast even when restartOnError is false.
                if (SettingsStore.useStores) {
                    if (tableSync.count > 0)
                        if (!DataSync.syncTable(engine, "StoresInventory",
                                isFast,
                                false, false, true).enabled) result = false;
                    if (tableSync.count > 0)
                        if (!DataSync.syncTable(engine, "StoresPos",
                                isFast,
                                false, false, true).enabled) result = false;
                }

                // Independent tables are pulled one after another; each failure only clears result
                // and does not stop the sequence.
                tableSync = DataSync.syncTable(engine, "Notes", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "NotesCancel", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Prices", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Currency", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                // CurrencyBulletin uses the longer overload with three false flags, as Translation
                // does below.
                tableSync = DataSync.syncTable(engine, "CurrencyBulletin",
                        (isFast && restartOnError),
                        false, false, false);
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Showrooms", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Tables", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Printers", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Hosts", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Stores", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Cost", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                if (tableSync.count > 0) {
                    tableSync = DataSync.syncTable(engine, "CostItems",
                            false, false, false, false);
                    if (!tableSync.enabled) result = false;
                }
                tableSync = DataSync.syncTable(engine, "Taxes", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Employees", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Accounts", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                if (tableSync.count > 0) {
                    tableSync = DataSync.syncTable(engine, "AccountItems",
                            false, false, false, false);
                    if (!tableSync.enabled) result = false;
                }
                tableSync = DataSync.syncTable(engine, "Addy", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Customers", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Patients", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "Branchs", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "BillsPatterns", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "BondsPatterns", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "PosPatterns", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "PosBondsPatterns", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "TransferPatterns", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "AssemblePatterns", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                tableSync = DataSync.syncTable(engine, "OffersForm", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                // The three OffersForm child tables are pulled only when OffersForm returned rows,
                // each through the two-argument overload with false.
                if (tableSync.count > 0) {
                    tableSync = DataSync.syncTable(engine, "OffersFormItems", false);
                    if (!tableSync.enabled) result = false;
                    tableSync = DataSync.syncTable(engine, "OffersFormWithout", false);
                    if (!tableSync.enabled) result = false;
                    tableSync = DataSync.syncTable(engine, "OffersFormSource", false);
                    if (!tableSync.enabled) result = false;
                }

                tableSync = DataSync.syncTable(engine, "Users", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                // UserPower also requires offline mode. It does not reassign tableSync, so the
                // UserAcc check below still tests the Users count.
                if (SettingsStore.isAppOffline && tableSync.count > 0) {
                    if (!DataSync.syncTable(engine, "UserPower",
                            (isFast && restartOnError),
                            false, true, false).enabled) result = false;
                }
                if (tableSync.count > 0) {
                    tableSync = DataSync.syncTable(engine, "UserAcc",
                            (isFast && restartOnError),
                            true, false, false);
                    if (!tableSync.enabled) result = false;
                }

                tableSync = DataSync.syncTable(engine, "Property", (isFast && restartOnError));
                if (!tableSync.enabled) result = false;
                if (tableSync.count > 0) {
                    tableSync = DataSync.syncTable(engine, "PropertyItems",
                            false, false, false, false);
                    if (!tableSync.enabled) result = false;
                }

                tableSync = DataSync.syncTable(engine, "Translation", (isFast && restartOnError),
                        false, false, false);
                if (!tableSync.enabled) result = false;

                // Fav is pulled only in offline mode and only for appType 1, 11 or 12.
                if (SettingsStore.isAppOffline &&
                        (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 ||
                                PosAppHelper.appType == 11)) {
                    tableSync = DataSync.syncTable(engine, "Fav",
                            (isFast && restartOnError),
                            true, false, false);
                    if (!tableSync.enabled) result = false;
                }
                // ____________________________________________________________________________
                DataSync.writeVersionInfo(engine, database, AppHelper.offlineDb);
            }

            // Dialogs must be built on the UI thread, so the failure prompt is posted there with
            // runOnUiThread instead of being shown from this thread.
            if (!result && restartOnError) {
                database.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AppHelper.showMessage(R.string.meg_sync_error_restart);
                            AlertDialog.Builder builder = new AlertDialog.Builder(database);
                            builder.setMessage(AppHelper.getLang(R.string.meg_sync_error_restart));
                            // setCancelable(false) forces a choice between the two buttons.
                            builder.setCancelable(false);
                            builder.setPositiveButton(AppHelper.getLang(R.string.acc_ok), new RestartClickListener());
                            builder.setNeutralButton(AppHelper.getLang(R.string.acc_cancel), new EmptyClickListener());
                            builder.create().show();
                            // onSyncFailed is called after the dialog is shown; an exception in
                            // this block is logged as DB400 and does not reach the sync thread.
                            engine.onSyncFailed();
                        } catch (Exception ex) {
                            ArbGlobal.addError("DB400", ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // An exception here skips any remaining tables, writeVersionInfo and the failure
            // dialog.
            ArbGlobal.addError("DB273", ex);
        } finally {
            // For any other appType, isBigSync stays as this run left it.
            if (PosAppHelper.appType == 2) {
                ArbSQLClient.isBigSync = false;
                ArbGlobal.addMes("isBigSync: False");
            }
            try {
                // Dismissing has its own try, so a failure here is logged as DB336 instead of
                // escaping the thread.
                progressDialog.dismiss();
            } catch (Exception exdlg) {
                ArbGlobal.addError("DB336", exdlg);
            }
        }
    }
}
