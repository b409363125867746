package com.epson.epos2;

/**
 * Stand-in for the exception of the Epson ePOS2 SDK (vendor jar, no Maven artifact), with the
 * error codes the app and the stand-ins use.
 */
public class Epos2Exception extends Exception {

    public static final int ERR_CONNECT = 2;
    public static final int ERR_PROCESSING = 6;
    public static final int ERR_DISCONNECT = 10;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
