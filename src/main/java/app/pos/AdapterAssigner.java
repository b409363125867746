/*
 * Runnable that sets a MapDelivery's deliveryAdapter on its deliveryList when run, and logs any
 * exception instead of letting it leave run.
 */
package app.pos;

import acc.app.accapp.MapDelivery;

import arb.mhm.arbstandard.ArbGlobal;

public final class AdapterAssigner implements Runnable {

    public final MapDelivery delivery;
    
    public AdapterAssigner(MapDelivery delv) {
        delivery = delv;
    }

    @Override
    public final void run() {
        try {
            delivery.deliveryList.setAdapter(delivery.deliveryAdapter);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc464", ex);
        }
    }
}
