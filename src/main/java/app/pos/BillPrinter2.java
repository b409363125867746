/*
 * Renders a bill as bitmaps by loading its rows and handing a cursor to a report printer. render
 * first resolves which bill to load, turning a transfer id into that transfer's incoming bill,
 * then either calls a stored procedure or runs one joined select over bills, items, materials and
 * lookups. The cursor is printed as it is, reshaped by buildGroupedCursor into group header and
 * item rows when merged is set, or widened by buildTransferCursor with transfer and store names
 * for transfers. Each queried cursor is closed in a finally block, and any failure in render is
 * logged and yields null.
 */
package app.pos;

import android.graphics.Bitmap;

import acc.app.accapp.SettingsActivity;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.ItemInfo;
import app.core.SettingsStore;
import app.currency.Canvas2;
import app.currency.ReportPrinter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public final class BillPrinter2 extends InvoiceReport {
  /**
   * Holds the id to print; for a transfer it starts as the transfer operation GUID, and render
   * overwrites it with that transfer's incoming bill GUID, so every later step works on the bill.
   */
  public String transferBillGuid;
  public boolean isTransfer;
  /**
   * Passed unchanged, with printerSize and forceA4, to every ReportPrinter that render creates.
   */
  public int printerMargin;
  public int printerSize;
  /**
   * When set, render prints the grouped layout even if isTransfer is also set, because that branch
   * is tested first.
   */
  public boolean merged;
  public boolean forceA4;

  /**
   * Callers pass arguments by position, so the order here decides behaviour.
   */
  public BillPrinter2(
      String billId,
      boolean latin,
      int printerSize,
      int printerMargin,
      boolean merged,
      boolean isTransfer,
      boolean forceA4) {
    this.latinNames = latin;
    // The bill id arrives as the first argument but is stored here, and render may replace it
    // later.
    this.transferBillGuid = billId;
    this.isTransfer = isTransfer;
    this.printerSize = printerSize;
    this.printerMargin = printerMargin;
    this.merged = merged;
    this.forceA4 = forceA4;
  }

  @Override
  public Bitmap[] render(Canvas2 canvas) {
    try {
      ArbDbCursor billCursor = null;
      try {
        // Only the transfer branch reads transferNum, and that branch runs only when isTransfer is
        // set, which also replaces this default with the caller's transfer id.
        String transferNum = "00000000-0000-0000-0000-000000000000";
        if (isTransfer) {
          transferNum = transferBillGuid;
          // Saves the transfer id in transferNum first, because this line overwrites the field
          // with the BillInGUID found for that TransferOperation row.
          transferBillGuid = AppHelper.getDatabase().getValueGuid("TransferOperation", "BillInGUID", "GUID = " + quoteLiteral(transferBillGuid));
        }
        // Used only by the plain select branch; the stored procedure takes the GUID as its own
        // argument.
        String billGuidClause = " where Bills.GUID = " + quoteLiteral(transferBillGuid);
        String billStr = "";
        // ready comes from the superclass; when set, the bill is read through proBillPrint and the
        // local checks below are skipped.
        if (ready) {
          // Arguments are positional, so their order must match the procedure's parameter list:
          // translated payment and discount labels mixed with flags built by boolToFlag.
          billStr = "exec proBillPrint " + PosAppHelper.quoteGuid(transferBillGuid);
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.cash));
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.futures));
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.bank));
          billStr += ", " + PosAppHelper.quoteUnicode("");
          billStr += ", " + PosAppHelper.boolToFlag(latinNames);
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.first_payment1));
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.disc_celsius));
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.extra_celsius));
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.credit_card));
          billStr += ", " + PosAppHelper.boolToFlag(true);
          billStr += ", " + PosAppHelper.quoteGuid(SettingsActivity.isActiveCallLog ? "00000000-0000-0000-0000-000000000000" : "00000000-0000-0000-0000-000000000000");
          billStr += ", " + PosAppHelper.boolToFlag(true);
          billStr += ", " + PosAppHelper.boolToFlag(false);
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.gift_card));
          billStr += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.paypal));
        } else {
          String nameField = getForeignName();
          String latinField = getLocalName();
          // Quantities are divided by the factor of the item's unit: Unity 1 to 4 pick Unit2Fact
          // to Unit5Fact, and any other value divides by 1. For example, Qty 24 with Unity 1 and
          // Unit2Fact 12 gives QtyItems 2. Money columns are divided by CurrencyVal, so a Price of
          // 1500 at CurrencyVal 1500 prints as 1. Cash adds TotalNet only when PayType is 0, then
          // adds PayCash. So PayType 0, TotalNet 100 and PayCash 0 give Cash 100, while Bank stays
          // 0 unless PayType is 2.
          String sqlx = " select "
              + " Bills.GUID as GUID, "
              + " Bills.Number, "
              + " BillsPatterns.Code as BillCode, "
              + " Bills.PayType as PayTypeID, "
              + " BillsPatterns.IsInput, "
              + " BillsPatterns.BillType, "
              + " BillsPatterns.PrintInfo, "
              + " Bills.CurrencyVal, "
              + " BillsPatterns.IsPrice, "
              + " Bills.Date, "
              + " Bills.DateTime, "
              + " Coalesce(PaymentTerms.Date, Bills.Date) as DueDate, "
              + " Bills.EntryGUID as EntryGUID, "
              + " Bills.Notes as Notes, "
              + " DefTaxAccGUID, "
              + " Bills.NumberRegester, "
              + " BillsPatterns."
              + nameField
              + " as BillNameHold, "
              + " BillsPatterns."
              + latinField
              + " as BillLatinNameHold, "
              + " BillsPatterns.BillType as PatternBillType, "
              + payTypeColumn("Bills")
              + customerColumns()
              + groupColumns()
              + materialColumns()
              + userColumns()
              + editorColumns()
              + taxColumns()
              + currencyColumns()
              + accountColumns()
              + partColumns()
              + " Stores."
              + getForeignName()
              + " as StoreName, "
              + " Stores."
              + getLocalName()
              + " as StoreLatinName, "
              + " Customers.Address as CustomerAddress, "
              + " Customers.Address2 as CustomerAddress2, "
              + " BillItems.Qty / "
              + " case BillItems.Unity " +
              "   When 1 then Materials.Unit2Fact " +
              "   When 2 then Materials.Unit3Fact " +
              "   When 3 then Materials.Unit4Fact " +
              "   When 4 then Materials.Unit5Fact " +
              "   else 1 " +
              " end as QtyItems, " +
              " BillItems.BonusQty / " +
              " case BillItems.Unity " +
              "   When 1 then Materials.Unit2Fact " +
              "   When 2 then Materials.Unit3Fact " +
              "   When 3 then Materials.Unit4Fact " +
              "   When 4 then Materials.Unit5Fact " +
              "   else 1 " +
              " end as BonusQtyItems, " +
              " BillItems.Price / Bills.CurrencyVal as PriceItems, " +
              " BillItems.Disc / Bills.CurrencyVal as DiscValueItems, " +
              " BillItems.DiscCelsius as DiscRateItems, " +
              " BillItems.Extra / Bills.CurrencyVal as ExtraValueItems, " +
              " BillItems.ExtraCelsius as ExtraRateItems, " +
              " BillItems.VAT / Bills.CurrencyVal as VATValueItemsHold, " +
              " BillItems.VATCelsius as VATRateItemsHold, " +
              "(BillItems.Qty * BillItems.Price / " +
              " case BillItems.Unity " +
              "   When 1 then Materials.Unit2Fact " +
              "   When 2 then Materials.Unit3Fact " +
              "   When 3 then Materials.Unit4Fact " +
              "   When 4 then Materials.Unit5Fact " +
              "   else 1 " +
              " end) / Bills.CurrencyVal as TotalItems, " +
              " BillItems.TotalFinal / Bills.CurrencyVal as TotalFinalItems, " +
              " BillItems.Notes as NotesItems, " +
              " BillItems.Unity as UnityID, " +
              " case BillItems.Unity " +
              "   When 1 then Materials.Unit2 " +
              "   When 2 then Materials.Unit3 " +
              "   When 3 then Materials.Unit4 " +
              "   When 4 then Materials.Unit5 " +
              "   else Materials.Unity " +
              " end as UnityName, " +
              " case BillItems.Unity " +
              "   When 1 then Materials.Unit2Fact " +
              "   When 2 then Materials.Unit3Fact " +
              "   When 3 then Materials.Unit4Fact " +
              "   When 4 then Materials.Unit5Fact " +
              "   else 1 " +
              " end as FactItems, " +
              " case BillItems.Unity " +
              "   When 1 then Materials.Barcode2 " +
              "   When 2 then Materials.Barcode3 " +
              "   When 3 then Materials.Barcode4 " +
              "   When 4 then Materials.Barcode5 " +
              "   else Materials.Barcode " +
              " end as MaterialBarcode,  " +
              " Bills.Extra / Bills.CurrencyVal as ExtraValue, " +
              " Bills.ExtraCelsius as ExtraRate, " +
              " Bills.Disc / Bills.CurrencyVal as DiscValue, " +
              " Bills.DiscCelsius as DiscRate, " +
              " Bills.Tax / Bills.CurrencyVal as TaxValueBill, " +
              " Bills.TaxCelsius as TaxRateBill, " +
              " Bills.Total / Bills.CurrencyVal as TotalBill, " +
              " Bills.TotalFinal / Bills.CurrencyVal as TotalFinal, " +
              " Bills.TotalNet / Bills.CurrencyVal as TotalNet, " +
              " Bills.PayCash / Bills.CurrencyVal as PayCash, " +
              " Bills.PayBank / Bills.CurrencyVal as PayBank, " +
              "Bills.Paid / Bills.CurrencyVal as Paid, " +
              " Bills.QtyItems as QtyItemsBill, " +
              "(case Bills.PayType " +
              "   When 0 then Bills.TotalNet " +
              "   else 0 " +
              " end + Bills.PayCash) / Bills.CurrencyVal as Cash, " +
              "(case Bills.PayType " +
              "   When 2 then Bills.TotalNet " +
              "   else 0 " +
              " end + Bills.PayBank) / Bills.CurrencyVal as Bank, " +
              "  case Bills.PayType " +
              "   When 3 then Bills.TotalNet " +
              "   else 0 " +
              " end / Bills.CurrencyVal as CreditCard, " +
              "  case Bills.PayType " +
              "   When 4 then Bills.TotalNet " +
              "   else 0 " +
              " end / Bills.CurrencyVal as GiftCard, " +
              "  case Bills.PayType " +
              "   When 5 then Bills.TotalNet " +
              "   else 0 " +
              " end / Bills.CurrencyVal as PayPal, " +
              "  (Bills.PayCash + Bills.PayBank) / Bills.CurrencyVal as Payment, " +
              "  Bills.ReferenceGUID ";
          // Inner joins drop any item whose pattern, currency, material, group or store row is
          // missing. Left joins keep the item and return null columns when the customer, account,
          // user, editor, tax, part, address or payment term is absent.
          String str = " from Bills "
              + " inner join BillItems on BillItems.ParentGUID = Bills.GUID "
              + " inner join BillsPatterns on BillsPatterns.GUID = BillsPatternsGUID "
              + " inner join Currency on Currency.GUID = Bills.CurrencyGUID "
              + " inner join Materials on Materials.GUID = BillItems.MaterialGUID "
              + " inner join Groups on Groups.GUID = Materials.GroupGUID "
              + " inner join Stores on Stores.GUID = Bills.StoreGUID "
              + " left join Customers on Customers.GUID = Bills.CustGUID "
              + " left join Accounts on Accounts.GUID = Bills.CustAccGUID "
              + " left join Users on Users.GUID = Bills.UserGUID "
              + " left join Users as Editor on Editor.GUID = Bills.EditorGUID "
              + " left join Taxes on Taxes.GUID = BillItems.VatGUID "
              + " left join Parts on Parts.GUID = Materials.PartGUID "
              + " left join Addy as Addy1 on Addy1.GUID = Customers.AddyGUID "
              + " left join Addy as Addy2 on Addy2.GUID = Customers.Addy2GUID "
              + " left join PaymentTerms on PaymentTerms.RefGUID = Bills.GUID ";
          String strWhere = sqlx + str + billGuidClause;
          // Items are listed in their bill order
          billStr = strWhere + " order by BillItems.Number";
        }
        // Both branches yield one cursor, and it is read from its first row onward.
        billCursor = AppHelper.getDatabase().rawQuery(billStr);
        billCursor.moveToFirst();
        // With no rows there is nothing to print, so null is returned; the finally block still
        // closes the cursor.
        if (billCursor.getCountRow() == 0) {
          return null;
        }
        // The column fill and the checkBill gate apply only to rows from the plain select; if
        // checkBill fails, nothing is printed.
        if (!ready) {
          fillBillColumns(billCursor);
          if (!checkBill(billCursor)) {
            return null;
          }
        }
        Bitmap[] result;
        if (merged) {
          // Reads whether item rows follow each group header, defaulting to true when the setting
          // is unset.
          boolean groupItems = SettingsStore.getBool("merger_and_send_billing_155", true);
          ArbDbCursor mergedCursor = null;
          try {
            // Groups the bill's own rows; transferBillGuid already holds the bill GUID here, and
            // it is used to look up the Pos tax id.
            mergedCursor = buildGroupedCursor(billCursor, transferBillGuid, groupItems);
            ReportPrinter printer = new ReportPrinter(mergedCursor, "Migrate",
                latinNames, printerSize, printerMargin, forceA4);
            // Sets the printer's currency field to the name MaterialGUID.
            printer.currency = "MaterialGUID";
            result = printDocument(printer, canvas, mergedCursor);
          } finally {
            if (mergedCursor != null) {
              mergedCursor.close();
            }
          }
        } else if (isTransfer) {
          ArbDbCursor transferCursor = null;
          try {
            // Uses the original transfer id saved in transferNum, because transferBillGuid now
            // names the incoming bill.
            transferCursor = buildTransferCursor(billCursor, transferNum);
            ReportPrinter printer = new ReportPrinter(transferCursor, "TransferOperation",
                latinNames, printerSize, printerMargin, forceA4);
            result = printDocument(printer, canvas, transferCursor);
          } finally {
            if (transferCursor != null) {
              transferCursor.close();
            }
          }
        } else {
          // Picks the report layout from the bill pattern's type, read from the first row of the
          // cursor.
          String pattern = FileHelper.getBillReportName(
              billCursor.getInt("PatternBillType"), -1, false);
          ReportPrinter printer = new ReportPrinter(billCursor, pattern,
              latinNames, printerSize, printerMargin, forceA4);
          result = printDocument(printer, canvas, billCursor);
        }
        // The return runs before the finally block, so printDocument has finished with billCursor
        // before it is closed.
        return result;
      } finally {
        if (billCursor != null) {
          billCursor.close();
        }
      }
    } catch (Exception ex) {
      // Any exception from the queries, cursor building or printing is logged under this code, and
      // render then returns null.
      ArbGlobal.addError("Acc144", ex);
    }
    return null;
  }

  @Override
  public ItemInfo loadReference(String billGuid) throws SQLException {
    // If the bill is not found, this object is returned with the values it was constructed with.
    ItemInfo info = new ItemInfo(1);
    String sql = " select " +
        "    Bills.Number, " +
        "    Bills.Date, " +
        "   Bills.DateTime, " +
        "    BillsPatterns.Name, " +
        "    BillsPatterns.LatinName " +
        "  from Bills " +
        "  inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " +
        "  where Bills.GUID = " + quoteLiteral(billGuid);
    ArbDbCursor cursor = null;
    try {
      cursor = AppHelper.getDatabase().rawQuery(sql);
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        // Number goes into number, Date into code and DateTime into name; readers of ItemInfo rely
        // on this mapping.
        info.number = cursor.getInt("Number");
        info.latinName = cursor.getStr(getForeignName());
        info.code = cursor.getDate("Date");
        info.name = cursor.getDateTime("DateTime");
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return info;
  }

  // Builds one summary row per group, followed by the group's items when groupItems is set
  public ArbDbCursor buildGroupedCursor(ArbDbCursor source, String exportId, boolean groupItems)
      throws SQLException {
    // Reads TaxID from the Pos row exported under exportId with IsExport set to 1, or 0 when there
    // is none; every output row gets this value.
    int taxId = AppHelper.getDatabase().getValueInt(
        "Pos",
        "TaxID",
        QueryBuilder.concat("(Pos.ExportGUID = ", quoteLiteral(exportId), ") and (Pos.IsExport = 1)"),
        0);
    // Holds one slot per source row, enough for every distinct group name; "-/-" marks an unused
    // slot.
    String[] seenGroups = new String[source.getCountRow()];
    for (int i = 0; i < seenGroups.length; ++i) {
      seenGroups[i] = "-/-";
    }
    source.moveToFirst();
    int newCount = 0;
    // Collects distinct group names in first-seen order with a linear scan. For groups A, B, A the
    // array becomes [A, B, "-/-"] and newCount becomes 2.
    while (!source.isAfterLast()) {
      String group = source.getStr("GroupName");
      boolean isNew = true;
      for (int j = 0; j < seenGroups.length; ++j) {
        if (seenGroups[j].equals(group)) {
          isNew = false;
          break;
        }
      }
      if (isNew) {
        seenGroups[newCount++] = group;
      }
      source.moveToNext();
    }
    // Sizes the memory cursor as one header per group plus one row per item when items are shown.
    // For example, three items in two groups give 5 rows, or 2 rows without items.
    int rowCount = newCount;
    if (groupItems) {
      rowCount += source.getCountRow();
    }
    ArbDbCursor grouped = AppHelper.getDatabase().memoryQuery(rowCount);
    source.moveToFirst();
    // Copies every source column with its type, then adds TypeID (0 for a header, 1 for an item)
    // and TaxID.
    int colCount = source.getColumnCountAll();
    for (int i = 0; i < colCount; ++i) {
      String colName = source.getColumnName(i);
      ArbSQLClass.TypeField type = source.getFieldType(colName);
      grouped.AddColumns(type, colName);
    }
    grouped.AddColumns(ArbSQLClass.TypeField.Integer, "TypeID");
    grouped.AddColumns(ArbSQLClass.TypeField.Integer, "TaxID");
    grouped.moveToFirst();
    for (int i = 0; i < seenGroups.length; ++i) {
      if (!seenGroups[i].equals("-/-")) {
        // Starts a new header for the next group, seeded by copying the first source row; group
        // names are then overwritten, quantity and price are zeroed and the unit is blanked.
        int headerIndex = 0;
        double total = 0.0;
        source.moveToFirst();
        boolean isNew = true;
        while (!source.isAfterLast()) {
          if (isNew) {
            for (int j = 0; j < colCount; ++j) {
              String colName = source.getColumnName(j);
              grouped.SetValue(colName, source.getStr(j));
            }
            grouped.SetValue("GroupName", seenGroups[i]);
            grouped.SetValue("GroupLatinName", seenGroups[i]);
            grouped.SetValue("TypeID", 0);
            grouped.SetValue("TaxID", taxId);
            grouped.SetValue("QtyItems", 0);
            grouped.SetValue("PriceItems", 0);
            grouped.SetValue("UnityName", "");
            headerIndex = grouped.indexRow;
            grouped.moveToNext();
            isNew = false;
          }
          // Only this group's items add to the total and, when shown, become item rows that carry
          // the material name in the group name columns.
          if (source.getStr("GroupName").equals(seenGroups[i])) {
            total += source.getDouble("TotalItems");
            if (groupItems) {
              for (int j = 0; j < colCount; ++j) {
                String colName = source.getColumnName(j);
                grouped.SetValue(colName, source.getStr(j));
              }
              grouped.SetValue("GroupName", source.getStr("MaterialName"));
              grouped.SetValue("GroupLatinName", source.getStr("MaterialLatinName"));
              grouped.SetValue("TypeID", 1);
              grouped.SetValue("TaxID", taxId);
              grouped.moveToNext();
            }
          }
          source.moveToNext();
        }
        // Goes back to the header row to write the summed TotalItems, then returns to the write
        // position. For example, items of 10 and 5 give the header 15.
        if (headerIndex != -1) {
          int saved = grouped.indexRow;
          grouped.moveToIndex(headerIndex);
          grouped.SetValue("TotalItems", total);
          grouped.moveToIndex(saved);
        }
      }
    }
    // Rewinds both cursors so the printer starts at the first row and the caller's cursor is left
    // as it was found.
    grouped.moveToFirst();
    source.moveToFirst();
    return grouped;
  }

  /**
   * Returns a copy of each source row with the transfer's number, pattern names and the names of
   * the source and target stores added.
   */
  public ArbDbCursor buildTransferCursor(ArbDbCursor source, String transferId)
      throws SQLException {
    String sql = ""
        + " select "
        + " TransferOperation.Number as Number, "
        + " TransferPatterns."
        + getForeignName()
        + " as Name, "
        + " TransferPatterns."
        + getLocalName()
        + " as LatinName, "
        + " StoresOut."
        + getForeignName()
        + " as StoreFromName, "
        + " StoresOut."
        + getLocalName()
        + " as StoreFromLatinName, "
        + " StoresIn."
        + getForeignName()
        + " as StoreToName, "
        + " StoresIn."
        + getLocalName()
        + " as StoreToLatinName "
        + " from TransferOperation "
        + " inner join TransferPatterns on TransferPatterns.GUID = TransferOperation.TransferPatternsGUID "
        + " inner join Bills as BillsOut on BillsOut.GUID = TransferOperation.BillOutGUID "
        + " inner join Bills as BillsIn on BillsIn.GUID = TransferOperation.BillInGUID "
        + "inner join Stores as StoresOut on StoresOut.GUID = BillsOut.StoreGUID "
        + " inner join Stores as StoresIn on StoresIn.GUID = BillsIn.StoreGUID "
        + " where TransferOperation.GUID = "
        + quoteLiteral(transferId);
    // These defaults stay in place when the transfer id matches no row, so the copied rows then
    // get number 0 and empty names.
    int transferNumber = 0;
    String transferName = "";
    String transferLatinName = "";
    String storeFromName = "";
    String storeFromLatin = "";
    String storeToName = "";
    String storeToLatin = "";
    ArbDbCursor transferCursor = null;
    try {
      // The source store comes from the outgoing bill and the target store from the incoming bill
      // of the same transfer.
      transferCursor = AppHelper.getDatabase().rawQuery(sql);
      transferCursor.moveToFirst();
      if (!transferCursor.isAfterLast()) {
        transferNumber = transferCursor.getInt("Number");
        transferName = transferCursor.getStr("Name");
        transferLatinName = transferCursor.getStr("LatinName");
        storeFromName = transferCursor.getStr("StoreFromName");
        storeFromLatin = transferCursor.getStr("StoreFromLatinName");
        storeToName = transferCursor.getStr("StoreToName");
        storeToLatin = transferCursor.getStr("StoreToLatinName");
      }
    } finally {
      if (transferCursor != null) {
        transferCursor.close();
      }
    }
    // Has exactly as many rows as the source, since each source row becomes one result row.
    ArbDbCursor result = AppHelper.getDatabase().memoryQuery(source.getCountRow());
    int colCount = source.getColumnCountAll();
    for (int i = 0; i < colCount; ++i) {
      String colName = source.getColumnName(i);
      ArbSQLClass.TypeField type = source.getFieldType(colName);
      result.AddColumns(type, source.getColumnName(i));
    }
    result.AddColumns(ArbSQLClass.TypeField.String, "StoreFromName");
    result.AddColumns(ArbSQLClass.TypeField.String, "StoreFromLatinName");
    result.AddColumns(ArbSQLClass.TypeField.String, "StoreToName");
    result.AddColumns(ArbSQLClass.TypeField.String, "StoreToLatinName");
    result.moveToFirst();
    source.moveToFirst();
    while (!source.isAfterLast()) {
      for (int i = 0; i < colCount; ++i) {
        String colName = source.getColumnName(i);
        result.SetValue(colName, source.getStr(i));
      }
      // Replaces the bill's number and pattern names with the transfer's values, so the report
      // shows the transfer instead of its incoming bill.
      result.SetValue("Number", transferNumber);
      result.SetValue("BillName", transferName);
      result.SetValue("BillLatinName", transferLatinName);
      result.SetValue("StoreFromName", storeFromName);
      result.SetValue("StoreFromLatinName", storeFromLatin);
      result.SetValue("StoreToName", storeToName);
      result.SetValue("StoreToLatinName", storeToLatin);
      result.moveToNext();
      source.moveToNext();
    }
    result.moveToFirst();
    source.moveToFirst();
    return result;
  }

  private static String quoteLiteral(String value) {
    // Doubles any single quote before wrapping the value in quotes, so it's becomes 'it''s'; a
    // null value becomes the text 'null'.
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }
}
