package acc.app.acclib;

import android.content.Context;
import android.util.AttributeSet;

import app.core.TimeEditText;

/**
 * Time field of the settings screens: app.core.TimeEditText under the name the layouts use.
 */
public class TimeEdit extends TimeEditText {
    public TimeEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
