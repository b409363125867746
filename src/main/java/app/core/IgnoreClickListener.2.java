package app.core;

import android.content.DialogInterface;

/**
 * Dialog click handler that ignores the click.
 */
public final class IgnoreClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Intentionally empty
    }
}
