/*
 * Shows the device activation dialog at startup and drives registration of the device. The
 * constructor inflates the layout and fills the customer, phone and email fields from
 * SettingsStore. It routes each tagged button through one tag-dispatching listener, shows the
 * dialog and starts a silent registerDevice(false) check. registerDevice runs
 * ActivationManager.checkActivation on a worker thread and posts the device number and status text
 * back to the UI thread. It may then store a license key and restart the app, and it calls
 * loadActiveList. The activationFailed flag set there unlocks QR-based manual activation on a long
 * press of the register button.
 */
package app.core;

import acc.db.arbdatabase.ArbDBEditText;
import app.pos.PosAppHelper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInfo;
import arb.mhm.arbstandard.ArbInternet;
import arb.mhm.arbstandard.ArbSecurity;
import arb.mhm.arbstandard.ArbSystem;
import arb.mhm.arbstandard.ArbWebView;

import com.Q_Link.smartpos.R;

public final class ActivationDialog {
    public StartupActivity activity;
    public ArabicAlignDialog infoDialog;
    public TextView messageView;
    public ProgressDialog progressDialog;
    public ArbDBEditText deviceIdEdit;
    public ArbDBEditText customerEdit;
    public ImageView qrView;
    public ArbDBEditText phoneEdit;
    public ArbDBEditText emailEdit;
    public Button      registerButton;
    public Button informationButton;
    /**
     * Counts register presses made while the phone-state permission check fails; after two such
     * presses the third goes on to registration regardless.
     */
    public int registerAttempts = 0;
    /**
     * Cleared by the first loadActiveList run that finds a database, so the activation list is
     * queried at most once per dialog, even if that query fails.
     */
    public boolean listPending = true;
    /**
     * Set on the UI thread when a check returns status 0 without being cancelled; only then does a
     * long press on the register button open manual activation.
     */
    public boolean activationFailed = false;

