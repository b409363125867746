/*
 * Dialog button click listener whose onClick ignores its dialog and button index.
 */
package app.core;

import android.content.DialogInterface;

public final class EmptyClickListener2 implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
