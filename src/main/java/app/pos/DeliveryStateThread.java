/*
 * Runs on a background thread and first checks AppHelper.canSave for the delivery screen. If
 * saving is allowed, it sets StateBill to 2 on the Pos bill with orderGuid and stamps the current
 * host and user GUIDs on it. It then starts a MapDeliveryTask with code 4 when deliveryGuid is not
 * the zero GUID. If saving is not allowed, it only shows a saving-error message.
 */
package app.pos;

import acc.app.accapp.MapDelivery;

import android.app.ProgressDialog;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/** Background task that sets the Pos bill state and, when a delivery GUID is given, starts the delivery order thread. */
public final class DeliveryStateThread extends Thread
{
    public final MapDelivery delivery;
    public final String orderGuid;
    public final String deliveryGuid;
    public final ProgressDialog progressDialog;

    public DeliveryStateThread(MapDelivery delivery, String orderGuid, String deliveryGuid, ProgressDialog progressDialog)
    {
        this.delivery = delivery;
        this.orderGuid = orderGuid;
        this.deliveryGuid = deliveryGuid;
        this.progressDialog = progressDialog;
    }

    public final void run() {
        try {
            if (AppHelper.canSave(delivery)) {
                String str = " update Pos set ";
                str = str + " StateBill = " + Integer.toString(2);
                str = str + " ,HostGUID = '" + AppHelper.hostGuid + "' ";
                str = str + ", EditorGUID = '" + AppHelper.userGuid + "' ";
                str = str + ", UserGUID = '" + AppHelper.userGuid + "' ";
                str = str + " where GUID = '" + orderGuid + "' ";
                AppHelper.getDatabase().execSQL(str);
                // The delivery task starts only after the Pos update has run without throwing.
                if (!deliveryGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    new MapDeliveryTask(delivery, deliveryGuid, 4, R.string.order_delivery).start();
                }
            } else
                AppHelper.showMessage(R.string.meg_error_saving);
        } catch (Exception e) {
            ArbGlobal.addError("Acc058", e);
        } finally {
            // Runs whether the update succeeded, was refused or threw, so the progress dialog is
            // always cancelled and the delivery screen refreshed.
            progressDialog.cancel();
            delivery.refresh();
        }


    }

}
