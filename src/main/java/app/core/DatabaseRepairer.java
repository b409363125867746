/*
 * Rebuilds derived data in the app's local database and keeps item images in step between two
 * storage locations. repairDatabase is the entry point: on any backend other than MSSQL it runs
 * the bundled SQL scripts in one transaction, then calls updateMaterialQuantities,
 * updateMaterialLastPrices and createBondsFromEntries, each of which begins, commits or rolls back
 * its own transaction on the shared db handle. It then uploads file info and may walk every
 * image-bearing table through repairImage. Errors are logged with a code through
 * ArbGlobal.addError instead of being thrown, so a failed step leaves the steps committed before
 * it in place.
 */
package app.core;

import android.graphics.Bitmap;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import app.pos.PosAppHelper;

import com.Q_Link.smartpos.R;

public final class DatabaseRepairer {

    /**
     * Shared by every method; all transactionBegin, transactionSuccess and transactionRollback
     * calls in the class target this one handle.
     */
    public ArbDbSQL db;
    
    public DatabaseRepairer(ArbDbSQL db) {
        this.db = db;
    }

    // -----------------------------------------------------------------------

    public final void repairDatabase(boolean notRepairImage) {

        // Returns before doing anything on an MSSQL backend, which skips the scripts, the
        // recounts, the upload and the image steps alike.
        if (db.typeSQL == ArbSQLClass.TypeSQL.MSSQL) return;

        // -------------------------------

        db.transactionBegin();

        // Both scripts share one transaction: if the seed, the renames or the update script
        // throws, all of it is rolled back and logged as DB441, but execution still continues into
        // the rebuild steps of the second try block.
        try {

            // The logStep markers record how far the repair got before any failure.
            AppContext.logStep("RepairDatabase00");

            // Seeds the disassembly data only when no AssemblePatterns row of Type 2 exists, so a
            // repeated repair does not run the seed file again.
            if (db.getCount("AssemblePatterns", "Type = 2") == 0) {
                db.executeFile(R.raw.start_disassembly, ArbSQLClass.ConvertFile.None);
                // On localized installs the English names are replaced with localized text; each
                // update matches only rows that still carry the English name, so a row already
                // renamed is left alone.
                if (AppContext.isLocalized()) {
                    db.execSQL(
                            "update AssemblePatterns set Name = 'تفكيك' where Name = 'Disassembly'");
                    db.execSQL(
                            "update BillsPatterns set Name = 'إدخال:تفكيك' where Name = 'In:Disassembly'");
                    db.execSQL(
                            "update BillsPatterns set Name = 'إخراج:تفكيك' where Name = 'Out:Disassembly'");
                }
            }
            // Runs on every repair, after the seed when the seed ran.
            db.executeFile(R.raw.update_db, ArbSQLClass.ConvertFile.None);

            AppContext.logStep("RepairDatabase02");

            // Commit point for the seed and the update script; reached only when none of the
            // statements above threw.
            db.transactionSuccess();

        } catch (Exception e) {
            ArbGlobal.addError("DB441", e);
            db.transactionRollback();
        }

        // The rebuild steps run outside the script transaction and in this fixed order; an
        // exception that reaches this catch skips every later step in the block and is logged as
        // DB482.
        try{

            AppContext.logStep("RepairDatabase04");
            // Each of these three database steps commits or rolls back on its own, so a failure
            // caught inside one still lets the next run.
            updateMaterialQuantities();

            AppContext.logStep("RepairDatabase05");
            updateMaterialLastPrices();

            AppContext.logStep("RepairDatabase06");
            createBondsFromEntries();

            AppContext.logStep("RepairDatabase08");
            AppContext.mainActivity.uploadFileInfo();

            AppContext.logStep("RepairDatabase15");
            // Passing true skips the per-row bitmap loading that repairAllImages does across six
            // tables.
            if (notRepairImage == false) repairAllImages();
        } catch (Exception e) {
            ArbGlobal.addError("DB482", e);
        }
    }

    // -----------------------------------------------------------------------

    public final void repairAllImages() {

        // repairTableImages catches its own errors and returns false, and that result is ignored
        // here, so a failing table does not stop the tables listed after it.
        try {
            repairTableImages("Branchs");
            repairTableImages("Materials");
            repairTableImages("Groups");
            repairTableImages("Notes");
            repairTableImages("Customers");
            repairTableImages("NotesCancel");

        }catch (Exception e) {ArbGlobal.addError("DB359", e);}
    }

