/*
 * Handles taps on a PosItemsAdapter list. A tap on a row other than the selected one makes it the
 * selection and refreshes the totals, while editing depends on the adapter's editable flag and its
 * canEdit check.
 */
package app.pos;

import android.view.View;
import android.widget.AdapterView;

public final class ItemSelectListener implements AdapterView.OnItemClickListener
{
	public final PosItemsAdapter owner;

	public ItemSelectListener(PosItemsAdapter owner)
	{
		this.owner = owner;
	}

	@Override public void onItemClick(final AdapterView<?> parent, final View row, int pos, long id)
    {
		int lastSelection = owner.selectedIndex;
		
       	if (lastSelection != pos) {
       		owner.selectedIndex = pos;
			owner.refreshTotals();
       	}
       	else {
       		// a second tap on the selected row starts editing it
       		if (owner.editable && owner.canEdit(lastSelection)) {
       			owner.showEditDialog();
       		}
       	}
    }	
}
