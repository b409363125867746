/*
 * Decides which upgrade scripts the stored database needs and runs them after the user confirms in
 * a recovery dialog. showRecoveryDialog reads the stored version into dbVersion and then builds
 * the dialog on the UI thread. Its OK button hands this same instance to UpdateClickListener,
 * which starts UpdateThread, which calls runUpgrades. dbVersion is the state shared along that
 * path, so showRecoveryDialog must run first; otherwise the version stays 0, and
 * UpdateClickListener refuses to start the upgrade. Each stage applies a recovery script from the
 * old version. Off MSSQL it then runs a refresh script in a transaction, followed by repair
 * passes.
 */
package app.core;

import android.widget.Button;
import android.widget.RadioButton;

import acc.db.arbdatabase.BaseActivity;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Handles database version detection, recovery dialog display, and schema/data upgrades.
 */
public final class DatabaseUpdater {

    /**
     * Stored database version. It stays 0 until showRecoveryDialog reads it, and
     * UpdateClickListener and runUpgrades both read it.
     */
    public int dbVersion = 0;

    /**
     * Runs every stage whose threshold lies above dbVersion, oldest first, so an old database
     * passes through each stage in turn. For dbVersion 215000, the 2021 block runs, then
     * recovery_2022 if 215000 is below DATABASE_VERSION, then the 2022 refresh and repairs because
     * 215000 is below 2300302. Errors inside the blocks are caught, so the new version is stored
     * at the end even after a step logged an error.
     */
    public static void runUpgrades(DatabaseUpdater owner) {
        if (owner.dbVersion < 218234) {
            // updateFile starts from the old version and converts MSSQL syntax for SQLite. It runs
            // for every database type, unlike the refresh below.
            AppHelper.database().updateFile(R.raw.recovery_2021, owner.dbVersion,
                    ArbSQLClass.ConvertFile.MssqlToSqlite, false);
            ItemTotalCalculator itemTotalCalculator = new ItemTotalCalculator();
            // On MSSQL only the recovery script runs; the refresh script and the repair passes are
            // skipped.
            if (AppHelper.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                // The refresh script runs inside one transaction, so a failure rolls back all of
                // it instead of leaving it half applied.
                AppHelper.getDatabase().transactionBegin();
                try {
                    AppHelper.logStep("RepairDatabase00");
                    AppHelper.getDatabase().executeFile(R.raw.refresh_2021, ArbSQLClass.ConvertFile.None);
                    AppHelper.logStep("RepairDatabase03");
                    AppHelper.getDatabase().transactionSuccess();
                } catch (Exception ex) {
                    ArbGlobal.addError("DB228", ex);
                    AppHelper.getDatabase().transactionRollback();
                }

                // The repairs run after the transaction closes, whether it committed or rolled
                // back. The first exception here skips every repair after it.
                try {
                    // Inserts the default currency row only when its GUID is absent, so rerunning
                    // this stage adds no duplicate.
                    if (AppHelper.getDatabase().getCount("Currency",
                            "GUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'") == 0) { //US Dollar
                        AppHelper.getDatabase().execSQL("insert into Currency (Number, GUID, Code, Name, LatinName, " +
                                "PartName, PartLatinName, Notes, CurrencyVal, PartPrecision, " +
                                "IsDef, IsView, UserGUID, ModifiedDate) " +
                                " values (1, '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9', 'USD', 'US Dollar', 'US Dollar', " +
                                "'Cent', 'Cent', '', 1, 100, 1, 1, " +
                                "'8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2', '2015-10-06 16:21:02')  ");
                    }

                    AppHelper.logStep("RepairDatabase08");
                    AppHelper.mainActivity.uploadFileInfo();
                    AppHelper.logStep("RepairDatabase09");
                    // Sale totals run before POS totals. Each pass fills TotalFinal only for lines
                    // still at zero with a nonzero price, inside its own transaction.
                    itemTotalCalculator.updateSaleItemTotals();
                    AppHelper.logStep("RepairDatabase10");
                    itemTotalCalculator.updatePosItemTotals();
                } catch (Exception ex) {
                    ArbGlobal.addError("DB006", ex);
                }
            }
        }
        // Same pattern as the block above, with the 2022 scripts and a longer repair list; the
        // script's later blocks (2300500: Groups.IsViewWaiters) reach a newer database too.
        if (owner.dbVersion < MainActivity.DATABASE_VERSION)
            AppHelper.database().updateFile(R.raw.recovery_2022, owner.dbVersion,
                    ArbSQLClass.ConvertFile.MssqlToSqlite, false);
        if (owner.dbVersion < 2300302) {
            // This stage uses DbMaintenance instead of ItemTotalCalculator and adds quantity,
            // branch-default and offer passes after the totals.
            DbMaintenance dbMaintenance = new DbMaintenance();
            if (AppHelper.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                AppHelper.getDatabase().transactionBegin();
                try {
                    AppHelper.logStep("RepairDatabase00");
                    AppHelper.getDatabase().executeFile(R.raw.refresh_2022, ArbSQLClass.ConvertFile.None);
                    AppHelper.logStep("RepairDatabase03");
                    AppHelper.getDatabase().transactionSuccess();
                } catch (Exception ex) {
                    ArbGlobal.addError("DB441", ex);
                    AppHelper.getDatabase().transactionRollback();
                }

                try {
                    AppHelper.logStep("RepairDatabase06");
                    DbMaintenance.updateCurrencyValues();

                    AppHelper.logStep("RepairDatabase08");
                    AppHelper.mainActivity.uploadFileInfo();
                    AppHelper.logStep("RepairDatabase09");
                    dbMaintenance.updateBillItemTotals();
                    AppHelper.logStep("RepairDatabase10");
                    dbMaintenance.updatePosItemTotals();
                    AppHelper.logStep("RepairDatabase15");
                    dbMaintenance.updatePosQuantities();
                    dbMaintenance.updateBillQuantities();
                    dbMaintenance.migrateBranchDefaults();
                    dbMaintenance.fillMissingOffers();
                } catch (Exception ex) {
                    ArbGlobal.addError("DB482", ex);
                }
            }
        }

        //store the new version code
        SettingsStore.setIntForUser("VersionCode", MainActivity.DATABASE_VERSION,
                "00000000-0000-0000-0000-000000000000");
    }