    /**
     * Returns true only when the whole scan of the table finishes; a failing query or cursor walk
     * is logged as DB498 and returns false. The table name is concatenated into the query, so it
     * has to name a table with a GUID column.
     */
    public final boolean repairTableImages(String tableName) {

        try {

            ArbGlobal.addMes("repairImages: " + tableName);

            ArbDbCursor cr = null;

            try {

                String str = "select GUID from " + tableName;

                cr = db.rawQuery(str);

                cr.moveToFirst();

                // Cursor walk: start at the first row and loop until past the last; an empty table
                // makes no repairImage calls.
                while (cr.isAfterLast() == false) {

                    String itemGUID = cr.getGuid("GUID");

                    // Image load and save errors inside repairImage are logged there, so one
                    // broken image does not end the scan.
                    repairImage(itemGUID);

                    cr.moveToNext();
                }

            }catch (Exception e){ArbGlobal.addError("DB498", e);return false;
            }finally{if (cr != null) cr.close();}

            //-------------------------------

            return true;

        }catch (Exception e){ArbGlobal.addError("DB446", e);}

        //-------------------------------

        return false;
    }

    //-------------------------------

    public final void repairImage(String itemGUID) {

        /// -----------------------
        /// Copy the image to the base dir when it is missing there
        /// -----------------------
        try {
            // The save happens before imageLast is recycled, and the bitmap from the base
            // directory is recycled only when it was found, so each bitmap loaded here is recycled
            // exactly once.
            Bitmap imageLast = DbImages.loadImage(itemGUID);
            if (imageLast != null) {
                Bitmap imageBase = DbImages.loadImageOrAsset(itemGUID, false);
                if (imageBase == null) {
                    DbImages.saveImageToBaseDir(imageLast, itemGUID);
                } else {
                    AppContext.recycleBitmap(imageBase);
                }
                AppContext.recycleBitmap(imageLast);
            }
        }catch (Exception e) {ArbGlobal.addError("DB450", e);}

        /// ---------------------------------
        /// Copy the image back when external documents are allowed and the app type supports it
        /// ---------------------------------

        if (FileHelper.checkStorageAccess(null, "", false) == false) return;
        // The reverse copy runs only when checkStorageAccess reports access and appType is one of
        // the five listed values; for any other value the method ends after the first pass.
        int appType = PosAppHelper.appType;
        if (appType != 1
            && appType != 12
            && appType != 15
            && appType != 13
            && appType != 11) {
            return;
        }

        // Mirrors the first pass in the other direction: a bitmap found through loadImageOrAsset
        // is saved with saveImage only when loadImage finds none, so an existing image is not
        // overwritten here.
        try {
            Bitmap imageFile = DbImages.loadImageOrAsset(itemGUID, false);
            if (imageFile != null){
                Bitmap imageLast = DbImages.loadImage(itemGUID);
                if (imageLast == null){
                    DbImages.saveImage(imageFile, itemGUID);
                }else{
                    AppContext.recycleBitmap(imageLast);
                }
                AppContext.recycleBitmap(imageFile);
            }
        }catch (Exception e) {ArbGlobal.addError("DB447", e);}
    }

    //-------------------------------------

    public final void repairMaterialImages() {

        // Logo counterpart of the first pass of repairImage for every material: a logo from
        // loadLogo is saved to the base directory when loadLogoAsset finds none. The per-row catch
        // keeps one bad logo from ending the scan, and the cursor is closed in finally even when
        // the query fails.
        ArbDbCursor cr = null;

        try {

            try {

                String str = "select GUID from Materials";

                cr = db.rawQuery(str);

                cr.moveToFirst();

                while (cr.isAfterLast() == false) {

                    String itemGUID = cr.getGuid("GUID");

                    try{

                        Bitmap imageLast = DbImages.loadLogo(itemGUID);
                        if (imageLast != null) {
                            Bitmap imageBase = DbImages.loadLogoAsset(itemGUID);
                            if (imageBase == null) {
                                DbImages.saveLogoToBaseDir(imageLast, itemGUID);
                            } else {
                                AppContext.recycleBitmap(imageBase);
                            }
                            AppContext.recycleBitmap(imageLast);
                        }

                    }catch (Exception e) {ArbGlobal.addError("DB450", e);}

                    cr.moveToNext();
                }

            }catch (Exception e){ArbGlobal.addError("DB497", e);
            }finally{
                if (cr != null) cr.close();
            }

        }catch (Exception e){ArbGlobal.addError("DB446", e);}
    }

    //-------------------------------------

