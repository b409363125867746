/*
 * Thread that switches the isFavMain setting off, both in the in-memory SettingsStore field and in
 * stored settings through setBool, logging any failure.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.SettingsStore;

public final class FavoriteResetThread extends Thread {

    public FavoriteResetThread() {
    }

    @Override
    public void run() {
        try {
            if(acc.app.accapp.SettingsActivity.isActiveCallLog) {

            }

            SettingsStore.isFavMain = false;
            SettingsStore.setBool("isFavMain", false);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1002", e);
        }

    }

}
