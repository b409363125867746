/*
 * Dialog button handler that, for any button pressed, asks the main activity to close everything.
 */
package app.core;

public final class CloseAllClickListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        AppHelper.mainActivity.closeAll();
    }
}
