/*
 * Runs syncTarget.checkActivation(database, false) on its own thread and logs any exception as
 * DB055. It clears syncTarget.needsRefresh in finally, so the flag resets whether the check
 * succeeded or threw.
 */
package app.core;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbstandard.ArbGlobal;

public final class SyncRunnerThread extends Thread {
    private final BaseActivity database;
    private final ActivationManager syncTarget;

    public SyncRunnerThread(ActivationManager syncTarget, BaseActivity database) {
        this.syncTarget = syncTarget;
        this.database = database;
    }

    @Override
    public final void run() {
        try {
            syncTarget.checkActivation(database, false);
        } catch (Exception ex2) {
            ArbGlobal.addError("DB055", ex2);
        } finally {
            syncTarget.needsRefresh = false;
        }
    }
}
