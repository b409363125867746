/*
 * Runs MapDelivery.performAction for one delivery, code and mode on its own thread. The message
 * with the given resource id is shown only when that call returns true. Exceptions are logged, not
 * rethrown, so the thread ends quietly on failure.
 */
package app.pos;

import acc.app.accapp.MapDelivery;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class MapDeliveryTask extends Thread {
    public final MapDelivery delivery;
    public final String code;
    public final int mode;
    public final int messageId;

    public MapDeliveryTask(MapDelivery delivery, String code, int mode, int messageId) {
        super();
        this.delivery = delivery;
        this.code = code;
        this.mode = mode;
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        try {
            if (MapDelivery.performAction(delivery, code, mode))
                AppHelper.showMessage(messageId);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc259", ex);
        }
    }
}
