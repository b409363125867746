/*
 * Repairs and backfills stored data: fills blank currency references and zero CurrencyVal values,
 * recomputes line totals and per-document quantity sums, moves branchDef options onto users, and
 * seeds offer-form source rows. Each method builds SQL by string concatenation, reads rows through
 * an ArbDbCursor from AppGlobal.getDB() and writes back one row at a time with execSQL.
 * updateBillItemTotals and updatePosItemTotals call getBillItemTotal and getPosItemTotal for each
 * row inside a transaction, and fillMissingOffers calls createOfferForms for each offer form that
 * has no source rows. Most methods log failures through ArbGlobal.addError with a code and return;
 * updateBillQuantities, updatePosQuantities and createOfferForms let SQLException reach the
 * caller.
 */
package app.core;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

public final class DbMaintenance {
    /**
     * Runs in a fixed order. First, EntryBonds, Bills and Bonds rows whose CurrencyGUID is null or
     * the all-zero GUID get the fixed GUID literal with CurrencyVal 1. Next, any CurrencyVal of 0
     * becomes 1 in five tables. Last, EntryBondsItems rows with a blank currency take their
     * currency from their parent. A failure in any statement before the loop logs DB443 and skips
     * every later step. A failure inside the loop logs DB251 for that one item only.
     */
    public static void updateCurrencyValues() {
        try {
            AppGlobal.getDB().execSQL("update EntryBonds set  CurrencyVal = 1,  CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'  where Coalesce(CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");
            AppGlobal.getDB().execSQL("update Bills set  CurrencyVal = 1,  CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'  where Coalesce(CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");
            AppGlobal.getDB().execSQL("update Bonds set  CurrencyVal = 1,  CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'  where Coalesce(CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");
            AppGlobal.getDB().execSQL("update Currency set  CurrencyVal = 1  where CurrencyVal = 0");
            AppGlobal.getDB().execSQL("update Bills set  CurrencyVal = 1  where CurrencyVal = 0");
            AppGlobal.getDB().execSQL("update Bonds set  CurrencyVal = 1  where CurrencyVal = 0");
            AppGlobal.getDB().execSQL("update EntryBonds set  CurrencyVal = 1  where CurrencyVal = 0");
            AppGlobal.getDB().execSQL("update EntryBondsItems set  CurrencyVal = 1  where CurrencyVal = 0");
            // Relies on the EntryBonds update above having already given the headers the fixed
            // GUID and rate 1.
            AppGlobal.getDB().execSQL("update EntryBondsItems set    CurrencyVal = 1  , CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9' where Coalesce(CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'  and ParentGUID in (select GUID from EntryBonds where CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9' and CurrencyVal = 1) ");
            String query;
            // Picks the items still blank after the previous update, which are those whose parent
            // header has some other currency or rate, and copies the parent's values onto each.
            // For example, an item under a header with CurrencyVal 3.75 and CurrencyGUID G becomes
            // CurrencyVal = 3.75, CurrencyGUID = 'G'. Items whose ParentGUID matches no EntryBonds
            // row are dropped by the inner join and stay blank.
            ArbDbCursor cursor = AppGlobal.getDB().rawQuery("select EntryBondsItems.GUID, EntryBonds.CurrencyGUID, EntryBonds.CurrencyVal from EntryBondsItems  inner join EntryBonds on EntryBonds.GUID = EntryBondsItems.ParentGUID  where Coalesce(EntryBondsItems.CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The per-row try keeps one failing update from stopping the items that follow.
                try {
                    query = "update EntryBondsItems set    CurrencyVal = "
                            + cursor.getStr("CurrencyVal") + " , CurrencyGUID = '"
                            + cursor.getGuid("CurrencyGUID") + "' where GUID = '"
                            + cursor.getGuid("GUID") + "'";
                    AppGlobal.getDB().execSQL(query);
                } catch (Exception exception) {
                    ArbGlobal.addError("DB251", exception);
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception exception) {
            ArbGlobal.addError("DB443", exception);
        }
    }

    /**
     * Returns Price * Qty divided by the unit factor chosen by Unity, plus Extra, minus Disc, plus
     * VAT when VAT is positive. Unity 1 to 4 selects Unit2Fact to Unit5Fact, and any other value
     * divides by 1. Example: Price 10, Qty 24, Unity 1 with Unit2Fact 12 gives 10 * 24 / 12 = 20,
     * then + Extra 2 - Disc 1 = 21, then VAT 3.15 gives 24.15. A zero or negative VAT is not
     * added.
     */
    public final double getBillItemTotal(final String itemGUID) {
        try {
            double result = 0;
            String query = " select (" +
                    "      BillItems.Price * " +
                    "     BillItems.Qty   " +
                    "     / " +
                    "     case BillItems.Unity " +
                    "           When 1 then Materials.Unit2Fact " +
                    "           When 2 then Materials.Unit3Fact " +
                    "           When 3 then Materials.Unit4Fact " +
                    "           When 4 then Materials.Unit5Fact " +
                    "           else 1 " +
                    "       end " +
                    "     + BillItems.Extra - BillItems.Disc) as Total, " +
                    "     (BillItems.VAT) as VAT " +
                    "    from BillItems " +
                    "     inner join Materials on Materials.GUID = BillItems.MaterialGUID " +
                    "    where BillItems.GUID = '" + itemGUID + "'";
            ArbDbCursor arbDbCursor = null;
            try {
                arbDbCursor = AppGlobal.getDB().rawQuery(query);
                arbDbCursor.moveToFirst();
                // No row comes back when the item GUID is unknown or when its MaterialGUID matches
                // no Materials row under the inner join; either way the result stays 0.
                if (!arbDbCursor.isAfterLast()) {
                    result = arbDbCursor.getDouble("Total");
                    double vatVal = arbDbCursor.getDouble("VAT");
                    if (vatVal > 0) {
                        result += vatVal;
                    }
                }
            } finally {
                if (arbDbCursor != null) {
                    arbDbCursor.close();
                }
            }
            return result;
        } catch (Exception exception) {
            // Any exception, including one from the query, is logged as DB359 and yields 0, the
            // same value returned for a missing item.
            ArbGlobal.addError("DB359", exception);
            return 0;
        }
    }

    /**
     * Same formula and return rules as getBillItemTotal, applied to a PosItems row joined to its
     * material; failures are logged with the same code DB359.
     */
    public final double getPosItemTotal(final String itemGUID) {
        try {
            double result = 0;
            String query = " select (" +
                    "      PosItems.Price * " +
                    "     PosItems.Qty   " +
                    "     / " +
                    "     case PosItems.Unity " +
                    "           When 1 then Materials.Unit2Fact " +
                    "           When 2 then Materials.Unit3Fact " +
                    "           When 3 then Materials.Unit4Fact " +
                    "           When 4 then Materials.Unit5Fact " +
                    "           else 1 " +
                    "       end " +
                    "     + PosItems.Extra - PosItems.Disc) as Total, " +
                    "     (PosItems.VAT) as VAT " +
                    "    from PosItems " +
                    "     inner join Materials on Materials.GUID = PosItems.MaterialGUID " +
                    "    where PosItems.GUID = '" + itemGUID + "'";
            ArbDbCursor arbDbCursor = null;
            try {
                arbDbCursor = AppGlobal.getDB().rawQuery(query);
                arbDbCursor.moveToFirst();
                if (!arbDbCursor.isAfterLast()) {
                    result = arbDbCursor.getDouble("Total");
                    double vatVal = arbDbCursor.getDouble("VAT");
                    if (vatVal > 0) {
                        result += vatVal;
                    }
                }
            } finally {
                if (arbDbCursor != null) {
                    arbDbCursor.close();
                }
            }
            return result;
        } catch (Exception exception) {
            ArbGlobal.addError("DB359", exception);
            return 0;
        }
    }

    /**
     * Writes to each bill's QtyItems the sum over its BillItems of (Qty + BonusQty) divided by the
     * factor chosen by Unity, as in getBillItemTotal. Example: lines (Qty 24, BonusQty 0, Unity 1,
     * Unit2Fact 12) and (Qty 3, BonusQty 1, Unity 0) give 24 / 12 + 4 / 1 = 6, written as 6.0. A
     * bill with no item joined to a material gets no group row and keeps its old value. SQL errors
     * reach the caller after the cursor is closed.
     */
    public final void updateBillQuantities() throws SQLException {
        ArbDbCursor cursor = null;
        try {
            String query = " select " +
                    " sum( " +
                    "   (BillItems.Qty + BillItems.BonusQty) " +
                    "   / " +
                    "   case BillItems.Unity " +
                    "     When 1 then Materials.Unit2Fact " +
                    "     When 2 then Materials.Unit3Fact " +
                    "     When 3 then Materials.Unit4Fact " +
                    "     When 4 then Materials.Unit5Fact " +
                    "     else 1 " +
                    "   end  " +
                    ") as QtyItems, ParentGUID from BillItems " +
                    " inner join Materials on Materials.GUID = BillItems.MaterialGUID " +
                    " group by ParentGUID ";
            cursor = AppGlobal.getDB().rawQuery(query);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String parentGUID = cursor.getGuid("ParentGUID");
                String sql = "update Bills set QtyItems = " + Double.toString(cursor.getDouble("QtyItems")) + " where GUID = '" + parentGUID + "'";
                AppGlobal.getDB().execSQL(sql);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same per-document sum as updateBillQuantities, taken over PosItems and written to
     * Pos.QtyItems.
     */
    public final void updatePosQuantities() throws SQLException {
        ArbDbCursor cursor = null;
        try {
            String query = " select " +
                    " sum( " +
                    "   (PosItems.Qty + PosItems.BonusQty) " +
                    "   / " +
                    "   case PosItems.Unity " +
                    "     When 1 then Materials.Unit2Fact " +
                    "     When 2 then Materials.Unit3Fact " +
                    "     When 3 then Materials.Unit4Fact " +
                    "     When 4 then Materials.Unit5Fact " +
                    "     else 1 " +
                    "   end  " +
                    ") as QtyItems, ParentGUID from PosItems " +
                    " inner join Materials on Materials.GUID = PosItems.MaterialGUID " +
                    " group by ParentGUID ";
            cursor = AppGlobal.getDB().rawQuery(query);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String parentGUID = cursor.getGuid("ParentGUID");
                String sql = "update Pos set QtyItems = " + Double.toString(cursor.getDouble("QtyItems")) + " where GUID = '" + parentGUID + "'";
                AppGlobal.getDB().execSQL(sql);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Moves each branchDef option onto its user. The option qualifies when its Name is neither
     * empty nor the all-zero GUID and its UserGUID exists in Users. That user's BranchGUID is then
     * set to Name, but only when BranchGUID is still the all-zero GUID, so a branch already
     * assigned is kept. The first failure logs DB359 and leaves the remaining options unprocessed;
     * errors while closing the cursor are logged the same way.
     */
    public final void migrateBranchDefaults() {
        ArbDbCursor cursor = null;
        try {
            String query = " select GUID, UserGUID, Name from Options " +
                    " where KeyName = 'branchDef'" +
                    " and Name <> '00000000-0000-0000-0000-000000000000'" +
                    " and Name <> '' " +
                    " and UserGUID in (select GUID from Users) ";
            cursor = AppGlobal.getDB().rawQuery(query);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String optionGUID = cursor.getGuid("GUID");
                String userGUID = cursor.getGuid("UserGUID");
                String sql = " update Users set " +
                        " BranchGUID = '" + cursor.getStr("Name") + "'" +
                        " where GUID = '" + userGUID + "'" +
                        " and BranchGUID = '00000000-0000-0000-0000-000000000000'";
                AppGlobal.getDB().execSQL(sql);
                // The delete runs whether or not the update matched a row, so an option is removed
                // even when its user already had a branch.
                sql = " delete from Options" +
                        " where GUID = '" + optionGUID + "'";
                AppGlobal.getDB().execSQL(sql);
                cursor.moveToNext();
            }
        } catch (Exception exception) {
            ArbGlobal.addError("DB359", exception);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception exception) {
                    ArbGlobal.addError("DB359", exception);
                }
            }
        }
    }

    /**
     * Inserts one OffersFormSource row under parentGUID for each PosPatterns row with IsView = 1
     * and TypeMerge = 0. Rows are numbered 1, 2, 3 in cursor order and stamped with a new GUID,
     * the current time and AppGlobal.userGuid. With no matching pattern nothing is inserted. The
     * inserts are not wrapped in a transaction here, so when one insert throws, the rows before it
     * stay in place and the exception reaches the caller.
     */
    public final void createOfferForms(final String parentGUID) throws SQLException {
        AppGlobal.logStep("updateOffer: " + parentGUID);
        String query = " select GUID from PosPatterns where (IsView = 1) and (TypeMerge = 0) ";
        ArbDbCursor cursor = AppGlobal.getDB().rawQuery(query);
        try {
            int currentNumber = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                currentNumber++;
                String itemGUID = cursor.getGuid("GUID");
                query = " insert into OffersFormSource " +
                        " (Number, GUID, PatternGUID, ParentGUID, ModifiedDate, UserGUID)" +
                        " values (?, ?, ?, ?, ?, ?)";
                // A statement is compiled for every pattern and is closed in the finally below
                // even when binding or inserting throws.
                ArbDbStatement statement = AppGlobal.getDB().compileStatement(query);
                try {
                    statement.bindInt(1, currentNumber);
                    statement.bindGuid(2, ArbSQLGlobal.newGuid());
                    statement.bindGuid(3, itemGUID);
                    statement.bindGuid(4, parentGUID);
                    statement.bindDateTime(5, AppGlobal.getDateTimeNow());
                    statement.bindGuid(6, AppGlobal.userGuid);
                    statement.executeInsert();
                } finally {
                    statement.close();
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills TotalFinal, inside one transaction, for bill items that still hold 0 there but have a
     * nonzero Price, using getBillItemTotal. A computed total of 0 is not written, so such items
     * are selected again on the next run. getBillItemTotal catches its own errors and returns 0,
     * so a failing item is just skipped rather than rolling back the batch. Only errors from the
     * select or from an update here roll back and log DB449.
     */
    public final void updateBillItemTotals() {
        AppGlobal.getDB().transactionBegin();
        ArbDbCursor cursor = null;
        try {
            try {
                String query = " select GUID from BillItems where TotalFinal = 0 and Price <> 0 ";
                cursor = AppGlobal.getDB().rawQuery(query);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String itemGUID = cursor.getGuid("GUID");
                    double total = getBillItemTotal(itemGUID);
                    if (total != 0) {
                        String sql = "update BillItems set TotalFinal = " + total + " where GUID = '" + itemGUID + "'";
                        AppGlobal.getDB().execSQL(sql);
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Reached only after the cursor has closed without error; any exception above skips
            // this and goes to the rollback.
            AppGlobal.getDB().transactionSuccess();
        } catch (Exception exception) {
            AppGlobal.getDB().transactionRollback();
            ArbGlobal.addError("DB449", exception);
        }
    }

    /**
     * Counts OffersFormSource rows for each OffersForm with a correlated subquery and calls
     * createOfferForms for each form whose count is 0. A form that received rows is skipped on
     * later runs, while a form for which no pattern matched is retried each time. The first
     * exception, including one thrown by createOfferForms, ends the loop and is logged as DB491.
     * Rows already inserted for earlier forms remain.
     */
    public final void fillMissingOffers() {
        try {
            String query = " select GUID, (select count(*) from OffersFormSource where OffersFormSource.ParentGUID = OffersForm.GUID) as Num from OffersForm ";
            ArbDbCursor cursor = AppGlobal.getDB().rawQuery(query);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String parentGUID = cursor.getStr("GUID");
                    int numberEntries = cursor.getInt("Num");
                    if (numberEntries == 0) {
                        createOfferForms(parentGUID);
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (Exception exception) {
            ArbGlobal.addError("DB491", exception);
        }
    }

    /**
     * Same procedure as updateBillItemTotals over PosItems, using getPosItemTotal and logging
     * DB448 after the rollback.
     */
    public final void updatePosItemTotals() {
        AppGlobal.getDB().transactionBegin();
        ArbDbCursor cursor = null;
        try {
            try {
                String query = " select GUID from PosItems where TotalFinal = 0 and Price <> 0 ";
                cursor = AppGlobal.getDB().rawQuery(query);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String itemGUID = cursor.getGuid("GUID");
                    double total = getPosItemTotal(itemGUID);
                    if (total != 0) {
                        String sql = "update PosItems set TotalFinal = " + total + " where GUID = '" + itemGUID + "'";
                        AppGlobal.getDB().execSQL(sql);
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            AppGlobal.getDB().transactionSuccess();
        } catch (Exception exception) {
            AppGlobal.getDB().transactionRollback();
            ArbGlobal.addError("DB448", exception);
        }
    }
}
