/*
 * Drives a customer-facing display chosen by SettingsStore.indexCustScreen. connectService binds
 * the Woyou service once, and the connection callback stores the service, draws the current text
 * and starts a one-second tick chain through TickRunnable. refreshLcd and sendLcdText push two
 * lines, either as a bitmap to the service or as an intent to the VFD app. All state is static and
 * shared with TickRunnable: the last shown lines, the service, the connected flag and retryCount,
 * which is reset by a successful or unchanged draw.
 */
package app.pos;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;

import app.core.AppHelper;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import woyou.aidlservice.jiuiv5.IWoyouService;

public final class LcdDisplayHelper {
    /**
     * The last two lines shown on display type 2, kept so the same text is not drawn again.
     */
    public static String line1 = "";

    public static String line2 = "";

    public static IWoyouService service;

    /**
     * Set before binding; while it stays true, connectService does nothing, so the service is
     * bound at most once.
     */
    public static boolean bindRequested;

    /**
     * Starts as true; a disconnect sets it to false, which stops the tick chain at its next run.
     */
    public static boolean connected = true;

    /**
     * Counts ticks since the last draw; TickRunnable redraws once it passes 20.
     */
    public static int retryCount;

    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder srv) {
            try {
                service = IWoyouService.Stub.asInterface(srv);
                refreshLcd();
                retryCount = 0;
                // The tick chain starts only after the first draw; each tick schedules the next
                // one while connected.
                scheduleReconnect();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc102", ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
            service = null;
        }
    };

    // Ticks once a second; every 20 idle ticks the display is redrawn.
    public static void scheduleReconnect() {
        new Handler().postDelayed(new TickRunnable(), 1000);
    }

    /**
     * Text priority is the customer message, then the configured LCD text, then the translated
     * Hello; an empty string counts as unset.
     */
    public static String currentLcdText() {
        if (!SettingsStore.customerMes.equals("")) return SettingsStore.customerMes;
        if (!AppHelper.config.lcdText.equals("")) return AppHelper.config.lcdText;
        return AppHelper.translate("Hello");
    }

    // Display type 2 draws on the built-in LCD through the Woyou service, 3 hands the text to the VFD app.
    public static void sendLcdText(String firstLine, String secondLine, String fontFamily) {
        if (SettingsStore.indexCustScreen != 2 && SettingsStore.indexCustScreen != 3) return;
        try {
            if (SettingsStore.indexCustScreen == 2) {
                // Unchanged text returns early without drawing but still counts as shown, so
                // retryCount is reset and the idle redraw waits again.
                if (line1.equals(firstLine) && line2.equals(secondLine)) {
                    retryCount = 0;
                    return;
                }
                Bitmap bitmap = new LabelBitmapBuilder().createLabelBitmap(firstLine, secondLine, fontFamily);
                // service is null before binding completes and after a disconnect. The resulting
                // exception is caught and logged, and line1 and line2 keep their old values, so
                // the next call tries again.
                service.sendLCDBitmap(bitmap, null);
                // Only text that reached the device counts as shown.
                line1 = firstLine;
                line2 = secondLine;
                AppHelper.showPreview(bitmap);
                retryCount = 0;
            } else if (SettingsStore.indexCustScreen == 3) {
                // Type 3 sends both lines on every call, with no check against the cache, by
                // starting a service in the VFD package.
                Intent intent = new Intent("com.linkdream.broadcast.vfd");
                intent.setPackage("com.linkdream.vfd");
                intent.putExtra("LCD1", firstLine);
                intent.putExtra("LCD2", secondLine);
                AppHolder.appContext.startService(intent);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc940", ex, false);
        }
    }

    public static void refreshLcd() {
        if (SettingsStore.indexCustScreen == 2) {
            // Type 2 shows one line with an empty second line; other types put the welcome string
            // on the second line. The logo GUID is passed as fontFamily.
            sendLcdText(currentLcdText(), "", AppHelper.logoInfo.logoGuid);
        } else {
            sendLcdText(currentLcdText(), AppHelper.getString(R.string.welcome), AppHelper.logoInfo.logoGuid);
        }
    }

    public static void connectService() {
        if (SettingsStore.indexCustScreen != 2) return;
        if (bindRequested) return;
        bindRequested = true;
        try {
            Intent intent = new Intent();
            intent.setPackage("woyou.aidlservice.jiuiv5");
            intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
            // running.
            AppHolder.appContext.bindService(intent, serviceConnection, 1);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc101", ex);
        }
    }
}
