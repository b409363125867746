package com.epson.epos2.printer;

/**
 * Stand-in for the printer status of the Epson ePOS2 SDK. Connection and online are
 * Printer.TRUE/FALSE; paper and battery level are Printer.UNKNOWN when no printer answered.
 */
public class PrinterStatusInfo {

    public int connection = Printer.FALSE;
    public int online = Printer.FALSE;
    public int paper = Printer.UNKNOWN;
    public int batteryLevel = Printer.UNKNOWN;

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    public int getPaper() {
        return paper;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
}