    /**
     * Reads the version on the calling thread and builds the dialog on the UI thread. Errors on
     * either side are logged under the same code, and the dialog is not shown.
     */
    public final void showRecoveryDialog(final BaseActivity activity) {
        try {
            // Takes element 1 of the version info read for Options and keeps it both as dbVersion
            // and as the build version string.
            dbVersion = ArbConvert.StrToInt(SettingsStore.readVersionInfo(AppHelper.database(), "Options") [1]);
            AppHelper.setBuildVersion(Integer.toString(dbVersion));

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArabicAlignDialog builder = new ArabicAlignDialog(activity,
                                R.layout.arb_db_recovery_database,
                                arb.mhm.arbbarcode.R.string.arb_recovery_database);
                        RadioButton radio2017 = (RadioButton) builder.findViewById(R.id.radio2017);
                        RadioButton radio2018 = (RadioButton) builder.findViewById(R.id.radio2018);
                        RadioButton radio2019 = (RadioButton) builder.findViewById(R.id.radio2019);
                        RadioButton radio2020 = (RadioButton) builder.findViewById(R.id.radio2020);
                        RadioButton radio2021 = (RadioButton) builder.findViewById(R.id.radio2021);
                        RadioButton radio2022 = (RadioButton) builder.findViewById(R.id.radio2022);
                        // The year boxes are checked cumulatively as the version passes each
                        // threshold. For example, dbVersion 205000 checks 2017 through 2020 and
                        // leaves 2021 and 2022 unchecked; 2017 is always checked.
                        radio2017.setChecked(true);
                        radio2018.setChecked(dbVersion > 180000);
                        radio2019.setChecked(dbVersion > 190000);
                        radio2020.setChecked(dbVersion > 200000);
                        radio2021.setChecked(dbVersion > 210000);
                        radio2022.setChecked(dbVersion > 220000);

                        Button buttonOK = (Button) builder.findViewById(R.id.buttonOK);
                        // The listener receives this updater, so the upgrade reads the dbVersion
                        // set above.
                        buttonOK.setOnClickListener(new UpdateClickListener(DatabaseUpdater.this, activity, builder));
                        Button buttonCancel = (Button) builder.findViewById(R.id.buttonCancel);
                        buttonCancel.setOnClickListener(new DismissClickListener2(builder));

                        // On MSSQL the upgrade cannot be started from this dialog, though Cancel
                        // still works.
                        if (AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                            buttonOK.setEnabled(false);
                        }

                        // the upgrade is only allowed for these application types
                        switch (PosAppHelper.appType) {
                            // These cases fall through to break, so OK keeps whatever state the
                            // MSSQL check left; this switch only ever disables the button, never
                            // re-enables it.
                            case 1:
                            case 15:
                            case 12:
                            case 11:
                            case 14:
                                break;
                            default:
                                buttonOK.setEnabled(false);
                                break;
                        }

                        builder.show();
                    } catch (Exception ex) {
                        ArbGlobal.addError("DB331", ex);
                    }

                }
            });
        } catch (Exception ex) {
            ArbGlobal.addError("DB331", ex);
        }
    }
}
