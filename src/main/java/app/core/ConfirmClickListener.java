/*
 * Holds an activity, a value and dontAskUserCode, and on any dialog button passes all three to
 * AppHelper.applyChoice; which button was pressed is ignored.
 */
package app.core;

import acc.db.arbdatabase.BaseActivity;

public final class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {

    public final BaseActivity activity;
    public final String value;
    public final int dontAskUserCode;

    public ConfirmClickListener(BaseActivity activity, String value, int dontAskUserCode) {
        this.activity = activity;
        this.value = value;
        this.dontAskUserCode = dontAskUserCode;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        AppHelper.applyChoice(activity, value, dontAskUserCode);
    }
}
