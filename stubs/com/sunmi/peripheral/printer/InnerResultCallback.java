package com.sunmi.peripheral.printer;

/**
 * Stand-in for the per-call result callback of the Sunmi printer service; the app passes null.
 */
public interface InnerResultCallback {
}
