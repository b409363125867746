/*
 * Background thread that records a new visit for a customer. It checks the connection and numbers
 * the visit one above the user's highest number for today. It then inserts the row with text-zero
 * coordinates and IsConform false. The progress dialog is cancelled on every path by the finally
 * block. Only after a successful insert does it post to the UI thread a reload of the visit list
 * and a location update using the same GUID and notes.
 */
package app.pos;

import acc.app.accapp.VisitedList;

import android.app.ProgressDialog;

import app.core.AppHelper;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

public final class VisitInsertThread extends Thread {

    public final String guid, notes;
    public final VisitedList list;
    public final ProgressDialog dialog;

    public VisitInsertThread(VisitedList l, String cG, String nt, ProgressDialog diag) {
        list = l;
        guid = cG;
        notes = nt;
        dialog = diag;
    }

    @Override
    public final void run() {
        // Created before the try so the posted UI task can refer to the same row that was
        // inserted.
        final String newGuid = ArbSQLGlobal.newGuid();
        try {
            // With no connection the method returns, the finally still cancels the dialog, and no
            // UI refresh follows.
            if (AppHelper.getDb().checkConnect() == false) {
                //لا يوجد اتصال؛
                return;
            }
            String filter = "";
            filter += " UserGUID = " + "'" + AppHelper.userGuid + "'";
            filter += " and Date = " + "'" + AppHelper.getDateNow() + "'";
            // One more than this user's highest Number for today; for example, existing visits 1
            // to 3 give 4.
            int number = AppHelper.getDb().getValueMax("VisitsList", "Number", filter) + 1;

            String sql = "";
            sql += " insert into VisitsList ";
            sql += " (GUID, Number, Date, CustomerGUID, Notes, Latitude, Longitude, IsConform, ModifiedDate, UserGUID)";
            sql += " values ";
            sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ArbDbStatement stat = AppHelper.getDb().compileStatement(sql);

            stat.bindGuid(1, newGuid);
            stat.bindInt(2, number);
            stat.bindDate(3, AppHelper.getDateNow());
            stat.bindGuid(4, guid);
            stat.bindStr(5, notes);
            // Latitude and Longitude start as the text 0 and IsConform as false;
            // VisitLocationUpdater later writes coordinates and sets IsConform true.
            stat.bindStr(6, "0");
            stat.bindStr(7, "0");
            stat.bindBool(8, false);
            stat.bindDateTime(9, AppHelper.getDateTimeNow());
            stat.bindGuid(10, AppHelper.userGuid);
            stat.executeInsert();
        } catch (Exception e) {
            ArbGlobal.addError("Acc753", e);
            // On an insert failure the method returns after the dialog is cancelled, skipping the
            // list reload and location update.
            return;
        } finally {
            dialog.cancel();
        }

        list.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    list.reloadVisits();
                    list.updateVisitLocation(newGuid, notes);
                } catch (Exception e) {
                    ArbGlobal.addError("Acc247", e);
                }
            }
        });
    }
}
