package app.core;

/**
 * No-operation click listener for dialog buttons that simply dismiss.
 */
public final class NoOpClickListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Left empty on purpose, because the dialog closes itself after the click.
     */
    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        // No action required for popup button
    }
}
