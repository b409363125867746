/*
 * Shows the payment-method dialog for a bill and hands the chosen method back to the bill screen.
 * The constructor copies the bill context into fields, tags six buttons with method indexes, hides
 * the options its flags turn off, and shows the dialog. PaymentClickListener reads the tag, sends
 * the choice to the parent screen, picks one of three follow-up calls, then dismisses the dialog.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.app.accapp.SettingsActivity;

import android.view.View;
import android.widget.Button;

import app.core.ArabicAlignDialog;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class PaymentDialog {

    public ArabicAlignDialog dialog;

    public PosBillActivity parentForm;

    public View itemView;

    /**
     * Amount passed to the pay-first screen when cash is chosen.
     */
    public double amount;

    public boolean isInstallments;
    public boolean isDelivery;
    public boolean isEntry;
    /**
     * When true, any choice ends with closing the paid bill.
     */
    public boolean billPaid = false;
    public boolean isUser;


    public final class PaymentClickListener implements View.OnClickListener {

        public void onClick(View v) {

            try {

                int index = (Integer) v.getTag();

                // The parent is told the chosen index before any follow-up call.
                parentForm.onBillChanged(index);

                if (billPaid == true) {

                    parentForm.cloaseBillPaid(itemView);

                } else {

                    // Cash (index 0) with the calculator setting on opens the pay-first screen
                    // with the amount. Every other case calls onItemViewClick.
                    if ((SettingsActivity.isShowCalculatorAfterPrinting == true) &&
                            (index == 0)) {

                        parentForm.showPayFirst(amount, itemView, isInstallments, isEntry, isUser, isDelivery);

                    } else {

                        parentForm.onItemViewClick(itemView, isInstallments, isDelivery, isEntry, isUser, true);

                    }

                }

                // The dismiss runs only when no call above throws; otherwise the dialog stays
                // open.
                dialog.dismiss();

            } catch (Exception e) {
                ArbGlobal.addError("Acc639", e);
            }

        }
    }

    public PaymentDialog(PosBillActivity parent, double pAmount, View view, boolean is_installments, boolean entry, boolean user, boolean is_delivery, boolean futures, boolean returnBill, boolean giftCard, boolean paypal, boolean pBillPaid) {

        try {

            if ((dialog != null) && (dialog.isShowing())) {
                return;
            }

            billPaid = pBillPaid;

            parentForm = parent;
            itemView = view;
            isInstallments = is_installments;
            isDelivery = is_delivery;
            isEntry = entry;
            isUser = user;
            amount = pAmount;

            dialog = new ArabicAlignDialog(parent, R.layout.show_payment, R.string.payment);

            // Tags: cash 0, futures 1, bank 2, card 3, gift 4, paypal 5. Cash and bank are always
            // shown; the other rows hide when their flag is false, with returnBill controlling the
            // card row.
            Button button = dialog.findViewById(R.id.butCash);
            button.setTag(Integer.valueOf(0));
            button.setOnClickListener(new PaymentClickListener());

            button = (Button) dialog.findViewById(R.id.butBank);
            button.setTag(Integer.valueOf(2));
            button.setOnClickListener(new PaymentClickListener());

            button = (Button) dialog.findViewById(R.id.butFutures);
            button.setTag(Integer.valueOf(1));
            button.setOnClickListener(new PaymentClickListener());

            if (futures == false) {
                dialog.findViewById(R.id.layoutFutures).setVisibility(View.GONE);
            }

            button = (Button) dialog.findViewById(R.id.butCard);
            button.setTag(Integer.valueOf(3));
            button.setOnClickListener(new PaymentClickListener());

            if (returnBill == false) {
                dialog.findViewById(R.id.layoutCard).setVisibility(View.GONE);
            }

            button = (Button) dialog.findViewById(R.id.butGift);
            button.setTag(Integer.valueOf(4));
            button.setOnClickListener(new PaymentClickListener());

            if (giftCard == false) {
                dialog.findViewById(R.id.layoutGift).setVisibility(View.GONE);
            }

            button = (Button) dialog.findViewById(R.id.butPaypal);
            button.setTag(Integer.valueOf(5));
            button.setOnClickListener(new PaymentClickListener());

            if (paypal == false) {
                dialog.findViewById(R.id.layoutPaypal).setVisibility(View.GONE);
            }

            dialog.setOnDismissListener(new DismissListener());
            // Touching outside the dialog does not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } catch (Exception e) {
            ArbGlobal.addError("Acc545", e);
        }

    }

}
