/*
 * Dialog button listener that ignores which button was pressed and calls restartApp on the
 * activity held in AppHelper.activity.
 */
package app.core;

import android.content.DialogInterface;

public final class RestartClickListener implements DialogInterface.OnClickListener {
    public RestartClickListener() {
    }

    @Override
    public final void onClick(DialogInterface it, int id) {
        AppHelper.activity.restartApp();
    }
}
