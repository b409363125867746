/*
 * Shows a keypad dialog for entering what a customer pays on a POS bill, either as cash alone or
 * split between cash and bank. Every key writes into the active edit, and the remaining amount is
 * recomputed as cash plus bank minus total. OK, and a long press on OK, go through saveAndClose.
 * It first fills an empty active amount, and on a later press it validates and writes the amounts
 * back to the activity. It then calls onItemViewClick with the stored options and dismisses. The
 * inner listener classes share the dialog's fields, mostly bankFocused and the four edits.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.db.arbdatabase.ArbDBEditTotal;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class CalculatorDialog2 {
    public ArabicAlignDialog dialog;
    public ArbDBEditTotal cashEdit, bankEdit, totalEdit, remainingEdit;
    public PosBillActivity activity;
    public View anchor;
    /**
     * These flags are only stored and forwarded unchanged to onItemViewClick; note that the
     * constructor receives them in the order optOne, optThree, optFour, optTwo, so callers must
     * match that order.
     */
    public boolean optionOne, optionTwo, optionThree, optionFour, splitPayment;
    /**
     * Selects which edit receives keypad input, but it only has effect when splitPayment is true;
     * starting false makes cash the first active edit.
     */
    public boolean bankFocused = false;

    public CalculatorDialog2(PosBillActivity act, double cashAmount, View anchorView,
                      boolean optOne, boolean optThree, boolean optFour,
                      boolean optTwo, boolean split, double initialBank) {
        try {
            if (dialog != null && dialog.isShowing())
                return;

            activity = act;
            anchor = anchorView;
            optionOne = optOne;
            optionTwo = optTwo;
            optionThree = optThree;
            optionFour = optFour;
            splitPayment = split;

            dialog = new ArabicAlignDialog(act, R.layout.calculator_dialog, R.string.calculator);

            cashEdit = dialog.findViewById(R.id.editCash);
            bankEdit = dialog.findViewById(R.id.editBank);
            totalEdit = dialog.findViewById(R.id.editTotal);
            remainingEdit = dialog.findViewById(R.id.editRemaining);

            // The total covers both parts, e.g. cashAmount 40 and initialBank 10 give a total of
            // 50 with bank prefilled as 10.
            totalEdit.setPrice(cashAmount + initialBank);
            bankEdit.setPrice(initialBank);

            // Hiding the bank field does not remove it from the arithmetic: updateRemaining and
            // saveAndClose still read bankEdit, so initialBank still counts.
            if (!split) {
                bankEdit.setVisibility(View.GONE);
                dialog.findViewById(R.id.textBank).setVisibility(View.GONE);
            }

            // Dollar buttons
            ImageView imgDollar1 = dialog.findViewById(R.id.imageDollar1);
            // Denomination tags are Integers that DollarListener unboxes and adds, unlike the
            // String tags of the digit keys, which DigitListener appends as text.
            imgDollar1.setTag(1);
            imgDollar1.setOnClickListener(new DollarListener());

            ImageView imgDollar2 = dialog.findViewById(R.id.imageDollar2);
            imgDollar2.setTag(2);
            imgDollar2.setOnClickListener(new DollarListener());

            ImageView imgDollar5 = dialog.findViewById(R.id.imageDollar5);
            imgDollar5.setTag(5);
            imgDollar5.setOnClickListener(new DollarListener());

            ImageView imgDollar10 = dialog.findViewById(R.id.imageDollar10);
            imgDollar10.setTag(10);
            imgDollar10.setOnClickListener(new DollarListener());

            ImageView imgDollar20 = dialog.findViewById(R.id.imageDollar20);
            imgDollar20.setTag(20);
            imgDollar20.setOnClickListener(new DollarListener());

            ImageView imgDollar50 = dialog.findViewById(R.id.imageDollar50);
            imgDollar50.setTag(50);
            imgDollar50.setOnClickListener(new DollarListener());

            // Number buttons
            Button button0 = dialog.findViewById(R.id.butNumber0);
            button0.setTag("0");
            button0.setOnClickListener(new DigitListener());

            Button button1 = dialog.findViewById(R.id.butNumber1);
            button1.setTag("1");
            button1.setOnClickListener(new DigitListener());

            Button button2 = dialog.findViewById(R.id.butNumber2);
            button2.setTag("2");
            button2.setOnClickListener(new DigitListener());

            Button button3 = dialog.findViewById(R.id.butNumber3);
            button3.setTag("3");
            button3.setOnClickListener(new DigitListener());

            Button button4 = dialog.findViewById(R.id.butNumber4);
            button4.setTag("4");
            button4.setOnClickListener(new DigitListener());

            Button button5 = dialog.findViewById(R.id.butNumber5);
            button5.setTag("5");
            button5.setOnClickListener(new DigitListener());

            Button button6 = dialog.findViewById(R.id.butNumber6);
            button6.setTag("6");
            button6.setOnClickListener(new DigitListener());

            Button button7 = dialog.findViewById(R.id.butNumber7);
            button7.setTag("7");
            button7.setOnClickListener(new DigitListener());

            Button button8 = dialog.findViewById(R.id.butNumber8);
            button8.setTag("8");
            button8.setOnClickListener(new DigitListener());

            Button button9 = dialog.findViewById(R.id.butNumber9);
            button9.setTag("9");
            button9.setOnClickListener(new DigitListener());

            Button button00 = dialog.findViewById(R.id.butNumber00);
            button00.setTag("00");
            button00.setOnClickListener(new DigitListener());

            Button buttonDecimal = dialog.findViewById(R.id.butComma);
            buttonDecimal.setTag(".");
            buttonDecimal.setOnClickListener(new DigitListener());

            Button buttonClear = dialog.findViewById(R.id.butClear);
            // Clear empties only the active edit; the other amount is kept.
            buttonClear.setOnClickListener(new ClearListener());

            Button buttonOK = dialog.findViewById(R.id.butOK);
            buttonOK.setOnClickListener(new OkListener());
            // Fill with the total and confirm on long press
            buttonOK.setOnLongClickListener(new FillTotalListener());

            Button buttonDelete = dialog.findViewById(R.id.butDeleteNum);
            buttonDelete.setOnClickListener(new BackspaceListener());

            // Tag edits and set up click listeners
            if (split) {
                // Tags 0 and 1 tell EditSelectListener which edit was tapped; only tag 1 selects
                // bank.
                cashEdit.setTag(0);
                bankEdit.setTag(1);
                cashEdit.setOnClickListener(new EditSelectListener());
                bankEdit.setOnClickListener(new EditSelectListener());

                // With bankFocused still false this marks cash as active.
                highlightActive();
            }

            dialog.setOnDismissListener(new DismissListener());
            // Touching outside does not close the dialog, so it only ends through saveAndClose or
            // an explicit dismiss.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc545", ex);
        }
    }

    /**
     * Returns bank only in split mode with bankFocused set; otherwise cash, so in a non-split
     * dialog all input lands in cash.
     */
    public static ArbDBEditTotal activeEdit(CalculatorDialog2 calculator) {
        return (calculator.splitPayment && calculator.bankFocused) ? calculator.bankEdit : calculator.cashEdit;
    }

    /**
     * The active edit gets 0xFFFFA07A and the other 0xFFDCDCDC; nothing changes when payment is
     * not split.
     */
    public final void highlightActive() {
        if (!splitPayment)
            return;
        if (bankFocused) {
            cashEdit.setBackgroundColor(0xFFDCDCDC);
            bankEdit.setBackgroundColor(0xFFFFA07A);
        } else {
            cashEdit.setBackgroundColor(0xFFFFA07A);
            bankEdit.setBackgroundColor(0xFFDCDCDC);
        }
    }

    /**
     * A positive result is change due and a negative one a shortfall, e.g. total 50, cash 60 and
     * bank 0 give 10.
     */
    public final void updateRemaining() {
        try {
            double total = totalEdit.getDouble();
            double cash = cashEdit.getDouble();
            double bank = bankEdit.getDouble();
            double remaining = (cash + bank) - total;
            remainingEdit.setPrice(remaining);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc641", ex);
        }
    }

    /**
     * Works in two stages. If the active amount is zero, it is set to the total minus the other
     * amount and the method returns without closing, so the first OK fills and a second OK
     * confirms. For example, total 50, bank 20 and cash 0 set cash to 30 and remaining to 0.
     */
    public static void saveAndClose(CalculatorDialog2 calculator) {
        try {
            double cash = calculator.cashEdit.getDouble();
            double bank = calculator.bankEdit.getDouble();

            if (calculator.splitPayment && calculator.bankFocused) {
                if (bank == 0) {
                    // Auto-fill bank with remaining
                    double total = calculator.totalEdit.getDouble();
                    calculator.bankEdit.setPrice(total - cash);
                    calculator.updateRemaining();
                    return;
                }
            } else {
                if (cash == 0) {
                    double total = calculator.totalEdit.getDouble();
                    calculator.cashEdit.setPrice(total - bank);
                    calculator.updateRemaining();
                    return;
                }
            }

            // Any negative amount or shortfall shows a message and keeps the dialog open for
            // correction.
            if ((cash < 0) || (bank < 0 || calculator.remainingEdit.getDouble() < 0)) {
                AppHelper.showMessage(R.string.mes_input_value_incorrect);
            } else {
                PosBillActivity activity = calculator.activity;
                // Only cash goes to paidAmount; the bank amount is pushed to firstBankEdit only in
                // split mode when it is non-zero.
                activity.paidAmount = cash;
                if (calculator.splitPayment && bank != 0)
                    activity.firstBankEdit.setPrice(bank);
                // Control returns to the activity with the option flags in field order before the
                // dialog closes.
                calculator.activity.onItemViewClick(calculator.anchor, calculator.optionOne, calculator.optionTwo,
                        calculator.optionThree, calculator.optionFour, true);
                calculator.dialog.dismiss();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc638", ex);
        }
    }

    public final class DigitListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                String str = (String) v.getTag();
                String od = activeEdit(CalculatorDialog2.this).getStr();

                // A second decimal point is ignored.
                if (str.equals(".") && od.indexOf(".") >= 0)
                    return;
                // A lone "0" is replaced rather than extended, so "0" then "5" gives "5". An empty
                // edit or "0" followed by "00" gives "0", and "12" followed by "00" gives "1200".
                // A "." on an empty edit becomes "0.".
                if (!od.equals("0"))
                    str = od + str;
                if (str.equals("00"))
                    str = "0";
                if (str.equals("."))
                    str = "0.";
                activeEdit(CalculatorDialog2.this).setText(str);
                updateRemaining();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc639", ex);
            }
        }
    }

    public final class DollarListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // Denominations are added to the current amount rather than replacing it, e.g.
                // 12.5 plus the 20 key gives 32.5, reformatted with the app's amount settings.
                int dollarValue = (Integer) v.getTag();
                double current = activeEdit(CalculatorDialog2.this).getDouble();
                double result = current + dollarValue;
                activeEdit(CalculatorDialog2.this).setText(PosAppHelper.formatAmountWithSettings(result, false));
                updateRemaining();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc639", ex);
            }
        }
    }

    public final class EditSelectListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                int index = (Integer) v.getTag();
                // Any tag other than 1 moves focus back to cash.
                bankFocused = (index == 1);
                highlightActive();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc639", ex);
            }
        }
    }

    public final class ClearListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                activeEdit(CalculatorDialog2.this).setText("");
                updateRemaining();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc642", ex);
            }
        }
    }

    public final class OkListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            saveAndClose(CalculatorDialog2.this);
        }
    }

    public final class BackspaceListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // Drops the last character, and a single character becomes empty; an empty edit
                // stays empty.
                String str = activeEdit(CalculatorDialog2.this).getStr();
                if (str.length() == 1)
                    str = "";
                else if (str.length() > 1)
                    str = str.substring(0, str.length() - 1);
                activeEdit(CalculatorDialog2.this).setText(str);
                updateRemaining();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc640", ex);
            }
        }
    }

    public final class FillTotalListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View v) {
            try {
                // Copies the total's text into the active edit and saves at once, e.g. total 50
                // with cash active and bank 0 leaves remaining 0, which passes validation and
                // closes the dialog.
                activeEdit(CalculatorDialog2.this).setText(totalEdit.getStr());
                updateRemaining();
                saveAndClose(CalculatorDialog2.this);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc641", ex);
            }
            // Returning true consumes the long press, so the ordinary OK click does not also fire.
            return true;
        }
    }
}
