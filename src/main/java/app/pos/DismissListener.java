package app.pos;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {

    public void onDismiss(DialogInterface dialog) {

        // nothing to do when the dialog closes

    }

}
