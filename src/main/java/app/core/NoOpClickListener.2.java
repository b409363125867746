package app.core;

/**
 * Dialog button that does nothing itself; the dialog still closes.
 */
public final class NoOpClickListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
    }
}
