/*
 * Callback for a yes/no question about one row of an ItemsAdapter. It writes the saved quantities
 * into that row and refreshes the totals.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppActivity2;

public final class ItemUpdateListener implements AppActivity2.QuestionCallback {
	public final ItemsAdapter owner;
	public final int index;
	public final double quantity;
	public final double another1;
	public final double another2;
	public final double another3;
	
	public ItemUpdateListener(ItemsAdapter parent, int index, double value, double value1, double value2, double value3) {
		owner = parent;
		this.index = index;
		quantity = value;
		another1 = value1;
		another2 = value2;
		another3 = value3;
	}
	
	@Override
	public void onAnswer(boolean answer, int selectedItemId) {
		try {
			if (answer == false)
				return;
			// Ignores answers meant for another row.
			if (selectedItemId != index)
				return;
			owner.items[index].minQuantity = quantity;
			// Both results are scaled by another2. For example, another1 3 with another2 12 gives
			// maxQuantity 36, and another3 2 gives receivedQuantity 24.
			owner.items[index].maxQuantity = another1 * another2;
			owner.items[index].receivedQuantity = another3 * another2;
			owner.refreshTotals();
		} catch (Exception e) {
			ArbGlobal.addError("Acc1154", e);
		}
	}

}
