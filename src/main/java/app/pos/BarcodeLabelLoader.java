/*
 * Renders a printable barcode label for one material. The spec string is split on semicolons into
 * GUID, barcode, unit and price. The material is then looked up together with its group and
 * optional part, and the label-only values are added as extra cursor columns. The cursor goes to a
 * ReportPrinter using the "Barcode" layout, which produces bitmaps. render reassigns str as it
 * parses, leaving only the text after the third semicolon. Any failure is logged and yields null.
 */
package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;
import app.currency.Canvas2;
import app.currency.ReportPrinter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

public final class BarcodeLabelLoader extends InvoiceReport {
    /**
     * Expected as "guid;barcode;unit;price;" with a separator after the price too, e.g.
     * "A1;123456;pcs;2.50;" gives guid "A1", barcode "123456", unit "pcs", price 2.5.
     */
    public String str;
    public int printerSize;

    public BarcodeLabelLoader(String str, boolean latinNames, int printerSize) {
        this.latinNames = latinNames;
        this.str = str;
        this.printerSize = printerSize;
    }

    @Override
    public final Bitmap[] render(Canvas2 canvas) {
        try {
            ArbDbCursor cursor = null;
            // Each field is cut before the next ';' and str is advanced past it; a missing
            // separator makes indexOf return -1, substring throws, and the outer catch turns that
            // into null.
            int pos = str.indexOf(";");
            String guid = str.substring(0, pos).trim();
            str = str.substring(pos + 1);

            pos = str.indexOf(";");
            String barcode = str.substring(0, pos).trim();
            str = str.substring(pos + 1);

            pos = str.indexOf(";");
            String unity = str.substring(0, pos).trim();
            str = str.substring(pos + 1);

            pos = str.indexOf(";");
            // Only text before the fourth ';' is read as the price; anything after it is ignored.
            double price = ArbConvert.StrToDouble(str.substring(0, pos).trim());
            try {
                String fName = getForeignName();
                String lName = getLocalName();
                // getForeignName and getLocalName supply the column names that feed the Name and
                // LatinName aliases. The inner join means a material without a group returns no
                // row, while the left join keeps materials without a part, with null part names.
                // Quotes in the guid are doubled so it stays one SQL literal.
                String sql = " select  " +
                        " Materials.Code as MaterialCode, " +
                        " Materials." + fName + " as MaterialName, " +
                        " Materials." + lName + " as MaterialLatinName, " +
                        " Materials.Weigh as MaterialWeigh, " +
                        " Materials.Size as MaterialSize, " +
                        " Materials.Form as MaterialForm, " +
                        " Materials.Notes as MaterialNotes, " +
                        " Groups." + fName + " as GroupName, " +
                        " Groups." + lName + " as GroupLatinName, " +
                        " Parts." + fName + " as PartName, " +
                        " Parts." + lName + " as PartLatinName " +
                        " from Materials " +
                        " inner join Groups on Groups.GUID = Materials.GroupGUID " +
                        " left join Parts on Parts.GUID = Materials.PartGUID " +
                        " where Materials.GUID = '" + guid.replace("'", "''") + "' ";
                // The cursor is assigned inside the inner try so the finally block closes it on
                // every exit, including the early null return and exceptions from printing.
                cursor = AppHelper.getDatabase().rawQuery(sql);
                cursor.moveToFirst();

                if (cursor.getCountRow() == 0) {
                    return null;
                }
                // These columns carry values not in the database so the "Barcode" layout can read
                // them like queried fields; the barcode is stored twice, as TextBarcode and
                // FormBarcode.
                cursor.AddColumns(ArbSQLClass.TypeField.String, "CurrencyCode");
                cursor.AddColumns(ArbSQLClass.TypeField.Double, "PriceBarcode");
                cursor.AddColumns(ArbSQLClass.TypeField.String, "TextBarcode");
                cursor.AddColumns(ArbSQLClass.TypeField.String, "UnityName");
                cursor.AddColumns(ArbSQLClass.TypeField.String, "FormBarcode");
                cursor.SetValue("CurrencyCode", AppHelper.defaultCurrency.code);
                cursor.SetValue("PriceBarcode", price);
                cursor.SetValue("TextBarcode", barcode);
                cursor.SetValue("UnityName", unity);
                cursor.SetValue("FormBarcode", barcode);

                ReportPrinter printer = new ReportPrinter(cursor, "Barcode", latinNames, printerSize, 0, false);
                // printDocument runs before finally closes the cursor, so rendering must finish
                // reading the cursor here.
                return printDocument(printer, canvas, cursor);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc606", ex);
        }
        return null;
    }
}
