/*
 * Handles phone-state broadcasts while either call-log setting is on. For a ringing call that
 * carries an incoming number, it ignores repeats of that number for 15 seconds. When saving is on,
 * it starts a CallLogWriter for the normalized number. When the active setting is on, it asks the
 * current activity to show the incoming-call dialog. The two static fields hold the last raw
 * number and the last saved number across broadcasts.
 */
package app.pos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

import acc.app.accapp.SettingsActivity;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class IncomingCallReceiver extends BroadcastReceiver {
    /**
     * Raw number of the last call handled; ClearLastNumberTask clears it 15 seconds after each new
     * number.
     */
    public static String lastNumber = "";
    /**
     * Last number passed to CallLogWriter. It is never cleared here, so the same caller is saved
     * again only after a different number has been saved.
     */
    public static String lastNormalizedNumber = "";

    /**
     * Replaces every occurrence of the country code with 0; with code 44, the number 44123 becomes
     * 0123. An empty code returns the number unchanged, because replacing the empty string would
     * put a 0 between every character.
     */
    public String normalizeNumber(String number) {
        String home = AppHelper.config.countryCode;

        if (home.equals("")) {
            return number;
        }

        return number.replace(home, "0");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SettingsActivity.isActiveCallLog && !SettingsActivity.isSaveCallLog) {
            return;
        }

        try {
            // If the intent has no extras, this throws and the catch logs it like any other
            // failure.
            if (!intent.getExtras().containsKey("incoming_number")) {
                return;
            }

            if (!intent.getExtras().getString("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                return;
            }

            final String number = intent.getExtras().getString("incoming_number");

            // Repeated broadcasts for the same number are dropped until ClearLastNumberTask resets
            // lastNumber.
            if (lastNumber.equals(number)) {
                return;
            }

            lastNumber = number;

            // 15 seconds later
            new Handler().postDelayed(new ClearLastNumberTask(), 15 * 1000);

            ArbGlobal.addMes("IncomingCall:05");

            if (SettingsActivity.isSaveCallLog) {
                final String normalizedNumber = normalizeNumber(number);

                if (!lastNormalizedNumber.equals(normalizedNumber)) {
                    lastNormalizedNumber = normalizedNumber;

                    new CallLogWriter(normalizedNumber).start();
                }
            }

            if (SettingsActivity.isActiveCallLog) {
                Activity activity = AppHolder.currentActivity;

                // The dialog is shown only on an activity that exists and has not been destroyed.
                if (activity == null || activity.isDestroyed()) {
                    return;
                }

                AppHolder.currentActivity.showIncomingCallDialog(normalizeNumber(number));
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1140", ex);
        }
    }
}
