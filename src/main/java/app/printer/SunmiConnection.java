/*
 * Holds the binding between one SunmiPrinter and the Sunmi inner printer service. The callback
 * stores the service and sets the printer's connected flag when binding completes, and it clears
 * both on disconnect. SunmiPrinter.openPort binds with this callback and polls that flag, and
 * unbind releases the binding.
 */
package app.printer;

import android.content.Context;

import arb.mhm.arbstandard.ArbGlobal;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

public final class SunmiConnection {

    public Context context = null;
    public SunmiPrinter printer;
    public SunmiPrinterService service;
    public final InnerPrinterCallback callback = new InnerPrinterCallback() {
        @Override
        public final void onConnected(SunmiPrinterService service) {
            ArbGlobal.addMes("onConnected");
            // Stored before connected is set, so a caller polling connected finds the service
            // already present.
            SunmiConnection.this.service = service;

            try {
                // The result is discarded, and the printer is marked connected even if this check
                // throws.
                InnerPrinterManager.getInstance().hasPrinter(service);
            } catch (InnerPrinterException e) {
                e.printStackTrace();
            }

            printer.connected = true;
        }

        @Override
        public final void onDisconnected() {
            printer.connected = false;
            ArbGlobal.addMes("onDisconnected");
            SunmiConnection.this.service = null;
        }
    };

    // ##################################################################################
    public SunmiConnection(Context context, SunmiPrinter sunmiPrinter) {
        this.context = context;
        this.printer = sunmiPrinter;
    }

    public final void unbind() {
        ArbGlobal.addMes("printerClose");
        try {
            // A null service means no active binding, so repeated unbind calls do nothing and
            // leave connected unchanged.
            if (service != null) {
                InnerPrinterManager.getInstance().unBindService(context, callback);
                service = null;
                printer.connected = false;
                ArbGlobal.addMes("printerClose01");
            }
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }
}
