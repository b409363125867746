/*
 * Dismiss listener that does nothing when the dialog closes.
 */
package app.pos;

import android.content.DialogInterface;

public final class DismissNoOpListener implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
