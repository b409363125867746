package app.core;

import android.content.DialogInterface;

/**
 * Dialog click handler that does nothing; the click has no effect of its own.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Intentionally empty
    }
}
