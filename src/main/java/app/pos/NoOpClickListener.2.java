package app.pos;

import android.content.DialogInterface;

/**
 * Dialog button handler that does nothing. The dialog simply closes on its own.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
