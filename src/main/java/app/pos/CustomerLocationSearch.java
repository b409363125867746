/*
 * Location callback that selects the customer stored at a found position on a POS screen. It first
 * looks for a customer whose Latitude and Longitude equal the coordinates exactly, then for one
 * inside a box of 1e-5 degrees around them. The GUID it finds is set in the screen's customer
 * field; if neither query finds one, a not-found message is shown.
 */
package app.pos;

import acc.app.accapp.PosTouchBase;

import app.core.AppHelper;
import app.core.AppHolder;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class CustomerLocationSearch implements AppHolder.LocationCallback {
    public final PosTouchBase activity;

    public CustomerLocationSearch(PosTouchBase posTouchBase) {
        this.activity = posTouchBase;
    }

    @Override
    public final void onLocationFound(ArbClass.ArbTLocation arbTLocation) {
        PosTouchBase posTouchBase = this.activity;
        try {
            ArbGlobal.addMes("searchCustomerLocation: " + arbTLocation.lat + " , " + arbTLocation.lon);
            String sql = " Select  ";
            // MSSQL takes TOP 1 after SELECT, and other engines get LIMIT 1 at the end, so each
            // query yields at most one row.
            if (AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                sql = " Select   top 1 ";
            }
            String sql2 = sql + " GUID from Customers ";
            String sql3 = sql2 + " where Latitude = '" + Double.toString(arbTLocation.lat) + "' and Longitude = '" + Double.toString(arbTLocation.lon) + "' ";
            if (AppHelper.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                sql3 = sql3 + " limit 1 ";
            }
            // The all-zero GUID is passed as the default, so getting it back means no row matched.
            String valueSQL = AppHelper.getDatabase().getValueSQL(sql3, "GUID", "00000000-0000-0000-0000-000000000000");
            if (!valueSQL.equals("00000000-0000-0000-0000-000000000000")) {
                posTouchBase.customerEdit.setGUID(valueSQL);
                return;
            }
            // No exact match: take the nearest customer within 1e-5 degrees
            String sql4 = " Select GUID from Customers ";
            if (AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                sql4 = " Select top 1 GUID from Customers ";
            }
            // Bounds are strict. For lat 24.5, Latitude must lie between 24.49999 and 24.50001;
            // Longitude is bounded the same way.
            String sql5 = sql4 + " where (Latitude > '" + Double.toString(arbTLocation.lat - 1.0E-5d) + "' and Longitude > '" + Double.toString(arbTLocation.lon - 1.0E-5d) + "') ";
            String sql6 = sql5 + " and (Latitude < '" + Double.toString(arbTLocation.lat + 1.0E-5d) + "' and Longitude < '" + Double.toString(arbTLocation.lon + 1.0E-5d) + "') ";
            // Of the rows in the box, the first by Latitude, then Longitude, is taken.
            String sql7 = sql6 + " order by Latitude, Longitude ";
            if (AppHelper.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                sql7 = sql7 + " limit 1 ";
            }
            String valueSQL2 = AppHelper.getDatabase().getValueSQL(sql7, "GUID", "00000000-0000-0000-0000-000000000000");
            if (!valueSQL2.equals("00000000-0000-0000-0000-000000000000")) {
                posTouchBase.customerEdit.setGUID(valueSQL2);
            } else {
                posTouchBase.showMes(R.string.not_found);
            }
        } catch (Exception ex) {
            // On error nothing is selected and no message is shown.
            ArbGlobal.addError("Acc982", ex);
        }
    }
}
