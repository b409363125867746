/*
 * Background thread that saves a delivery order. If the map screen allows saving, it writes this
 * host's GUID into the Pos row and may start a MapDeliveryTask to send the order. Otherwise it
 * shows a save error. Whatever happens, it cancels the progress dialog and reloads the delivery
 * screen.
 */
package app.pos;

import acc.app.accapp.MapDelivery;

import android.app.ProgressDialog;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class SaveDeliveryThread extends Thread 
{
    public final MapDelivery   delivery;
    public final String        posGuid;
    public final String        targetGuid;
    public final ProgressDialog dialog;
    
    public SaveDeliveryThread(MapDelivery delivery, String posGuid, String targetGuid, ProgressDialog dialog)
    {
        super();
        this.delivery = delivery;
        this.posGuid = posGuid;
        this.targetGuid = targetGuid;
        this.dialog = dialog;
    }
    
    @Override
    public final void run()
    {
        try
        {
            if (AppHelper.canSave(delivery))
            {
                // The where clause changes the row only while its HostGUID still equals the fixed
                // GUID literal. A row that already holds another value is left as it is.
                String sql = " update Pos set "
                + " HostGUID = '" + AppHelper.hostGuid + "' "
                + " where GUID = '" + posGuid + "' and HostGUID = '00000000-0000-0000-0000-000000000000' ";
                
                AppHelper.getDatabase().execSQL(sql);
                
                // Sending starts only when the target differs from that same literal. The task
                // gets mode 3 and the send-order caption.
                if (!targetGuid.equals("00000000-0000-0000-0000-000000000000"))
                {
                    // ارسال الطلبية
                    new MapDeliveryTask(delivery, targetGuid, 3, R.string.send_order).start();
                }
            }
            else
            {
                AppHelper.showMessageId(R.string.meg_error_saving);
            }
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc058", e);
        }
        finally
        {
            // Runs on every path, including after an exception, so the dialog is always closed and
            // the screen reloaded.
            dialog.cancel();
            delivery.reload();
        }
    }
}
