/*
 * Shows a dialog where the user picks the order type for a point-of-sale bill, then continues the
 * print or pay flow on the PosBillActivity that opened it. The constructor saves the amount,
 * anchor and print flags and tags each button with its type value. TypeButtonListener sends the
 * tapped value to parent.onStateChanged and then resumes the flow with the saved flags.
 */
package app.pos;

import android.view.View;
import android.widget.Button;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import acc.app.accapp.PosBillActivity;
import acc.app.accapp.SettingsActivity;
import app.core.ArabicAlignDialog;

public final class BillTypeDialog {
	public PosBillActivity parent;
	public double amount;
	public View anchor;
	public int billType;
	public ArabicAlignDialog dialog;
	public boolean withReceipt;
	public boolean withDiscount;
	public boolean withPrice;
	public boolean withTax;
	
	public BillTypeDialog(PosBillActivity parent, double amount, View anchor, boolean withReceipt, boolean withPrice, boolean withTax, boolean withDiscount, int billType)
	{
		try
		{
			if (dialog != null && dialog.isShowing())
				return;
			
			this.billType = billType;
			this.parent = parent;
			this.anchor = anchor;
			this.withReceipt = withReceipt;
			this.withDiscount = withDiscount;
			this.withPrice = withPrice;
			this.withTax = withTax;
			this.amount = amount;
			
		    dialog = new ArabicAlignDialog(parent, R.layout.show_typebill, R.string.type_bill);
		    
		    Button button = (Button)dialog.findViewById(R.id.butInternal);
		    // The tags 0, 1 and 3 are the values passed to onStateChanged. No button carries 2.
		    button.setTag(0);
		    button.setOnClickListener(new TypeButtonListener());
		    button = (Button) dialog.findViewById(R.id.butExternal);
		    button.setTag(1);
		    button.setOnClickListener(new TypeButtonListener());
		    button = (Button) dialog.findViewById(R.id.butDelivery);
		    button.setTag(3);
		    button.setOnClickListener(new TypeButtonListener());
			
			dialog.setOnDismissListener(new DismissHandler());
			// Stops a tap outside from closing the dialog without a choice.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch(Exception e) {
			ArbGlobal.addError("Acc545", e);
		}
	}
	
	public final class TypeButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Reads back the Integer tag set in the constructor.
				int billType = (int)v.getTag();
				parent.onStateChanged(billType);
				
				// The test uses the billType given to the constructor, not the tapped value.
				// Payment comes first only when the setting is on and that constructor value is 0.
				if (SettingsActivity.isShowCalculatorAfterPrinting && BillTypeDialog.this.billType == 0)
					parent.showPayFirst(amount, anchor, withReceipt, withPrice, withTax, withDiscount);
				else
					parent.onItemViewClick(anchor, withReceipt, withDiscount, withPrice, withTax, true);
				
				// Dismissal comes after the parent calls, so if they throw, the dialog stays open.
				dialog.dismiss();
			} catch (Exception e) {
				ArbGlobal.addError("Acc639", e);
			}
		}
	}
}
