/*
 * Thread that runs the billing migration only when canMigrate allows it. Whatever the outcome, its
 * finally block cancels the progress dialog and backs up the database if the backup checkbox is
 * checked. It then posts the view's re-enabling to the UI thread.
 */
package app.pos;

import acc.app.accapp.MigrateBilling;

import android.app.ProgressDialog;
import android.view.View;

import app.core.AppHelper;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

public final class MigrateBillingThread extends Thread {
    public final MigrateBilling billing;
    public final boolean flag;
    public final String path;
    public final ProgressDialog progress;
    public final View view;

    public MigrateBillingThread(MigrateBilling billing, boolean flag, String path, ProgressDialog progress, View view) {
        this.billing = billing;
        this.flag = flag;
        this.path = path;
        this.progress = progress;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            if (MigrateBilling.canMigrate(billing)) MigrateBilling.migrate(billing, flag, path);
            else {
                boolean isArabic = SettingsStore.isArabic;
            }
        }
        catch (Exception e) {ArbGlobal.addError("Acc346", e);}
        finally {
            progress.cancel();
            // Being in finally, the backup also runs when the migration was skipped or threw.
            if (billing.backupCheck.isChecked())AppHolder.dbManager.backupAutoTime(AppHelper.androidDb());
            // Android views must be changed on the UI thread, so re-enabling is posted there; a
            // null view is skipped.
            billing.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {if(view!=null)view.setEnabled(true);}catch (Exception e) {ArbGlobal.addError("Acc346", e);}
                }
            });
        }
    }
}
