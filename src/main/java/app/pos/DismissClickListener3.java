/*
 * Click listener that dismisses the given dialog; any exception from dismiss is logged under
 * Acc754 instead of reaching the click handler.
 */
package app.pos;

import android.view.View;

import app.core.ArabicAlignDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class DismissClickListener3 implements View.OnClickListener {
    public final ArabicAlignDialog dialog;

    public DismissClickListener3(ArabicAlignDialog dialog0) {
        dialog = dialog0;
    }

    @Override
    public void onClick(View v) {
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc754", ex);
        }
    }
}
