/*
 * Background thread that builds a BalanceReconciliationAdapter for a ReconciliationBalance screen
 * and then posts a step that attaches it to the list view on the UI thread. The adapter is stored
 * on the balance before the post, so the posted step reads it there. The progress dialog is
 * cancelled in finally, so it closes on success or failure, possibly before the posted setAdapter
 * has run.
 */
package app.pos;

import acc.app.accapp.ReconciliationBalance;

import android.app.ProgressDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class ReconciliationLoader extends Thread {
    public final ReconciliationBalance balance;
    public final String dateFrom;
    public final String dateTo;
    public final ProgressDialog progressDialog;

    public ReconciliationLoader(ReconciliationBalance balance, String dateFrom, String dateTo, ProgressDialog progressDialog) {
        this.balance = balance;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.progressDialog = progressDialog;
    }

    public final void run() {
        try {
            this.balance.adapter = new BalanceReconciliationAdapter(this.balance, this.balance.listView, this.dateFrom);
            this.balance.runOnUiThread(new Runnable() {
                public final void run() {
                    try {
                        ReconciliationLoader.this.balance.listView.setAdapter(ReconciliationLoader.this.balance.adapter);
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc805", e);
                    }

                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc346", e);
        } finally {
            this.progressDialog.cancel();
        }

    }
}
