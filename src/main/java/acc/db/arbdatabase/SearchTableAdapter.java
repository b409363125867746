/*
 * Defines the base adapter for search results and the two callbacks it forwards to.
 * notifyItemChosen passes a chosen item to itemChosenListener, while onItemAction drives a map
 * table through actionCallback, which must be a MapTableListener2 even though its declared
 * interface is empty.
 */
package acc.db.arbdatabase;

import acc.app.accapp.MapTable;

import android.app.Dialog;

import app.core.GuidItem;
import app.pos.MapTableListener2;

import arb.mhm.arbstandard.ArbBaseAdapter;
import arb.mhm.arbstandard.ArbGlobal;

public class SearchTableAdapter extends ArbBaseAdapter {

    public interface ItemChosenListener {
        void onItemChosen(GuidItem item);
    }

    public interface ActionCallback {    }

    /**
     * Row total that SearchTableActivity.loadResults returns.
     */
    public int count = 0;
    public Dialog dialog;
    public GuidItem items[];
    public ItemChosenListener itemChosenListener;
    public ActionCallback actionCallback;

    public final void onItemAction(GuidItem item) {
        if (actionCallback != null) {
            // The cast sits outside the try, so only errors from clearing or selecting are logged
            // as Acc464.
            MapTableListener2 listener = (MapTableListener2) actionCallback;
            try {
                // the all-zero GUID takes the clearing path instead of selecting a row
                if (item.guid.equals("00000000-0000-0000-0000-000000000000")) {
                    listener.table.clearSelection();
                } else {
                    MapTable.selectItem(listener.table, item.guid, item.name);
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc464", e);
            }
        }
    }

    public final void notifyItemChosen(GuidItem item) {
        if (itemChosenListener != null) {
            itemChosenListener.onItemChosen(item);
        }
    }
}
