/*
 * Cancels the dialog whose button was pressed; it holds no state and ignores which button was
 * used.
 */
package app.pos;

/** Confirm dialog cancel: closes dialog. */
public final class CancelClickListener implements android.content.DialogInterface.OnClickListener
{
    public final void onClick(android.content.DialogInterface dialog, int which)
    {
        dialog.cancel();
    }


}