    public final void updateMaterialQuantities() {

        // Rebuilds Materials.Qty, Materials.QtyPos, StoresInventory and StoresPos in one
        // transaction: everything is zeroed or deleted first, then refilled from posted bills and
        // unexported POS items. Any exception rolls back the whole set, so the previous figures
        // remain instead of a half-cleared state.
        db.transactionBegin();

        try {

            // --------------------------
            // reset Materials.Qty, QtyPos
            // --------------------------

            String str = " update Materials set Qty = 0, QtyPos = 0 ";
            // The reset matters because the update loops below touch only materials that appear in
            // the grouped results; a material with no counted lines keeps 0 instead of a stale
            // value.
            db.execSQL(str);

            str = " delete from StoresInventory ";
            db.execSQL(str);

            str = " delete from StoresPos ";
            db.execSQL(str);

            // --------------------------
            // Set Materials.Qty
            // --------------------------
            ArbDbCursor cr = null;
            try{

                // Signed sum per material: lines of a pattern whose IsInput is 0 count negative,
                // any other value positive, and bonus quantity counts like quantity. Example: an
                // input bill of 10 plus 2 bonus and an output bill of 3 give 12 - 3 = 9.
                str = " select  MaterialGUID,  sum(  Case BillsPatterns.IsInput    When 0 then (BillItems.Qty + BillItems.BonusQty) * -1    else BillItems.Qty + BillItems.BonusQty  end) as Qty"
                        + " from BillItems  inner join Bills on Bills.Guid = BillItems.ParentGUID  inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
                // Only posted bills outside the recycle bin count toward stock.
                str += " where (Bills.IsRecycleBin = 0)  and (Bills.IsPosted = 1) ";
                str += " group by MaterialGUID ";

                cr = db.rawQuery(str);

                cr.moveToFirst();

                while (cr.isAfterLast() == false) {

                    String materialGUID = cr.getGuid("MaterialGUID");

                    // One update per grouped row; a material that appears in no row keeps the 0
                    // set at the start.
                    str = " update Materials set  Qty = " + Double.toString(cr.getDouble("Qty")) + " where GUID = '" + materialGUID + "'";
                    db.execSQL(str);

                    cr.moveToNext();
                }

            }
            finally{if (cr != null) cr.close();}

            // --------------------------
            // Set Materials.QtyPos
            // --------------------------
            try{

                // Same signed sum for POS items, with the sign taken from PosPatterns.TypeMerge
                // instead of IsInput: 0 subtracts, any other value adds. Only POS documents that
                // are not exported and not in the recycle bin count, so exported sales drop out of
                // QtyPos.
                str = " select  PosItems.MaterialGUID,  sum( Case PosPatterns.TypeMerge    When 0 then (PosItems.Qty + PosItems.BonusQty) * -1    else (PosItems.Qty + PosItems.BonusQty)  end  ) as Qty ";
                str += " from PosItems  inner join Pos on Pos.Guid = PosItems.ParentGUID  inner join PosPatterns on PosPatterns.Guid = PosPatternsGUID ";
                str += " where (Pos.IsExport = 0) and (Pos.IsRecycleBin = 0) ";
                str += " group by PosItems.MaterialGUID ";

                cr = db.rawQuery(str);

                cr.moveToFirst();

                while (cr.isAfterLast() == false) {

                    String materialGUID = cr.getGuid("MaterialGUID");

                    str = " update Materials set  QtyPos = " + Double.toString(cr.getDouble("Qty")) + " where GUID = '" + materialGUID + "'";
                    db.execSQL(str);

                    cr.moveToNext();
                }

            }
            finally{if (cr != null) cr.close();}

            // --------------------------
            // Fill StoresInventory
            // --------------------------
            try{

                // Same signed sum and filters as for Materials.Qty but grouped by material and
                // store, so each StoresInventory row holds one material's balance in one store and
                // a material's rows add up to its Qty.
                str = " select  MaterialGUID,  BillItems.StoreGUID,  sum(  Case BillsPatterns.IsInput    When 0 then (BillItems.Qty + BillItems.BonusQty) * -1    else BillItems.Qty + BillItems.BonusQty  end) as Qty ";
                str += " from BillItems  inner join Bills on Bills.Guid = BillItems.ParentGUID  inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
                str += " where (Bills.IsRecycleBin = 0)  and (Bills.IsPosted = 1) ";
                str += " group by MaterialGUID, BillItems.StoreGUID  ";

                cr = db.rawQuery(str);

                cr.moveToFirst();

                while (cr.isAfterLast() == false) {

                    String materialGUID = cr.getGuid("MaterialGUID");
                    String storeGUID = cr.getGuid("StoreGUID");
                    double qty = cr.getDouble("Qty");

                    // The table was emptied above and the query yields one row per material and
                    // store pair, so each pair is inserted once with a fresh GUID.
                    ArbDbStatement statement = db.compileStatement(" insert into StoresInventory "
                            + " (GUID, MaterialGUID, StoreGUID, Qty, ModifiedDate) "
                            + " values "
                            + " (?, ?, ?, ?, ?) ");

                    statement.bindGuid(1, ArbSQLGlobal.newGuid());
                    statement.bindGuid(2, materialGUID);
                    statement.bindGuid(3, storeGUID);
                    statement.bindDouble(4, qty);
                    statement.bindDateTime(5, AppContext.getDateTimeNow());
                    statement.executeInsert();

                    // -----------

                    cr.moveToNext();
                }

            }
            finally{if (cr != null) cr.close();}

            // --------------------------
            // Fill StoresPos
            // --------------------------
            try{

                // A POS line's store is the editing user's StoreGUID, or the pattern's StoreGUID
                // when the user's value is the all-zero GUID; the same case expression is repeated
                // in group by so sums are per resolved store. Example: a user with store S selling
                // 4 under a TypeMerge 0 pattern adds -4 to the row for that material and S.
                str = " select  PosItems.MaterialGUID,  case Users.StoreGUID    when '00000000-0000-0000-0000-000000000000' then PosPatterns.StoreGUID    else Users.StoreGUID  end as StoreGUID,  sum( Case PosPatterns.TypeMerge    When 0 then (PosItems.Qty + PosItems.BonusQty) * -1    else (PosItems.Qty + PosItems.BonusQty)  end  ) as Qty ";
                str += " from PosItems  inner join Pos on Pos.Guid = PosItems.ParentGUID  inner join PosPatterns on PosPatterns.Guid = PosPatternsGUID  inner join Users on Users.GUID = Pos.EditorGUID";
                str += " where (IsExport = 0) and (Pos.IsRecycleBin = 0) ";
                str += " group by PosItems.MaterialGUID, ";
                str += " case Users.StoreGUID    when '00000000-0000-0000-0000-000000000000' then PosPatterns.StoreGUID    else Users.StoreGUID  end ";

                cr = db.rawQuery(str);

                cr.moveToFirst();

                while (cr.isAfterLast() == false) {

                    String materialGUID = cr.getGuid("MaterialGUID");
                    String storeGUID = cr.getGuid("StoreGUID");
                    double qty = cr.getDouble("Qty");

                    // -----------

                    if (storeGUID.equals("00000000-0000-0000-0000-000000000000") == false) {

                        // Rows whose resolved store is still the all-zero GUID are skipped; the
                        // count lookup inserts a material and store pair only when StoresPos does
                        // not hold it yet.
                        long count = db.getCount("StoresPos",
                                "MaterialGUID = '" + materialGUID + "' and StoreGUID = '" + storeGUID + "'");

                        if (count == 0) {
                            ArbDbStatement statement = db.compileStatement(" insert into StoresPos "
                                    + " (GUID, MaterialGUID, StoreGUID, Qty, ModifiedDate) "
                                    + " values "
                                    + " (?, ?, ?, ?, ?) ");

                            statement.bindGuid(1, ArbSQLGlobal.newGuid());
                            statement.bindGuid(2, materialGUID);
                            statement.bindGuid(3, storeGUID);
                            statement.bindDouble(4, qty);
                            statement.bindDateTime(5, AppContext.getDateTimeNow());
                            statement.executeInsert();
                        }
                    }

                    cr.moveToNext();
                }

            }
            finally{if (cr != null) cr.close();}

            //-------------------------------------------------

            db.transactionSuccess();

        } catch(Exception e){db.transactionRollback();ArbGlobal.addError("DB439", e);}
    }

