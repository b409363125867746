/*
 * Dialog button handler that takes no action on click.
 */
package app.core;

import android.content.DialogInterface;

public final class IgnoreClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
