/*
 * Calls quit on the RecordEditActivity given at construction whenever the dialog reports a click,
 * whatever button index it passes.
 */
package app.core;

import acc.db.arbdatabase.RecordEditActivity;

import android.content.DialogInterface;

public final class QuitDialogListener implements DialogInterface.OnClickListener {

    public final RecordEditActivity activity;

    public QuitDialogListener(RecordEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        activity.quit();
    }

}
