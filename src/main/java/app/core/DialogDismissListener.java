/*
 * Reopens the DatabaseLogin's loginDialog when a dialog is dismissed while its showLoginPrompt
 * flag is set; otherwise dismissal does nothing.
 */
package app.core;

final public class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {

    public final DatabaseLogin dialog;

    public DialogDismissListener(DatabaseLogin login) {
        super();
        this.dialog = login;
    }

    @Override
    final public void onDismiss(android.content.DialogInterface dialogInterface) {
        if (dialog.showLoginPrompt) {
            dialog.loginDialog.show();
            return;
        }
    }
}
