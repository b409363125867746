/*
 * Resets the PosMenu groups image to the but_groups drawable when run, logging any exception under
 * an error code instead of throwing.
 */
package app.pos;

import acc.app.accapp.PosMenu;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class GroupsIconUpdater implements Runnable {
    public final PosMenu posMenu;

    public GroupsIconUpdater(PosMenu posMenu) {
        this.posMenu = posMenu;
    }

    public void run() {
        try {
            posMenu.groupsImage.setImageResource(R.drawable.but_groups);
        } catch (Exception e) {
            ArbGlobal.addError("Acc868", e);
        }
    }
}