    //--------------------------

    public final void updateMaterialLastPrices() {

        // Sets Last to the price MaterialPrices.lastPurchasePrice returns for each material and
        // Last2 to Last5 to that price times the matching unit factor, all in one transaction that
        // is rolled back on any error. Example: a last price of 2.5 with Unit2Fact 12 gives Last2
        // = 30.
        db.transactionBegin();

        ArbDbCursor cr = null;
        try{

            try{

                String str = " select GUID, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact from Materials ";

                cr = db.rawQuery(str);

                cr.moveToFirst();

                while (cr.isAfterLast() == false) {

                    String materialGUID = cr.getGuid("GUID");

                    double lastPrice = MaterialPrices.lastPurchasePrice(materialGUID, false, false, "");

                    // A zero price leaves the material's existing Last columns untouched.
                    if (lastPrice != 0D) {

                        double unit2Fact = cr.getDouble("Unit2Fact");
                        double unit3Fact = cr.getDouble("Unit3Fact");
                        double unit4Fact = cr.getDouble("Unit4Fact");
                        double unit5Fact = cr.getDouble("Unit5Fact");

                        str = " update Materials set  "
                                + " Last = " + Double.toString(lastPrice)
                                + " ,Last2 = " + Double.toString(lastPrice * unit2Fact)
                                + " ,Last3 = " + Double.toString(lastPrice * unit3Fact)
                                + " ,Last4 = " + Double.toString(lastPrice * unit4Fact)
                                + " ,Last5 = " + Double.toString(lastPrice * unit5Fact)
                                + " where GUID = '" + materialGUID + "'";

                        db.execSQL(str);
                    }

                    // -----------

                    cr.moveToNext();
                }

            }
            finally{
                if (cr != null) cr.close();
            }

            db.transactionSuccess();

        }catch(Exception ex){
            db.transactionRollback();
            ArbGlobal.addError("DB442", ex);}
    }

