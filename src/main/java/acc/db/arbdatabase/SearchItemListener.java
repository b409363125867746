/*
 * Forwards an item chosen in a search adapter to its owning search screen as id and GUID, then
 * closes that screen's dialog.
 */
package acc.db.arbdatabase;

import app.core.GuidItem;

public final class SearchItemListener implements SearchTableAdapter.ItemChosenListener {
    public final SearchTableActivity owner;

    public SearchItemListener(SearchTableActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemChosen(GuidItem item) {
        owner.onItemSelected2(item.id, item.guid);
        owner.dialog.dismiss();
    }
}
