/*
 * Runnable that dismisses the login dialog held by a DatabaseLogin, when one is set, and then
 * hides the keyboard through AppHelper.activity.
 */
package app.core;

import android.app.Dialog;

import arb.mhm.arbstandard.ArbGlobal;

import java.util.Objects;

public final class DismissDialogTask implements Runnable {
    public final DatabaseLogin holder;

    public DismissDialogTask(DatabaseLogin databaseLogin) {
        this.holder = databaseLogin;
    }

    @Override
    public final void run() {
        DatabaseLogin databaseLogin = this.holder;
        // A null holder fails here with NullPointerException before the dialog is touched.
        Objects.requireNonNull(databaseLogin);
        try {
            Dialog dialog = databaseLogin.loginDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB083", e);
        }
        // Still runs when dismiss throws, because that exception is caught above.
        AppHelper.activity.hideKeyboard();
    }
}
