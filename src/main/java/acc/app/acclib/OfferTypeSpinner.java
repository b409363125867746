package acc.app.acclib;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

import app.core.EventSpinner;

/**
 * Spinner of the offer types (OptionLabels.offerTypes: grants, discounts); the index is the
 * offer's Type.
 */
public class OfferTypeSpinner extends EventSpinner {
    public OfferTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * labels are string resources; values null numbers the entries 0, 1, ...
     */
    public void setup(BaseActivity activity, int[] values, int[] labels) {
        bindAdapter(activity, values, null, labels, null, null);
    }
}
