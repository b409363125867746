/*
 * Dismiss listener that deliberately does nothing when a dialog closes.
 */
package app.pos;

import android.content.DialogInterface;

public final class DismissHandler implements DialogInterface.OnDismissListener {
	@Override
	public void onDismiss(DialogInterface dialog) {
	}
}
