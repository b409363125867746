/*
 * Runnable that quits a record editor at once when the server SQL check fails; otherwise a
 * recyclable editor with pending changes syncs them instead of quitting, with dataChanged cleared
 * first so a repeated run does not sync twice. Errors are logged as DB031.
 */
package app.core;

import acc.db.arbdatabase.RecordEditActivity;

import arb.mhm.arbstandard.ArbGlobal;

final public class SafeQuitTask implements Runnable {

    public final RecordEditActivity db;

    public SafeQuitTask(RecordEditActivity activity) {
        super();
        this.db = activity;
    }

    @Override
    final public void run() {
        try {
            if (!SettingsStore.isServerSQLReady()) {
                db.quit();
                return;
            }
            if (db.dataChanged && db.recyclable) {
                db.dataChanged = false;
                db.syncChanges();
            } else {
                db.quit();
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB031", e);
        }
    }
}
