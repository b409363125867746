/*
 * Clears IncomingCallReceiver.lastNumber so a later ring from the same number is handled again.
 */
package app.pos;

public final class ClearLastNumberTask implements Runnable {
    @Override
    public void run() {
        IncomingCallReceiver.lastNumber = "";
    }
}
