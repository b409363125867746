package jpos;

import java.util.ArrayList;
import java.util.List;

import jpos.events.DataListener;

/**
 * Stand-in for the MSR (card reader) device control of Bixolon's Android JavaPOS SDK. No reader is
 * attached here, so no data event is ever raised.
 */
public class MSR {

    public final List<DataListener> listeners = new ArrayList<>();

    public void addDataListener(DataListener l) {
        listeners.add(l);
    }
}
