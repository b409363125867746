/*
 * Verifies that a saved sale's header agrees with its lines, for the Bills/BillItems pair
 * (checkBill) or the Pos/PosItems pair (checkPos), and both methods use the same logic. On MSSQL
 * with SettingsStore.mssqlFlagVOne set, the check runs in a server function. Otherwise one grouped
 * query returns line sums next to header fields, and the Java code compares them. A money or
 * quantity mismatch shows mes_there_error_process and returns false.
 */
package app.pos;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;

import app.core.AppHelper;
import app.core.SettingsStore;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public final class BillChecker {

    public static boolean checkBill(final String guid) throws SQLException {
        // Server-side path: the result comes from dbo.funCheckBill, with false passed as
        // getBoolSQL's default, and the client-side query below is skipped.
        if (AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL && SettingsStore.mssqlFlagVOne)
            return AppHelper.getDatabase().getBoolSQL("select dbo.funCheckBill('" + guid + "') as Res", "Res", false);

        ArbDbCursor rs = null;

        try {
            // Per line, Price*Qty is divided by the unit factor for the line's Unity (1 to 4 pick
            // Unit2Fact to Unit5Fact, anything else 1), then Extra is added and Disc subtracted.
            // For example, Price 5, Qty 24, Unity 1, Unit2Fact 12, Extra 1 and Disc 0 give 11.
            // Quantities (Qty plus BonusQty) use the same factor. TotalHold folds the header's
            // extra, tax, discount and payments into one figure. Grouping by header columns yields
            // one row per bill, and the left joins keep a row for a bill with no lines.
            final String query = " select sum(   BillItems.Price *   BillItems.Qty    /   case BillItems.Unity        When 1 then Materials.Unit2Fact        When 2 then Materials.Unit3Fact        When 3 then Materials.Unit4Fact        When 4 then Materials.Unit5Fact        else 1     end   + BillItems.Extra - BillItems.Disc) as res ,   sum(BillItems.VAT) as vat,   sum(    (BillItems.Qty + BillItems.BonusQty)     /     case BillItems.Unity           When 1 then Materials.Unit2Fact           When 2 then Materials.Unit3Fact           When 3 then Materials.Unit4Fact           When 4 then Materials.Unit5Fact          else 1       end   ) as QtyItemsTotal,   Bills.QtyItems as QtyItemsBill,   (Bills.Extra+Bills.Tax-Bills.Disc-Bills.PayCash-Bills.PayBank-Bills.PayPoints) as TotalHold,   Bills.TotalNet   from Bills   left join BillItems on BillItems.ParentGUID = Bills.GUID   left join Materials on Materials.GUID = BillItems.MaterialGUID    where Bills.GUID = '"
                    + guid
                    + "'   group by Bills.TotalNet, Bills.Extra, Bills.Tax, Bills.Disc, Bills.PayCash, Bills.PayBank, Bills.PayPoints, Bills.QtyItems ";

            rs = AppHelper.getDatabase().rawQuery(query);
            rs.moveToFirst();

            // No row means no bill has this GUID, which returns false without a message.
            if (rs.isAfterLast())
                return false;

            final double res = rs.getDouble("res");
            final double vat = rs.getDouble("vat");
            final double total = rs.getDouble("TotalNet");
            final double qtyItemsTotal = rs.getDouble("QtyItemsTotal");
            final double qtyItemsBill = rs.getDouble("QtyItemsBill");
            final double hold = rs.getDouble("TotalHold");

            double netTotal = total;
            // VAT is added only when it has the same sign as the line sum: res 100, vat 15 and
            // hold -20 give 95, while res 100, vat -5 and hold -20 give 80.
            double productsTotal = hold + ((((vat > 0.0 && res > 0.0) || (vat < 0.0 && res < 0.0)) ? (res + vat) : (res)));

            // TotalNet must equal the rebuilt total, and the difference goes through
            // AppHelper.isEqual instead of an exact comparison of doubles.
            if (!AppHelper.isEqual(netTotal - productsTotal)) {
                AppHelper.showMessage(R.string.mes_there_error_process);

                if (SettingsStore.mainActivity) {
                }
                return false;
            }

            // A header QtyItems of 0 skips the quantity check, so only bills with a stored count
            // are compared with the summed line quantities.
            if (qtyItemsBill != 0) {
                if (!AppHelper.isEqual(qtyItemsTotal - qtyItemsBill)) {
                    AppHelper.showMessage(R.string.mes_there_error_process);

                    if (SettingsStore.mainActivity) {
                    }

                    return false;
                }
            }

            return true;
        } finally {
            // Once opened, the cursor is closed here on every exit, including the early returns.
            if (rs != null)
                rs.close();
        }
    }

    public static boolean checkPos(final String guid) throws SQLException {
        if (AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL && SettingsStore.mssqlFlagVOne)
            return AppHelper.getDatabase().getBoolSQL("select dbo.funCheckPos('" + guid + "') as Res", "Res", false);

        ArbDbCursor rs = null;

        try {
            // Same query as in checkBill, over Pos, PosItems and Materials.
            final String query = " select sum(   PosItems.Price *   PosItems.Qty    /   case PosItems.Unity        When 1 then Materials.Unit2Fact        When 2 then Materials.Unit3Fact        When 3 then Materials.Unit4Fact        When 4 then Materials.Unit5Fact        else 1     end   + PosItems.Extra - PosItems.Disc) as res ,   sum(PosItems.VAT) as vat,   sum(    (PosItems.Qty + PosItems.BonusQty)     /     case PosItems.Unity           When 1 then Materials.Unit2Fact           When 2 then Materials.Unit3Fact           When 3 then Materials.Unit4Fact           When 4 then Materials.Unit5Fact          else 1       end   ) as QtyItemsTotal,   Pos.QtyItems as QtyItemsBill,   (Pos.Extra+Pos.Tax-Pos.Disc-Pos.PayCash-Pos.PayBank-Pos.PayPoints) as TotalHold,   Pos.TotalNet   from Pos   left join PosItems on PosItems.ParentGUID = Pos.GUID   left join Materials on Materials.GUID = PosItems.MaterialGUID    where Pos.GUID = '"
                    + guid
                    + "'   group by Pos.TotalNet, Pos.Extra, Pos.Tax, Pos.Disc, Pos.PayCash, Pos.PayBank, Pos.PayPoints, Pos.QtyItems ";

            rs = AppHelper.getDatabase().rawQuery(query);
            rs.moveToFirst();

            if (rs.isAfterLast())
                return false;

            final double res = rs.getDouble("res");
            final double vat = rs.getDouble("vat");
            final double total = rs.getDouble("TotalNet");
            final double qtyItemsTotal = rs.getDouble("QtyItemsTotal");
            final double qtyItemsBill = rs.getDouble("QtyItemsBill");
            final double hold = rs.getDouble("TotalHold");

            double netTotal = total;
            double productsTotal = hold + ((((vat > 0.0 && res > 0.0) || (vat < 0.0 && res < 0.0)) ? (res + vat) : (res)));

            if (!AppHelper.isEqual(netTotal - productsTotal)) {
                AppHelper.showMessage(R.string.mes_there_error_process);

                if (SettingsStore.mainActivity) {
                }
                return false;
            }

            if (qtyItemsBill != 0) {
                if (!AppHelper.isEqual(qtyItemsTotal - qtyItemsBill)) {
                    AppHelper.showMessage(R.string.mes_there_error_process);

                    if (SettingsStore.mainActivity) {
                    }
                    return false;
                }
            }

            return true;
        } finally {
            if (rs != null)
                rs.close();
        }
    }
}
