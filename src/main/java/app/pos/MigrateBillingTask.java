/*
 * Runs billing.startMigration and then reloads the main activity's balance; an exception from
 * either call is logged under Acc599, and a failed migration skips the reload.
 */
package app.pos;

import acc.app.accapp.MigrateBilling;

import arb.mhm.arbstandard.ArbGlobal;

public final class MigrateBillingTask implements Runnable {
    public final MigrateBilling billing;

    public MigrateBillingTask(MigrateBilling billing0) {
        billing = billing0;
    }

    @Override
    public void run() {
        try {
            billing.startMigration();
            AppHolder.mainActivity.reloadBalance("migrateBilling2");
        } catch (Exception ex) {
            ArbGlobal.addError("Acc599", ex);
        }
    }
}
