/*
 * Backfills TotalFinal on sale lines (BillItems) and POS lines (PosItems) that still hold zero.
 * Each update method scans its table for lines with TotalFinal 0 and a nonzero price. For each
 * line it calls the matching calculate method, which recomputes that line's total in SQL from the
 * line and its material's unit factor. Both calculate methods share one formula and return 0 on a
 * missing line or any error, and the update loop treats 0 as nothing to write.
 */
package app.core;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * Calculates totals for sale and POS items.
 */
public final class ItemTotalCalculator {

    /**
     * Total is Price × Qty divided by the factor of the line's unit, plus Extra minus Disc, then
     * plus VAT only when VAT is positive. Example: Price 10, Qty 6, Unity 1 with Unit2Fact 3,
     * Extra 2 and Disc 1 gives 10×6/3+2−1 = 21. A VAT of 3 makes 24, while a VAT of −3 leaves 21.
     */
    public final double calculateSaleItemTotal(String guid) {
        try {
            ArbDbCursor cursor2 = null;
            // Unity values 1 to 4 select Unit2Fact to Unit5Fact; any other Unity, including 0,
            // divides by 1. Because of the inner join, a line whose material row is missing yields
            // no row, so the result is 0.
            String sql = " select (      BillItems.Price *      BillItems.Qty        /      case BillItems.Unity            When 1 then Materials.Unit2Fact            When 2 then Materials.Unit3Fact            When 3 then Materials.Unit4Fact            When 4 then Materials.Unit5Fact            else 1        end      + BillItems.Extra - BillItems.Disc) as Total,      (BillItems.VAT) as VAT     from BillItems      inner join Materials on Materials.GUID = BillItems.MaterialGUID     where BillItems.GUID = '"
                    + guid + "'";

            try {
                cursor2 = AppHelper.getDatabase().rawQuery(sql);
                cursor2.moveToFirst();
                if (!cursor2.isAfterLast()) {
                    double total = cursor2.getDouble("Total");
                    double vat = cursor2.getDouble("VAT");
                    if (vat > 0) {
                        total += vat;
                    }

                    return total;
                } else {
                    return 0;
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB359", ex);
            return 0;
        }
    }

    /**
     * Uses the same formula and fallbacks as calculateSaleItemTotal, reading from PosItems, and
     * logs errors under the same code.
     */
    public final double calculatePosItemTotal(String guid) {
        try {
            ArbDbCursor cursor2 = null;
            String sql = " select (      PosItems.Price *      PosItems.Qty        /      case PosItems.Unity            When 1 then Materials.Unit2Fact            When 2 then Materials.Unit3Fact            When 3 then Materials.Unit4Fact            When 4 then Materials.Unit5Fact            else 1        end      + PosItems.Extra - PosItems.Disc) as Total,      (PosItems.VAT) as VAT     from PosItems      inner join Materials on Materials.GUID = PosItems.MaterialGUID     where PosItems.GUID = '"
                    + guid + "'";

            try {
                cursor2 = AppHelper.getDatabase().rawQuery(sql);
                cursor2.moveToFirst();
                if (!cursor2.isAfterLast()) {
                    double total = cursor2.getDouble("Total");
                    double vat = cursor2.getDouble("VAT");
                    if (vat > 0) {
                        total += vat;
                    }

                    return total;
                } else {
                    return 0;
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB359", ex);
            return 0;
        }
    }


    /**
     * The whole scan runs in one transaction, so an error anywhere rolls back every update made so
     * far in the pass. Lines whose recomputed total is 0 stay at 0 and match the scan again on the
     * next call.
     */
    public final void updateSaleItemTotals() {
        AppHelper.getDatabase().transactionBegin();
        ArbDbCursor cursor2 = null;
        try {
            try {
                cursor2 = AppHelper.getDatabase().rawQuery(" select GUID from BillItems where TotalFinal = 0 and Price <> 0");

                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    String guid = cursor2.getGuid("GUID");
                    double total = calculateSaleItemTotal(guid);

                    if (total != 0) {
                        AppHelper.getDatabase().execSQL("update BillItems set TotalFinal = " + total + " where GUID = '" + guid + "'");
                    }

                    cursor2.moveToNext();
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }

            AppHelper.getDatabase().transactionSuccess();
        } catch (Exception ex) {
            AppHelper.getDatabase().transactionRollback();
            ArbGlobal.addError("DB449", ex);
        }
    }

    /**
     * POS counterpart of updateSaleItemTotals, with the same transaction and skip rules.
     */
    public final void updatePosItemTotals() {
        AppHelper.getDatabase().transactionBegin();
        ArbDbCursor cursor2 = null;
        try {
            try {
                cursor2 = AppHelper.getDatabase().rawQuery(" select GUID from PosItems where TotalFinal = 0 and Price <> 0 ");

                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    String guid = cursor2.getGuid("GUID");
                    double total = calculatePosItemTotal(guid);

                    if (total != 0) {
                        AppHelper.getDatabase().execSQL("update PosItems set TotalFinal = " + total + " where GUID = '" + guid + "'");
                    }

                    cursor2.moveToNext();
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }

            AppHelper.getDatabase().transactionSuccess();
        } catch (Exception ex) {
            AppHelper.getDatabase().transactionRollback();
            ArbGlobal.addError("DB448", ex);
        }
    }
}
