/*
 * Runs one print job on a background thread. The constructor stores every argument, and run passes
 * them to PrintManager2.printDocument together with fixed values and the remote-print setting read
 * from SettingsActivity at run time.
 */
package app.pos;

import acc.app.accapp.PrintManager2;
import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import app.core.PreviewLabels;

import arb.mhm.arbstandard.ArbGlobal;

public final class BackupTaskThread extends Thread {
    public final PrintManager2 owner;
    public final boolean flag;
    public final boolean flagOne;
    public final PreviewLabels callback;
    public final String name;
    public final String guid;
    public final boolean flagTwo;
    public final BaseActivity database;

    /**
     * The constructor takes its arguments in a different order from the printDocument call: run
     * passes guid, flagTwo, name, flagOne, flag and callback in that order.
     */
    public BackupTaskThread(PrintManager2 owner, BaseActivity database, String guid, boolean flagTwo, String name,
                            boolean flagOne, boolean flag, PreviewLabels callback) {
        this.owner = owner;
        this.database = database;
        this.guid = guid;
        this.flagTwo = flagTwo;
        this.name = name;
        this.flagOne = flagOne;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The second argument is the stored BaseActivity held in the field named database. Any
            // exception from printing is logged with code Acc263, and the thread then ends.
            PrintManager2.printDocument(this.owner, this.database, this.guid,
                    "00000000-0000-0000-0000-000000000000", 8, this.flagTwo, this.name,
                    SettingsActivity.isPrintRemoteSystem, this.flagOne, this.flag, this.callback, 1);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc263", ex);
        }
    }
}
