/*
 * Loads one record on a background thread by passing label to loadRecordByGuid, with change
 * tracking paused, then refreshes the buttons and calls resetChangedAfterDelay. runAll is always
 * true as constructed, so both guarded branches always run. The finally block turns tracking back
 * on and closes the wait dialog when showWait is set, even after an error. The error is logged
 * with the step trail it reached, for example '00-01-02' when loading failed.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

import acc.db.arbdatabase.RecordEditActivity;

/**
 * Loads a record on a background thread for the record editing workflow.
 */
public final class DbStepThread extends Thread {
    public final RecordEditActivity database;
    public final String label;
    public final boolean runAll;
    public final boolean showWait;

    public DbStepThread(RecordEditActivity database, String label, boolean showWait) {
        this.database = database;
        this.label = label;
        this.runAll = true;
        this.showWait = showWait;
    }

    @Override
    public void run() {
        String step = null;
        try {
            step = "00-01";
            database.trackChanges = false;

            step += "-02";
            database.loadRecordByGuid(label);

            step += "-03";
            if (runAll) {
                step += "-04";
                database.refreshButtons();

                step += "-05";
                database.resetChangedAfterDelay();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB310_" + database.tableName, ex, step);
        } finally {
            database.trackChanges = true;

            if (runAll) {
                database.resetChangedAfterDelay();
            }

            if (showWait) {
                database.closeDialogWait(null);
            }
        }
    }
}
