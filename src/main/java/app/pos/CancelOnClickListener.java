/*
 * Dialog button listener that cancels the dialog it belongs to.
 */
package app.pos;

import android.content.DialogInterface;

public final class CancelOnClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
}
