/*
 * Dialog click listener that makes the stored RecordEditActivity run saveInBackground(false,
 * false, null, true), whichever button was pressed.
 */
package app.core;

import android.content.DialogInterface;

import acc.db.arbdatabase.RecordEditActivity;

public final class DialogCloseListener implements DialogInterface.OnClickListener {
    public final RecordEditActivity host;

    public DialogCloseListener(RecordEditActivity recordEditActivity) {
        this.host = recordEditActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.host.saveInBackground(false, false, null, true);
    }
}
