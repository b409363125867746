/*
 * Unit spinner listener for MaterialsAdapter that rewrites the quantity field when a unit is
 * picked. It reads the item at the owner's selectedPosition, so that index must be valid. If the
 * spinner position equals the item's unit id, the quantity is shown unchanged; otherwise it is
 * converted. Nothing happens while owner.unitAdapter is null.
 */
package app.pos;

import acc.app.accapp.MaterialsAdapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final MaterialsAdapter owner;

    public ItemSelectedListener(MaterialsAdapter owner) {
        this.owner = owner;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (this.owner.unitAdapter != null) {
                double qty = this.owner.items[this.owner.selectedPosition].qty;
                if (this.owner.items[this.owner.selectedPosition].unityId == position) {
                    this.owner.qtyEdit.setText(PosAppHelper.formatPriceWithFlag(qty, false));
                } else {
                    // Convert the quantity from the item's unit to the selected unit
                    qty = qty * this.owner.unitAdapter.getUnitPrice(this.owner.items[this.owner.selectedPosition].unityId) / this.owner.unitAdapter.getUnitPrice(position);
                    this.owner.qtyEdit.setText(PosAppHelper.formatPriceWithFlag(qty, false));
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc461", e);
        }

    }

    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
