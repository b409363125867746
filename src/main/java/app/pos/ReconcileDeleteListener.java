/*
 * Dialog click handler that deletes the BalanceReconciliation row whose GUID belongs to the owner
 * adapter's selected row, then reloads the owner's activity. It does not check which, so it acts
 * for whatever button it is attached to.
 */
package app.pos;

import android.content.DialogInterface;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class ReconcileDeleteListener implements DialogInterface.OnClickListener {
    public final BalanceReconciliationAdapter owner;

    public ReconcileDeleteListener(BalanceReconciliationAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BalanceReconciliationAdapter bra = this.owner;
        try {
            String sql = " delete from BalanceReconciliation where GUID = '" +
                    bra.rows[bra.selectedIndex].guid + "'";
            AppHelper.database().execSQL(sql);
            bra.activity.reload();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc810", ex);
        }
    }
}
