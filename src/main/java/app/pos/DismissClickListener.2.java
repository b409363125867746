package app.pos;

import android.view.View;

import app.core.ArabicAlignDialog;

/**
 * Dismisses the held dialog on any click.
 */
public final class DismissClickListener implements View.OnClickListener {
    public final ArabicAlignDialog dialog;

    public DismissClickListener(ArabicAlignDialog dialog) {
        this.dialog = dialog;
    }

    @Override public void onClick(View v) {
        dialog.dismiss();
    }
}
