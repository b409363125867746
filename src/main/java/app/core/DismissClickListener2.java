/*
 * Closes the given ArabicAlignDialog on a view click; the recovery dialog uses it for Cancel.
 */
package app.core;

public final class DismissClickListener2 implements android.view.View.OnClickListener {

    public final ArabicAlignDialog dialog;

    public DismissClickListener2(ArabicAlignDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.view.View v) {
        dialog.dismiss();
    }
}
