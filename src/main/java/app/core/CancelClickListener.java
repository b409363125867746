/*
 * Dialog button handler that cancels the dialog it belongs to when clicked.
 */
package app.core;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
