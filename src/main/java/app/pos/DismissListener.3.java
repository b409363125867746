package app.pos;

import android.content.DialogInterface;

/**
 * Dismissing the dialog through this listener triggers no action.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
    }
}
