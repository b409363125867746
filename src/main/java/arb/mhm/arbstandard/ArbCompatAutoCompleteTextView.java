/*
 * Subclasses AutoCompleteTextView without adding behaviour; each constructor hands its arguments
 * unchanged to the framework widget.
 */
package arb.mhm.arbstandard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Base of ArbAutoCompleteTextViewBut.
 */
public class ArbCompatAutoCompleteTextView extends AutoCompleteTextView {

    public ArbCompatAutoCompleteTextView(Context context) {
        super(context);
    }

    public ArbCompatAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The defStyle form passes a style attribute through, so a subclass can supply its own default
     * style.
     */
    public ArbCompatAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
