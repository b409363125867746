/*
 * Click handler that closes everything on the main activity, if one is registered, and constructs
 * a UiStarter.
 */
package app.pos;

import android.view.View;

import app.core.ArabicAlignDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class DialogDismissListener implements View.OnClickListener {
        public final ArabicAlignDialog dialog;

        public DialogDismissListener(final ArabicAlignDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(final View view) {
            try {
                if (AppHolder.mainActivity != null)
                    AppHolder.mainActivity.closeAll();

                new UiStarter();
            } catch (Exception e) {
                ArbGlobal.addError("Acc750", e);
            }
            // Dismissal runs even when closing or starting fails, because the exception is only
            // logged as Acc750.
            dialog.dismiss();
        }
}
