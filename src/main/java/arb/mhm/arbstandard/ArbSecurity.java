package arb.mhm.arbstandard;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device identity for licensing: the device id, the hardware serial and a description of the
 * device built from android.os.Build.
 */
public class ArbSecurity {

    /**
     * The device id (Settings.Secure.ANDROID_ID). When the device gives none the result is
     * "NotAll", which callers test for to fall back to a stored serial number.
     */
    public static String getIMEI(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.equals(""))
            return "NotAll";
        return id;
    }

    /**
     * The hardware serial. From Android 8 it needs a permission; without it Build.getSerial throws
     * SecurityException, which callers catch.
     */
    public static String getDiviceSerial(Context context, boolean isShowMes) {
        String serial;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            serial = Build.getSerial();
        else
            serial = Build.SERIAL;
        if (isShowMes)
            ArbGlobal.addMes("DiviceSerial: " + serial);
        return serial;
    }

    // Fields that stay the same for one device, so a saved copy can be compared with a new one.
    public static String getDiviceInfo() {
        return Build.MANUFACTURER + ";" + Build.BRAND + ";" + Build.MODEL + ";" + Build.DEVICE + ";"
                + Build.PRODUCT + ";" + Build.BOARD + ";" + Build.HARDWARE;
    }
}
