package com.sunmi.peripheral.printer;

/**
 * Stand-in for the service connection callback of the Sunmi printer library.
 */
public abstract class InnerPrinterCallback {

    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
