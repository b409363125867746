/*
 * Click handler for BondDetailsAdapter rows. It stores the clicked position as selectedIndex and
 * redraws at once on the calling thread. A click on the row that is already selected calls
 * showDetailsDialog instead, logging any failure.
 */
package app.pos;

import android.view.View;
import android.widget.AdapterView;

import arb.mhm.arbstandard.ArbGlobal;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final BondDetailsAdapter handler;

    public ListItemClickListener(BondDetailsAdapter handler) {
        this.handler = handler;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A first click selects the row, a second click on it opens the details
        if (this.handler.selectedIndex != position) {
            this.handler.selectedIndex = position;
            this.handler.notifyDataSetChanged();
        } else {
            try {
                this.handler.showDetailsDialog();
            } catch (Exception e) {
                ArbGlobal.addError("Acc535", e);
            }

        }
    }
}
