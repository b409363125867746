/*
 * Adds nothing to Spinner; its one constructor takes an AttributeSet, the form that layout
 * inflation calls.
 */
package arb.mhm.arbstandard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Base of the app's spinners (EventSpinner).
 */
public class ArbCompatSpinner extends Spinner {

    public ArbCompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
