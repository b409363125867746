package acc.app.acclib;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

import app.core.EventSpinner;

/**
 * Spinner of a plain list of names (agents, types). Each entry's name is also its key, so
 * getGUID returns the picked name and selectGUID picks an entry by name.
 */
public class GeneralSpinner extends EventSpinner {
    public GeneralSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(BaseActivity activity, String[] names) {
        bindNames(activity, names);
    }

    public final boolean selectGUID(String guid) { return selectByGuid(guid); }
}
