/*
 * Click handler that only closes the given dialog, logging any exception thrown by dismiss.
 */
package app.pos;

import android.view.View;

import app.core.ArabicAlignDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class DismissClick implements View.OnClickListener {
    public final ArabicAlignDialog dialog;

    public DismissClick(ArabicAlignDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            ArbGlobal.addError("Acc754", e);
        }
    }
}
