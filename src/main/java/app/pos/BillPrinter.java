/*
 * Loads one point-of-sale bill and its item lines from the database and hands the cursor to a
 * ReportPrinter, which draws the bill into bitmaps through printDocument. render either calls the
 * stored procedure proPosPrint, when the inherited ready flag is set, or builds a select whose
 * shape depends on SettingsActivity.isAccumulationMaterialInPrinter and
 * SettingsStore.isPrintBillByGroupsPos. In the accumulated form, item lines that share material,
 * unit, price and rates are summed, and removeEmptyRows then drops rows whose summed quantity and
 * bonus are both zero. The report name is chosen from the first row's pattern type, bill type and
 * merge type. loadReference separately reads the number and dates of a referenced bill.
 */
package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.ItemInfo;
import app.core.SettingsStore;
import app.currency.Canvas2;
import app.currency.ReportPrinter;

import acc.app.accapp.SettingsActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * Each instance prints one bill, identified by billGuid; every call to render reruns the query and
 * overwrites typeMerge.
 */
public final class BillPrinter extends InvoiceReport {
    /**
     * Bill key used both in the procedure call and in the select filter; in the filter a null
     * value becomes the text null, matches no row, and render returns null.
     */
    public String billGuid;
    /**
     * Set by render from the TypeMerge column of the first row before the report name is chosen;
     * the 0 here only holds until then.
     */
    public int typeMerge = 0;
    public int printerSize;
    public int printerMargin;
    public boolean forceA4;

    /**
     * The printer size, margin and force-A4 flag are only stored here and passed to ReportPrinter
     * in render. isLatinName chooses which name columns the report prints.
     */
    public BillPrinter(String billGuid,boolean isLatinName, int printerSize, int printerMargin, boolean forceA4) {
        // latinNames is inherited; besides choosing name columns it is sent to proPosPrint as a
        // flag and passed on to ReportPrinter.
        this.latinNames = isLatinName;
        this.billGuid = billGuid;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = forceA4;
    }

    /**
     * Returns a cursor without rows whose QtyItems and BonusQtyItems are both zero, positioned on
     * its first row. When no row is empty the same cursor comes back rewound; otherwise a memory
     * cursor with the same columns receives copies of the kept rows and the input cursor is
     * closed, so callers must use only the returned cursor afterwards. Example: 5 rows with 2
     * empty ones gives counter 3 and a three-row result.
     */
    public final ArbDbCursor removeEmptyRows(ArbDbCursor drv) throws SQLException {

        // Starts from the full row count and loses one per empty row, so counter ends as the
        // number of rows to keep.
        int counter = drv.getCountRow();

        // The scan rewinds because the caller may have moved the cursor before passing it in.
        drv.moveToFirst();
        while (!drv.isAfterLast()) {
			// The comparison is exact, so a tiny nonzero quantity such as 0.0001 counts as
			// non-empty and the row is kept.
			if ((drv.getDouble("QtyItems") == 0) && (drv.getDouble("BonusQtyItems") == 0))
				counter--;
            drv.moveToNext();
        }

        // Equal counts mean no row was empty; returning the original avoids building a copy, and
        // the rewind leaves it ready for reading just like the copied cursor.
        if (counter == drv.getCountRow()) {
            drv.moveToFirst();

            return drv;
        } else {


            // The memory cursor is requested with exactly counter rows, which matches the number
            // of rows the copy loop writes, because the copy test is the exact negation of the
            // counting test.
            ArbDbCursor newdrv = AppHelper.getDatabase().memoryQuery(counter);

            // The same column count drives both the column definitions and the value copy, so the
            // two loops cover the same column indexes.
            int c = drv.getColumnCountAll();

            //store field name
            drv.moveToFirst();
            // Every column is declared with its source field type and name before any value is
            // set, since SetValue below writes by column name.
            for (int i = 0; i < c; i++)
                newdrv.AddColumns(drv.getFieldType(drv.getColumnName(i)), drv.getColumnName(i));

            // Both cursors start at their first row; the target advances only when a row is
            // written, the source on every row.
            newdrv.moveToFirst();
            drv.moveToFirst();
            while (!drv.isAfterLast()) {
                if ((drv.getDouble("QtyItems") != 0) || (drv.getDouble("BonusQtyItems") != 0)) {
                    for (int i = 0; i < c; i++)
                        newdrv.SetValue(drv.getColumnName(i), drv.getStr(i));
                    // Advancing only after a kept row keeps the written rows contiguous: with rows
                    // A (empty), B and C the copy holds B then C in its first two positions.
                    newdrv.moveToNext();
                }
                drv.moveToNext();
            }
            // Rewound so the returned copy is read from its first row, as in the no-change branch.
            newdrv.moveToFirst();
            // The source is closed here, so render's variable is reassigned to the returned cursor
            // and only that one is closed in render's finally block.
            drv.close();

            return newdrv;
        }
    }

