/*
 * Builds the printed order for one saved Pos record. render queries that record's unprinted item
 * rows, joined to their material, group, part, pattern and customer rows and to optional table,
 * host and address rows. It chooses which rows to keep from partGuid and the
 * isPrintOrdersDepartments setting, then passes the cursor to the inherited printDocument through
 * a ReportPrinter. Before printing, markPartItems adds the IsNotPart and NumberDayText columns to
 * the cursor, collects every item GUID into itemGuids[0] for the caller, and leaves the cursor on
 * its first row. render returns null when there is nothing to print or an error occurs.
 */
package app.pos;

import android.graphics.Bitmap;

import acc.app.accapp.SettingsActivity;

import app.core.AppHelper;
import app.currency.Canvas2;
import app.currency.ReportPrinter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

public final class OrderPrintForm extends InvoiceReport {

    /**
     * GUID of the Pos record; only its items with Printer = 0 are queried.
     */
    public String parentGuid;
    public boolean forceA4;
    public int printerSize;
    public int printerMargin;
    public String partGuid;
    /**
     * Array supplied by the caller; its first element collects the GUIDs of the printed items, so
     * it must have at least one non-null element.
     */
    public String[] itemGuids;

    /**
     * isLatinNames goes to the inherited latinNames field, and the last flag is kept in forceA4.
     * Both are handed to ReportPrinter.
     */
    public OrderPrintForm(String parentGuid, String partGuid, boolean isLatinNames, int printerSize, int printerMargin, String[] itemGuids, boolean forceA4) {
        this.latinNames = isLatinNames;
        this.parentGuid = parentGuid;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = forceA4;
        this.partGuid = partGuid;
        this.itemGuids = itemGuids;
    }

    @Override
    public Bitmap[] render(Canvas2 canvas) {
        String str = "";
        ArbDbCursor dataRow = null;
        try {
            try {
                // Each quantity, total and unit column is based on the unit in PosItems.Unity:
                // values 1 to 4 pick Unit2Fact to Unit5Fact, and any other value divides by 1. For
                // example, Unity 2 with Qty 24, Price 1.5 and Unit3Fact 12 gives QtyItems 2 and
                // TotalItems 3. Inner joins drop any item whose material, group, part, pattern or
                // customer row is missing; table, host and address columns come from left joins
                // and may be null.
                str = " select  Pos.GUID," +
                        "  Pos.Number," +
                        "  Pos.NumberDay," +
                        "  Pos.Date," +
                        "  Pos.DateTime," +
                        "  Pos.PayType as PayTypeID," +
                        "  Pos.TypeBill as TypeBillID," +
                        "  Pos.Notes as NotesBill," +
                        "  PosPatterns.Code as BillCode," +
                        "  PosPatterns." + getForeignName() +" as BillName," +
                        "  PosPatterns." + getLocalName() +" as BillLatinName, " +
                        typeBillColumn() + payTypeColumn("Pos") +
                        customerColumns() + tableColumns() + hostColumns() +
                        groupColumns() + materialColumns() + partColumns() +
                        " PosItems.GUID as ItemsGUID," +
                        "  PosItems.Qty /  case PosItems.Unity" +
                        "    When 1 then Materials.Unit2Fact" +
                        "    When 2 then Materials.Unit3Fact" +
                        "    When 3 then Materials.Unit4Fact" +
                        "    When 4 then Materials.Unit5Fact" +
                        "    else 1 " +
                        " end as QtyItems," +
                        "  PosItems.BonusQty /  case PosItems.Unity" +
                        "    When 1 then Materials.Unit2Fact" +
                        "    When 2 then Materials.Unit3Fact" +
                        "    When 3 then Materials.Unit4Fact" +
                        "    When 4 then Materials.Unit5Fact" +
                        "    else 1 " +
                        " end as BonusQtyItems," +
                        "  PosItems.Price as PriceItems," +
                        "  PosItems.Qty * PosItems.Price /  case PosItems.Unity" +
                        "    When 1 then Materials.Unit2Fact" +
                        "    When 2 then Materials.Unit3Fact" +
                        "    When 3 then Materials.Unit4Fact" +
                        "    When 4 then Materials.Unit5Fact" +
                        "    else 1 " +
                        " end as TotalItems," +
                        "  PosItems.Notes as NotesItems," +
                        "  PosItems.Unity as UnityID," +
                        "  case PosItems.Unity" +
                        "    When 1 then Materials.Unit2" +
                        "    When 2 then Materials.Unit3" +
                        "    When 3 then Materials.Unit4" +
                        "    When 4 then Materials.Unit5" +
                        "    else Materials.Unity" +
                        "  end as UnityName," +
                        "  case PosItems.Unity" +
                        "    When 1 then Materials.Unit2Fact" +
                        "    When 2 then Materials.Unit3Fact" +
                        "    When 3 then Materials.Unit4Fact" +
                        "    When 4 then Materials.Unit5Fact" +
                        "    else 1 " +
                        " end as Fact," +
                        "  Materials.PartGUID as PartGUID," +
                        "  Parts.IsMaster," +
                        "  Parts.IsWithoutPrint" +
                        "  from Pos" +
                        "  inner join PosItems on PosItems.ParentGUID = Pos.GUID" +
                        "  inner join Materials on Materials.GUID = PosItems.MaterialGUID" +
                        "  inner join Groups on Groups.GUID = Materials.GroupGUID" +
                        "  inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID" +
                        "  inner join Parts on Parts.GUID = Materials.PartGUID" +
                        "  inner join Customers on Customers.GUID = Pos.CustomerGUID" +
                        "  left join Tables on Tables.GUID = Pos.TableGUID" +
                        "  left join Hosts on Hosts.GUID = Pos.HostGUID" +
                        "  left join Addy as Addy1 on Addy1.GUID = Customers.AddyGUID" +
                        "  left join Addy as Addy2 on Addy2.GUID = Customers.Addy2GUID ";
                str += " where PosItems.ParentGUID = '" + this.parentGuid + "'";
                str += " and PosItems.Printer = 0 ";
                // With the departments setting off, a specific part narrows the rows to that
                // part's materials; with it on, rows of every part are kept and are flagged later
                // through IsNotPart.
                if (!this.partGuid.equals("00000000-0000-0000-0000-000000000000") && !SettingsActivity.isPrintOrdersDepartments)
                    str += " and Materials.PartGUID = '" + this.partGuid + "' ";
                // A part other than the all-zeros GUID also excludes parts marked IsOrderScreen,
                // while the all-zeros GUID keeps only master parts.
                if (!this.partGuid.equals("00000000-0000-0000-0000-000000000000"))
                    str += " and Parts.IsOrderScreen = 0 ";
                if (this.partGuid.equals("00000000-0000-0000-0000-000000000000"))
                    str += " and Parts.IsMaster = 1 ";
                if (!SettingsActivity.isPrintOrdersDepartments)
                    str += " order by PosItems.Number ";
                else
                    // items of the printed part come first
                    str += " order by " +
                            " case " +
                            " Materials.PartGUID" +
                            "    when '" + this.partGuid + "' then 2" +
                            "    else 1" +
                            "  end desc," +
                            "  PosItems.Number";
                dataRow = AppHelper.getDb().rawQuery(str);
                dataRow.moveToFirst();
                // An empty result means no unprinted item matched, so nothing is printed.
                if (dataRow.isAfterLast()) return null;
                // When a specific part is requested and the departments setting is on, the query
                // also returns other parts' rows, so this scan is what decides whether the part
                // has any; with the setting off, every row already belongs to the part.
                if (!this.partGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    // nothing to print unless at least one item belongs to the part
                    boolean exist = false;
                    while (!dataRow.isAfterLast()) {
                        if (dataRow.getGuid("PartGUID").equals(this.partGuid))
                            exist = true;
                        dataRow.moveToNext();
                    }
                    if (!exist) return null;
                    dataRow.moveToFirst();
                }
                // Reached only when the cursor has at least one row; it leaves the cursor on the
                // first row.
                markPartItems(dataRow, this.partGuid, this.itemGuids);
                // Only the first row's flag is checked; with either ordering that row belongs to
                // the requested part, because the department ordering gives the part's rows key 2,
                // which sorts before key 1 for other parts.
                if (dataRow.getBool("IsWithoutPrint")) return null;
                Bitmap[] bitmap = printDocument(
                        new ReportPrinter(dataRow, "Order", this.latinNames, this.printerSize, this.printerMargin, forceA4), canvas, dataRow);
                return bitmap;
            } finally {
                // Runs on every exit, including the early null returns, so the cursor is always
                // closed once the query has run.
                if (dataRow != null) dataRow.close();
            }
        } catch (Exception e) {
            // Any failure is logged under Acc603 and becomes a null result, the same as having
            // nothing to print.
            ArbGlobal.addError("Acc603", e);
            return null;
        }
    }

