/*
 * Dialog button handler that cancels its dialog on click; DatabaseListAdapter uses it for the
 * Cancel button of the delete confirmation.
 */
package app.core;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