    /**
     * Builds and runs the bill query and returns null when it finds no row, when checkBill rejects
     * the bill, or when anything throws; otherwise it returns the bitmaps from printDocument. The
     * order matters: checkBill and fillBillColumns run on the unfiltered cursor, and the first row
     * is read for TypeBill, TypeMerge and TypePatterns before removeEmptyRows can replace the
     * cursor.
     */
    @Override
    public final Bitmap[] render(Canvas2 canvas) {
        // Declared outside the try so the finally block can close whichever cursor it ends up
        // holding, including after an exception.
        ArbDbCursor drv = null;
        // Kept outside the try so the catch block can log whatever SQL text was built before the
        // failure.
        String sql = "";
        try {
            // When ready is set the whole query goes to proPosPrint; its arguments are positional,
            // so their order must match the procedure's parameter list. Labels pass through
            // translateForeign and quoteUnicode, booleans through boolToFlag, and the
            // accumulation, daily-number restart, daily maximum, Latin-name and group-printing
            // settings are forwarded. This path skips checkBill, fillBillColumns and
            // removeEmptyRows below.
            if (ready)
                sql = "exec proPosPrint " + PosAppHelper.quoteGuid(billGuid) +
                        ", " + PosAppHelper.boolToFlag(SettingsActivity.isAccumulationMaterialInPrinter) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.cash)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.futures)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.bank)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(OptionLabels.orderTypes[0])) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(OptionLabels.orderTypes[1])) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(OptionLabels.orderTypes[2])) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(OptionLabels.orderTypes[3])) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.bill)) +
                        ", " + PosAppHelper.quoteUnicode("") +
                        ", " + PosAppHelper.boolToFlag(latinNames) +
                        ", " + PosAppHelper.boolToFlag(false) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.first_payment1)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.disc_celsius)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.extra_celsius)) +
                        ", " + PosAppHelper.boolToFlag(false) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.credit_card)) +
                        ", " + PosAppHelper.boolToFlag(SettingsActivity.isRestartNumberDay) +
                        ", " + PosAppHelper.boolToFlag(false) +
                        ", " + Integer.toString(SettingsActivity.maxDaily) +
                        ", " + PosAppHelper.boolToFlag(false) +
                        ", " + PosAppHelper.boolToFlag(true) +
						", " + PosAppHelper.quoteGuid("00000000-0000-0000-0000-000000000000") +
                        ", " + PosAppHelper.quoteGuid("00000000-0000-0000-0000-000000000000") +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.open)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.hold)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.close)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.delete)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.online)) +
                        ", " + PosAppHelper.boolToFlag(true) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.temporary_invoice)) +
                        ", " + PosAppHelper.boolToFlag(false) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.gift_card)) +
                        ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.paypal)) +
                        ", " + PosAppHelper.boolToFlag(SettingsStore.isPrintBillByGroupsPos);
            else {
                // Without ready, one of two selects is built. With accumulation on, quantity,
                // bonus, VAT, discount, extra, line total and final total are wrapped in sum and
                // the group by below merges matching lines; item notes become an empty literal so
                // they need no grouping. Otherwise each PosItems row comes back with its own
                // notes. In both, quantities are divided by the factor of the line's unit: Unity 1
                // uses Unit2Fact, so Qty 24 with Unit2Fact 12 prints as 2, while any Unity outside
                // 1 to 4 divides by 1.
                if (SettingsActivity.isAccumulationMaterialInPrinter)
                    sql = " select " +
                            " Pos.GUID as GUID, " +
                            " Pos.Number, " +
                            " Pos.NumberDay, " +
                            " Pos.PayType as PayTypeID, " +
                            " Pos.Date, " +
                            " Pos.DateTime, " +
                            " Pos.DeliveryDate, " +
                            " Pos.Date as DueDate, " +
                            " Pos.Persons, " +
                            " Pos.Notes as Notes, " +
                            " Pos.TypeBill, " +
                            " Pos.StateBill, " +
                            " Pos.AddressID, " +
                            " Pos.NumberRegester, " +

                            " Pos.ReferenceGUID, " +
                            " PosPatterns.Code as BillCode, " +
                            " PosPatterns." + getForeignName() + " as BillNameHold, " +
                            " PosPatterns." + getLocalName() + " as BillLatinNameHold, " +
                            " PosPatterns.PrintInfo, " +
                            " PosPatterns.TypeMerge, " +
                            " PosPatterns.Type as TypePatterns, " +
                            " '00000000-0000-0000-0000-000000000000' as EntryGUID, " +
                            " case Pos.AddressID " +
                            "    When 1 then Customers.Address2 " +
                            "     else Customers.Address " +
                            "    end as CustomerAddress, " +
                            " case Pos.AddressID " +
                            " \t When 1 then Customers.Address  " +
                            "    else Customers.Address2 " +
                            " end as CustomerAddress2, " +
                            typeBillColumn() + payTypeColumn("Pos") +
                            customerColumns() +
                            hostColumns() +
                            groupColumns() +
                            materialColumns() +
                            userColumns() +
                            editorColumns() +
                            tableColumns() +
                            taxColumns() +
                            currencyColumns() +
                            partColumns() +
                            " sum( "+
							" PosItems.Qty / "+
                            " case PosItems.Unity "+
                            "   When 1 then Materials.Unit2Fact "+
                            "   When 2 then Materials.Unit3Fact "+
                            "   When 3 then Materials.Unit4Fact "+
                            "   When 4 then Materials.Unit5Fact "+
                            "   else 1 "+
                            " end "+
                            " ) as QtyItems, "+
                            " sum( "+
							" PosItems.BonusQty / "+
                            " case PosItems.Unity "+
                            "   When 1 then Materials.Unit2Fact "+
                            "   When 2 then Materials.Unit3Fact "+
                            "   When 3 then Materials.Unit4Fact "+
                            "   When 4 then Materials.Unit5Fact "+
                            "   else 1 "+
                            " end "+
                            " ) as BonusQtyItems, "+
                            " sum(PosItems.VAT / Pos.CurrencyVal) as VATValueItemsHold, " +
                            " PosItems.VATCelsius as VATRateItemsHold, " +
                            " sum(PosItems.Disc / Pos.CurrencyVal) as DiscValueItems, " +
                            " PosItems.DiscCelsius as DiscRateItems, " +
                            " sum(PosItems.Extra / Pos.CurrencyVal) as ExtraValueItems, " +
                            " PosItems.ExtraCelsius as ExtraRateItems, " +
                            " PosItems.Price / Pos.CurrencyVal as PriceItems, " +
                            " sum( (PosItems.Qty * PosItems.Price / "+
                            " case PosItems.Unity "+
                            "   When 1 then Materials.Unit2Fact "+
                            "   When 2 then Materials.Unit3Fact "+
                            "   When 3 then Materials.Unit4Fact "+
                            "   When 4 then Materials.Unit5Fact "+
                            "   else 1 "+
                            " end) / Pos.CurrencyVal ) as TotalItems, "+
	                                   " '' as NotesItems, " +
                            " PosItems.Unity as UnityID, " +
                            " case PosItems.Unity " +
                            "   When 1 then Materials.Unit2 " +
                            "   When 2 then Materials.Unit3 " +
                            "   When 3 then Materials.Unit4 " +
                            "   When 4 then Materials.Unit5 " +
                            "   else Materials.Unity " +
                            " end as UnityName, " +
                            " case PosItems.Unity " +
                            "   When 1 then Materials.Unit2Fact " +
                            "   When 2 then Materials.Unit3Fact " +
                            "   When 3 then Materials.Unit4Fact " +
                            "   When 4 then Materials.Unit5Fact " +
                            "   else 1 " +
                            " end as FactItems, " +
                            " case PosItems.Unity " +
                            "   When 1 then Materials.Barcode2 " +
                            "   When 2 then Materials.Barcode3 " +
                            "   When 3 then Materials.Barcode4 " +
                            "   When 4 then Materials.Barcode5 " +
                            "   else Materials.Barcode " +
                            " end as MaterialBarcode, "+
                            " sum(PosItems.TotalFinal / Pos.CurrencyVal) as TotalFinalItems, " +
                            " Pos.PayCash / Pos.CurrencyVal as PayCash, " +
                            " Pos.PayBank / Pos.CurrencyVal as PayBank, " +
                            " Pos.Total / Pos.CurrencyVal as TotalBill, " +
                            " Pos.TotalFinal / Pos.CurrencyVal as TotalFinal, " +
                            " Pos.TotalNet / Pos.CurrencyVal as TotalNet, " +
                            " Pos.Paid / Pos.CurrencyVal as Paid, " +
                            " Pos.Disc / Pos.CurrencyVal as DiscValue, " +
                            " Pos.DiscCelsius as DiscRate, " +
                            " Pos.Extra / Pos.CurrencyVal as ExtraValue, " +
                            " Pos.ExtraCelsius as ExtraRate, " +
                            " Pos.Tax / Pos.CurrencyVal as TaxValueBill, " +
                            " Pos.TaxCelsius as TaxRateBill, " +
                            " Pos.CurrencyVal, " +
                            " Pos.QtyItems as QtyItemsBill, " +


                            "(case Pos.PayType "+
                            "   When 0 then Pos.TotalNet "+
                            "   else 0 "+
                            " end + Pos.PayCash) / Pos.CurrencyVal as Cash, "+
                            "(case Pos.PayType "+
                            "   When 2 then Pos.TotalNet "+
                            "   else 0 "+
                            " end + Pos.PayBank) / Pos.CurrencyVal as Bank, "+

                            "  case Pos.PayType "+
                            "   When 3 then Pos.TotalNet "+
                            "   else 0 "+
                            " end / Pos.CurrencyVal as CreditCard, "+
                            " case Pos.PayType "+
                            "   When 4 then Pos.TotalNet "+
                            "   else 0 "+
                            " end / Pos.CurrencyVal as GiftCard, "+
                            " case Pos.PayType "+
                            "   When 5 then Pos.TotalNet "+
                            "   else 0 "+
                            " end / Pos.CurrencyVal as PayPal, "+

                            " (Pos.PayCash + Pos.PayBank) / Pos.CurrencyVal as Payment  "+

                            " from Pos " +
                            " inner join PosItems on PosItems.ParentGUID = Pos.GUID " +
                            " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
                            " inner join Materials on Materials.GUID = PosItems.MaterialGUID " +
                            " inner join Groups on Groups.GUID = Materials.GroupGUID " +
                            " inner join Customers on Customers.GUID = Pos.CustomerGUID " +
                            " left join Parts on Parts.GUID = Materials.PartGUID " +
                            " left join Tables on Tables.GUID = Pos.TableGUID " +
                            " left join Hosts on Hosts.GUID = Pos.HostGUID " +
                            " left join Users on Users.GUID = Pos.UserGUID " +
                            " left join Users as Editor on Editor.GUID = Pos.EditorGUID " +
                            " left join Currency on Currency.GUID = Pos.CurrencyGUID " +
                            " left join Taxes on Taxes.GUID = PosItems.VatGUID " +
                            " left join Addy as Addy1 on Addy1.GUID = Customers.AddyGUID " +
                            " left join Addy as Addy2 on Addy2.GUID = Customers.Addy2GUID ";

                else
                    sql = " select " +
                            " Pos.GUID as GUID, " +
                            " Pos.Number, " +
                            " Pos.NumberDay, " +
                            " Pos.PayType as PayTypeID, " +
                            " Pos.Date, " +
                            " Pos.DateTime, " +
                            " Pos.DeliveryDate, " +
                            " Pos.Persons, " +
                            " Pos.Notes as Notes, " +
                            " Pos.TypeBill, " +
                            " Pos.StateBill, " +
                            " Pos.AddressID, " +
                            " Pos.NumberRegester, " +

                            " Pos.ReferenceGUID, " +
                            " PosPatterns.Code as BillCode, " +
                            " PosPatterns." + getForeignName() + " as BillNameHold, " +
                            " PosPatterns." + getLocalName() + " as BillLatinNameHold, " +
                            " PosPatterns.PrintInfo, " +
                            " PosPatterns.TypeMerge, " +
                            " PosPatterns.Type as TypePatterns, " +
                            " '00000000-0000-0000-0000-000000000000' as EntryGUID, " +
                            " case Pos.AddressID " +
                            "    When 1 then Customers.Address2 " +
                            "     else Customers.Address " +
                            "    end as CustomerAddress, " +
                            " case Pos.AddressID " +
                            " \t When 1 then Customers.Address  " +
                            "    else Customers.Address2 " +
                            " end as CustomerAddress2, " +
                            typeBillColumn() + payTypeColumn("Pos") +
                            customerColumns() +
                            hostColumns() +
                            groupColumns() +
                            materialColumns() +
                            userColumns() +
                            editorColumns() +
                            tableColumns() +
                            taxColumns() +
                            currencyColumns() +
                            partColumns() +
                            " PosItems.Qty / "+
                            " case PosItems.Unity "+
                            "   When 1 then Materials.Unit2Fact "+
                            "   When 2 then Materials.Unit3Fact "+
                            "   When 3 then Materials.Unit4Fact "+
                            "   When 4 then Materials.Unit5Fact "+
                            "   else 1 "+
                            " end as QtyItems, "+
                            " PosItems.BonusQty / "+
                            " case PosItems.Unity "+
                            "   When 1 then Materials.Unit2Fact "+
                            "   When 2 then Materials.Unit3Fact "+
                            "   When 3 then Materials.Unit4Fact "+
                            "   When 4 then Materials.Unit5Fact "+
                            "   else 1 "+
                            " end as BonusQtyItems, "+
                            " PosItems.VAT / Pos.CurrencyVal as VATValueItemsHold, " +
                            " PosItems.VATCelsius as VATRateItemsHold, " +
                            " PosItems.Disc / Pos.CurrencyVal as DiscValueItems, " +
                            " PosItems.DiscCelsius as DiscRateItems, " +
                            " PosItems.Extra / Pos.CurrencyVal as ExtraValueItems, " +
                            " PosItems.ExtraCelsius as ExtraRateItems, " +
                            " PosItems.Price / Pos.CurrencyVal as PriceItems, " +
                            "(PosItems.Qty * PosItems.Price / "+
                            " case PosItems.Unity "+
                            "   When 1 then Materials.Unit2Fact "+
                            "   When 2 then Materials.Unit3Fact "+
                            "   When 3 then Materials.Unit4Fact "+
                            "   When 4 then Materials.Unit5Fact "+
                            "   else 1 "+
                            " end) / Pos.CurrencyVal as TotalItems, "+
                            " PosItems.Notes as NotesItems, " +
                            " PosItems.Unity as UnityID, " +
                            " case PosItems.Unity " +
                            "   When 1 then Materials.Unit2 " +
                            "   When 2 then Materials.Unit3 " +
                            "   When 3 then Materials.Unit4 " +
                            "   When 4 then Materials.Unit5 " +
                            "   else Materials.Unity " +
                            " end as UnityName, " +
                            " case PosItems.Unity " +
                            "   When 1 then Materials.Unit2Fact " +
                            "   When 2 then Materials.Unit3Fact " +
                            "   When 3 then Materials.Unit4Fact " +
                            "   When 4 then Materials.Unit5Fact " +
                            "   else 1 " +
                            " end as FactItems, " +
                            " case PosItems.Unity " +
                            "   When 1 then Materials.Barcode2 " +
                            "   When 2 then Materials.Barcode3 " +
                            "   When 3 then Materials.Barcode4 " +
                            "   When 4 then Materials.Barcode5 " +
                            "   else Materials.Barcode " +
                            " end as MaterialBarcode, "+
                            " PosItems.TotalFinal / Pos.CurrencyVal as TotalFinalItems, " +
                            " Pos.PayCash / Pos.CurrencyVal as PayCash, " +
                            " Pos.PayBank / Pos.CurrencyVal as PayBank, " +
                            " Pos.Total / Pos.CurrencyVal as TotalBill, " +
                            " Pos.TotalFinal / Pos.CurrencyVal as TotalFinal, " +
                            " Pos.TotalNet / Pos.CurrencyVal as TotalNet, " +
                            " Pos.Paid / Pos.CurrencyVal as Paid, " +
                            " Pos.Disc / Pos.CurrencyVal as DiscValue, " +
                            " Pos.DiscCelsius as DiscRate, " +
                            " Pos.Extra / Pos.CurrencyVal as ExtraValue, " +
                            " Pos.ExtraCelsius as ExtraRate, " +
                            " Pos.Tax / Pos.CurrencyVal as TaxValueBill, " +
                            " Pos.TaxCelsius as TaxRateBill, " +
                            " Pos.CurrencyVal, " +
                            " Pos.QtyItems as QtyItemsBill, " +


                            "(case Pos.PayType "+
                            "   When 0 then Pos.TotalNet "+
                            "   else 0 "+
                            " end + Pos.PayCash) / Pos.CurrencyVal as Cash, "+
                            "(case Pos.PayType "+
                            "   When 2 then Pos.TotalNet "+
                            "   else 0 "+
                            " end + Pos.PayBank) / Pos.CurrencyVal as Bank, "+

                            "  case Pos.PayType "+
                            "   When 3 then Pos.TotalNet "+
                            "   else 0 "+
                            " end / Pos.CurrencyVal as CreditCard, "+
                            " case Pos.PayType "+
                            "   When 4 then Pos.TotalNet "+
                            "   else 0 "+
                            " end / Pos.CurrencyVal as GiftCard, "+
                            " case Pos.PayType "+
                            "   When 5 then Pos.TotalNet "+
                            "   else 0 "+
                            " end / Pos.CurrencyVal as PayPal, "+

                            " (Pos.PayCash + Pos.PayBank) / Pos.CurrencyVal as Payment  "+

                            " from Pos " +
                            " inner join PosItems on PosItems.ParentGUID = Pos.GUID " +
                            " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
                            " inner join Materials on Materials.GUID = PosItems.MaterialGUID " +
                            " inner join Groups on Groups.GUID = Materials.GroupGUID " +
                            " inner join Customers on Customers.GUID = Pos.CustomerGUID " +
                            " left join Parts on Parts.GUID = Materials.PartGUID " +
                            " left join Tables on Tables.GUID = Pos.TableGUID " +
                            " left join Hosts on Hosts.GUID = Pos.HostGUID " +
                            " left join Users on Users.GUID = Pos.UserGUID " +
                            " left join Users as Editor on Editor.GUID = Pos.EditorGUID " +
                            " left join Currency on Currency.GUID = Pos.CurrencyGUID " +
                            " left join Taxes on Taxes.GUID = PosItems.VatGUID " +
                            " left join Addy as Addy1 on Addy1.GUID = Customers.AddyGUID " +
                            " left join Addy as Addy2 on Addy2.GUID = Customers.Addy2GUID ";


                // Doubling the single quote keeps a quote inside billGuid part of the literal.
                // Money columns in both selects are divided by Pos.CurrencyVal, so TotalNet 150 at
                // CurrencyVal 1.5 prints as 100. Cash adds TotalNet to PayCash only for PayType 0,
                // Bank adds it to PayBank only for PayType 2, and CreditCard, GiftCard and PayPal
                // carry TotalNet only for PayType 3, 4 and 5; AddressID 1 swaps Address and
                // Address2 between the two address columns.
                sql += " where Pos.GUID = '" + String.valueOf(billGuid).replace("'", "''") + "'";
                // Only the accumulated select aggregates, so only it gets a group by. Lines merge
                // only when they agree on every column listed here, including the bill-level Pos
                // columns, so a column added to this list splits groups that differ in it.
                if (SettingsActivity.isAccumulationMaterialInPrinter)
                    sql += " group by " +
                            " Pos.GUID, " +
                            " Pos.Number, " +
                            " Pos.Number, " +
                            " Pos.NumberDay, " +
                            " Pos.PayType, " +
                            " Pos.Date, " +
                            " Pos.DateTime, " +
                            " Pos.DeliveryDate, " +
                            " Pos.Date, " +
                            " Pos.Persons, " +
                            " Pos.Notes, " +
                            " Pos.TypeBill, " +
                            " Pos.StateBill, " +
                            " Pos.AddressID, " +
                            " Pos.NumberRegester, " +

                            " Pos.ReferenceGUID, " +
                            " PosPatterns.Code, " +
                            " PosPatterns.Name, " +
                            " PosPatterns.LatinName, " +
                            " PosPatterns.PrintInfo, " +
                            " PosPatterns.TypeMerge, " +
                            " PosPatterns.Type, " +
                            " Pos.TypeBill, " +
                            " Pos.PayType, " +
                            " Customers.GUID, " +
                            " Customers.Name, " +
                            " Customers.LatinName, " +
                            " Customers.TaxNumber, " +
                            " Customers.Phone, " +
                            " Customers.Mobile, " +
                            " Customers.Barcode, " +
                            " Customers.Email, " +
                            " Customers.Notes, " +
                                                 " Customers.CustomizeField1, " +
                            " Customers.CustomizeField2, " +
                            " Customers.CustomizeField3, " +
                            " Customers.Address, " +
                            " Customers.Address2, " +
                            " Customers.CommercialRegistry, " +
                            " Addy1.Name, " +
                            " Addy2.Name, " +
                            " Hosts.Name, " +
                            " Hosts.LatinName, " +
                            " Hosts.Phone, " +
                            " Groups.Code, " +
                            " Groups.Name, " +
                            " Groups.LatinName, " +
                            " Materials.GUID, " +
                            " Materials.Code, " +
                            " Materials.Name, " +
                            " Materials.LatinName, " +
                            " Materials.Weigh, " +
                            " Materials.Size, " +
                            " Materials.Form, " +
                            " Materials.Unity, " +
                            " Materials.Notes, " +
                            " Users.Name, " +
                            " Users.LatinName, " +
                            " Editor.Name, " +
                            " Editor.LatinName, " +
                            " Tables.Name, " +
                            " Tables.LatinName, " +
                            " Taxes.Name, " +
                            " Taxes.LatinName, " +
                            " Taxes.Price, " +
                            " Taxes.GUID, " +
                            " Currency.Code, " +
                            " Currency.Name, " +
                            " Currency.LatinName, " +
                            " Parts.GUID, " +
                            " Parts.Name, " +
                            " Parts.LatinName, " +
                            " PosItems.Unity, " +
                            " PosItems.VATCelsius, " +
                            " PosItems.DiscCelsius, " +
                            " PosItems.ExtraCelsius, " +
                            " PosItems.Price, " +

                            " Materials.Unity, " +
                            " Materials.Unit2, " +
                            " Materials.Unit3, " +
                            " Materials.Unit4, " +
                            " Materials.Unit5, " +

                            " Materials.Unit2Fact, " +
                            " Materials.Unit3Fact, " +
                            " Materials.Unit4Fact, " +
                            " Materials.Unit5Fact, " +

                            " Materials.Barcode, " +
                            " Materials.Barcode2, " +
                            " Materials.Barcode3, " +
                            " Materials.Barcode4, " +
                            " Materials.Barcode5, " +

                            " Materials.Type, " +
                            " Pos.CurrencyVal, " +
                            " Pos.PayCash, " +
                            " Pos.PayBank, " +
                            " Pos.Total, " +
                            " Pos.TotalFinal, " +
                            " Pos.TotalNet, " +
                            " Pos.Paid, " +
                            " Pos.Disc, " +
                            " Pos.DiscCelsius, " +
                            " Pos.Extra, " +
                            " Pos.ExtraCelsius, " +
                            " Pos.Tax, " +
                            " Pos.TaxCelsius, " +
                            " Pos.QtyItems ";

                // Accumulated rows carry no item line number, so they are ordered by names and
                // material type; with group printing on, Groups.Name leads so a group's items
                // print together, otherwise Materials.Type leads.
                if (SettingsActivity.isAccumulationMaterialInPrinter) {
                    if (SettingsStore.isPrintBillByGroupsPos)
                        sql += " order by Groups.Name, Materials.Type, Materials.Name ";
                    else
                        sql += " order by Materials.Type, Groups.Name, Materials.Name";
                } else {
                    // Unmerged lines keep entry order through PosItems.Number, optionally
                    // clustered by group name first.
                    if (SettingsStore.isPrintBillByGroupsPos)
                        sql += " order by Groups.Name, PosItems.Number ";
                    else
                        sql += " order by PosItems.Number";
                }
            }
            // The procedure call and the select both run through this same cursor path.
            drv = AppHelper.getDatabase().rawQuery(sql);

            drv.moveToFirst();

            // An empty result, such as a billGuid that matches no bill, prints nothing and returns
            // null.
            if (drv.getCountRow() == 0) {
                return null;
            } else {
                // Select path only: checkBill can veto printing and fillBillColumns runs only
                // after it accepts; the else binds to the inner if, so neither runs when ready is
                // set.
                if (!ready)
                    if (!checkBill(drv))
                        return null;
                    else
                        fillBillColumns(drv);

                // Read from the first row; in the accumulated select these columns come from Pos
                // and PosPatterns, so every merged row carries the same values.
                int typeBill = drv.getInt("TypeBill");
                typeMerge = drv.getInt("TypeMerge");
                // The report name is derived from three values of the first row, after typeMerge
                // has been stored on the instance.
                String repName = FileHelper.getPosReportName(drv.getInt("TypePatterns"), typeBill, typeMerge);
                // Empty-row removal applies only to the accumulated select, where summing can
                // bring a material's quantity and bonus to zero, for example one line of 2 and one
                // of -2. When a new cursor comes back, drv points at it and the old one is already
                // closed.
                if (!(ready))
                    if (SettingsActivity.isAccumulationMaterialInPrinter)
                        drv = removeEmptyRows(drv);
                // The cursor handed to ReportPrinter is the one later passed to printDocument and
                // closed in finally, so it is closed as soon as printDocument returns.
                ReportPrinter rpt = new ReportPrinter(drv, repName, latinNames, printerSize, printerMargin, forceA4);
                rpt.currency = "MaterialGUID";
                return printDocument(rpt, canvas, drv);
            }
        } catch (Exception ex) {
            // Any failure, from the query, checkBill or printing, is logged under code Acc1127
            // with the SQL text, and the method returns null instead of throwing.
            ArbGlobal.addError("Acc1127", ex, sql);
            return null;

        } finally {
            // Closes the last cursor drv held; when removeEmptyRows replaced it, the original was
            // already closed there.
            if (drv != null)
                drv.close();
        }
    }

    /**
     * Reads the number, date and date-time of the bill given by refGuid plus the pattern name from
     * the column chosen by getForeignName. Unlike render it catches nothing: a SQLException
     * propagates to the caller, while the finally block still closes the cursor.
     */
    @Override
    public final ItemInfo loadReference(String refGuid) throws SQLException {
        ArbDbCursor drv = null;
        String sql;
        // Returned as constructed when no bill matches, so callers get default field values rather
        // than null.
        ItemInfo info = new ItemInfo(1);
        // refGuid is escaped by doubling single quotes, as in render's filter.
        sql = " select " +
                "    Pos.Number, " +
                "    Pos.Date, " +
                "   Pos.DateTime, " +
                "    PosPatterns.Name, " +
                "    PosPatterns.LatinName " +
                "  from Pos " +
                "  inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
                "  where Pos.GUID = '" +
                String.valueOf(refGuid).replace("'", "''") +
                "'";
        try {
            drv = AppHelper.getDatabase().rawQuery(sql);
            drv.moveToFirst();
			// Only the first row is read; a missing bill skips every assignment.
			if (!drv.isAfterLast()) {
                info.number = drv.getInt("Number");
                info.latinName = drv.getStr(getForeignName());
                info.code = drv.getDate("Date");
                info.name = drv.getDateTime("DateTime");
            }
        } finally {
            if (drv != null)
                drv.close();
        }
        return info;
    }


}
