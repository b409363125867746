/*
 * Dialog button listener with an empty handler, for buttons whose only effect is the dialog's own
 * dismissal.
 */
package acc.db.arbdatabase;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int id) {
    }
}
