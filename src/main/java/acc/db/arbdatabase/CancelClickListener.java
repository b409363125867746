/*
 * Dialog button listener whose click cancels the dialog that delivered it.
 */
package acc.db.arbdatabase;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
