/*
 * Computes an account balance for a date range on a worker thread, then writes it, formatted and
 * prefixed, into a label on the UI thread. All inputs are fixed at construction, so one instance
 * serves one range and one label, and the caller starts it with start().
 */
package app.pos;

import acc.db.arbdatabase.BaseActivity;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core.AccountTree;
import arb.mhm.arbstandard.ArbGlobal;

// =========================================================
// AmountLoader
// Background thread that fetches an amount and displays
// the result in a label.
// =========================================================
public final class AmountLoader extends Thread {

    public final BaseActivity activity;
    public final String         startDate;
    public final String         endDate;
    public final TextView       label;
    public final String         prefix;

    public AmountLoader(BaseActivity activity,
                 String       startDate, String endDate,
                 TextView     label,     String prefix) {
        this.activity  = activity;
        this.startDate = startDate;
        this.endDate   = endDate;
        this.label     = label;
        this.prefix    = prefix;
    }

    // -------------------------------------------------------
    // run()
    // Executes on a background thread.
    // Fetches the amount, then updates the label on the UI thread.
    // -------------------------------------------------------
    @Override
    public final void run() {
        try {
            // getBalance runs here, off the UI thread, with its third argument passed as false;
            // the result is final so the anonymous Runnable can capture it.
            final double balance = AccountTree.getBalance(startDate, endDate, false);
            // Views may only be changed on the UI thread, so the update is posted through the
            // activity; if getBalance throws, nothing is posted and the label stays as it was.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        label.setText(prefix + ": " + PosAppHelper.formatAmountWithSettings(balance, true));
                        label.setVisibility(View.VISIBLE);
                        label.setGravity(Gravity.CENTER);
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc856", ex);
                    }
                }
            });
        } catch (Exception ex) {
            ArbGlobal.addError("Acc857", ex);
        }
    }
}
