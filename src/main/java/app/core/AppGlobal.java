package app.core;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbSecurity;

/**
 * Another name of AppHelper that app.core uses without import: every AppHelper (and AppUi) member
 * is reached through it. Only the members no other name has are written here.
 */
public class AppGlobal extends AppHelper {

    public static ArbDbSQL getDB() { return getDatabase(); }

    /** The device's id (Settings.Secure.ANDROID_ID), sent with the activation request. */
    public static String getDeviceCode() {
        return ArbSecurity.getIMEI(appContext);
    }

    /** The about box over the main activity. */
    public static void showAbout() {
        new AboutDialog(activity);
    }
}
