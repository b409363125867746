/*
 * Click handler for BalanceReconciliationAdapter rows. It updates the owner's selectedIndex and
 * posts a NotifyAdapterTask to the UI thread to redraw the list. Clicking the already-selected row
 * instead opens a confirmation dialog that cannot be cancelled by a back press or an outside
 * touch. OK runs a ReconcileDeleteListener for the owner, and Cancel runs a CancelOnClickListener.
 * Errors in either branch are logged.
 */
package app.pos;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ListItemClickHandler implements AdapterView.OnItemClickListener {
    public final BalanceReconciliationAdapter owner;

    public ListItemClickHandler(BalanceReconciliationAdapter owner) {
        this.owner = owner;
    }

    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
        // A first click selects the row, a second click on it asks to delete the record
        if (this.owner.selectedIndex != position) {
            this.owner.selectedIndex = position;

            try {
                this.owner.activity.runOnUiThread(new NotifyAdapterTask(this.owner));
            } catch (Exception e) {
                ArbGlobal.addError("Acc218", e);
            }

        } else {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
                builder.setMessage(this.owner.activity.getLang(R.string.meg_delete_record));
                builder.setCancelable(false);
                builder.setPositiveButton(this.owner.activity.getLang(R.string.acc_ok), new ReconcileDeleteListener(this.owner));
                builder.setNegativeButton(this.owner.activity.getLang(R.string.acc_cancel), new CancelOnClickListener());
                builder.create().show();
            } catch (Exception e) {
                ArbGlobal.addError("Acc809", e);
            }

        }
    }
}
