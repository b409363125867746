/*
 * UI-thread step posted by ConnectThread after a successful connect: it opens that thread's
 * activity class with its server list and logs any exception.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

public final class ShowActivityRunnable implements Runnable {

    public ShowActivityRunnable(ConnectThread connectThread) {
        this.owner = connectThread;
    }

    @Override
    public final void run() {
        try {
            this.owner.activity.showActivity(this.owner.activityClass, this.owner.servers);
        } catch (Exception e) {
            ArbGlobal.addError("DB351", e);
        }
    }

    public final ConnectThread owner;
}
