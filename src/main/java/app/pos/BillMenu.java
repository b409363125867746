/*
 * Builds the bill screen's popup menu and sends each choice back to the Bills screen it was opened
 * from. The public flags are read in startMenu to decide which rows appear, so callers set them
 * before showing the menu. showFor stores the Bills instance that clickMenu and setSizeTextView
 * call into; if it is not set, those calls fail on null.
 */
package app.pos;

import acc.app.accapp.Bills;

import android.view.View;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbMenu;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;

public final class BillMenu extends ArbMenu {
	public boolean showCostPrices = false;
	public boolean isPosted = false;
	public boolean canGenerateEntry = false;
	public Bills bills;

	@Override public void startMenu() {
		menu = AppHelper.getLangByKey("menu");
		addRow(4, AppHelper.getLangText(R.string.copy_form));
		
		if (isPosted == false)
			addRow(1, AppHelper.getLangText(R.string.post_bill));
		if (canGenerateEntry)
			addRow(5, AppHelper.getLangText(R.string.generate_entry));
		// The cost row needs both the user's permission and the caller's showCostPrices flag.
		if (PosAppHelper.canView("show_cost_prices_materials") && showCostPrices)
			addRow(3, AppHelper.getLangText(R.string.the_cost_of_bill));
		
		addRow(2, AppHelper.getLangText(R.string.close));
	}
	
	@Override public void clickMenu(int id) {
		try {
			if (id == 3) {
				// A bill with no detail lines has nothing to cost, so a message replaces the
				// background summary.
				if (bills.getDetailsCount() == 0)
					bills.showMes(R.string.meg_no_details);
				else {
					bills.showWaitDialog(null, R.string.loading_please_wait, false);
					new ProfitSummaryThread(bills).start();
				}
			} else if (id == 2)
				bills.finish();
			else if (id == 1)
				bills.postBill(null);
			else if (id == 5)
				bills.generateEntry(null);
			else if (id == 4)
				bills.copyForm();
		} catch (Exception e) {
			// Any failure in a Bills action is logged under this code and not rethrown, so the
			// menu click never throws.
			ArbGlobal.addError("Acc1083", e);
		}
	}
	
	@Override public void setSizeTextView(TextView view) {
		AppHelper.setTextSize(bills, view);
	}
	
	public void showFor(Bills parent, View anchor) {
		this.bills = parent;
		super.execute(bills, anchor);
	}
}
