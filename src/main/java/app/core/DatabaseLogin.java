/*
 * Runs the startup login on a background thread behind a progress dialog. It checks the demo and
 * licence state, then tries a silent login: the single Admin user first, then the stored
 * auto-login credentials. If neither works, it builds the login dialog on the UI thread. The OK
 * button, a fingerprint match and fillCredentials all lead into startLoginWithProgress, which runs
 * attemptLogin on a worker thread and restores the view afterwards. Every one of these paths
 * clears showLoginPrompt before a login starts, a failed attempt sets it again, and the dismiss
 * listener is handed this instance.
 */
package app.core;

import acc.db.arbdatabase.ArbDBEditText;

import android.app.ProgressDialog;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class DatabaseLogin {
    /**
     * Set true at the start of each run and after a failed attempt; cleared by either dialog
     * button, a fingerprint match and fillCredentials before any login starts.
     */
    public boolean showLoginPrompt = true;
    /**
     * Null until the UI-thread task in the constructor builds it; attemptLogin, setupFingerprint
     * and fillCredentials all read views from it, so calling them earlier ends in their catch
     * blocks.
     */
    public ArabicAlignDialog loginDialog;
    /**
     * Static, so it is shared by every instance; a fingerprint match sets it false and nothing
     * here sets it back.
     */
    public static boolean allowAutoLogin = true;

    /**
     * Construction starts the whole flow: it shows a ProgressDialog directly, so it belongs on the
     * UI thread with AppHelper.activity already set, and the worker thread it starts does the
     * rest.
     */
    public DatabaseLogin() {
        final ProgressDialog psd = ProgressDialog.show(AppHelper.activity, "", AppHelper.getResString(R.string.meg_open_please_wait), true);
        (new Thread() {
            public final void run() {
                // Records that the licence flag already put the app into demo mode, so the limit
                // check below is skipped by short-circuit.
                boolean demo = false;

                try {
                    showLoginPrompt = true;

                    // Title reload is posted because this code runs on the worker thread, and
                    // views may only be touched on the UI thread.
                    AppHelper.activity.runOnUiThread(new Runnable() {
                        public final void run() {
                            AppHelper.activity.reloadTitle();
                        }
                    });

                    // A failure while reading the flag is logged and treated as not-demo, so the
                    // flow continues to the limit check.
                    try {
                        if (PosAppHelper.readLicenseFlag()) {
                            enterDemoMode();
                            demo = true;
                        }
                    } catch (Exception ex) {
                        ArbGlobal.addError("DB405", ex);
                    }

                    // checkLicenseLimit returns true only after it has entered demo mode itself;
                    // this branch therefore runs when the limits still allow a normal login.
                    if (!demo && !checkLicenseLimit(DatabaseLogin.this)) {
                        // A support block shows the message and switches to demo mode without ever
                        // showing the login dialog.
                        if(PosAppHelper.licenseInfo.supportBlocked){
                            AppHelper.activity.showMesDialog(R.string.mes_please_contact_technical_support);
                            enterDemoMode();
                        }
                        else{
                            boolean showDialog = true;

                            // With the database open, the user count decides: zero users reports
                            // an error and leaves showDialog true, and exactly one user tries a
                            // silent Admin login with an empty password and the fixed Arabic
                            // display name.
                            if (AppHelper.isDbReady()) {
                                int countUsers = AppHelper.getDb().getCount("Users");
                                ArbGlobal.addMes("count: " + Integer.toString(countUsers));

                                if (countUsers == 0)
                                    for (int a = 0; a < 10; a++)
                                        AppHelper.showErrorMessage(R.string.meg_unexpected_error_databas_2);
                                else if (countUsers == 1) {
                                    ArbGlobal.addMes("ArbDbLogin: " + "Admin");
                                    if (AppHelper.activity.setUserSql("Admin", "مدير", ""))
                                        showDialog = false;
                                }
                            }
                            // Stored auto-login is tried only if the earlier steps did not log in,
                            // a user name is saved and the auto flag is on; the stored password is
                            // kept encrypted and is decrypted here.
                            if (showDialog && !SettingsStore.autoLoginUser.equals("") && SettingsStore.isLoginUserAuto) {
                                showDialog = true;

                                String user = SettingsStore.autoLoginUser;
                                String password = AppHelper.decrypt(SettingsStore.autoLoginPassword);

                                // The saved user name is passed as both the name and the display
                                // name.
                                if (AppHelper.activity.setUserSql(user, user, password))
                                    showDialog = false;
                            }
                            // The dialog is built in a posted task because this code runs on the
                            // worker thread.
                            if (showDialog) {

                                AppHelper.activity.runOnUiThread(new Runnable() {
                                    public final void run() {
                                        try {
                                            loginDialog = new ArabicAlignDialog(AppHelper.activity, R.layout.arb_db_login, 0);

                                            String title = AppHelper.getResString(R.string.login);
                                            if (AppHelper.isOffline)
                                                title += " / " + AppHelper.getResString(R.string.offline);
                                            loginDialog.setTitle(title);

                                            ArbDBEditText editUsername = ( ArbDBEditText) loginDialog.findViewById(R.id.editUsername);
                                            ArbDBEditText editPassword = ( ArbDBEditText) loginDialog.findViewById(R.id.editPassword);

                                            // Default user name precedence, lowest to highest:
                                            // Admin (or its Arabic form when indexLangDB is 1),
                                            // then the General name when general login applies and
                                            // appType is not 10, then the last logged-in user if
                                            // one is saved.
                                            String userDefault = "Admin";
                                            if (SettingsStore.indexLangDB == 1)
                                                userDefault = "مدير";

                                            // Without braces, the else binds to the inner language
                                            // check, so both General forms apply only under the
                                            // outer condition.
                                            if (AppHelper.isGeneralLogin() && PosAppHelper.appType != 10)
                                                if (SettingsStore.indexLangDB == 1)
                                                    userDefault = "عام";
                                                else userDefault = "General";

                                            if (!SettingsStore.lastLoginUser.equals(""))
                                                userDefault = SettingsStore.lastLoginUser;
                                            editUsername.setText(userDefault);

                                            Button buttonOK = (Button) loginDialog.findViewById(R.id.buttonOK);
                                            // The tag tells ButtonClickListener which button was
                                            // pressed: 1 starts a login, 0 goes to database
                                            // management.
                                            buttonOK.setTag(1);
                                            buttonOK.setOnClickListener(new ButtonClickListener());

                                            Button buttonCancel = (Button) loginDialog.findViewById(R.id.buttonCancel);
                                            buttonCancel.setTag(0);
                                            buttonCancel.setOnClickListener(new ButtonClickListener());
                                            // A long press on cancel shows the processor message
                                            // instead of cancelling.
                                            buttonCancel.setOnLongClickListener(new CancelLongClickListener());

                                            TextView textUsername = (TextView) loginDialog.findViewById(R.id.textUsername);

                                            // The recovery link stays hidden unless
                                            // isPasswordRecoveryAvailable allows it for this app
                                            // type, licence and database.
                                            if (isPasswordRecoveryAvailable()) {
                                                loginDialog.findViewById(R.id.layoutPasswordRecovery).setVisibility(View.VISIBLE);
                                                TextView textPasswordRecovery = (TextView) loginDialog.findViewById(R.id.textPasswordRecovery);
                                                textPasswordRecovery.setOnClickListener(new PasswordRecoveryListener());
                                            }

                                            // The dismiss listener gets this instance, so it can
                                            // see showLoginPrompt as it stands when the dialog
                                            // closes.
                                            loginDialog.setOnDismissListener(new DialogDismissListener(DatabaseLogin.this));

                                            // Called after loginDialog is assigned and before
                                            // show(); it queries the Users table on the UI thread
                                            // and may start fingerprint authentication.
                                            setupFingerprint();

                                            // Only the buttons or code close the dialog; a touch
                                            // outside it does not.
                                            loginDialog.setCanceledOnTouchOutside(false);
                                            loginDialog.show();

                                        } catch (Exception ex) {
                                            ArbGlobal.addError("DB331", ex);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception ex) {
                    ArbGlobal.addError("DB042", ex);
                }
                finally {
                    // Runs on every path, including when the login dialog was only posted and has
                    // not appeared yet.
                    psd.cancel();
                }
            }
        }).start();
    }

    // Switches to demo mode when the licence limits are exceeded
    public static boolean checkLicenseLimit(DatabaseLogin login) {
        try {
            // A full version or any remaining licence days skip all limits and return false.
            if (PosAppHelper.licenseInfo.isFullVersion || PosAppHelper.licenseInfo.licenseDays > 0)
                return false;

            // There are two hard limits: the active count above the maximum, or the run counter
            // above five times it. With a maximum of 100, a count of 101 or a run counter of 501
            // enters demo mode.
            int countMax = AppPaths.getMaxRows();
            int count = AppHelper.getActiveCount();

            if (count > countMax) {
                login.enterDemoMode();
                return true;
            }

            // The run counter is copied into AppHelper as a side effect, before the second limit
            // is checked against it.
            AppHelper.runCounter = PosAppHelper.readRunCounter();
            if (AppHelper.runCounter > 5 * countMax) {
                login.enterDemoMode();
                return true;
            }

            ArbGlobal.addMes("countMax: " + Integer.toString(count) + "____" + Integer.toString(AppHelper.runCounter));

            // The warning threshold is the maximum minus a fifth of it, using integer division.
            // With 100 this is 80, so counts 81 to 100 post an ActivationBillingTask carrying the
            // count.
            if (count > (countMax - (countMax / 5)))
                AppHelper.activity.runOnUiThread(new ActivationBillingTask(count));
        } catch (Exception ex) {
            // On an exception the method logs and returns false, so the caller goes on with a
            // normal login.
            ArbGlobal.addError("DB406", ex);
        }
        return false;
    }

    /**
     * Posts setDemo to the UI thread, so it can be called from the worker thread; it returns
     * before demo mode is actually applied.
     */
    public final void enterDemoMode() {
        AppHelper.activity.runOnUiThread(new Runnable() {
            public final void run() {
                AppHelper.activity.setDemo();
            }
        });
    }

    /**
     * Shows the recovery QR code when the recovery link is tapped; a failure is logged under the
     * same code as the other click handlers.
     */
    public final class PasswordRecoveryListener implements  View.OnClickListener {

        public final void onClick(View v) {
            try {
                backupCredentials(DatabaseLogin.this);
            } catch (Exception ex) {
                ArbGlobal.addError("DB084", ex);
            }
        }

    }

    /**
     * True only for app types 1, 11, 12 or 13 with an unexpired licence, online, and an SQLite2 or
     * MySQL database; any exception gives false.
     */
    public final boolean isPasswordRecoveryAvailable() {
        try {
            if((PosAppHelper.appType == 1
                    || PosAppHelper.appType == 12
                    || PosAppHelper.appType == 13
                    || PosAppHelper.appType == 11)
                    && !PosAppHelper.isLicenseExpired() && !AppHelper.isOffline
                    && (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.SQLite2 || AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MySQL))
                return true;
        } catch (Exception ex) {
            ArbGlobal.addError("DB084", ex);
        }
        return false;
    }

    /**
     * Builds a semicolon-separated V3 record holding a fresh GUID, the user's name and password,
     * the activity ID, branch code and terminal code. It encrypts the record with ArbAES and shows
     * it as a QR code in a recovery dialog.
     */
    public static void backupCredentials(DatabaseLogin loginHelper) {
        String creds;

        ArbDbCursor cursor = null;
        try {
            try {
                // Only the first row by Number is used; the rest are ignored.
                cursor = AppHelper.getDb().rawQuery(" select Name, Password from Users order by Number ");
                cursor.moveToFirst();
                // An empty Users table leaves creds empty, and the method then returns without
                // showing anything.
                if (!cursor.isAfterLast())
                    creds = new ArbAES().encrypt("V3;" + ArbSQLGlobal.newGuid() + ";" + cursor.getStr("Name") + ";" + //
                            cursor.getStr("Password") + ";" + SettingsStore.activityID + ";" + //
                            SettingsStore.branchCode + ";" + SettingsStore.terminalCode + ";", "AES_KEY_PLACEHOLDER");
                else
                    creds = "";
            } finally {
                // The cursor is closed even if the query or the encryption throws.
                if (cursor != null)
                    cursor.close();
            }

            if (creds.equals(""))
                return;

            RecoveryDialogHelper recoveryDialog = new RecoveryDialogHelper();
            try {
                recoveryDialog.showRecovery(AppHelper.activity, AppHelper.createQrCode(400, creds));
            } catch (Exception ex) {
                ArbGlobal.addError("DB331", ex);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB331", ex);
        }
    }

    public final void startLoginWithProgress(final View view) {
        final ProgressDialog psd = ProgressDialog.show(AppHelper.activity, "", AppHelper.getResString(R.string.meg_open_please_wait), true);
        view.setEnabled(false);

        (new Thread() {
            public final void run() {
                try {
                    attemptLogin(DatabaseLogin.this);
                } finally {
                    AppHelper.activity.runOnUiThread(new Runnable() {
                        public final void run() {
                            try {
                                view.setEnabled(true);
                                psd.cancel();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on a worker thread from startLoginWithProgress. Both fields are trimmed, so surrounding
     * spaces are never part of the name or password, and setUserSql gets an empty display name.
     */
    public static void attemptLogin(DatabaseLogin DatabaseLogin) {
        try {
            ArbDBEditText editUsername = (ArbDBEditText) DatabaseLogin.loginDialog.findViewById(R.id.editUsername);
            ArbDBEditText editPassword = (ArbDBEditText) DatabaseLogin.loginDialog.findViewById(R.id.editPassword);

            final String userName = editUsername.getText().toString().trim();
            final String userPassword = editPassword.getText().toString().trim();

            CheckBox checkLogAutomatically = (CheckBox) DatabaseLogin.loginDialog.findViewById(R.id.checkLogAutomatically);

            if (!AppHelper.activity.setUserSql(userName, "", userPassword)) {
                // The prompt is pending again, so a dismissed dialog comes back for the next try.
                DatabaseLogin.showLoginPrompt = true;
                // Clearing the password is posted to the UI thread because this method runs off
                // it.
                AppHelper.activity.runOnUiThread(new ClearPasswordTask(editPassword));
            } else {
                // Credentials are saved only when the box is checked; leaving it unchecked does
                // not clear earlier saved auto-login settings.
                if (checkLogAutomatically.isChecked()) {
                    SettingsStore.isLoginUserAuto = true;
                    SettingsStore.autoLoginUser = userName;
                    // The password is stored encrypted and trimmed, and the auto-login step in the
                    // constructor decrypts it.
                    SettingsStore.autoLoginPassword = AppHelper.encrypt(userPassword).trim();

                    SettingsStore.savePreferences();
                }
                // Dismissal is posted to the UI thread; showLoginPrompt is still false here,
                // because it was cleared before the attempt started.
                AppHelper.activity.runOnUiThread(new DismissDialogTask(DatabaseLogin));
            }

        } catch (Exception ex) {
            ArbGlobal.addError("DB137", ex);
        }
    }

    /**
     * Both buttons clear showLoginPrompt first. OK starts a login with progress, and cancel opens
     * database management and then closes the dialog.
     */
    public final class ButtonClickListener implements View.OnClickListener {

        public final void onClick(View v) {
            try {
                showLoginPrompt = false;
                // The tag holds an Integer; unboxing it compares 1 for OK, and any other value
                // takes the cancel path.
                if ((Integer) v.getTag() == 1)
                    startLoginWithProgress(v);
                else {
                    AppHelper.activity.showDatabaseManagement(false, "");
                    loginDialog.dismiss();
                }
            } catch (Exception ex) {
                ArbGlobal.addError("DB084", ex);
            }
        }

    }

    /**
     * Returning true consumes the long press, so the ordinary cancel click does not also fire.
     */
    public final class CancelLongClickListener implements View.OnLongClickListener {

        public final boolean onLongClick(View p1) {
            AppHelper.activity.runOnUiThread(new ShowProcessorMessageRunnable());
            return true;
        }

    }

    /**
     * Needs API level 23 or higher, so older devices return at once. It looks up the user whose
     * Mac column equals the device fingerprint value. If one is found, it shows the fingerprint
     * area and starts authentication; a match fills in the stored name and decrypted password and
     * logs in.
     */
    public final void setupFingerprint() {
        ArbDbCursor cursor = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return;

            String userGuid;
            String userName;
            String userPassword;

            try {
                String fingerprint = "" + PosAppHelper.getFingerprint(AppHelper.activity) + "";
                // The fingerprint value is placed into the WHERE clause as quoted text and
                // compared with the Mac column.
                String where = "Mac = '" + fingerprint + "' ";

                String sql = "select GUID, Name, Password from Users where " + where;
                cursor = AppHelper.getDb().rawQuery(sql);
                cursor.moveToFirst();
                // No matching row leaves the all-zero GUID, which the check after the cursor block
                // reads as no user.
                if (cursor.isAfterLast()) {
                    userName = "";
                    userPassword = "";
                    userGuid = "00000000-0000-0000-0000-000000000000";
                } else {
                    userName = cursor.getStr("Name");
                    userGuid = cursor.getGuid("GUID");
                    userPassword = cursor.getStr("Password");
                }

            } finally {
                // The cursor is closed whether the lookup succeeds or throws.
                if (cursor != null)
                    cursor.close();
            }

            if (!userGuid.equals("00000000-0000-0000-0000-000000000000")) {

                final TextView fingerprintText = (TextView) loginDialog.findViewById(R.id.textFingerprint);
                final ImageView fingerprintImage = (ImageView) loginDialog.findViewById(R.id.imageFingerprint);

                final ArbDBEditText editUsername = (ArbDBEditText) loginDialog.findViewById(R.id.editUsername);
                final ArbDBEditText editPassword = (ArbDBEditText) loginDialog.findViewById(R.id.editPassword);

                final Button buttonOK = (Button) loginDialog.findViewById(R.id.buttonOK);

                loginDialog.findViewById(R.id.layoutFingerprint).setVisibility(View.VISIBLE);

                FingerprintAuth fingerprintAuth = new FingerprintAuth();
                fingerprintAuth.errorListener = new FingerprintAuth.ErrorListener() {
                    public final void onError(String error) {
                        try {
                            fingerprintText.setText(error);
                            ArbGlobal.addMes(error);
                        } catch (Exception ex) {
                            ArbGlobal.addError("DB332", ex);
                        }
                    }
                };

                // Final copies let the anonymous listener capture the values found by the lookup.
                final String finalUserName = userName;
                final String finalUserPassword = userPassword;
                fingerprintAuth.resultListener = new FingerprintAuth.ResultListener() {
                    public final void onResult(boolean isSuccess, String text) {
                        try {
                            // Results that arrive after the dialog has closed are ignored.
                            if (!loginDialog.isShowing())
                                return;

                            if (isSuccess) {
                                fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_true);
                                fingerprintText.setText(text);

                                editUsername.setText(finalUserName);
                                // The stored password is kept encrypted and is decrypted before it
                                // goes into the field, just as the auto-login step does.
                                editPassword.setText(AppHelper.decrypt(finalUserPassword));
                                // A fingerprint login turns off the static allowAutoLogin and
                                // clears the prompt flag before the login starts.
                                allowAutoLogin = false;
                                showLoginPrompt = false;
                                startLoginWithProgress(buttonOK);

                            } else {
                                fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_false);
                                fingerprintText.setText(text);
                            }
                            // Success and failure texts are both logged.
                            ArbGlobal.addMes(text);
                        } catch (Exception ex) {
                            ArbGlobal.addError("DB331", ex);
                        }
                    }
                };

                fingerprintAuth.authenticate(AppHelper.activity);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB332", ex);
        }
    }

    // The first non-empty line is the user name, the second the password
    public final void fillCredentials(String creds) {
        // Example: "bob\nsecret" sets bob from the loop, then the trailing "secret" takes count to
        // 1 and starts a login. "bob\nsecret\n" does the same inside the loop and leaves nothing
        // after it.
        try {

            final ArbDBEditText editUsername = (ArbDBEditText) loginDialog.findViewById(R.id.editUsername);
            final ArbDBEditText editPassword = (ArbDBEditText) loginDialog.findViewById(R.id.editPassword);

            final Button buttonOK = (Button) loginDialog.findViewById(R.id.buttonOK);

            // Empty input returns before anything changes.
            if (creds.equals(""))
                return;

            // Starting at -1 makes the first non-empty line count 0, the user name, and the second
            // count 1, the password.
            int count = -1;
            while (creds.indexOf("\n") >= 0) {
                int nextIndex = creds.indexOf("\n");
                String line = creds.substring(0, nextIndex);
                creds = creds.substring(nextIndex + 1, creds.length());

                if (!line.equals("")) {
                    ++count;
                    if (count == 0)
                        editUsername.setText(line);
                    else if (count == 1) {
                        editPassword.setText(line);
                        showLoginPrompt = false;
                        // A login starts as soon as the second non-empty line is read; any later
                        // lines are counted but ignored.
                        startLoginWithProgress(buttonOK);
                    }
                }
            }

            // Text after the last newline counts as one more line, and it starts a login only if
            // it is the second non-empty one.
            if (!creds.equals("")) {
                ++count;
                if (count == 1) {
                    editPassword.setText(creds);

                    showLoginPrompt = false;
                    startLoginWithProgress(buttonOK);
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB200", ex);
        }

    }
}