    //-------------------------------------------------

    public final void createBondsFromEntries() {

        // Creates one Bonds row per EntryBonds record that a POS bond was exported to, when that
        // POS bond's pattern has a merge pattern other than the all-zero GUID and no Bonds row
        // with the entry's GUID exists yet, so a repeated run skips entries already copied.
        db.transactionBegin();

        ArbDbCursor cr = null;

        try{

            try{

                String str = " select EntryBonds.GUID, PosBondsPatterns.MergePatternsGUID from EntryBonds ";
                str += " inner join PosBonds on PosBonds.ExportGUID = EntryBonds.GUID ";
                str += " inner join PosBondsPatterns on PosBondsPatterns.GUID = PosBonds.BondsPatternsGUID ";
                str += " where MergePatternsGUID <> '00000000-0000-0000-0000-000000000000' and PosBonds.ExportGUID not in (select GUID from Bonds) ";
                // Grouping collapses several POS bonds that point at the same entry into one row,
                // and ordering by Date then DateTime makes entries get their numbers in date
                // order.
                str += " group by EntryBonds.Date, EntryBonds.DateTime, EntryBonds.GUID, PosBondsPatterns.MergePatternsGUID  order by EntryBonds.Date, EntryBonds.DateTime ";

                cr = db.rawQuery(str);

                cr.moveToFirst();

                while (cr.isAfterLast() == false) {

                    String entryGUID = cr.getGuid("GUID");
                    String bondsPatternsGUID = cr.getGuid("MergePatternsGUID");

                    //-----------------------------

                    str = " insert into Bonds ";
                    str += " ( ";
                    str += " Number, ";
                    str += " GUID, ";
                    str += " Date, ";
                    str += " DateTime, ";
                    str += " NumberRegester, ";
                    str += " Notes, ";
                    str += " BondsPatternsGUID, ";
                    str += " CurrencyGUID, ";
                    str += " CurrencyVal, ";
                    str += " IsImport, ";
                    str += " AccountGUID, ";
                    str += " EntryGUID, ";
                    str += " ModifiedDate, ";
                    str += " UserGUID ";
                    str += " ) ";
                    // Number is the largest Number among Bonds rows of this merge pattern plus
                    // one, read through getMaxNumber before each insert.
                    str += " select  ";
                    // next number for this bonds pattern
                    str += (AppContext.getMaxNumber("Bonds", "BondsPatternsGUID = '" + bondsPatternsGUID + "'") + 1);
                    // The entry's GUID becomes both the bond GUID and its EntryGUID, which is the
                    // value the not-in filter checks; IsImport is set to 1 and AccountGUID to the
                    // all-zero GUID.
                    str += " ,   GUID, ";
                    str += "  Date, ";
                    str += "  DateTime, ";
                    str += " '', ";
                    str += " Notes, ";
                    str += " '" + bondsPatternsGUID + "', ";
                    str += " CurrencyGUID, ";
                    str += " CurrencyVal, ";
                    str += " 1, ";
                    str += "  '00000000-0000-0000-0000-000000000000', ";
                    str += " GUID, ";
                    str += " ModifiedDate, ";
                    str += " UserGUID ";
                    str += " from EntryBonds ";
                    str += " where GUID = '" + entryGUID + "'";

                    // Date, notes, currency, modified date and user are copied from the entry row
                    // by the insert-select, so only the number and pattern come from Java.
                    db.execSQL(str);

                    // -----------

                    cr.moveToNext();

                }

            }
            finally{
                if (cr != null) cr.close();
            }

            db.transactionSuccess();

        }catch(Exception ex){
            db.transactionRollback();
            ArbGlobal.addError("DB442", ex);}
    }
}
