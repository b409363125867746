package app.core;

import android.content.DialogInterface;

/**
 * Does nothing on click, so a dialog button can exist without extra action.
 */
public final class EmptyClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
