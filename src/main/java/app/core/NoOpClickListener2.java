/*
 * Dialog click listener whose handler ignores the click and both arguments.
 */
package app.core;

import android.content.DialogInterface;

public final class NoOpClickListener2 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
