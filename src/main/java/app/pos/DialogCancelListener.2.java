package app.pos;

import android.content.DialogInterface;

/**
 * Cancels the dialog; used as the Cancel button of the delete confirmation.
 */
public final class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
