package acc.app.acclib;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

import app.core.EventSpinner;
import app.pos.OptionLabels;

/**
 * Spinner of a bill's pay types. getNumber is the pay type: 0 cash, 1 futures (the customer's
 * account), 2 bank, 3 credit card, 4 gift card, 5 PayPal, named as in OptionLabels.paymentMethods.
 */
public class PaymentSpinner extends EventSpinner {
    public PaymentSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cash, futures and bank are always offered; card, gift and PayPal only when their flag is
     * set (the bill pattern has an account for them).
     */
    public void setupPayments(BaseActivity activity, boolean card, boolean gift, boolean paypal) {
        boolean[] offered = {true, true, true, card, gift, paypal};
        int count = 0;
        for (boolean b : offered)
            if (b) count++;
        int[] values = new int[count];
        int[] labels = new int[count];
        int i = 0;
        for (int type = 0; type < offered.length; type++) {
            if (offered[type]) {
                values[i] = type;
                labels[i] = OptionLabels.paymentMethods[type];
                i++;
            }
        }
        bindAdapter(activity, values, null, labels, null, null);
    }
}
