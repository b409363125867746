/*
 * Reads an account balance on a worker thread and writes it into the TextView passed in, not into
 * a field of the activity. The field named currency is passed as the second getBalance argument,
 * with false as the third. The result is posted to the activity's UI thread, where balanceView
 * gets the localized current balance label, a colon and the amount formatted by
 * PosAppHelper.formatAmountWithSettings, then is made visible and centered. Lookup failures log
 * Acc857 and leave the view unchanged; UI failures log Acc856.
 */
package app.pos;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import app.core.AccountTree;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class BalanceTextLoader extends Thread {
    public final BillEditActivity2 activity;
    public final String accountCode;
    public final String currency;
    public final TextView balanceView;

    public BalanceTextLoader(BillEditActivity2 billEditActivity2, String str, String str2, TextView textView) {
        super();
        this.activity = billEditActivity2;
        this.accountCode = str;
        this.currency = str2;
        this.balanceView = textView;
    }

    @Override
    public final void run() {
        try {
            final double balance = AccountTree.getBalance(accountCode, currency, false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        BillEditActivity2 billEditActivity2 = activity;
                        balanceView.setText(billEditActivity2.getLang(R.string.current_balance) + ": " + PosAppHelper.formatAmountWithSettings(balance, true));
                        balanceView.setVisibility(View.VISIBLE);
                        balanceView.setGravity(Gravity.CENTER);
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc856", e);
                    }
                }
            });
        } catch (Exception e2) {
            ArbGlobal.addError("Acc857", e2);
        }
    }
}
