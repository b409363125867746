package arb.mhm.arbstandard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Base of the app's text fields (ClearableEditText and its subclasses).
 */
public class ArbCompatEditText extends EditText {

    public ArbCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
