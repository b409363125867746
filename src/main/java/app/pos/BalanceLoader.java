/*
 * Reads an account balance off the UI thread and shows it on the bill screen. run calls
 * AccountTree.getBalance with accountCode, fromDate and false, then posts a Runnable to the
 * activity's UI thread, where view changes must happen. That Runnable writes the localized current
 * balance label, a colon and the amount formatted by PosAppHelper.formatAmountWithSettings into
 * balanceText, makes it visible and centers it. A failure in the lookup logs Acc857 and leaves the
 * text untouched; a failure in the UI step logs Acc856.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import android.view.Gravity;
import android.view.View;
import app.core.AccountTree;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class BalanceLoader extends Thread {
    public final PosBillActivity activity;
    public final String accountCode;
    public final String fromDate;

    public BalanceLoader(PosBillActivity posBillActivity, String str, String str2) {
        super();
        this.activity = posBillActivity;
        this.accountCode = str;
        this.fromDate = str2;
    }

    @Override
    public final void run() {
        try {
            final double balance = AccountTree.getBalance(accountCode, fromDate, false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        PosBillActivity posBillActivity = activity;
                        posBillActivity.balanceText.setText(posBillActivity.getLang(R.string.current_balance) + ": " + PosAppHelper.formatAmountWithSettings(balance, true));
                        activity.balanceText.setVisibility(View.VISIBLE);
                        activity.balanceText.setGravity(Gravity.CENTER);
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
