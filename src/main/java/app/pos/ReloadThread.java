package app.pos;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

import acc.app.accapp.SettingsActivity;

import app.core.SettingsStore;

public final class ReloadThread extends Thread {
    public final SettingsActivity activity;
    public final ProgressDialog progress;

    public ReloadThread(SettingsActivity activity, ProgressDialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1);
            // The language index and display-name option as stored before this save (the screen
            // has already changed the fields), so SyncFinishRunnable can compare the old values
            // with the saved ones.
            final int index = SettingsStore.getInt("indexLangUser", SettingsStore.indexLangDB);
            final boolean flag = SettingsStore.getBool("isUseLatinName", SettingsStore.isUseLatinName);
            activity.onSettingsSaved();
            activity.saveSettings();
            activity.runOnUiThread(new SyncFinishRunnable(activity, index, flag));
        } catch (Exception e) {
            ArbGlobal.addError("Acc526", e);
        } finally {
            // The finishing runnable is only posted above, so it may run before or after the
            // progress dialog closes.
            progress.cancel();
        }
    }
}
