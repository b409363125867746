package jpos;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateListener;

/**
 * Stand-in for the POSPrinter device control of Bixolon's Android JavaPOS SDK (constructed with a
 * Context), which has no Maven artifact. No printer is attached here: open reports the device as
 * not existing, and every call that needs an open device fails as closed.
 */
public class POSPrinter {

    public final Context context;
    public final List<Object> listeners = new ArrayList<>();

    public POSPrinter(Context context) {
        this.context = context;
    }

    public void addStatusUpdateListener(StatusUpdateListener l) {
        listeners.add(l);
    }

    public void addErrorListener(ErrorListener l) {
        listeners.add(l);
    }

    public void addOutputCompleteListener(OutputCompleteListener l) {
        listeners.add(l);
    }

    public void addDirectIOListener(DirectIOListener l) {
        listeners.add(l);
    }

    public void open(String logicalName) throws JposException {
        throw new JposException(JposConst.JPOS_E_NOEXIST, "No device: " + logicalName);
    }

    public void claim(int timeout) throws JposException {
        throw closed();
    }

    public void setDeviceEnabled(boolean enabled) throws JposException {
        throw closed();
    }

    public void setAsyncMode(boolean asyncMode) throws JposException {
        throw closed();
    }

    public boolean getClaimed() throws JposException {
        throw closed();
    }

    public void close() throws JposException {
        throw closed();
    }

    public void printBitmap(int station, String fileName, int width, int alignment) throws JposException {
        throw closed();
    }

    public void printNormal(int station, String data) throws JposException {
        throw closed();
    }

    public void cutPaper(int percentage) throws JposException {
        throw closed();
    }

    private static JposException closed() {
        return new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
    }
}
