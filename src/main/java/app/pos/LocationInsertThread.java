/*
 * Background thread that adds one row to the LocationUser table linking a position to a bill and
 * the current user. It reads latitude and longitude from the given location and inserts only when
 * both are non-zero. The row gets a fresh GUID, the type, both coordinates written as strings, the
 * bill GUID, AppHelper.userGuid and the current time. Any database error is logged, not thrown.
 */
package app.pos;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbClass;
import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;

public final class LocationInsertThread extends Thread {

    public final ArbClass.ArbTLocation location;
    public final int type;
    public final String billGuid;

    public LocationInsertThread(ArbClass.ArbTLocation location, int type, String billGuid) {
        this.location = location;
        this.type = type;
        this.billGuid = billGuid;
    }

    @Override
    public void run() {
        try {
            double lat = 0.0D;
            double lon = 0.0D;
            int type = this.type;
            ArbClass.ArbTLocation location = this.location;
            if(location != null) {
                lat = location.lat;
                lon = location.lon;
            }

            // A null location leaves both values at 0.0, so it is skipped; a location with either
            // coordinate exactly 0.0 is skipped as well.
            if(lat != 0.0D && lon != 0.0D) {
                ArbDbStatement statement = AppHelper.getDatabase().compileStatement(" insert into LocationUser  (GUID, Type, Latitude, Longitude, BillGUID, UserGUID, ModifiedDate)  values  (?, ?, ?, ?, ?, ?, ?)");
                statement.bindGuid(1, ArbSQLGlobal.newGuid());
                statement.bindInt(2, type);
                statement.bindStr(3, Double.toString(lat));
                statement.bindStr(4, Double.toString(lon));
                statement.bindGuid(5, this.billGuid);
                statement.bindGuid(6, AppHelper.userGuid);
                statement.bindDateTime(7, AppHelper.getDateTimeNow());
                statement.executeInsert();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc753", e);
        }

    }

}
