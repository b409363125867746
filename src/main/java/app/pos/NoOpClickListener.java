/*
 * A dialog button listener whose click handler does nothing at all.
 */
package app.pos;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override public void onClick(DialogInterface dialog, int which) {
    }
}