    /**
     * Shared by every tagged button and image; the Integer tag set in the constructor picks the
     * action, and any tag not listed, such as the cancel button's 0, just dismisses the dialog.
     */
    public final class ButtonClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                int which = (Integer) view.getTag();
                if (which == 16) {
                    // Tag 16 is the barcode image: the scan is started on the main activity with
                    // request code 14, and this dialog is closed.
                    AppGlobal.startBarcodeScan(AppGlobal.mainActivity, 14);
                    infoDialog.dismiss();
                } else if (which == 1) {
                    // The fields are saved first so the entered details are stored even when
                    // registration is refused below.
                    ActivationDialog.saveCustomerInfo(ActivationDialog.this);
                    // While permissionREAD_PHONE_STATE returns false, the first two presses only
                    // warn and count; e.g. attempts 0 and 1 show the message, and at 2 the check
                    // is passed over and registration runs.
                    if (!ActivationDialog.this.activity.permissionREAD_PHONE_STATE() && ActivationDialog.this.registerAttempts < 2) {
                        AppGlobal.showMessage(R.string.meg_please_make_sure_validity);
                        ActivationDialog.this.registerAttempts++;
                        return;
                    }
                    // User-initiated, so a progress dialog is shown and result messages are popped
                    // up.
                    ActivationDialog.this.registerDevice(true);
                } else if (which == 12) {
                    AppGlobal.showAbout();
                } else if (which == 15) {
                    ActivationDialog.showActivationInfo(ActivationDialog.this);
                } else if (which == 2) {
                    ActivationDialog.shareActivationCode(ActivationDialog.this);
                } else {
                    infoDialog.dismiss();
                }
            } catch (Exception err) {
                // Errors from any action, including a view whose tag is not an Integer, are logged
                // as DB052 and swallowed.
                ArbGlobal.addError("DB052", err);
            }
        }
    }

    public final class EmailClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            ArbInternet.sendEmail(ActivationDialog.this.activity, "info@vendor.example");
        }
    }

    public final class ManualActivationListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            // Manual activation is offered only after a failed check and not for app type 15; in
            // every case the long press is consumed.
            if (activationFailed) {
                AppActivity appActivity = AppGlobal.mainActivity;
                if (PosAppHelper.appType != 15) {
                    try {
                        ArabicAlignDialog alertDialog = new ArabicAlignDialog(appActivity, R.layout.arb_db_manual_active, R.string.manual_activation);
                        String deviceKey = PosAppHelper.buildDeviceKey(appActivity);
                        String serialNumber = PosAppHelper.getManualSerial(appActivity);
                        String packageName = appActivity.getPackageName();
                        String versionName = ArbSystem.getVersionName(appActivity);
                        String customer = SettingsStore.customerRegister;
                        String phone = SettingsStore.phoneRegister;
                        String email = SettingsStore.emailRegister;
                        String guid = ArbSQLGlobal.newGuid();
                        // Semicolon-separated record, each field followed by ';': a fresh GUID,
                        // device key, manual serial, package, version, saved customer, phone and
                        // email, device code, then the second GUID kept in guid, which is also
                        // handed to the OK listener.
                        String payload = ArbSQLGlobal.newGuid() + ";" + deviceKey + ";" + serialNumber + ";" + packageName + ";" + versionName + ";" + customer + ";" + phone + ";" + email + ";" + AppGlobal.getDeviceCode() + ";" + guid + ";";
                        ArbAES aes = new ArbAES();
                        // The record is AES-encrypted and rendered as a QR image with 600 passed
                        // as its size; the same ArbAES instance goes to the OK listener.
                        Bitmap qrBitmap = AppGlobal.createQrBitmap(600, aes.encrypt(payload, "YOUR_AES_KEY"));
                        ((ImageView) alertDialog.findViewById(R.id.imageQR)).setImageBitmap(qrBitmap);
                        ((Button) alertDialog.findViewById(R.id.buttonOK)).setOnClickListener(new ActivationClickListener(alertDialog, aes, guid, appActivity));
                        alertDialog.show();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Returning true consumes the long press so the register button's normal click does
            // not also fire; errors while building the dialog are ignored.
            return true;
        }
    }

    public final class WhatsAppClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            ArbInternet.openWhatsApp(ActivationDialog.this.activity, "15555550100");
        }
    }

    /**
     * Builds and shows the dialog in numbered steps; any exception is logged as DB050 and leaves
     * the later steps undone, including the registration check and the dismiss listener.
     */
    public ActivationDialog(StartupActivity argActivity) {
        this.activity = argActivity;
        try {

            String title = AppGlobal.getLang(R.string.active_delete) + ": "
                    + AppGlobal.getLang(R.string.app_name) + " " + ArbSystem.getVersionName(this.activity);

            // Reload security when the license has expired
            if (PosAppHelper.isLicenseExpired()) {
                AppGlobal.mainActivity.reloadSecurity();
            }

            // 1- Create Dialog
            this.infoDialog = new ArabicAlignDialog(this.activity, R.layout.arb_db_active, 0);
            this.infoDialog.setTitle(title);

            // 2- Read
            TextView textInfo = (TextView) this.infoDialog.findViewById(R.id.textInfo);
            this.messageView = (TextView) this.infoDialog.findViewById(R.id.textMessageActive);

            // 3- Info text
            new HtmlStatusThread(this, textInfo).start();

            // 4- Fill
            this.deviceIdEdit = (ArbDBEditText) this.infoDialog.findViewById(R.id.editDeviceID);
            // The device number box starts empty and read-only; registerDevice fills it with the
            // number returned by the check, and the share and information actions refuse a value
            // of 0.
            this.deviceIdEdit.setText("");
            this.deviceIdEdit.setReadOnly();
            this.deviceIdEdit.setTextColor(-16738752);
            this.messageView.setText(this.activity.getLang(R.string.mes_please_wait_id_show));

            // 5- Device serial
            try {
                // The serial read's result is discarded; a SecurityException is ignored so the
                // dialog still opens.
                ArbSecurity.getDiviceSerial(activity, false);
            } catch (SecurityException err) {
            }
            this.customerEdit = (ArbDBEditText) this.infoDialog.findViewById(R.id.editCustomer);
            this.customerEdit.setText(SettingsStore.customerRegister);
            this.qrView = (ImageView) this.infoDialog.findViewById(R.id.imageQR);
            this.phoneEdit = (ArbDBEditText) this.infoDialog.findViewById(R.id.editPhone);
            this.phoneEdit.setText(SettingsStore.phoneRegister);
            this.emailEdit = (ArbDBEditText) this.infoDialog.findViewById(R.id.editEmail);
            this.emailEdit.setText(SettingsStore.emailRegister);

            // 6- Events
            this.registerButton = (Button) this.infoDialog.findViewById(R.id.buttonRegister);
            // Tags here must match the branches in ButtonClickListener: 1 register, 0 cancel, 12
            // about, 2 share, 16 barcode and 15 information.
            this.registerButton.setTag(Integer.valueOf(1));
            this.registerButton.setOnClickListener(new ButtonClickListener());
            // The same register button also carries the long-press manual activation, which only
            // acts after a failed check.
            this.registerButton.setOnLongClickListener(new ManualActivationListener());
            Button cancelButton = (Button) this.infoDialog.findViewById(R.id.buttonCancel);
            cancelButton.setTag(Integer.valueOf(0));
            cancelButton.setOnClickListener(new ButtonClickListener());
            Button aboutButton = (Button) this.infoDialog.findViewById(R.id.buttonAbout);
            aboutButton.setTag(Integer.valueOf(12));
            aboutButton.setOnClickListener(new ButtonClickListener());
            ImageView imageShare = (ImageView) this.infoDialog.findViewById(R.id.imageShare);
            imageShare.setTag(Integer.valueOf(2));
            imageShare.setOnClickListener(new ButtonClickListener());
            ImageView imageBarcode = (ImageView) this.infoDialog.findViewById(R.id.imageBarcode);
            imageBarcode.setTag(Integer.valueOf(16));
            imageBarcode.setOnClickListener(new ButtonClickListener());
            boolean notAll;
            try {
                // The barcode icon (with its caption, in one row) is shown when the IMEI text
                // contains "NotAll" or reading it throws SecurityException; otherwise it stays hidden.
                notAll = ArbSecurity.getIMEI(activity).contains("NotAll");
            } catch (SecurityException err) {
                ArbGlobal.addError("DB413", err);
                notAll = true;
            }
            if (notAll) {
                ((View) imageBarcode.getParent()).setVisibility(View.VISIBLE);
            }

            // 7- About and information
            if (PosAppHelper.appType == 4) {
                // App type 4 hides the about row.
                this.infoDialog.findViewById(R.id.layoutAbout).setVisibility(View.GONE);
            }
            this.informationButton = (Button) this.infoDialog.findViewById(R.id.buttonInformation);
            this.informationButton.setTag(Integer.valueOf(15));
            this.informationButton.setOnClickListener(new ButtonClickListener());
            // The information row is made visible only for app types 1, 10, 11 and 12, and only
            // while the license has not expired.
            if (!PosAppHelper.isLicenseExpired()) {
                int appType = PosAppHelper.appType;
                if (appType == 1 || appType == 11 || appType == 12 || appType == 10) {
                    this.infoDialog.findViewById(R.id.layoutInformation).setVisibility(View.VISIBLE);
                }
            }

            // 8- Extra Active
            if (PosAppHelper.extraText.equals("")) {
                // The extra activation row is hidden when PosAppHelper.extraText is empty.
                this.infoDialog.findViewById(R.id.layoutActive).setVisibility(View.GONE);
            }

            // 9- Show and register
            this.infoDialog.setCanceledOnTouchOutside(false);
            this.infoDialog.show();
            // The first check runs without a progress dialog, so it fills the device number and
            // status text but never shows the result popups or restarts the app, though a returned
            // key is still checked and the license flag may be cleared.
            this.registerDevice(false);
            // Closing the dialog by any path saves the contact fields.
            this.infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {
                    ActivationDialog.saveCustomerInfo(ActivationDialog.this);
                }
            });
            TextView textContactPhone = (TextView) this.infoDialog.findViewById(R.id.textContactPhone);
            ImageView imageContactPhone = (ImageView) this.infoDialog.findViewById(R.id.imageContactPhone);
            // Both the text and the icon of each contact row open the same contact action.
            textContactPhone.setOnClickListener(new WhatsAppClickListener());
            imageContactPhone.setOnClickListener(new WhatsAppClickListener());
            TextView textContactMail = (TextView) this.infoDialog.findViewById(R.id.textContactMail);
            ImageView imageContactMail = (ImageView) this.infoDialog.findViewById(R.id.imageContactMail);
            textContactMail.setOnClickListener(new EmailClickListener());
            imageContactMail.setOnClickListener(new EmailClickListener());
        } catch (Exception err) {
            ArbGlobal.addError("DB050", err);
        }
    }

    /**
     * Copies the trimmed customer, phone and email text into SettingsStore and persists
     * preferences; it runs on every register press and on dismiss, and errors are logged as DB051.
     */
    public static void saveCustomerInfo(ActivationDialog argDialog) {
        try {
            SettingsStore.customerRegister = argDialog.customerEdit.getText().toString().trim();
            SettingsStore.phoneRegister = argDialog.phoneEdit.getText().toString().trim();
            SettingsStore.emailRegister = argDialog.emailEdit.getText().toString().trim();
            SettingsStore.savePreferences();
        } catch (Exception err) {
            ArbGlobal.addError("DB051", err);
        }
    }

    public static void showActivationInfo(ActivationDialog argDialog) {
        try {
            int aID = argDialog.deviceIdEdit.getInt();
            // 0 means no device number has been received yet, so a connection hint is shown
            // instead of the page.
            if (aID == 0) {
                AppGlobal.showMessage(R.string.meg_please_check_connection_settings);
                return;
            }
            ArabicAlignDialog dialog = new ArabicAlignDialog(argDialog.activity, R.layout.arb_dialog_info, arb.mhm.arbbarcode.R.string.arb_instruction, true);
            String wTitle = AppGlobal.getLang(R.string.activation_information) + ": " + Integer.toString(aID);
            dialog.setTitle(wTitle);
            // The address is the decrypted host plus a customer query; e.g. device 1234 gives
            // ?ty=cust&id=1234, with &hl=ar appended when ArbInfo.isAutoArabic reports true.
            String wPage = "https://" + AppGlobal.decrypt("qEtBOK+TEpdsQiTcbD6j2R58u4MLm6CjKIT5jMJWEUc=") + "/?ty=cust&id=" + Integer.toString(aID);
            if (ArbInfo.isAutoArabic(argDialog.activity)) {
                wPage += "&hl=ar";
            }
            ArbWebView webView = (ArbWebView) dialog.findViewById(R.id.webView);
            // Long presses on the web view are swallowed by ConsumeLongClickListener and also
            // disabled, without haptic feedback.
            webView.setOnLongClickListener(new ConsumeLongClickListener());
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            webView.loadUrl(wPage);
            dialog.show();
        } catch (Exception err) {
            ArbGlobal.addError("DB053", err);
        }
    }

    /**
     * Shares a three-line text: the app label, a dashed separator and the device number, with no
     * receivers preset; a number of 0 shows the connection hint instead.
     */
    public static void shareActivationCode(ActivationDialog argDialog) {
        try {
            int aID = argDialog.deviceIdEdit.getInt();
            if (aID == 0) {
                AppGlobal.showMessage(R.string.meg_please_check_connection_settings);
            } else {
                String receivers = "";
                String usersName = AppGlobal.getLang(R.string.active) + ": " + AppGlobal.getLang(R.string.app_name);
                String mes = usersName + "\n";
                mes = mes + "-------------------------------";
                mes = mes + "\n";
                mes = mes + Integer.toString(aID);
                ArbInternet.shareText(argDialog.activity, mes, receivers);
            }
        } catch (Exception err) {
            ArbGlobal.addError("DB053", err);
        }
    }

    /**
     * Runs the activation check on a new thread. With argShowProgress true, a progress dialog is
     * shown first, result messages pop up, and an accepted key is saved and the app restarted;
     * with false, only the on-screen fields change.
     */
    public final void registerDevice(final boolean argShowProgress) {
        try {
            if (argShowProgress)
                this.progressDialog = ProgressDialog.show(this.activity, "",
                        AppGlobal.getLang(R.string.meg_register_please_wait), true);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Runs on the worker thread; the UI updates below are posted with
                        // runOnUiThread while this thread carries on.
                        final SyncStatus status = new ActivationManager().checkActivation(activity, argShowProgress);
                        ActivationDialog.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (ActivationDialog.this.deviceIdEdit != null) {
                                        // status.status carries the device number: nonzero is
                                        // shown in the ID box; 0 with isCancelled shows the memory
                                        // access message; 0 otherwise marks failure and unlocks
                                        // manual activation.
                                        if (status.isCancelled && status.status == 0) {
                                            ActivationDialog.this.messageView.setText(ActivationDialog.this.activity.getLang(R.string.mes_you_not_access_memory));
                                        } else if (status.status != 0) {
                                            ActivationDialog.this.deviceIdEdit.setText(Integer.toString(status.status));
                                            ActivationDialog.this.messageView.setText("");

                                            ArbGlobal.addMes("OLD :" + SettingsStore.activityID);
                                            // If a different nonzero number was stored before, it
                                            // is shown as OLD; e.g. stored 500 and returned 731
                                            // shows "OLD :500".
                                            if (status.status != SettingsStore.activityID && SettingsStore.activityID != 0) {
                                                ActivationDialog.this.messageView.setText("OLD :" + SettingsStore.activityID);
                                            }
                                        } else {
                                            activationFailed = true;
                                            ActivationDialog.this.messageView.setText(ActivationDialog.this.activity.getLang(R.string.mes_please_check_internet_connection));
                                        }
                                    }
                                    // Any nonzero number relabels the register button with the
                                    // activate text.
                                    if (!(ActivationDialog.this.registerButton == null || status.status == 0)) {
                                        ActivationDialog.this.registerButton.setText(AppGlobal.getLang(R.string.active));
                                    }
                                } catch (Exception err) {
                                    ArbGlobal.addError("DB054", err);
                                }
                            }
                        });
                        // On a user-initiated check, a nonzero number with an empty key message
                        // shows the contact-for-activation prompt.
                        if (argShowProgress && status.message.equals("") && status.status != 0) {
                            AppGlobal.showMessage(R.string.meg_please_contact_activate_version);
                        }
                        if (argShowProgress && (status.isFailed || status.isSynced)) {
                            AppGlobal.showMessage(R.string.meg_error_occurred_activation);
                        }
                        // A non-empty message that is neither failed nor synced is treated as a
                        // license key; only a key accepted by checkLicenseKey clears the license
                        // flag, and only a user-initiated check stores it in keyRegister, saves
                        // preferences and restarts the app.
                        if (!status.message.equals("") && !status.isFailed && !status.isSynced) {
                            if (PosAppHelper.checkLicenseKey(ActivationDialog.this.activity, status.message)) {
                                PosAppHelper.saveLicenseFlag(false);
                                if (argShowProgress) {
                                    ActivationDialog.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                SettingsStore.keyRegister = status.message;
                                                SettingsStore.savePreferences();
                                                AppGlobal.showMessage(R.string.meg_successfully_activated_version);
                                                ActivationDialog.this.activity.restartApp();
                                            } catch (Exception err) {
                                                ArbGlobal.addError("DB053", err);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        // Still on the worker thread, so the database query in loadActiveList
                        // stays off the UI thread.
                        loadActiveList(ActivationDialog.this);
                    } catch (Exception err2) {
                        ArbGlobal.addError("DB054", err2);
                        // Errors are logged as DB054; the connection hint appears only for
                        // user-initiated checks.
                        if (argShowProgress) {
                            AppGlobal.showMessage(R.string.meg_please_check_connection_settings);
                        }
                    } finally {
                        if (argShowProgress) {
                            // progressDialog is created only when argShowProgress is true, so the
                            // same flag guards its cancel, which runs whether the check succeeded
                            // or failed.
                            ActivationDialog.this.progressDialog.cancel();
                        }
                    }
                }
            }.start();
        } catch (Exception err) {
            ArbGlobal.addError("DB055", err);
        }
    }

    /**
     * Builds a text list of activation IDs from the local database and posts it to the UI thread
     * through BitmapSetter; does nothing once listPending is cleared or when no database is open.
     */
    public static void loadActiveList(ActivationDialog argDialog) {
        try {
            if (argDialog.listPending && AppGlobal.getDatabase() != null) {
                // Cleared before querying, so a failed query is not retried on later checks.
                argDialog.listPending = false;
                boolean isSQL = AppGlobal.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL;
                // MSSQL databases use the stored procedure, whose rows are also read for SystemID
                // and ModifiedDate; others list each distinct ActiveID and DeviceID pair from
                // UserLog with a nonzero ActiveID, sorted by device then ID.
                String sql = isSQL ? " exec proListActiveID " : " select ActiveID, DeviceID from UserLog where ActiveID <> 0 group by ActiveID, DeviceID order by DeviceID, ActiveID ";
                ArbDbCursor cursor = AppGlobal.getDatabase().rawQuery(sql);
                try {
                    cursor.moveToFirst();
                    // sql is reused to collect the display text; each row adds a dashed separator,
                    // the ActiveID and the translated name at AppPaths.appNames[DeviceID], e.g.
                    // ActiveID 7 with DeviceID 2 adds the separator, 7 and the translated
                    // appNames[2] on their own lines.
                    sql = "";
                    while (!cursor.isAfterLast()) {
                        sql = sql + "\n";
                        sql = sql + "-----------------";
                        sql = sql + "\n";
                        sql = sql + cursor.getStr("ActiveID");
                        sql = sql + "\n";
                        sql = sql + AppGlobal.translate(AppPaths.appNames[cursor.getInt("DeviceID")]);
                        if (isSQL) {
                            sql = sql + "\n";
                            sql = sql + cursor.getStr("SystemID");
                            sql = sql + "\n";
                            sql = sql + cursor.getDate("ModifiedDate", false);
                        }
                        cursor.moveToNext();
                    }
                } catch (Throwable th) {
                    // On failure the cursor is closed before rethrowing; exceptions then reach the
                    // outer catch and are logged as DB055.
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw th;
                }
                cursor.close();
                // A query with no rows posts nothing.
                if (!sql.equals("")) {
                    argDialog.activity.runOnUiThread(new BitmapSetter(argDialog, sql));
                }
            }
        } catch (Exception err) {
            ArbGlobal.addError("DB055", err);
        }
    }
}
