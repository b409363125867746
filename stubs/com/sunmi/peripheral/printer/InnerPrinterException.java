package com.sunmi.peripheral.printer;

/**
 * Stand-in for the exception of the Sunmi printer library (com.sunmi:printerlibrary is not served).
 */
public class InnerPrinterException extends Exception {

    public InnerPrinterException(String message) {
        super(message);
    }
}
