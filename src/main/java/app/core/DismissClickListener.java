/*
 * Click handler that dismisses the ArabicAlignDialog it was given, whatever view was clicked.
 */
package app.core;

public final class DismissClickListener implements android.view.View.OnClickListener {
    private final ArabicAlignDialog dialog;

    public DismissClickListener(ArabicAlignDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.view.View v) {
        dialog.dismiss();
    }
}
