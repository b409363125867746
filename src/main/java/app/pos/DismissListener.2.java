package app.pos;

import android.content.DialogInterface;

/**
 * Does nothing on dismiss. Registering it has the same effect as registering no listener.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
