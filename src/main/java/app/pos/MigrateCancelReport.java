/*
 * Report renderer for POS item lines with negative quantity whose export GUID is in a given list.
 * render builds the query itself when the inherited ready flag is false, and otherwise calls the
 * proMigrateCancelPrint procedure. Only the built query gets Notes and NotesLatin columns added
 * before the cursor goes to printDocument. render returns null on an empty result or any error,
 * and the cursor is closed on every path.
 */
package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;
import app.currency.Canvas2;
import app.currency.ReportPrinter;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

public final class MigrateCancelReport extends InvoiceReport {

    /**
     * Comma-separated GUIDs, either quoted or bare; see quoteGuidList for how each is normalised.
     */
    public String exportGuids;
    public int printerSize, printerMargin;
    public boolean forceA4;

    public MigrateCancelReport(String exportGuids, boolean isLatin, int printerSize, int printerMargin, boolean forceA4) {
        latinNames = isLatin;
        this.exportGuids = exportGuids;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = forceA4;
    }

    @Override
    public final Bitmap[] render(Canvas2 canvObj) {
        ArbDbCursor c = null;

        try {
            ArbGlobal.addMes("MigrateCancel:00");
            try {
                ArbGlobal.addMes("MigrateCancel:01");

                String sql = "";
                if (ready == false) {
                    sql += " select ";
                    sql += " Pos.Number as BillNum, ";
                    sql += " Materials." + getForeignName() + " as Name, ";
                    sql += " Materials." + getLocalName() + " as LatinName, ";
                    sql += " PosItems.Qty,";
                    sql += " Users." + getForeignName() + " as UserName, ";
                    sql += " Users." + getLocalName() + " as UserLatinName ";
                    sql += " from PosItems ";
                    sql += " inner join Pos on Pos.GUID = PosItems.ParentGUID ";
                    sql += " inner join Materials on Materials.GUID = PosItems.MaterialGUID ";
                    // The left join keeps bills with no matching user; their UserName and
                    // UserLatinName come back null from SQL.
                    sql += " left join Users on Users.GUID = Pos.UserGUID ";
                    sql += " where (PosItems.Qty < 0) ";
                    sql += " and ExportGUID in (" + quoteGuidList(exportGuids) + ")";
                } else {
                    // Single quotes are removed rather than doubled here, so the whole list is
                    // sent as one string argument.
                    sql = "exec proMigrateCancelPrint '" + exportGuids.replace("'", "") + "', " + PosAppHelper.boolToString(latinNames);
                }

                c = AppHelper.getDb().rawQuery(sql);
                c.moveToFirst();

                // An empty result returns null before notes are added or anything is printed; the
                // finally block still closes the cursor.
                if (c.getCountRow() == 0)
                    return null;
                if (ready == false) {
                    addNotesColumns(c);
                }
                return printDocument(new ReportPrinter(c, "MigrateCancel", latinNames, printerSize, printerMargin, forceA4), canvObj, c);

            } finally {
                if (c != null)
                    c.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1123", ex);
            return null;
        }
    }

    /**
     * Example: "'a', b" splits into "'a'" and " b". Each is trimmed and has its outer quotes
     * removed, giving "'a', 'b'". A null list yields 'null' and an empty string yields ''.
     */
    private static String quoteGuidList(String list) {
        StringBuilder sb = new StringBuilder();
        for (String part : String.valueOf(list).split(",")) {
            String v = part.trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
                v = v.substring(1, v.length() - 1);
            if (sb.length() > 0)
                sb.append(", ");
            sb.append('\'').append(v.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    // Adds "user:bill" note columns for each row of the cursor
    public final void addNotesColumns(ArbDbCursor c) {
        final ArbSQLClass.TypeField field = ArbSQLClass.TypeField.String;
        c.AddColumns(field, "Notes");
        c.AddColumns(field, "NotesLatin");
        boolean first = true;
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            if (first)
                first = false;
            // Example: user clerk on bill 12 gives the note clerk:12.
            String notes = c.getStr("UserName") + ":" + c.getStr("BillNum");
            String notesLatin = c.getStr("UserLatinName") + ":" + c.getStr("BillNum");
            c.SetValue("Notes", notes);
            c.SetValue("NotesLatin", notesLatin);
            c.moveToNext();
        }

        // Rewinds the cursor so printDocument reads from the first row.
        c.moveToFirst();
    }
}
