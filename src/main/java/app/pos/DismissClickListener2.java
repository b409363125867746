/*
 * Dialog click listener that does nothing when a button is clicked.
 */
package app.pos;

import android.content.DialogInterface;

public final class DismissClickListener2 implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
    }
}
