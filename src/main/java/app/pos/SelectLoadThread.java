/*
 * Background timing test for TestActivity. When the database is ready, it reads the GUID of Pos
 * number 1, repeats the same read 200 times, reads it once more, and logs start, result and end
 * messages to the activity.
 */
package app.pos;

import acc.app.accapp.TestActivity;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class SelectLoadThread extends Thread {
    public final TestActivity activity;

    public SelectLoadThread(TestActivity value) {
        this.activity = value;
    }

    @Override
    public void run() {
        this.activity.addMes("loadSelect:Start");
        try {
            if (AppHelper.isReady(this.activity)) {
                this.activity.addMes("loadSelect:01");
                this.activity.addMes(AppHelper.database().getValueGuid("Pos", "GUID", "Number = 1"));
                // The results of the loop are dropped; only the reads before and after it are
                // logged, bracketing the 200 repeated reads.
                for (int i = 0; i < 200; i++) {
                    AppHelper.database().getValueGuid("Pos", "GUID", "Number = 1");
                }
                this.activity.addMes(AppHelper.database().getValueGuid("Pos", "GUID", "Number = 1"));
            } else {
                this.activity.addMes("loadSelect:00");
            }
        } catch (Exception ex) {
            this.activity.addMes(ex.getMessage());
        } finally {
            this.activity.addMes("loadSelect:END");
            this.activity.addMes(ArbGlobal.messageMain);
            // The global message buffer is appended to the log and then cleared, even after an
            // error.
            ArbGlobal.messageMain = "";
        }
    }
}