    // Adds the IsNotPart and NumberDayText columns and appends every item GUID
    // to itemGuids[0] as a quoted, comma separated list.
    public void markPartItems(ArbDbCursor c, String partGuid, String[] itemGuids) {
        c.AddColumns(ArbSQLClass.TypeField.Integer, "IsNotPart");
        c.AddColumns(ArbSQLClass.TypeField.String, "NumberDayText");
        c.moveToFirst();
        boolean isFirst = true;
        String numberDayText = "";
        while (!c.isAfterLast()) {
            // NumberDayText is formatted once from the first row's NumberDay and is stored only on
            // the first row after the loop.
            if (isFirst) {
                numberDayText = AppContext.formatNumberDay(c.getInt("NumberDay"));
                isFirst = false;
            }
            String itemGuid = c.getGuid("ItemsGUID");
            boolean isNotPart = false;
            // A row is flagged as outside the part only when a specific part is requested and the
            // departments setting is on; otherwise every row gets false.
            if (!partGuid.equals("00000000-0000-0000-0000-000000000000") &&
                    SettingsActivity.isPrintOrdersDepartments &&
                    !partGuid.equals(c.getGuid("PartGUID")))
                isNotPart = true;
            // Text already in itemGuids[0] is kept and added to, so starting from empty, GUIDs a
            // then b give " 'a' , 'b' ". Every row is added, flagged or not.
            if (itemGuids[0].equals("")) {
                itemGuids[0] = itemGuids[0] + " '" + itemGuid + "' ";
            } else {
                itemGuids[0] = itemGuids[0] + ", '" + itemGuid + "' ";
            }
            c.SetValue("IsNotPart", isNotPart);
            c.moveToNext();
        }
        // Rewinds so the caller's next reads, such as IsWithoutPrint in render, see the first row.
        c.moveToFirst();
        c.SetValue("NumberDayText", numberDayText);
    }
}
