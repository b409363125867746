/*
 * Dialog button listener that does nothing, so its button only closes the dialog.
 */
package app.core;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(
      DialogInterface ignored1, int ignored2) {
    // Do nothing
  }
}
