/*
 * Rewrites the display names stored in the app database for a chosen language. convertLanguage is
 * the entry point: index 1 swaps Name and LatinName in six tables, other values copy Name into
 * LatinName, and any non-zero index then runs localizeAll. localizeAll loads an ArbLang dictionary
 * from raw resources and calls translateTable for each listed table, which replaces every row's
 * Name with its translation, matched by GUID. Failures are logged rather than thrown to callers.
 */
package app.core;

import arb.mhm.arbactivity.ArbLang;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInfo;

import acc.db.arbdatabase.BaseActivity;

import java.sql.SQLException;

public final class DbLocalizer
{
    /**
     * Translates the Name column of fixed table groups in place. languageIndex selects the conversion: 0 does
     * nothing, 1 uses EngToArb, and 2 or more uses EngToLat. includeSetupTables covers the pattern, user, printer
     * and branch tables; includeMasterTables covers the master-data tables. The first exception is logged and the
     * remaining tables are skipped.
     */
    public final void localizeAll(BaseActivity baseActivity, ArbDbSQL arbSQLite, int languageIndex, boolean includeSetupTables, boolean includeMasterTables) {
        // Stays None when languageIndex is 0, and then the whole loading and translating block is
        // skipped.
        ArbLang.TConvertType tConvertType = ArbLang.TConvertType.None;
        if(languageIndex != 0) {
            try {
                ArbLang arbLang = new ArbLang(baseActivity);
                int engraw = ArbFile.getRawID(baseActivity, "acc_en");
                int txtraw = ArbFile.getRawID(baseActivity, "acc_ar");
                // Only this third resource depends on languageIndex; the other two are fixed.
                int localraw = ArbInfo.getFileLangAcc(baseActivity, languageIndex);
                // Checked before the == 1 case, so every index of 2 or more, e.g. 3, maps to
                // EngToLat.
                if(languageIndex >= 2) {
                    tConvertType = ArbLang.TConvertType.EngToLat;
                } else if(languageIndex == 1) {
                    tConvertType = ArbLang.TConvertType.EngToArb;
                }
                // The dictionary has to be loaded before any translateTable call reads
                // translations from it.
                arbLang.load(engraw, txtraw, localraw, tConvertType);
                if(includeSetupTables) {
                    translateTable(arbSQLite, arbLang, "BillsPatterns");
                    translateTable(arbSQLite, arbLang, "BondsPatterns");
                    translateTable(arbSQLite, arbLang, "TransferPatterns");
                    translateTable(arbSQLite, arbLang, "AssemblePatterns");
                    translateTable(arbSQLite, arbLang, "PosPatterns");
                    translateTable(arbSQLite, arbLang, "PosBondsPatterns");
                    translateTable(arbSQLite, arbLang, "Users");
                    translateTable(arbSQLite, arbLang, "Printers");
                    translateTable(arbSQLite, arbLang, "Branchs");
                }
                if(includeMasterTables) {
                    translateTable(arbSQLite, arbLang, "Accounts");
                    translateTable(arbSQLite, arbLang, "Customers");
                    translateTable(arbSQLite, arbLang, "Stores");
                    translateTable(arbSQLite, arbLang, "Currency");
                    translateTable(arbSQLite, arbLang, "Groups");
                    translateTable(arbSQLite, arbLang, "Materials");
                    translateTable(arbSQLite, arbLang, "Hosts");
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB201", e);
            }
        }
    }

    /**
     * Reads GUID and Name of every row and writes the translated Name back for that GUID, one
     * UPDATE per row; an empty table issues none. Single quotes in a translation become spaces so
     * the quoted literal stays well-formed, e.g. O'Hara is stored as O Hara.
     */
    public final void translateTable(ArbDbSQL arbSQLite, ArbLang arbLang, String tableName) throws SQLException {
        ArbDbCursor arbDbCursor = arbSQLite.rawQuery("select GUID, Name, LatinName from " + tableName);
        try {
            arbDbCursor.moveToFirst();
            while(!arbDbCursor.isAfterLast()) {
                String guid   = arbDbCursor.getGuid("GUID");
                String name   = arbDbCursor.getStr("Name");
                arbDbCursor.getStr("LatinName");
                String sql    = " update " + tableName;
                String update = sql + " set ";
                sql           = update + " Name = '" + arbLang.getLang(name).replace("'", " ") + "'";
                arbSQLite.execSQL(sql + " where GUID = '" + guid + "'");
                arbDbCursor.moveToNext();
            }
        } finally {
            // Releases the cursor even when an UPDATE throws; the SQLException then propagates to
            // the caller.
            arbDbCursor.close();
        }

    }

    /**
     * With languageIndex == 1, Name and LatinName are swapped. Any other value first copies Name into
     * LatinName. Then, unless languageIndex is 0, Name is translated through localizeAll with both table
     * groups (the seeded rows are named in English, so 1 gives their Arabic names).
     */
    public final void convertLanguage(int languageIndex) {
        DbLocalizer dbLocalizer;
        if(languageIndex == 1) {
            dbLocalizer = new DbLocalizer();
            // Of these six tables only Groups and Materials are also in localizeAll's lists, so
            // the other four keep the swapped names unchanged.
            dbLocalizer.swapNameLatin("Tables");
            dbLocalizer.swapNameLatin("Parts");
            dbLocalizer.swapNameLatin("Groups");
            dbLocalizer.swapNameLatin("Materials");
            dbLocalizer.swapNameLatin("Notes");
            dbLocalizer.swapNameLatin("Taxes");
            // The seeded names are English: Arabic ones come from the acc_ar dictionary.
            dbLocalizer.localizeAll(AppHelper.activity, AppHelper.getDatabase(), languageIndex, true, true);
        } else {
            dbLocalizer = new DbLocalizer();
            // Copying first keeps the current Name in LatinName before localizeAll overwrites Name
            // in Groups and Materials.
            dbLocalizer.copyLatinName("Tables");
            dbLocalizer.copyLatinName("Parts");
            dbLocalizer.copyLatinName("Groups");
            dbLocalizer.copyLatinName("Materials");
            dbLocalizer.copyLatinName("Notes");
            dbLocalizer.copyLatinName("Taxes");
            // Index 0 stops after the copy, leaving Name and LatinName equal in these six tables.
            if(languageIndex != 0) {
                dbLocalizer.localizeAll(AppHelper.activity, AppHelper.getDatabase(), languageIndex, true, true);
            }
        }
    }

    // Swaps Name and LatinName, using Notes as a temporary column
    public final void swapNameLatin(String tableName) {
        try {
            // Three separate UPDATEs are used so that each one sees the previous one's result:
            // Notes takes Name, Name takes LatinName, then LatinName takes Notes. Afterwards Notes
            // holds an empty string, replacing whatever it held before.
            String sql    = " update " + tableName;
            String update = sql + " set Notes = Name ";
            AppHelper.getDatabase().execSQL(update);
            sql    = " update " + tableName;
            update = sql + " set Name = LatinName ";
            AppHelper.getDatabase().execSQL(update);
            sql    = " update " + tableName;
            update = sql + " set LatinName = Notes, Notes = '' ";
            AppHelper.getDatabase().execSQL(update);
            // The Currency table also gets the same three-step swap for PartName and
            // PartLatinName.
            if("Currency".equals(tableName)) {
                sql    = " update " + tableName;
                update = sql + " set Notes = PartName ";
                AppHelper.getDatabase().execSQL(update);
                sql    = " update " + tableName;
                update = sql + " set PartName = PartLatinName ";
                AppHelper.getDatabase().execSQL(update);
                sql    = " update " + tableName;
                update = sql + " set PartLatinName = Notes, Notes = '' ";
                AppHelper.getDatabase().execSQL(update);
            }
        } catch (Exception e) {
            // A failing step is logged and the steps after it are skipped.
            ArbGlobal.addError("DB151", e);
        }
    }

    /**
     * Overwrites LatinName with Name on every row of the given table; errors are logged.
     */
    public final void copyLatinName(String tableName) {
        try {
            String sql    = " update " + tableName;
            String update = sql + " set LatinName = Name ";
            AppHelper.getDatabase().execSQL(update);
        } catch (Exception e) {
            ArbGlobal.addError("DB151", e);
        }
    }

    public DbLocalizer() {
    }
}
