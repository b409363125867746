/*
 * Click handler that asks the shared activity to refresh the server and only then closes the
 * dialog it was given.
 */
package app.pos;

import android.view.View;

import app.core.ArabicAlignDialog;

public final class RefreshClickListener implements View.OnClickListener {
    public final ArabicAlignDialog dialog;

    public RefreshClickListener(ArabicAlignDialog dialog) {
        this.dialog = dialog;
    }

    @Override public void onClick(View v) {
        AppHolder.activity.refreshServer();
        dialog.dismiss();
    }
}
