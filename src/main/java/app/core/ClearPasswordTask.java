/*
 * Runnable that empties the given password field and then shows the check-password message, so the
 * message appears after the input is cleared.
 */
package app.core;

import acc.db.arbdatabase.ArbDBEditText;

import com.Q_Link.smartpos.R;

final public class ClearPasswordTask implements Runnable {

    public final ArbDBEditText passwordField;

    public ClearPasswordTask(ArbDBEditText field) {
        super();
        this.passwordField = field;
    }

    @Override
    final public void run() {
        passwordField.setText("");
        AppHelper.showMessage(R.string.meg_check_Password);
    }
}
