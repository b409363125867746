/*
 * Renders the printout for one TaxID as bitmaps. render either calls the stored procedure
 * proMigrateTaxPrint when the inherited ready flag is set, or runs an inline item query grouped by
 * group, material and VAT rate and reshapes it through buildSummary. buildSummary adds payment
 * totals and a date range from a second query and builds an in-memory cursor of group header rows,
 * plus item rows when the merge setting is on, carrying group and grand totals. Either cursor is
 * handed to a ReportPrinter named MigrateTax and to the inherited printDocument.
 */
package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;
import app.core.SettingsStore;
import app.currency.Canvas2;
import app.currency.ReportPrinter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public final class TaxMigrationReport extends InvoiceReport {

    /**
     * TaxID that selects the Pos rows in every query here; it is concatenated into the SQL as an
     * integer.
     */
    public int taxId;

    public int printerSize;

    public int printerMargin;

    public boolean forceA4;

    /**
     * printerSize, printerMargin and forceA4 are only passed on to ReportPrinter; printLatin
     * picks the name language for both the query and the printer.
     */
    public TaxMigrationReport(int requestedTaxId, boolean printLatin, int printerSize, int printerMargin, boolean forceA4) {
        this.latinNames = printLatin;
        this.taxId = requestedTaxId;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = forceA4;
    }

    /**
     * Returns null both when the chosen query yields no rows and when anything throws, the latter
     * after logging Acc606; otherwise it returns what printDocument produces.
     */
    @Override
    public final Bitmap[] render(Canvas2 canvas) {
        ArbDbCursor cursor = null;
        ArbDbCursor exportCursor = null;

        try {
            // Read once and used twice: as a flag argument to the procedure and as buildSummary's
            // switch for writing item rows; a missing setting counts as true.
            boolean merge = SettingsStore.getBool("merger_and_send_billing_155", Boolean.TRUE);
            String query;

            if (this.ready) {
                // Procedure arguments in order: tax id, merge flag, Latin-name flag, then seven
                // translated labels quoted by quoteUnicode; being positional, their order must
                // match the procedure's parameter list.
                query = "exec proMigrateTaxPrint " + Integer.toString(this.taxId);
                query = query + ", " + PosAppHelper.boolToFlag(merge);
                query = query + ", " + PosAppHelper.boolToFlag(this.latinNames);
                query = query + ", " + PosAppHelper.quoteUnicode(this.translateForeign(R.string.cash));
                query = query + ", " + PosAppHelper.quoteUnicode(this.translateForeign(R.string.futures));
                query = query + ", " + PosAppHelper.quoteUnicode(this.translateForeign(R.string.bank));
                query = query + ", " + PosAppHelper.quoteUnicode(this.translateForeign(R.string.vat));
                query = query + ", " + PosAppHelper.quoteUnicode(this.translateForeign(R.string.credit_card));
                query = query + ", " + PosAppHelper.quoteUnicode(this.translateForeign(R.string.gift_card));
                query = query + ", " + PosAppHelper.quoteUnicode(this.translateForeign(R.string.paypal));
            } else {
                // Quantity is (Qty + BonusQty) divided by the factor chosen by PosItems.Unity: 1
                // to 4 pick Unit2Fact to Unit5Fact, anything else divides by 1; Qty 10, BonusQty
                // 2, Unity 1, Unit2Fact 12 gives 1. The before-VAT amount leaves the bonus out:
                // Qty 24, Unit2Fact 12, Price 5, Extra 1, Disc 2 gives 24/12*5+1-2 = 9. A material
                // sold at two VAT rates yields two rows. buildSummary also reads GroupName,
                // MaterialName and MaterialLatinName from this result.
                query = " select " + groupColumns() + materialColumns() +
                        "   sum(" + 
                        "     (PosItems.Qty + PosItems.BonusQty)" + 
                        "     /" + 
                        "     case PosItems.Unity" + 
                        "          When 1 then Materials.Unit2Fact" + 
                        "          When 2 then Materials.Unit3Fact" + 
                        "          When 3 then Materials.Unit4Fact" + 
                        "          When 4 then Materials.Unit5Fact" + 
                        "          else 1" + 
                        "       end" + 
                        "    ) as QtyItems," + 
                        "        sum(" + 
                        "     (PosItems.Qty" + 
                        "     /" + 
                        "     case PosItems.Unity" + 
                        "          When 1 then Materials.Unit2Fact" + 
                        "          When 2 then Materials.Unit3Fact" + 
                        "          When 3 then Materials.Unit4Fact" + 
                        "          When 4 then Materials.Unit5Fact" + 
                        "          else 1" + 
                        "       end)" + 
                        "     * PosItems.Price" + 
                        "     + PosItems.Extra" + 
                        "     - PosItems.Disc" + 
                        "    ) as TotalItemsBeforeVAT," + 
                        "     sum(PosItems.Vat) as VATValueItems," + 
                        "    PosItems.VATCelsius as VATRateItems" + 
                        "  from Pos" + 
                        "   inner join PosItems on PosItems.ParentGUID = Pos.GUID" + 
                        "     inner join Materials on Materials.GUID = PosItems.MaterialGUID" + 
                        "   inner join Groups on Groups.GUID = Materials.GroupGUID" + 
                        "  where Pos.TaxID = " + Integer.toString(this.taxId) +
                        " group by" + 
                        "  Groups.Ord," + 
                        "  Groups.Code," + 
                        "  Groups.Name," + 
                        "  Groups.LatinName," + 
                        "  Materials.GUID," + 
                        "  Materials.Ord," + 
                        "  Materials.Name," + 
                        "  Materials.LatinName," + 
                        "  Materials.Weigh," + 
                        "  Materials.Size," + 
                        "  Materials.Form," + 
                        "  Materials.Unity," + 
                        "  Materials.Notes," + 
                        "  PosItems.VATCelsius" + 
                        "  order by Groups.Ord, Groups.Code, Materials.Ord, Materials.Name, Materials.LatinName ";
            }

            try {
                cursor = AppHelper.getDatabase().rawQuery(query);
                // A result with zero rows ends render with null before any printer is built.
                cursor.moveToFirst();
                
                if (cursor.getCountRow() == 0) {
                    return null;
                }
                
                // Inline results are reshaped by buildSummary first; the procedure's result is
                // printed as returned.
                if (!this.ready) {
                    try {
                        // exportCursor is closed by the inner finally and cursor by the outer one,
                        // so both are released whether printDocument returns or throws.
                        exportCursor = this.buildSummary(cursor, this.taxId, merge);
                        ReportPrinter printer = new ReportPrinter(exportCursor, "MigrateTax", this.latinNames, this.printerSize, this.printerMargin, this.forceA4);
                        return this.printDocument(printer, canvas, exportCursor);
                    } finally {
                        if (exportCursor != null) {
                            exportCursor.close();
                        }
                    }
                }

                ReportPrinter printer = new ReportPrinter(cursor, "MigrateTax", this.latinNames, this.printerSize, this.printerMargin, this.forceA4);
                return this.printDocument(printer, canvas, cursor);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
        } catch (Exception e) {
            ArbGlobal.addError("Acc606", e);
            return null;
        }
    }

    /**
     * Reads payment totals and the date range for requestedTaxId, collects distinct group names
     * from items, then fills an in-memory cursor with one header row (TypeRow 0) per group,
     * followed, when payments is true, by one row (TypeRow 1) per matching item row. Group sums
     * are written back onto each header and grand totals onto the first row. items is left on its
     * first row.
     */
    public final ArbDbCursor buildSummary(ArbDbCursor items, int requestedTaxId, boolean payments) throws SQLException {
        double cash = 0.0;
        double bank = 0.0;
        double futures = 0.0;
        double card = 0.0;
        double gift = 0.0;
        double paypal = 0.0;
        String fromDate = "";
        String toDate = "";
        ArbDbCursor cursor = null;
        // Each payment column sums TotalNet for one PayType as the aliases show (0 cash, 2 bank, 1
        // futures, 3 credit card, 4 gift card, 5 PayPal); TotalCash also adds PayCash and
        // TotalBank adds PayBank on every row whatever its PayType. Example: PayType 2, TotalNet
        // 50, PayCash 20, PayBank 30 adds 20 to TotalCash and 80 to TotalBank.
        String query = Strings.newBuilder(" select ")
                .append(" Min(DateTime) as DateFrom, ")
                .append(" Max(DateTime) as DateTo, ")
                .append(" sum( ")
                .append("   case Pos.PayType ")
                .append("    When 0 then Pos.TotalNet ")
                .append("    else 0 ")
                .append("     end + Pos.PayCash ")
                .append(" ) as TotalCash, ")
                .append(" sum( ")
                .append("   case Pos.PayType ")
                .append("    When 2 then Pos.TotalNet ")
                .append("    else 0 ")
                .append("     end + Pos.PayBank ")
                .append(" ) as TotalBank, ")
                .append(" sum( ")
                .append("   case Pos.PayType ")
                .append("    When 1 then Pos.TotalNet ")
                .append("    else 0 ")
                .append("     end ")
                .append(" ) as TotalFutures, ")
                .append(" sum( ")
                .append("   case Pos.PayType ")
                .append("    When 3 then Pos.TotalNet ")
                .append("    else 0 ")
                .append("     end ")
                .append(" ) as TotalCreditCard, ")
                .append(" sum( ")
                .append("   case Pos.PayType ")
                .append("    When 4 then Pos.TotalNet ")
                .append("    else 0 ")
                .append("     end ")
                .append(" ) as TotalGiftCard, ")
                .append(" sum( ")
                .append("   case Pos.PayType ")
                .append("    When 5 then Pos.TotalNet ")
                .append("    else 0 ")
                .append("     end ")
                .append(" ) as TotalPayPal ")
                .append(" from Pos ")
                .append(" where Pos.TaxID = ")
                .append(Integer.toString(requestedTaxId))
                .toString();

        try {
            cursor = AppHelper.getDatabase().rawQuery(query);

            cursor.moveToFirst();
            // With no row, the dates keep their initial values and every total stays 0.0, and
            // these still fill every export row.
            if (!cursor.isAfterLast()) {
                fromDate = cursor.getDateTime("DateFrom");
                toDate = cursor.getDateTime("DateTo");
                cash = cursor.getDouble("TotalCash");
                bank = cursor.getDouble("TotalBank");
                futures = cursor.getDouble("TotalFutures");
                card = cursor.getDouble("TotalCreditCard");
                gift = cursor.getDouble("TotalGiftCard");
                paypal = cursor.getDouble("TotalPayPal");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // "-/-" marks an unused slot
        String[] groupNames = new String[items.getCountRow()];
        // Holds the distinct group names in first-seen order. The inline query orders by
        // group, so this is the report order.
        for (int i = 0; i < groupNames.length; i++) {
            groupNames[i] = "-/-";
        }

        // groupNames is sized to the item count, the case where every row starts a new group, so
        // groupCount stays within it. isExist is true when the current name is not yet in
        // groupNames, which is when it is appended. Example: names A, A, B give [A, B, -/-] and
        // groupCount 2.
        boolean isExist = false;

        items.moveToFirst();
        int groupCount = 0;
        
        while (!items.isAfterLast()) {
            String groupName = items.getStr("GroupName");

            isExist = true;
            for (int i = 0; i < groupNames.length; i++) {
                if (groupNames[i].equals(groupName)) {
                    isExist = false;
                    break;
                }
            }

            if (isExist) {
                groupNames[groupCount] = groupName;
                groupCount++;
                ArbGlobal.addMes("groupName: " + groupName);
            }
            
            items.moveToNext();
        }

        // The export size matches the rows written below: one header per group, plus one row per
        // item when payments is true, since each item row matches exactly one group name. Example:
        // 5 item rows in 2 groups give 7 rows, or 2 without payments.
        long rows = groupCount;

        if (payments) {
            rows = rows + items.getCountRow();
        }

        ArbDbCursor exportCursor = AppHelper.getDatabase().memoryQuery((int) rows);
        
        items.moveToFirst();
        
        // Every items column is copied with its own type so rows here can carry source values
        // under the same names, including QtyItems and the VAT columns overwritten later.
        int fieldCount = items.getColumnCountAll();

        for (int i = 0; i < fieldCount; i++) {
            String fieldName = items.getColumnName(i);
            exportCursor.AddColumns(items.getFieldType(fieldName), fieldName);
        }

        exportCursor.AddColumns(ArbSQLClass.TypeField.Integer, "TypeRow");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Integer, "TaxID");
        exportCursor.AddColumns(ArbSQLClass.TypeField.DateTime, "DateFrom");
        exportCursor.AddColumns(ArbSQLClass.TypeField.DateTime, "DateTo");
        exportCursor.AddColumns(ArbSQLClass.TypeField.String, "Name");
        exportCursor.AddColumns(ArbSQLClass.TypeField.String, "LatinName");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalItemsAfterVAT");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalItemsBeforeVATTotal");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "VATValueItemsTotal");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalItemsAfterVATTotal");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalCash");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalBank");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalFutures");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalCreditCard");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalGiftCard");
        exportCursor.AddColumns(ArbSQLClass.TypeField.Double, "TotalPayPal");
        exportCursor.moveToFirst();

        // Group sums reset per group; the tot_ sums run across all groups. In both, the before-VAT
        // amount accumulates into total_group and tot_total, the after-VAT amount into net_group
        // and tot_net.
        double total_group = 0.0;
        double vat_group = 0.0;
        double net_group = 0.0;
        double tot_total = 0.0;
        double tot_vat = 0.0;
        double tot_net = 0.0;

        // One full pass over items per group name, so the work grows with groups times item rows;
        // only rows whose GroupName matches add to sums or rows.
        for (int g = 0; g < groupNames.length; g++) {
            if (groupNames[g].equals("-/-")) {
                continue;
            }

            // first puts the header before the group's item rows; posGroup keeps its export index
            // for the write-back after the pass.
            boolean first = true;
            int posGroup = 0;
            items.moveToFirst();
            total_group = 0.0;
            vat_group = 0.0;
            net_group = 0.0;
            
            while (!items.isAfterLast()) {
                // header row of the group; its totals are filled in after the loop
                if (first) {
                    // The header starts as a copy of the first items row, whichever group that row
                    // belongs to, then its names, type, dates and payment totals are overwritten
                    // and QtyItems set to 0.
                    for (int f = 0; f < fieldCount; f++) {
                        exportCursor.SetValue(items.getColumnName(f), items.getStr(f));
                    }

                    exportCursor.SetValue("Name", groupNames[g]);
                    exportCursor.SetValue("LatinName", groupNames[g]);
                    exportCursor.SetValue("TypeRow", 0);
                    exportCursor.SetValue("TaxID", requestedTaxId);
                    exportCursor.SetValue("DateFrom", fromDate);
                    exportCursor.SetValue("DateTo", toDate);
                    exportCursor.SetValue("QtyItems", 0);
                    exportCursor.SetValue("TotalCash", cash);
                    exportCursor.SetValue("TotalBank", bank);
                    exportCursor.SetValue("TotalFutures", futures);
                    exportCursor.SetValue("TotalCreditCard", card);
                    exportCursor.SetValue("TotalGiftCard", gift);
                    exportCursor.SetValue("TotalPayPal", paypal);
                    posGroup = exportCursor.indexRow;
                    exportCursor.moveToNext();
                    first = false;
                }

                if (items.getStr("GroupName").equals(groupNames[g])) {
                    double total = items.getDouble("TotalItemsBeforeVAT");
                    double vat = items.getDouble("VATValueItems");
                    double net;
                    
                    // a negative VAT means the amount already includes it
                    if (vat < 0.0) {
                        // Example: amount 115 with VAT -15 gives vat 15, net 100, total 115;
                        // amount 100 with VAT 15 gives net 100 and total 115. Either way net is
                        // before VAT and total after.
                        vat *= -1.0;
                        net = total - vat;
                    } else {
                        net = total;
                        total += vat;
                    }

                    tot_total += net;
                    tot_vat += vat;
                    tot_net += total;
                    total_group += net;
                    vat_group += vat;
                    net_group += total;
                    
                    // Without payments the sums above still count every item, but only headers are
                    // written, each carrying its group's sums.
                    if (payments) {
                        
                        for (int f = 0; f < fieldCount; f++) {
                            exportCursor.SetValue(items.getColumnName(f), items.getStr(f));
                        }

                        // VATRateItems was already copied by the loop above; only a negative rate
                        // is rewritten, as its absolute value.
                        double VATRate = items.getDouble("VATRateItems");
                        
                        if (VATRate < 0.0) {
                            VATRate *= -1.0;
                            exportCursor.SetValue("VATRateItems", VATRate);
                        }

                        exportCursor.SetValue("Name", items.getStr("MaterialName"));
                        exportCursor.SetValue("LatinName", items.getStr("MaterialLatinName"));
                        exportCursor.SetValue("TypeRow", 1);
                        exportCursor.SetValue("TaxID", requestedTaxId);
                        // These replace the copied source amounts with the sign-corrected net and
                        // vat, and fill TotalItemsAfterVAT with total.
                        exportCursor.SetValue("TotalItemsBeforeVAT", net);
                        exportCursor.SetValue("VATValueItems", vat);
                        exportCursor.SetValue("TotalItemsAfterVAT", total);
                        exportCursor.SetValue("TotalCash", cash);
                        exportCursor.SetValue("TotalBank", bank);
                        exportCursor.SetValue("TotalFutures", futures);
                        exportCursor.SetValue("TotalCreditCard", card);
                        exportCursor.SetValue("TotalGiftCard", gift);
                        exportCursor.SetValue("TotalPayPal", paypal);
                        exportCursor.moveToNext();
                    }
                }
                items.moveToNext();
            }

            if (posGroup != -1) {
                // Jumps back to the header to store the group sums, then returns to currentRow so
                // the next group's header lands after this group's rows instead of overwriting
                // them.
                int currentRow = exportCursor.indexRow;
                exportCursor.moveToIndex(posGroup);
                exportCursor.SetValue("TotalItemsBeforeVAT", total_group);
                exportCursor.SetValue("VATValueItems", vat_group);
                exportCursor.SetValue("TotalItemsAfterVAT", net_group);
                exportCursor.moveToIndex(currentRow);
            }
        }

        // Grand totals go only on the first export row, the header of the first group.
        exportCursor.moveToFirst();
        exportCursor.SetValue("TotalItemsBeforeVATTotal", tot_total);
        exportCursor.SetValue("VATValueItemsTotal", tot_vat);
        exportCursor.SetValue("TotalItemsAfterVATTotal", tot_net);
        // items is rewound so the caller can read it again from the start.
        items.moveToFirst();
        return exportCursor;
    }
    
}
