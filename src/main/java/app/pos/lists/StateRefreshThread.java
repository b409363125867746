/*
 * Thread that recolours a TablesView from its open bills, skipping the work when the view's host
 * is no longer active and logging any error as Acc231.
 */
package app.pos.lists;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class StateRefreshThread extends Thread {
    public final TablesView view;
    public final String guids;

    public StateRefreshThread(TablesView view, String guids) {
        this.view = view;
        this.guids = guids;
    }

    @Override
    public void run() {
        try {
            if (AppHelper.isActive(view.host)) {
                view.refreshStates(guids);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc231", e);
        }
    }
}
