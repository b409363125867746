/*
 * Keeps the constructor arguments and the receive listener in public fields and throws for each
 * call that would talk to a printer, so a caller reaches only the exception paths of these calls.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

/**
 * Stand-in for the Printer of the Epson ePOS2 SDK (vendor jar and native library, no Maven
 * artifact). No Epson printer is reachable here: connect fails with ERR_CONNECT, the calls that
 * need a connection fail with ERR_DISCONNECT and the status reports no connection.
 */
public class Printer {

    // Printer series
    public static final int TM_M10 = 0;
    public static final int TM_M30 = 1;
    public static final int TM_P20 = 2;
    public static final int TM_P60 = 3;
    public static final int TM_P60II = 4;
    public static final int TM_P80 = 5;
    public static final int TM_T20 = 6;
    public static final int TM_T60 = 7;
    public static final int TM_T70 = 8;
    public static final int TM_T81 = 9;
    public static final int TM_T82 = 10;
    public static final int TM_T83 = 11;
    public static final int TM_T88 = 12;
    public static final int TM_T90 = 13;
    public static final int TM_T90KP = 14;
    public static final int TM_U220 = 15;
    public static final int TM_U330 = 16;
    public static final int TM_L90 = 17;
    public static final int TM_H6000 = 18;
    public static final int TM_T83III = 19;
    public static final int TM_T100 = 20;

    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int UNKNOWN = 2;

    public static final int PARAM_DEFAULT = -2;
    public static final int COLOR_1 = 1;
    public static final int MODE_MONO = 0;
    public static final int HALFTONE_DITHER = 0;
    public static final int COMPRESS_AUTO = 2;
    public static final int CUT_FEED = 1;

    public final int series;
    public final int lang;
    public final Context context;
    public ReceiveListener receiveListener;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
        this.series = series;
        this.lang = lang;
        this.context = context;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        receiveListener = listener;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
    }

    public void disconnect() throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
    }

    public void beginTransaction() throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
    }

    public void endTransaction() throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
    }

    public void sendData(int timeout) throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
    }

    /**
     * Returns a new, disconnected status on each call, unlike the SDK, where it reports the
     * connected printer's state.
     */
    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo();
    }

    // Commands would queue here for sendData, which cannot reach a printer
    public void clearCommandBuffer() {
    }

    public void addCommand(byte[] data) throws Epos2Exception {
    }

    public void addCut(int type) throws Epos2Exception {
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
            int halftone, double brightness, int compress) {
    }
}
