package com.sunmi.peripheral.printer;

import android.content.Context;

/**
 * Stand-in for the Sunmi printer library's binder to the built-in printer service. The service
 * only exists on Sunmi devices, so binding fails (false) and the callback is never called.
 */
public class InnerPrinterManager {

    private static final InnerPrinterManager instance = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return instance;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        return false;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
    }

    public boolean hasPrinter(SunmiPrinterService service) throws InnerPrinterException {
        return service != null;
    }
}
