/*
 * Background thread that writes notes, a location, IsConform true and the current time onto an
 * existing VisitsList row found by GUID. It does nothing when there is no connection, when the
 * location is null, or when either coordinate is zero.
 */
package app.pos;

import app.core.AppHelper;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbClass;
import arb.mhm.arbstandard.ArbGlobal;

public final class VisitLocationUpdater extends Thread {

    public final ArbClass.ArbTLocation loca;
    public final String notes;
    public final String visitGuid;

    public VisitLocationUpdater(ArbClass.ArbTLocation loca, String nt, String gG) {
        this.loca = loca;
        this.notes = nt;
        this.visitGuid = gG;
    }

    @Override
    public final void run() {
        try {
            if (AppHelper.getDb().checkConnect() == false) {
               return;
            }
            double lat = loca == null ? 0.0 : loca.lat;
            double lon = loca == null ? 0.0 : loca.lon;
            // A zero in either coordinate stops the update; for example, lat 24.7 with lon 0.0 is
            // skipped, and the row keeps its earlier values.
            if (lat == 0.0 || lon == 0.0)
                return;
            String sql = "";

            sql += " update VisitsList set ";
            sql += " Notes = ?,";
            sql += " Latitude = ?,";
            sql += " Longitude = ?,";
            sql += " IsConform = ?,";
            sql += " ModifiedDate = ? ";
            sql += " where GUID = ?";
            ArbDbStatement stat = AppHelper.getDb().compileStatement(sql);

            stat.bindStr(1, notes);
            // Coordinates are bound as strings via Double.toString, the same text form bound at
            // insert.
            stat.bindStr(2, Double.toString(lat));
            stat.bindStr(3, Double.toString(lon));
            stat.bindBool(4, true);
           
            stat.bindDateTime(5, AppHelper.getDateTimeNow());
            stat.bindGuid(6, visitGuid);
            stat.executeInsert();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc753", ex);
        }
    }
}
