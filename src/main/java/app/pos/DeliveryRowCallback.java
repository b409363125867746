/*
 * Turns a chosen delivery search row into a map marker: the delivery account name is looked up
 * from the row's delivery index, the position strings are parsed to ints, the state becomes text
 * and the price is formatted, and all of it goes to MapDelivery.addDeliveryMarker.
 */
package app.pos;

import acc.app.accapp.MapDelivery;
import acc.db.arbdatabase.SearchTableAdapter;

import app.core.GuidItem;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

public final class DeliveryRowCallback implements SearchTableAdapter.ItemChosenListener {
    public final MapDelivery delivery;

    public DeliveryRowCallback(MapDelivery delivery) {
        this.delivery = delivery;
    }

    @Override
    public void onItemChosen(GuidItem out) {
        try {
            String delAccName = AppContext.getDeliveryName(ArbConvert.StrToInt(out.deliveryIndex));
            // Arguments are positional, so posX and posY must stay in this order.
            delivery.addDeliveryMarker(out.number,
                    out.guid,
                    out.name,
                    out.phone,
                    Integer.toString(out.state),
                    ArbConvert.StrToInt(out.posX),
                    ArbConvert.StrToInt(out.posY),
                    out.address,
                    out.text,
                    delAccName,
                    out.time, out.notes,
                    out.date,
                    PosAppHelper.formatPriceText(out.price));
        } catch (Exception e) {
            ArbGlobal.addError("Acc481", e);
        }
    }
}
