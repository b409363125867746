package com.epson.epos2.printer;

/**
 * Stand-in for the print result callback of the Epson ePOS2 SDK.
 */
public interface ReceiveListener {

    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
