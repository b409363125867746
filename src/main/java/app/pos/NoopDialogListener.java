/*
 * Dialog button listener that does nothing when clicked, leaving dismissal to the dialog.
 */
package app.pos;

import android.content.DialogInterface;

public final class NoopDialogListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialog, int which) { }
}
