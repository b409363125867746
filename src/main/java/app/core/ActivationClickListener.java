package app.core;

import app.pos.PosAppHelper;

import android.view.View;

import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * OK of the manual activation dialog (the QR that the activation admin scans). Once the admin has
 * registered the device from the QR, OK asks the activation server for this device's key; a key
 * that validates is stored and the app restarts, as a user-started registration does.
 */
public final class ActivationClickListener implements View.OnClickListener {
    public final ArabicAlignDialog dialog;
    public final ArbAES aes;
    // The request GUID carried last in the QR payload
    public final String guid;
    public final AppActivity activity;

    public ActivationClickListener(ArabicAlignDialog dialog, ArbAES aes, String guid, AppActivity activity) {
        this.dialog = dialog;
        this.aes = aes;
        this.guid = guid;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            dialog.dismiss();
            new Thread() {
                @Override
                public void run() {
                    try {
                        final SyncStatus status = new ActivationManager().checkActivation(activity, true);
                        if (!status.message.equals("") && !status.isFailed && !status.isSynced
                                && PosAppHelper.checkLicenseKey(activity, status.message)) {
                            PosAppHelper.saveLicenseFlag(false);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SettingsStore.keyRegister = status.message;
                                        SettingsStore.savePreferences();
                                        AppGlobal.showMessage(R.string.meg_successfully_activated_version);
                                        activity.restartApp();
                                    } catch (Exception e) {
                                        ArbGlobal.addError("DB7004", e);
                                    }
                                }
                            });
                        } else {
                            AppGlobal.showMessage(R.string.meg_please_contact_activate_version);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB7005", e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("DB7006", e);
        }
    }
}
