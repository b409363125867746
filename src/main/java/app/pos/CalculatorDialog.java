/*
 * A numeric keypad dialog collects the amount paid on a PosBillActivity bill. The constructor
 * builds the dialog, connects each key, and shows it. Digit, "00" and decimal keys all share
 * DigitClickListener, which appends the button's tag to amountEdit. Clear empties the field and
 * backspace drops one character. Both a tap and a long press on OK go through submit, which writes
 * the amount to owner.paidAmount, prints the bill and closes the dialog.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.db.arbdatabase.ArbDBEditTotal;

import android.view.View;
import android.widget.Button;

import app.core.ArabicAlignDialog;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class CalculatorDialog
{
	public PosBillActivity owner;
	public View view;
	public ArabicAlignDialog dialog;
	public ArbDBEditTotal amountEdit;
	
	public CalculatorDialog(PosBillActivity owner)
    {
	try {
		if (dialog != null) {
		   if (dialog.isShowing()) return; 
		}
		this.owner = owner;
		view = null;
	    dialog = new ArabicAlignDialog(owner, R.layout.numbers_dialog, R.string.calculator);
	          
	    amountEdit = dialog.findViewById(R.id.editAmont);
	
	    Button b = dialog.findViewById(R.id.butNumber0);
	    // The tag holds the text this key adds, so one listener class serves every digit key.
	    b.setTag("0");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber1);
	    b.setTag("1");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber2);
	    b.setTag("2");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber3);
	    b.setTag("3");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber4);
	    b.setTag("4");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber5);
	    b.setTag("5");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber6);
	    b.setTag("6");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber7);
	    b.setTag("7");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber8);
	    b.setTag("8");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber9);
	    b.setTag("9");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butNumber00);
	    b.setTag("00");
	    b.setOnClickListener(new DigitClickListener());
	
	    b = dialog.findViewById(R.id.butComma);
	    // The comma key adds "." whatever the locale, and amountEdit.getDouble later reads it back
	    // as a number.
	    b.setTag(".");
	    b.setOnClickListener(new DigitClickListener());
	    
	    b = dialog.findViewById(R.id.butClear);
	    b.setOnClickListener(new ClearClickListener());
	    	    	
	    b = dialog.findViewById(R.id.butOK);
	    b.setOnClickListener(new OkClickListener());
	    b.setOnLongClickListener(new LongOkClickListener());
	    
	    b = dialog.findViewById(R.id.butDeleteNum);
	    b.setOnClickListener(new BackspaceClickListener());	    
	    
	    dialog.setOnDismissListener(new DismissListener());
	    // Only OK, or the dialog's own dismissal paths, close it; touches outside the dialog are
	    // ignored.
	    dialog.setCanceledOnTouchOutside(false);
	    
	    dialog.show();
      }
      catch (Exception ex)
      {
    	  ArbGlobal.addError("Acc545", ex);
      }
    }
	
	public static void submit(CalculatorDialog cal)
	{
		try
		{
			// Dismissing comes last, so if reading the amount or printing throws, the dialog stays
			// open with the amount still entered. The bill is printed with the view field, which
			// the constructor sets to null.
			cal.owner.paidAmount = cal.amountEdit.getDouble();
  	        cal.owner.printingBill(cal.view);
  	        cal.dialog.dismiss();
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("Acc638", ex);
		}
	}
	
	public final class DigitClickListener implements View.OnClickListener
	{
		@Override public void onClick(View view)
		{
		    try {  			  			
		        String key = (String)view.getTag();	     
		        
		        String value = amountEdit.getStr();
		        // only one decimal point is allowed
		        if (key.equals(".")) {
		        	if (value.indexOf(".") >= 0) return;
		        }
		        // A lone "0" is replaced rather than extended, so with "0" on screen, pressing 5
		        // gives "5", but "12" followed by 00 gives "1200".
		        if (!value.equals("0")) {
		        	value += key;
		        }
		        else {
			        value = key;
		        }
		        
		        // Starting from "0" or an empty field, 00 would give "00", which is reduced to a
		        // single "0".
		        if (value.equals("00")) {
		        	value = "0";
		        }
		        // A decimal point typed first gets a leading zero: from an empty field or from
		        // "0", pressing "." shows "0.".
		        if (value.equals(".")) {
		        	value = "0.";
		        }
		        
				amountEdit.setText(value);
		    } catch (Exception ex) {
		    	ArbGlobal.addError("Acc639", ex);
		    }            
		}
	}
	
	public final class ClearClickListener implements View.OnClickListener
	{
		@Override public void onClick(View view)
		{
		    try {  
		        amountEdit.setText("");	
		    } catch (Exception ex) {
		    	ArbGlobal.addError("Acc642", ex);
		    }        	
		}
	}
	
	public final class OkClickListener implements View.OnClickListener
	{
		@Override public void onClick(View view)
		{
			// Tapping and long-pressing OK behave the same, because both go through submit.
			CalculatorDialog.submit(CalculatorDialog.this);
		}
	}
	
	public final class LongOkClickListener implements View.OnLongClickListener
	{
		@Override public boolean onLongClick(View view)
		{
		    try
		    {
		    	CalculatorDialog.submit(CalculatorDialog.this);
		    }
		    catch (Exception ex)
		    {
		    	ArbGlobal.addError("Acc641", ex);
		    }
			// Returning true marks the long press as consumed, so a normal click does not also
			// fire and submit does not run twice.
			return true;
		}
	}
	
	public final class BackspaceClickListener implements View.OnClickListener
	{
		@Override public void onClick(View view)
		{
		    try
		    {
		        String value = amountEdit.getStr();

	            // For example, "7" becomes empty, "12.5" becomes "12.", and an empty field stays
	            // empty.
	            if (value.length() == 1) {
	            	value = "";
                }
		        else if (value.length() > 1) {
		            value = value.substring(0, value.length() - 1);
		        }		        
		        amountEdit.setText(value);
		    }
		    catch (Exception ex)
		    {
		    	ArbGlobal.addError("Acc640", ex);
		    }
		}
	}
}
