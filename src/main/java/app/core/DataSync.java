/*
 * Keeps a local SQLite copy of the server database (AppHelper.offlineDb) in step with the server
 * in both directions. Pulling runs table by table through syncTable, which compares counts,
 * highest numbers and latest modification dates before it reloads a table or refreshes only its
 * changed rows. Pushing runs through syncOffline, which moves Pos sales, bonds, bills, entries,
 * stock deltas and locations entered offline to AppHelper.mainDb inside paired transactions, then
 * deletes them locally. Key-value rows in the local Offline table record the schema version, the
 * server identity and the customer number already pushed. startConnection and openSyncDatabase
 * decide when the local copy is opened and used.
 */
package app.core;

import acc.app.accapp.SettingsActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import acc.db.arbdatabase.BaseActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLClient;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * Declares no fields: all state lives in the static members of AppHelper, SettingsStore and
 * PosAppHelper, so any instance behaves like any other, and the static helpers only forward to the
 * instance they are given.
 */
public final class DataSync {
    /**
     * Tells whether the local copy was filled from the same source as the current connection by
     * comparing getDatabaseKey with the masterNameUser value that writeInitialVersionInfo stored.
     * The key is database and server, plus the user unless all users are synced. Returns false
     * when there is no main database or the keys differ.
     */
    public static boolean isSameMasterUser(DataSync dataSync) {
        try {
            if (AppHelper.mainDb == null) {
                return false;
            }
            String masterNow = dataSync.getDatabaseKey();
            String masterOld = dataSync.getOfflineValue(AppHelper.offlineDb, "masterNameUser", "");
            ArbGlobal.addMes("masterNameUserNow: " + masterNow);
            ArbGlobal.addMes("masterNameUserOld: " + masterOld);
            if (!masterNow.equals(masterOld)) {
                return false;
            }
        } catch (Exception e) {
            // A failure while reading is logged and falls through to the final return, so the copy
            // is then treated as belonging to the same source.
            ArbGlobal.addError("DB338", e);
        }
        return true;
    }

    public static void syncOfflineCustomers(DataSync dataSync) {
        try {
            // The current local maximum also serves as the default for the stored value, so a copy
            // that never stored maxCardCustomerSync pushes no customers here. Example: local
            // maximum 57 with a stored value of 50 sends customers numbered 51 to 57 to
            // syncCustomers.
            int maxNumber = AppHelper.offlineDb.getValueMax("Customers", "Number", "");
            int maxSyncNumber = ArbConvert.StrToInt(dataSync.getOfflineValue(AppHelper.offlineDb, "maxCardCustomerSync", Integer.toString(maxNumber)));
            ArbGlobal.addMes("syncOfflineCust: " + Integer.toString(maxNumber) + "_" + Integer.toString(maxSyncNumber));
            if (maxNumber > maxSyncNumber) {
                dataSync.syncCustomers(maxSyncNumber);
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB435", e);
        }
    }

    /**
     * Downloads each row of the remote Files table whose Name starts with prefix and ends in .rpg,
     * and saves its Data bytes under that name through FileStore.saveReportFile. The prefix goes
     * into the LIKE pattern unchanged, so any % or _ in it act as wildcards.
     */
    public static void downloadReportFiles(DataSync dataSync, String prefix) {
        try {
            String sql = "select Name, Data from Files where Name like '" + prefix + "%' and Name like '%.rpg'";
            ArbDbCursor cr = null;
            try {
                // Report files are read from the remote connection, not from the local copy.
                cr = AppHelper.getRemoteDb().rawQuery(sql);
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    String name = cr.getStr("Name");
                    byte[] data = cr.getByte("Data");
                    // Rows whose Data is null are skipped, so no empty file is written for them.
                    if (data != null) {
                        FileStore.saveReportFile(data, name);
                    }
                    cr.moveToNext();
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB226", e);
            } finally {
                if (cr != null) cr.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB203", e);
        }
    }

    /**
     * Static forwarders to the instance syncTable. The three-argument form pulls the whole table
     * with no user or parent filter and includes the Number column in the comparison.
     */
    public static StateHolder syncTable(DataSync dataSync, String tableName, boolean compareCounts, boolean addUserFilter,
                                        boolean addParentFilter, boolean ignoreNumber) {
        return dataSync.syncTable(tableName, compareCounts, addUserFilter, addParentFilter, ignoreNumber);
    }

    public static StateHolder syncTable(DataSync dataSync, String tableName, boolean compareCounts) {
        return dataSync.syncTable(tableName, compareCounts, false, false, false);
    }

    /**
     * Passes true for saveMaxCustomerNumber, so the current highest local customer Number becomes
     * the baseline that syncOfflineCustomers compares against.
     */
    public static void writeVersionInfo(DataSync dataSync, BaseActivity activity, ArbDbSQL db) {
        dataSync.writeInitialVersionInfo(activity, db, true);
    }

    /**
     * All four extra field names are empty, so images are fetched only for the GUID of each
     * visible row.
     */
    public static boolean syncTableImages(DataSync dataSync, String tableName) {
        return dataSync.syncTableImages(tableName, "", "", "", "");
    }

    /**
     * Creates or upgrades the local schema. A stored Version other than "data" means the tables
     * script has not yet run, so the MSSQL tables script is converted to SQLite and executed.
     * Otherwise, when the stored VersionCode is below the installed app's version code, the update
     * script runs with the stored code passed in. Both paths rewrite the version info without
     * touching maxCardCustomerSync. Exceptions reach the caller; openSyncDatabase logs them.
     */
    public final void initTablesIfNeeded(BaseActivity activity, ArbDbSQL db) throws Exception {
        // The transaction flag is set from AppHelper.hasTransaction before either script runs, so
        // executeFile and updateFile see that setting.
        db.IsTransaction = AppHelper.hasTransaction(db);

        // Index 0 of the version info is compared as text with "data"; index 1 is turned into an
        // int for the comparison with the app's version code.
        String[] versionInfo = SettingsStore.readVersionInfo(db, "Offline");
        String versionSync = versionInfo[0];
        int versionCodeSync = ArbConvert.StrToInt(versionInfo[1]);
        ArbGlobal.addMes("VersionSync: " + versionSync);
        ArbGlobal.addMes("VersionCodeSync: " + versionInfo[1]);

        if (!versionSync.equals("data")) {
            ArbGlobal.addMes("---------------------create Table: " + db.getDatabaseName());
            db.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite);
            writeInitialVersionInfo(activity, db, false);
        } else if (versionCodeSync < ArbGlobal.getVersionCode(activity)) {
            ArbGlobal.addMes("---------------setUpdateFileSync");
            // Passing versionCodeSync lets updateFile work from the version the copy was last
            // stamped with. The true argument is passed through unchanged.
            db.updateFile(R.raw.update_mssql, versionCodeSync, ArbSQLClass.ConvertFile.MssqlToSqlite, true);
            writeInitialVersionInfo(activity, db, false);
            // Only an upgrade asks the main activity to upload its file info; creating the tables
            // does not.
            AppHelper.mainActivity.uploadFileInfo();
        }
    }

    /**
     * Points local Pos and Bills rows whose customer GUID has no match in the local Customers
     * table at the lowest-numbered customer, and overwrites their Notes with the localized Repair
     * label. The all-zero GUID is the fallback argument when the lookup gives no row. Both updates
     * run on the local database with no transaction of their own.
     */
    public final void fixInvalidCustomerReferences() throws SQLException {
        String defaultCustomerGuid = AppHelper.offlineDb.getValueSQL(
                "select GUID from Customers order by Number LIMIT 1",
                "GUID",
                "00000000-0000-0000-0000-000000000000");

        // Notes is replaced outright on each repaired row, so any text it held before is lost.
        String updatePos = "update Pos set CustomerGUID = '"
                + defaultCustomerGuid
                + "', Notes = '"
                + AppHelper.getLabel("Repair")
                + "' "
                + "where CustomerGUID not in (select GUID from Customers) ";
        AppHelper.offlineDb.execSQL(updatePos);

        String updateBills = "update Bills set CustGUID = '"
                + defaultCustomerGuid
                + "', Notes = '"
                + AppHelper.getLabel("Repair")
                + "' "
                + "where CustGUID not in (select GUID from Customers) ";
        AppHelper.offlineDb.execSQL(updateBills);
    }

    /**
     * Returns the field list without the field named fieldName, keeping the rest in order. When no
     * field has that name, the same array comes back untouched. The result is one shorter than the
     * source, so this expects the name at most once, as column names of one table are. Example:
     * GUID, Date, Name without Date gives GUID, Name.
     */
    public final ArbSQLClass.TFieldData[] removeField(ArbSQLClass.TFieldData[] source, String fieldName) {
        boolean exists = false;
        for (ArbSQLClass.TFieldData field1 : source) {
            if (field1.Name.equals(fieldName)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            return source;
        }

        ArbSQLClass.TFieldData[] result = new ArbSQLClass.TFieldData[source.length - 1];
        // index starts at -1 and is increased before each store, so the first kept field lands in
        // slot 0 and the last in slot length-2.
        int index = -1;
        for (ArbSQLClass.TFieldData field : source) {
            if (!field.Name.equals(fieldName)) {
                index++;
                result[index] = field;
            }
        }
        return result;
    }

    /**
     * Starts an OfflineSyncThread with a new DataSync, the three pattern GUIDs, the activity and a
     * progress dialog. It does so only when connected and the remote database is not of type
     * SQLite2; otherwise nothing happens. Any exception while starting is logged, and the method
     * returns without waiting for the thread.
     */
    public static void StartSyncDialog(BaseActivity activity, String billPatternsGUID, String assembleOperationsGUID, String transferOperationsGUID) {
        try {
            if (AppHelper.connected && !(AppHelper.getRemoteDb().typeSQL == ArbSQLClass.TypeSQL.SQLite2)) {
                DataSync dataSync = new DataSync();
                // The progress dialog is shown on the calling activity before the thread starts
                // and is handed to the thread.
                ProgressDialog syncDialog = ProgressDialog.show(activity, "", AppHelper.getLangText(R.string.sync_please_wait), true);

                Thread syncTh = new OfflineSyncThread(dataSync, billPatternsGUID, assembleOperationsGUID, transferOperationsGUID, activity, syncDialog);
                syncTh.start();
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB193", e);
        }
    }

    /**
     * Drops the local tables named in the first 86 entries of PosAppHelper.tableNames, but only
     * when hasLocalData finds nothing waiting to be pushed. Returns true once every drop has run.
     * The first failing drop returns false, and the tables dropped before it stay dropped, since
     * no transaction wraps the loop.
     */
    public final boolean dropAllTablesIfEmpty() {
        try {
            if (AppHelper.offlineDb != null && hasLocalData()) {
                return false;
            }
            for (int i = 0; i < 86; i++) {
                AppHelper.offlineDb.execSQL("DROP TABLE " + PosAppHelper.tableNames[i]);
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by touching outside or pressing
     * back. OK shows a progress dialog and starts a TableSyncThread bound to this instance; Cancel
     * only closes the dialog. The method returns as soon as the dialog is shown.
     */
    public final void showSyncReportDialog(final BaseActivity activity) {
        AlertDialog.Builder genDia = new AlertDialog.Builder(activity);
        genDia.setMessage(activity.getLang(R.string.mes_do_you_want_sync_report));
        genDia.setCancelable(false);
        genDia.setPositiveButton(activity.getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                ProgressDialog syncDialog = ProgressDialog.show(activity, "", AppHelper.getLangText(R.string.sync_please_wait), true);

                // DataSync.this passes the enclosing instance rather than the anonymous click
                // listener.
                Thread syncTb = new TableSyncThread(DataSync.this, syncDialog);
                syncTb.start();
            }
        });
        genDia.setNegativeButton(activity.getLang(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dia = genDia.create();
        dia.show();
    }


    /**
     * Builds the column list that syncTable inserts into locally and reads by name from the
     * server's select-all cursor. It starts from the local table's columns and removes some for
     * particular tables: Date from Options, ClientIP from Parts, IsDistribution from Users, the
     * two pattern GUIDs from OffersForm, and ModifiedDate and UserGUID from the three OffersForm
     * detail tables. Removed columns are left out of the insert and not copied. Every remaining
     * column must also be readable from the server row.
     */
    public final ArbSQLClass.TFieldData[] getSyncFields(String tableName) {
        ArbSQLClass.TFieldData[] list = AppHelper.offlineDb.getFieldTable(tableName);
        if (tableName.equals("Options"))
            list = removeField(list, "Date");
        if (tableName.equals("OffersFormItems") || tableName.equals("OffersFormSource") || tableName.equals("OffersFormWithout")) {
            list = removeField(list, "ModifiedDate");
            list = removeField(list, "UserGUID");
        }

        if(tableName.equals("Parts"))
            list = removeField(list,"ClientIP");
        
        if(tableName.equals("Users"))
            list = removeField(list,"IsDistribution");
        if (tableName.equals("OffersForm")) {
            list = removeField(list, "BillPatternsGUID");
            list = removeField(list, "PosPatternsGUID");
        }
        return list;
    }

    /**
     * Builds the source key as database_server, with _userGuid appended unless
     * SettingsStore.isSyncAllUsers is set. Example: database Shop on server srv1 for user G gives
     * Shop_srv1_G; with all users synced it gives Shop_srv1. Returns an empty string after logging
     * if the main connection cannot be read.
     */
    public final String getDatabaseKey() {
        try {
            String s = "";
            if (!SettingsStore.isSyncAllUsers) s = "_" + AppHelper.userGuid;
            return AppHelper.mainDb.connection.database + "_" + AppHelper.mainDb.connection.server + s;
        } catch (Exception e) {
            ArbGlobal.addError("DB401", e);
        }
        return "";
    }

    /**
     * Reads one value from the local Offline key-value table: the Name column of the row whose
     * KeyName is name, limited to the all-zero UserGUID and empty SystemID that setOfflineValue
     * writes. Returns defaultValue when no row matches or when the query fails, and logs the
     * failure. If several rows match, the first row the cursor returns wins.
     */
    public final String getOfflineValue(ArbDbSQL db, String name, String defaultValue) {
        ArbDbCursor cr = null;
        try {
            String value;
            try {
                cr = db.rawQuery(
                        " select Name from Offline "
                        + " where KeyName = '" + name + "' and UserGUID = '00000000-0000-0000-0000-000000000000' and SystemID = ''");
                cr.moveToFirst();
                if (cr.isAfterLast()) {
                    value = defaultValue;
                } else {
                    value = cr.getStr("Name");
                }
            } finally {
                if (cr != null) cr.close();
            }
            return value;
        } catch (Exception e) {
            ArbGlobal.addError("DB141", e);
        }
        return defaultValue;
    }

     
    /**
     * Pulls one table from the server into the local copy and returns a StateHolder. Its count
     * holds the server rows processed; its enabled flag is cleared when an insert or the whole run
     * fails. With compareCounts and no filters, a table whose statistics match is skipped and the
     * fresh state is returned. Otherwise the local table is emptied and reloaded, or, for large
     * Materials, Customers and Accounts tables, only rows modified after the local latest date are
     * replaced.
     */
    public final StateHolder syncTable(String tableName, boolean compareCounts, boolean addUserFilter,
                                       boolean addParentFilter, boolean ignoreNumber) {
        String sqlQuery = "";
        String sqlInsert = "";
        // The caller's transaction flag is saved here and restored in the finally block, because
        // this method forces the flag on for its own transaction.
        boolean isTransactionBefore = AppHelper.offlineDb.IsTransaction;
        StateHolder state = new StateHolder();

        TableStats tableStats = new TableStats();
        if (compareCounts && !addUserFilter && !addParentFilter) {

            tableStats = new TableStats();

            // With ignoreNumber the MAX runs over the constant 1, so whenever both sides have rows
            // their maxima are equal and only count and date can differ.
            String numberColumn = ignoreNumber ? "1" : "Number";
            ArbDbCursor cur = null;
            try {
                tableStats.localCount = 0;
                tableStats.remoteCount = 0;
                tableStats.localMax = 0;
                tableStats.remoteMax = 0;
                tableStats.localDate = "";
                tableStats.remoteDate = "";

                // local info
                cur = null;
                try {
                    // The same statistics query runs on both sides so that count, highest number
                    // and latest date are directly comparable.
                    String statsQuery = " select COUNT(*) as Cou, MAX(" + numberColumn + ") as Num, MAX(ModifiedDate) as ModifiedDate from " + tableName;
                    cur = AppHelper.offlineDb.rawQuery(statsQuery);
                    cur.moveToFirst();
                    if (!cur.isAfterLast()) {
                        tableStats.localCount = cur.getInt("Cou");
                        tableStats.localMax = cur.getInt("Num");
                        // Both dates pass through truncateToSixteen, so local and remote values
                        // are compared in the same shortened form.
                        tableStats.localDate = PosAppHelper.truncateToSixteen(cur.getDateTime("ModifiedDate"));
                    }
                } finally {
                    if (cur != null) cur.close();
                }
                // remote info
                cur = null;
                try {
                    String statsQuery = " select COUNT(*) as Cou, MAX(" + numberColumn + ") as Num, MAX(ModifiedDate) as ModifiedDate from " + tableName;
                    cur = AppHelper.getRemoteDb().rawQuery(statsQuery);
                    cur.moveToFirst();
                    if (!cur.isAfterLast()) {
                        tableStats.remoteCount = cur.getInt("Cou");
                        tableStats.remoteMax = cur.getInt("Num");
                        tableStats.remoteDate = PosAppHelper.truncateToSixteen(cur.getDateTime("ModifiedDate"));
                    }
                } finally {
                    if (cur != null) cur.close();
                }
                // compare info
                if ((tableStats.localCount == 0) && (tableStats.remoteCount == 0)) {
                    tableStats.needsSync = false;
                } else if (tableStats.localCount != tableStats.remoteCount ||
                        tableStats.localMax != tableStats.remoteMax || !tableStats.localDate.equals(tableStats.remoteDate)) {
                    tableStats.needsSync = true;
                } else {
                    tableStats.needsSync = false;
                }
                // debug info
                if (tableStats.needsSync) {
                    ArbGlobal.addMes(tableName + ":" + Integer.toString(tableStats.localCount) + "_" +
                            Integer.toString(tableStats.remoteCount) + "_" +
                            Integer.toString(tableStats.localMax) + "_" + Integer.toString(tableStats.remoteMax));
                    ArbGlobal.addMes(tableName + ":" + tableStats.localDate + "_" + tableStats.remoteDate);
                }
            } catch (Exception e) {
                // Any failure while gathering statistics falls back to a sync rather than a skip.
                ArbGlobal.addError("DB329", e);
                tableStats.needsSync = true;
            }
            if (!tableStats.needsSync) {
                return state;
            }
        }
        ArbGlobal.addMes(tableName + ": Update");
        try {
            // Only fetch rows changed since the last sync for large, already synced tables
            boolean useLatestSync = (tableName.equals("Materials") || tableName.equals("Customers") || tableName.equals("Accounts")) &&
                    !addUserFilter && !addParentFilter && SettingsStore.isSyncOnlyLatest && !tableStats.localDate.equals("") && !tableStats.remoteDate.equals("") &&
                    tableStats.localCount > 1000 && tableStats.remoteCount > 1000 && tableStats.remoteCount >= tableStats.localCount;
            // Example: Customers with 5000 local and 5200 remote rows, both dates present and
            // isSyncOnlyLatest set, runs incrementally. With 900 local rows, fewer remote than
            // local rows, or any user or parent filter, the table is reloaded in full.
            ArbGlobal.addMes("isSyncOnlyLatest:" + useLatestSync);
            // The delete and every insert below run inside this one local transaction. A full
            // reload therefore commits or rolls back as a whole, and the rollback in the catch
            // restores the old rows.
            AppHelper.offlineDb.IsTransaction = true;
            AppHelper.offlineDb.transactionBegin();
            // Full mode empties the local table first. Incremental mode keeps the rows and deletes
            // each one by GUID just before its newer copy is inserted.
            if (!useLatestSync) AppHelper.offlineDb.execSQL("delete from " + tableName);
            ArbSQLClass.TFieldData[] tbData = getSyncFields(tableName);
            String fieldsL = "";
            String fieldsR = "";
            // Builds matching column and placeholder lists. Example: fields GUID, Name, Number
            // give "GUID, Name, Number" and "?, ?, ?".
            for (int i = 0; i <= tbData.length - 1; i++) {
                if (i == 0) {
                    fieldsL = tbData[i].Name;
                    fieldsR = "?";
                } else {
                    fieldsL = fieldsL + ", " + tbData[i].Name;
                    fieldsR = fieldsR + ", ?";
                }
            }
            sqlInsert = " insert into " + tableName + " (" + fieldsL + ") values  (" + fieldsR + ") ";
            // The insert is compiled once and rebound for every server row.
            ArbDbStatement st = AppHelper.offlineDb.compileStatement(sqlInsert);
            {
                // The query starts with (1 = 1) so each optional filter can simply be appended
                // with "and".
                sqlQuery = " select * from " + tableName + " where (1 = 1) ";
                if (addUserFilter && !SettingsStore.isSyncAllUsers)
                    sqlQuery = sqlQuery + " and (UserGUID = '00000000-0000-0000-0000-000000000000') or (UserGUID = '" + AppHelper.userGuid + "')";
                if (addParentFilter && !SettingsStore.isSyncAllUsers)
                    sqlQuery = sqlQuery + " and (ParentGUID = '" + AppHelper.userGuid + "')";
                // Incremental mode asks only for rows whose ModifiedDate is later than the
                // truncated local latest date, compared as a string literal.
                if(useLatestSync)
                    sqlQuery = sqlQuery + " and (ModifiedDate > '" + tableStats.localDate + "')";
            }
            int countSql = 0;
            // The remote connection is checked just before the row query, after the local
            // transaction has already been opened.
            AppHelper.getRemoteDb().checkConnect();
            ArbDbCursor cur = null;
            try {
                cur = AppHelper.getRemoteDb().rawQuery(sqlQuery);
                ArbGlobal.addMes(tableName + ":" + Integer.toString(cur.getCountRow()));
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                   // Deleting the local row with the same GUID first makes the insert act as a
                   // replace, so a row changed on the server does not appear twice locally.
                   if(useLatestSync)
                       AppHelper.offlineDb.execSQL("delete from " + tableName + " where GUID = '" + cur.getGuid("GUID") + "'");
                    // Bind positions are 1-based, so update_i runs one ahead of the field index i.
                    int update_i = 0;
                    for (int i = 0; i <= tbData.length - 1; i++) {
                        update_i++;
                        // The bind method follows the local column type; columns of any other type
                        // are read and bound as strings.
                        if (tbData[i].Type == ArbSQLClass.TypeField.Integer)
                            st.bindInt(update_i, cur.getInt(tbData[i].Name));
                        else if (tbData[i].Type == ArbSQLClass.TypeField.DateTime)
                            st.bindDateTime(update_i, cur.getDateTime(tbData[i].Name));
                        else if (tbData[i].Type == ArbSQLClass.TypeField.Double)
                            st.bindDouble(update_i, cur.getDouble(tbData[i].Name));
                        else if (tbData[i].Type == ArbSQLClass.TypeField.Boolean)
                            st.bindBool(update_i, cur.getBool(tbData[i].Name));
                        else if (tbData[i].Type == ArbSQLClass.TypeField.GUID)
                            st.bindGuid(update_i, cur.getGuid(tbData[i].Name));
                        else
                            st.bindStr(update_i, cur.getStr(tbData[i].Name));
                    }
                    // A failed insert is logged with the row's GUID and Number and marks the state
                    // disabled, but the loop continues and the remaining rows are still committed.
                    try {
                        st.executeInsert();
                    } catch (Exception e) {
                        ArbGlobal.addMes("Error: " + tableName);
                        ArbGlobal.addMes(cur.getStr("GUID"));
                        ArbGlobal.addMes(cur.getStr("Number"));
                        ArbGlobal.addError("DB208", e);
                        state.enabled=false;
                    }
                    // In incremental mode, commit in batches of 1000 rows
                    countSql++;
                    // Committing and reopening keeps earlier batches stored if a later step aborts
                    // the run; the catch then rolls back only the open batch.
                    if (useLatestSync && countSql > 1000) {
                        countSql = 0;
                        AppHelper.offlineDb.transactionSuccess();
                        AppHelper.offlineDb.transactionBegin();
                    }
                    // count includes rows whose insert failed, so it is the number of server rows
                    // read, not the number stored.
                    state.count++;
                    cur.moveToNext();
                }
            } finally {
                if (cur != null) cur.close();
            }
            AppHelper.offlineDb.transactionSuccess();
        } catch (Exception e) {
            // On any other failure the open transaction is rolled back, the table name and both
            // SQL texts are logged, and a fresh StateHolder with enabled false replaces the
            // counted one.
            ArbGlobal.addError("DB328", e);
            ArbGlobal.addMes(tableName);
            ArbGlobal.addMes(sqlQuery);
            ArbGlobal.addMes(sqlInsert);
            AppHelper.offlineDb.transactionRollback();
            state = new StateHolder();
            state.enabled=false;
        } finally {
            AppHelper.offlineDb.IsTransaction = isTransactionBefore;
        }
        return state;
    }

    /**
     * Stamps the copy by writing Version as "data" and VersionCode as the app's version code. It
     * also records getDatabaseKey as masterNameUser when a main connection exists and, on request,
     * the current highest local customer Number as maxCardCustomerSync. Each write goes through
     * setOfflineValue, which logs and swallows its own errors.
     */
    public final void writeInitialVersionInfo(BaseActivity activity, ArbDbSQL db, boolean saveMaxCustomerNumber) {
        setOfflineValue(db, "Version", "data");
        setOfflineValue(db, "VersionCode", Integer.toString(ArbGlobal.getVersionCode(activity)));

        if (AppHelper.mainDb != null)
            setOfflineValue(db, "masterNameUser", getDatabaseKey());
        if (saveMaxCustomerNumber) {
            try{
                // Storing the current maximum means syncOfflineCustomers later pushes only
                // customers numbered above it.
                setOfflineValue(db, "maxCardCustomerSync", Integer.toString(db.getValueMax("Customers", "Number", "")));
            } catch (Exception e) {
                ArbGlobal.addError("DB199", e);
            }
        }
    }

    /**
     * Sets a key in the local Offline table: any row with that key, all-zero UserGUID and empty
     * SystemID is deleted, then a row with a fresh GUID and the value in Name is inserted. Errors
     * are logged. If the insert fails after the delete, the key is absent and getOfflineValue
     * returns its default.
     */
    public final void setOfflineValue(ArbDbSQL db, String key, String value) {
        try {
            db.execSQL(
                    " delete from Offline  where KeyName = '" + key + "' "
                            + "and UserGUID = '00000000-0000-0000-0000-000000000000' and SystemID = '' ");
            ArbDbStatement st = db.compileStatement(
                    " insert into Offline  (GUID, KeyName, Name, UserGUID, SystemID) values  (?, ?, ?, ?, ?)");
            // iBind is increased before each bind, giving positions 1 to 5 in the column order of
            // the insert.
            int iBind = 0;
            ++iBind;
            st.bindGuid(iBind, ArbSQLGlobal.newGuid());
            ++iBind;
            st.bindStr(iBind, key);
            ++iBind;
            st.bindStr(iBind, value);
            ++iBind;
            st.bindGuid(iBind, "00000000-0000-0000-0000-000000000000");
            ++iBind;
            st.bindStr(iBind, "");
            st.executeInsert();
        } catch (Exception e) {
            ArbGlobal.addError("DB156", e);
        }
    }

    /**
     * Opens the local copy as AppHelper.offlineDb and brings its schema up to date. The file is
     * sync_offline, suffixed with the connection's database name when more than one visible db
     * entry exists. Example: two entries and database Shop give sync_offline_Shop. Returns true
     * only when open succeeds and initTablesIfNeeded does not throw; a failed open shows a toast.
     */
    public final boolean openSyncDatabase(BaseActivity activity) {
        try {
            if (PosAppHelper.appType == 2) {
                ArbSQLClient.isBigSync = false;
            }
            String dbOffline = "sync_offline";
            int countDb = AppHelper.localDatabase.getCount("db", "IsView = 1");
            if (countDb > 1) dbOffline = dbOffline + "_" + AppHelper.connection.database;
            ArbGlobal.addMes("*************" + dbOffline);
            AppHelper.offlineDb = new ArbDbSQL(activity, dbOffline, false);
            // connected and syncCounter are set before the open is attempted, so they stay changed
            // even when opening fails.
            AppHelper.connected = true;
            AppHelper.syncCounter = 0;
            if (AppHelper.offlineDb.open()) {
                // If schema creation or upgrade throws, the catch below logs it and false is
                // returned although the database is open.
                initTablesIfNeeded(activity, AppHelper.offlineDb);
                return true;
            } else {
                AppHelper.showToast(R.string.meg_error_in_the_database);
                return false;
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB199", e);
        }
        return false;
    }

    /**
     * Offline mode, decided once the chosen connection has been tried (MainActivity.openConnection,
     * after setDatabase): with a server connection and isAppOffline the local copy (sync_offline)
     * is kept in step with the server (isSyncEnabled: the sync rows of the main menu and the
     * startup sync). When the server did not answer, the app works on that copy (isOffline) if a
     * sync has filled it; what is entered then is pushed by the next sync that reaches the server.
     * True when the app can go on: the server answered, or the copy is there to work on.
     */
    public static boolean startConnection(BaseActivity activity, boolean isServerOpen) {
        try {
            AppHelper.isOffline = false;
            // Sync needs a connection type other than SQLite2 and the isAppOffline setting;
            // isOffline is cleared first so a failed attempt leaves it false.
            AppHelper.isSyncEnabled = AppHelper.connection.type != ArbSQLClass.TypeSQL.SQLite2 && SettingsStore.isAppOffline;
            // When the server answered, or sync is off, the result is just whether the server
            // opened, and the local copy is not opened here.
            if (isServerOpen || !AppHelper.isSyncEnabled)
                return isServerOpen;
            DataSync dataSync = new DataSync();
            // A local copy with no Users rows is treated as not filled, so working offline on it
            // is refused.
            if (!dataSync.openSyncDatabase(activity) || AppHelper.offlineDb.getCount("Users") == 0)
                return false;
            AppHelper.isOffline = true;
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("DB470", e);
        }
        return false;
    }

    /**
     * After a failed sync the next sync that may restart on error pulls every table in full.
     */
    public final void onSyncFailed() {
        AppHelper.forceFullSync = true;
    }

    /**
     * Reports whether the local copy holds rows entered offline and not yet pushed. It counts Pos,
     * PosBonds and InventoryStore rows, and LocationUser rows whose BillGUID is not the all-zero
     * GUID. For app types 1, 11 and 12 it also counts EntryBonds, Bills and Bonds. A failing count
     * returns true after logging, so dropAllTablesIfEmpty then keeps the tables and syncOffline
     * goes ahead.
     */
    public final boolean hasLocalData() {
        try {
            int cPos = AppHelper.offlineDb.getCount("Pos");
            int cPosBonds = AppHelper.offlineDb.getCount("PosBonds");
            int cInventoryStore = AppHelper.offlineDb.getCount("InventoryStore");
            int cLocationUser = AppHelper.offlineDb.getCount("LocationUser", "BillGUID <> '00000000-0000-0000-0000-000000000000'");
            if (cPos > 0) return true;
            if (cPosBonds > 0) return true;
            if (cInventoryStore > 0) return true;
            if (cLocationUser > 0) return true;
            if (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 || PosAppHelper.appType == 11) {
                int cEntryBonds = AppHelper.offlineDb.getCount("EntryBonds");
                int cBills = AppHelper.offlineDb.getCount("Bills");
                int cBonds = AppHelper.offlineDb.getCount("Bonds");
                if (cEntryBonds > 0) return true;
                if (cBills > 0) return true;
                if (cBonds > 0) return true;
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB438", e);
            return true;
        }
        return false;
    }

    /**
     * Pushes everything entered offline to the server in rounds. Each round opens a transaction on
     * both databases and pushes Pos (at most 1000 rows), PosBonds, stock deltas and locations. For
     * app types 1, 11 and 12 it also pushes entries, bills, bonds and assemble or transfer
     * operations. It then renumbers TaxID groups and commits. A round repeats while its starting
     * Pos count was at least 1000, for at most 1001 rounds.
     */
    public static void syncOffline(DataSync dataSync) {
        // Returns before any backup when nothing is waiting to be pushed.
        if (!dataSync.hasLocalData()) return;
        try {
            // The automatic backup of the local copy runs once before any row moves; a failure is
            // logged and does not stop the push.
            if (SettingsActivity.isAutoBackup) AppHelper.mainActivity.backupAutoTime(AppHelper.offlineDb);
        } catch (Exception e) {
            ArbGlobal.addError("DB435", e);
        }
        AccountTree[] arrPos;
        AccountTree[] arrPosB;
        int iLoop = 0;
        boolean flagLoop = true;
        while (flagLoop) {
            iLoop++;
            ArbGlobal.addMes("syncOffline:" + iLoop);
            boolean isTransactionBefore = AppHelper.offlineDb.IsTransaction;
            // The pushed rows take their numbers from the server's (getDatabase), also after a start offline
            boolean isOfflineBefore = AppHelper.isOffline;
            AppHelper.isOffline = false;
            // IsTransaction is forced on for the round and restored from the saved value in the
            // finally block.
            AppHelper.offlineDb.IsTransaction = true;
            AppHelper.offlineDb.transactionBegin();
            // Both transactions are open before anything is read, so a failure undoes the server
            // writes and the local deletes of the same round together.
            AppHelper.mainDb.transactionBegin();
            try {
                int cPos = AppHelper.offlineDb.getCount("Pos");
                int cPosBonds = AppHelper.offlineDb.getCount("PosBonds");
                int cInventoryStore = AppHelper.offlineDb.getCount("InventoryStore");
                int cLocationUser = AppHelper.offlineDb.getCount("LocationUser", "BillGUID <> '00000000-0000-0000-0000-000000000000'");
                // syncPos returns each pushed row's GUID with its offline TaxID. Example: 2500
                // waiting Pos rows take three rounds, since starting counts of 2500 and 1500
                // trigger another round and 500 does not.
                if (cPos > 0) arrPos = dataSync.syncPos();
                else arrPos = null;
                if (cPosBonds > 0) arrPosB = dataSync.syncPosBonds();
                else arrPosB = null;
                if (cInventoryStore > 0) dataSync.syncInventoryStore();
                if (cLocationUser > 0) dataSync.syncLocationUsers();
                // Pos is synced in chunks of 1000, so loop again while a full chunk was read
                if (cPos >= 1000) flagLoop = true;
                else flagLoop = false;
                // The remaining tables are pushed only for these app types; for other types their
                // local rows stay in place.
                if (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 || PosAppHelper.appType == 11) {
                    int cEntryBonds = AppHelper.offlineDb.getCount("EntryBonds");
                    int cBills = AppHelper.offlineDb.getCount("Bills");
                    int cBonds = AppHelper.offlineDb.getCount("Bonds");
                    int cAsc = AppHelper.offlineDb.getCount("AssembleOperation", "");
                    int cTfr = AppHelper.offlineDb.getCount("TransferOperation", "");
                    if (cEntryBonds > 0) dataSync.syncEntryBonds();
                    if (cBills > 0) dataSync.syncBills();
                    if (cBonds > 0) dataSync.syncBonds();
                    if (cAsc > 0) dataSync.syncAssembleOperations();
                    if (cTfr > 0) dataSync.syncTransferOperations();
                }
                // Give each offline TaxID group a new TaxID on the server
                if (arrPos != null) {
                    // maxCount is the highest offline TaxID among the Pos rows pushed this round;
                    // rows with TaxID 0 or below are not regrouped.
                    int maxCount = 0;
                    for (int posIndex = 0; posIndex < arrPos.length; posIndex++) {
                        if (arrPos[posIndex].count > maxCount) maxCount = arrPos[posIndex].count;
                    }
                    for (int taxNumber = 1; taxNumber <= maxCount; taxNumber++) {
                        // The server maximum is read again for each group, so groups receive
                        // consecutive new TaxIDs. Example: with a server maximum of 40, offline
                        // groups 1 and 2 become 41 and 42, provided group 1 updated at least one
                        // Pos row.
                        int maxTaxId = AppHelper.mainDb.getValueMax("Pos", "TaxID", "") + 1;
                        String accountIds = "";
                        for (int x = 0; x < arrPos.length; x++) {
                            if (arrPos[x].count == taxNumber) {
                                if (!accountIds.equals("")) accountIds += ",";
                                // For these entries accounts holds one row GUID, so the list
                                // becomes a quoted, comma-separated set of GUIDs for the IN
                                // clause.
                                accountIds += "'" + arrPos[x].accounts + "'";
                            }
                        }
                        if (!accountIds.equals("")) {
                            AppHelper.mainDb.execSQL("update Pos set TaxID = " + maxTaxId + " where GUID in (" + accountIds + ")");
                        }
                        accountIds = "";
                        // PosBonds rows join the Pos group with the same offline TaxID. PosBonds
                        // is emptied in the first round, so later rounds have no PosBonds to
                        // regroup, and PosBonds TaxIDs above maxCount keep their offline value.
                        if (arrPosB != null) {
                            for (int x = 0; x < arrPosB.length; x++) {
                                if (arrPosB[x].count == taxNumber) {
                                    if (!accountIds.equals("")) accountIds += ",";
                                    accountIds += "'" + arrPosB[x].accounts + "'";
                                }
                            }
                        }
                        if (!accountIds.equals("")) {
                            AppHelper.mainDb.execSQL("update PosBonds set TaxID = " + maxTaxId + " where GUID in (" + accountIds + ")");
                        }
                    }
                }
                // The server commits before the local copy, so the local deletes of pushed rows
                // are committed only after the server has kept the rows.
                AppHelper.mainDb.transactionSuccess();
                AppHelper.offlineDb.transactionSuccess();
                if (iLoop > 1000) flagLoop = false;
            } catch (Exception e) {
                ArbGlobal.addError("DB436", e);
                // A failure undoes the round on both sides and stops further rounds. It shows the
                // error message between two toasts and then lists local rows whose material or
                // customer reference is missing.
                AppHelper.mainDb.transactionRollback();
                AppHelper.offlineDb.transactionRollback();
                flagLoop = false;
                AppHelper.showToast(R.string.mes_error_synchronizing_invoices_offline);
                AppHelper.showDialog(e.getMessage());
                AppHelper.showToast(R.string.mes_error_synchronizing_invoices_offline);
                dataSync.showInvalidReferences();
            } finally {
                AppHelper.offlineDb.IsTransaction = isTransactionBefore;
                // Both flags are restored after every round, whether it committed or rolled back.
                AppHelper.isOffline = isOfflineBefore;
            }
        }
    }

    /**
     * Collects local Pos lines and bill lines whose MaterialGUID is not in the local Materials
     * table, and Pos rows whose CustomerGUID is not in Customers, into one localized message. Each
     * finding is also logged. The method first sleeps 5 seconds on the calling thread, and shows
     * the dialog twice, one second apart, clearing AppHelper.pendingMessage before each showing.
     * Nothing is shown when every reference resolves.
     */
    public final void showInvalidReferences() {
        try {
            ArbGlobal.sleepThread(5000L);

            ArbDbCursor cr = null;
            String msg = "";
            try {
                // Joins each Pos line to its Pos and pattern so the message can name the pattern
                // and the Pos Number beside the missing MaterialGUID.
                cr = AppHelper.offlineDb.rawQuery(" select PosPatterns.Name, Pos.Number, PosItems.MaterialGUID from Pos "
                    + " inner join PosItems on Pos.GUID = PosItems.ParentGUID "
                    + " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID "
                    + " where PosItems.MaterialGUID not in (select GUID from Materials) ");
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    msg += "\n" + AppHelper.getLangText(R.string.acc_error);
                    msg += "\n" + AppHelper.getLangText(R.string.material);
                    msg += "\n" + cr.getStr("Name") + ":" + cr.getStr("Number");
                    msg += "\nMaterialGUID: " + cr.getGuid("MaterialGUID");
                    ArbGlobal.addMes(cr.getStr("Name") + ": " + cr.getStr("Number"));
                    ArbGlobal.addMes("MaterialGUID: " + cr.getGuid("MaterialGUID"));
                    cr.moveToNext();
                }
            }finally {
                if (cr != null) cr.close();
            }
            cr = null;
            try {
                // Same check for bill lines, naming the bill pattern and the bill Number.
                cr = AppHelper.offlineDb.rawQuery(" select BillsPatterns.Name, Bills.Number, BillItems.MaterialGUID from Bills "
                    + " inner join BillItems on Bills.GUID = BillItems.ParentGUID "
                    + " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID "
                    + " where BillItems.MaterialGUID not in (select GUID from Materials) ");
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    msg += "\n" + AppHelper.getLangText(R.string.acc_error);
                    msg += "\n" + AppHelper.getLangText(R.string.material);
                    msg += "\n" + cr.getStr("Name") + ": " + cr.getStr("Number");
                    msg += "\nMaterialGUID: " + cr.getGuid("MaterialGUID");
                    ArbGlobal.addMes(cr.getStr("Name") + ": " + cr.getStr("Number"));
                    ArbGlobal.addMes("MaterialGUID: " + cr.getGuid("MaterialGUID"));
                    cr.moveToNext();
                }
            } finally {
                if (cr != null) cr.close();
            }
            cr = null;
            try {
                // Pos rows whose customer is not in the local Customers table are reported by Pos
                // Number and CustomerGUID.
                cr = AppHelper.offlineDb.rawQuery(" select Number, CustomerGUID from Pos "
                    + " where CustomerGUID not in (select GUID from Customers) ");
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    msg += "\n" + AppHelper.getLangText(R.string.acc_error);
                    msg += "\n" + AppHelper.getLangText(R.string.customer);
                    msg += "\n" + AppHelper.getLangText(R.string.bill_number) + ":" + cr.getStr("Number");
                    msg += "\nCustomerGUID: " + cr.getGuid("CustomerGUID");
                    ArbGlobal.addMes("BillNumber: " + cr.getStr("Number"));
                    ArbGlobal.addMes("CustomerGUID: " + cr.getGuid("CustomerGUID"));
                    cr.moveToNext();
                }
            } finally {
                if (cr != null) cr.close();
            }
            if (!msg.equals("")) {
                AppHelper.pendingMessage = "";
                AppHelper.showDialog(msg);

                ArbGlobal.sleepThread(1000L);
                AppHelper.pendingMessage = "";
                AppHelper.showDialog(msg);
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB437", e);
        }
    }

    /**
     * Pushes up to 1000 local Pos rows, lowest Number first, and deletes each row and its items
     * locally once written. A Pos not yet on the server is inserted with a new Number and
     * NumberDay from AppHelper.buildPosInfo for its pattern and date, and for the pattern's branch
     * when branches are used. A Pos already there only gets Date, Notes, IsRecycleBin,
     * ModifiedDate and UserGUID updated. The returned array pairs each pushed GUID with its
     * offline TaxID.
     */
    public final AccountTree[] syncPos() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        AccountTree[] arr;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from Pos order by Number LIMIT 1000");
            // Sized from the cursor's row count, so every pushed row gets exactly one slot and the
            // array has no empty entries.
            arr = new AccountTree[cr.getCountRow()];
            int index = -1;
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                String sGUID = cr.getGuid("GUID");
                boolean flagInsert;
                if (AppHelper.mainDb.getCount("Pos", "GUID = '" + sGUID + "'") == 0) {
                    flagInsert = true;
                    String billPatternsGUID = cr.getGuid("PosPatternsGUID");
                    String userBranchGUID = "00000000-0000-0000-0000-000000000000";
                    if (SettingsStore.useBranch)
                        userBranchGUID = AppHelper.offlineDb.getValueGuid("PosPatterns", "BranchGUID", "GUID = '" + billPatternsGUID + "'");
                    // The returned index and count become the server Number and NumberDay; the
                    // local Number is used only for ordering.
                    ListItemInfo posItemInfo = AppHelper.buildPosInfo(billPatternsGUID, cr.getDate("Date"), true, true, -1, userBranchGUID);
                    // TaxID is not among the inserted columns; syncOffline assigns it afterwards
                    // for each offline TaxID group.
                    st = AppHelper.mainDb.compileStatement(
                            " insert into Pos  (Number, NumberDay, GUID, NumberRegester, CustomerGUID, CurrencyGUID, CurrencyVal, "
                            + "QtyItems, StateBill, HostGUID, TableGUID, Date, DateTime, DeliveryDate, Total, TotalMats, "
                            + "TotalFinal, TotalNet, PayCash, PayBank, Paid, Disc, DiscCelsius, Extra, ExtraCelsius, "
                            + "Tax, TaxCelsius, Printer, TypeBill, PayType, Notes, PosPatternsGUID, IsExport, ExportGUID, "
                            + "WebGUID, CloseType, DeviceSave, UserCreateGUID, ReferenceGUID, SecurityID, IsRecycleBin, IsOffline, ModifiedDate, EditorGUID, UserGUID) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    st.bindInt(1, posItemInfo.index);
                    st.bindInt(2, posItemInfo.count);
                    st.bindGuid(3, sGUID);
                    st.bindStr(4, cr.getStr("NumberRegester"));
                    st.bindGuid(5, cr.getGuid("CustomerGUID"));
                    st.bindGuid(6, cr.getGuid("CurrencyGUID"));
                    st.bindDouble(7, cr.getDouble("CurrencyVal"));
                    st.bindDouble(8, cr.getDouble("QtyItems"));
                    st.bindInt(9, cr.getInt("StateBill"));
                    st.bindGuid(10, cr.getGuid("HostGUID"));
                    st.bindGuid(11, cr.getGuid("TableGUID"));
                    st.bindDate(12, cr.getDate("Date"));
                    st.bindDateTime(13, cr.getDateTime("DateTime"));
                    st.bindDateTime(14, cr.getDateTime("DeliveryDate"));
                    st.bindDouble(15, cr.getDouble("Total"));
                    st.bindDouble(16, cr.getDouble("TotalMats"));
                    st.bindDouble(17, cr.getDouble("TotalFinal"));
                    st.bindDouble(18, cr.getDouble("TotalNet"));
                    st.bindDouble(19, cr.getDouble("PayCash"));
                    st.bindDouble(20, cr.getDouble("PayBank"));
                    st.bindDouble(21, cr.getDouble("Paid"));
                    st.bindDouble(22, cr.getDouble("Disc"));
                    st.bindDouble(23, cr.getDouble("DiscCelsius"));
                    st.bindDouble(24, cr.getDouble("Extra"));
                    st.bindDouble(25, cr.getDouble("ExtraCelsius"));
                    st.bindDouble(26, cr.getDouble("Tax"));
                    st.bindDouble(27, cr.getDouble("TaxCelsius"));
                    st.bindInt(28, cr.getInt("Printer"));
                    st.bindInt(29, cr.getInt("TypeBill"));
                    st.bindInt(30, cr.getInt("PayType"));
                    st.bindStr(31, cr.getStr("Notes"));
                    st.bindGuid(32, cr.getGuid("PosPatternsGUID"));
                    st.bindBool(33, cr.getBool("IsExport"));
                    st.bindGuid(34, cr.getGuid("ExportGUID"));
                    st.bindGuid(35, cr.getGuid("WebGUID"));
                    st.bindInt(36, cr.getInt("CloseType"));
                    st.bindInt(37, cr.getInt("DeviceSave"));
                    st.bindGuid(38, cr.getGuid("UserCreateGUID"));
                    st.bindGuid(39, cr.getGuid("ReferenceGUID"));
                    st.bindInt(40, cr.getInt("SecurityID"));
                    st.bindBool(41, cr.getBool("IsRecycleBin"));
                    st.bindBool(42, cr.getBool("IsOffline"));
                    st.bindDateTime(43, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(44, cr.getGuid("EditorGUID"));
                    st.bindGuid(45, cr.getGuid("UserGUID"));
                } else {
                    flagInsert = false;
                    st = AppHelper.mainDb.compileStatement(
                            " update Pos set "
                            + " Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? "
                            + " where GUID = ? ");

                    st.bindDate(1, cr.getDate("Date"));
                    st.bindStr(2, cr.getStr("Notes"));
                    st.bindBool(3, cr.getBool("IsRecycleBin"));
                    st.bindDateTime(4, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(5, cr.getGuid("UserGUID"));
                    st.bindGuid(6, sGUID);
                }
                if (flagInsert) st.executeInsert();
                else st.executeUpdate();
                index++;
                arr[index] = new AccountTree(1);
                arr[index].accounts = cr.getGuid("GUID");
                arr[index].count = cr.getInt("TaxID");
                // Items are replaced on the server for inserted and updated Pos alike. The local
                // rows are deleted only after that call returns, so an exception leaves them for
                // the round's rollback.
                syncPosItems(sGUID);
                AppHelper.offlineDb.execSQL("delete from PosItems where ParentGUID = '" + sGUID + "'");
                AppHelper.offlineDb.execSQL("delete from Pos where GUID = '" + sGUID + "'");
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
        return arr;
    }

    /**
     * Pushes every local PosBonds row, with no row limit, in Number order, and deletes each one
     * locally once written. A new row gets one more than AppHelper.getMaxNumber for PosBonds of
     * the same BondsPatternsGUID (17 becomes 18) and keeps its offline TaxID until syncOffline
     * regroups it. An existing row gets the same five-field update as Pos. The returned array
     * carries each GUID with its offline TaxID.
     */
    public final AccountTree[] syncPosBonds() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        AccountTree[] arr;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from PosBonds  order by Number ");
            arr = new AccountTree[cr.getCountRow()];
            int index = -1;
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                String sGUID = cr.getGuid("GUID");
                boolean flagInsert;
                int controlNumber = 0;
                if (AppHelper.mainDb.getCount("PosBonds", "GUID = '" + sGUID + "'") == 0) {
                    flagInsert = true;
                    controlNumber = AppHelper.getMaxNumber("PosBonds", "BondsPatternsGUID = '" + cr.getGuid("BondsPatternsGUID") + "'") + 1;
                    st = AppHelper.mainDb.compileStatement(
                            " insert into PosBonds  (Number, Date, DateTime, NumberRegester, TaxID, Notes, BondsPatternsGUID, "
                            + "AccountGUID, ContraAccGUID, Debit, Credit, VAT, VATInclusive, VATExclusive, VATCelsius, IsExport, ExportGUID, "
                            + "GUID, DeviceSave, IsRecycleBin, IsOffline, SecurityID, Printer, ModifiedDate, EditorGUID, UserGUID) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    st.bindInt(1, controlNumber);
                    st.bindDate(2, cr.getDate("Date"));
                    st.bindDateTime(3, cr.getDateTime("DateTime"));
                    st.bindStr(4, cr.getStr("NumberRegester"));
                    st.bindInt(5, cr.getInt("TaxID"));
                    st.bindStr(6, cr.getStr("Notes"));
                    st.bindGuid(7, cr.getGuid("BondsPatternsGUID"));
                    st.bindGuid(8, cr.getGuid("AccountGUID"));
                    st.bindGuid(9, cr.getGuid("ContraAccGUID"));
                    st.bindDouble(10, cr.getDouble("Debit"));
                    st.bindDouble(11, cr.getDouble("Credit"));
                    st.bindDouble(12, cr.getDouble("VAT"));
                    st.bindDouble(13, cr.getDouble("VATInclusive"));
                    st.bindDouble(14, cr.getDouble("VATExclusive"));
                    st.bindDouble(15, cr.getDouble("VATCelsius"));
                    st.bindBool(16, cr.getBool("IsExport"));
                    st.bindGuid(17, cr.getGuid("ExportGUID"));
                    st.bindGuid(18, sGUID);
                    st.bindInt(19, cr.getInt("DeviceSave"));
                    st.bindBool(20, cr.getBool("IsRecycleBin"));
                    st.bindBool(21, cr.getBool("IsOffline"));
                    st.bindInt(22, cr.getInt("SecurityID"));
                    st.bindInt(23, cr.getInt("Printer"));
                    st.bindDateTime(24, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(25, cr.getGuid("EditorGUID"));
                    st.bindGuid(26, cr.getGuid("UserGUID"));
                } else {
                    flagInsert = false;
                    st = AppHelper.mainDb.compileStatement(
                            " update PosBonds set "
                            + " Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? "
                            + " where GUID = ? ");
                    st.bindDate(1, cr.getDate("Date"));
                    st.bindStr(2, cr.getStr("Notes"));
                    st.bindBool(3, cr.getBool("IsRecycleBin"));
                    st.bindDateTime(4, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(5, cr.getGuid("UserGUID"));
                    st.bindGuid(6, sGUID);
                }
                if (flagInsert) st.executeInsert();
                else st.executeUpdate();
                index++;
                arr[index] = new AccountTree(1);
                arr[index].accounts = cr.getGuid("GUID");
                arr[index].count = cr.getInt("TaxID");
                AppHelper.offlineDb.execSQL("delete from PosBonds where GUID = '" + sGUID + "'");
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
        return arr;
    }

    /**
     * Replaces a Pos row's items on the server: every server item with that parent is deleted,
     * then each local item with that parent is inserted with its own Number, GUID and values. The
     * server delete runs even when no local items exist, so the Pos is then left with no items on
     * the server.
     */
    public final void syncPosItems(String parentGUID) throws SQLException {
        AppHelper.mainDb.execSQL("delete from PosItems where ParentGUID = '" + parentGUID + "'");
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from PosItems where ParentGUID = '" + parentGUID + "'  order by Number");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                st = AppHelper.mainDb.compileStatement(
                        " insert into PosItems  (Number, NumberOrder, GUID, MaterialGUID, Price, Qty, VAT, VATInclusive, "
                        + "VATExclusive, VATCelsius, BonusQty, Disc, DiscCelsius, Extra, ExtraCelsius, TotalFinal, Notes, Printer, Unity, "
                        + "IndexOffer, BatchNumber, VatGUID, ParentGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                st.bindInt(1, cr.getInt("Number"));
                st.bindInt(2, cr.getInt("NumberOrder"));
                st.bindGuid(3, cr.getGuid("GUID"));
                st.bindGuid(4, cr.getGuid("MaterialGUID"));
                st.bindDouble(5, cr.getDouble("Price"));
                st.bindDouble(6, cr.getDouble("Qty"));
                st.bindDouble(7, cr.getDouble("VAT"));
                st.bindDouble(8, cr.getDouble("VATInclusive"));
                st.bindDouble(9, cr.getDouble("VATExclusive"));
                st.bindDouble(10, cr.getDouble("VATCelsius"));
                st.bindDouble(11, cr.getDouble("BonusQty"));
                st.bindDouble(12, cr.getDouble("Disc"));
                st.bindDouble(13, cr.getDouble("DiscCelsius"));
                st.bindDouble(14, cr.getDouble("Extra"));
                st.bindDouble(15, cr.getDouble("ExtraCelsius"));
                st.bindDouble(16, cr.getDouble("TotalFinal"));
                st.bindStr(17, cr.getStr("Notes"));
                st.bindInt(18, cr.getInt("Printer"));
                st.bindInt(19, cr.getInt("Unity"));
                st.bindInt(20, cr.getInt("IndexOffer"));
                st.bindStr(21, cr.getStr("BatchNumber"));
                st.bindGuid(22, cr.getGuid("VatGUID"));
                st.bindGuid(23, cr.getGuid("ParentGUID"));
                st.executeInsert();
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Pushes every local bill in Number order. A new bill takes the number
     * AppHelper.nextBillNumber gives for its BillsPatternsGUID; an existing one gets Date, Notes,
     * IsRecycleBin, ModifiedDate and UserGUID updated. Items are then copied through
     * syncBillItems, and the local items and bill are deleted. Exceptions reach syncOffline, which
     * rolls back both databases.
     */
    public final void syncBills() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from Bills order by Number");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                boolean flagInsert;
                String sGUID = cr.getGuid("GUID");
                int controlNumber = 0;
                if (AppHelper.mainDb.getCount("Bills", "GUID = '" + sGUID + "'") == 0) {
                    flagInsert = true;
                    controlNumber = AppHelper.nextBillNumber(cr.getGuid("BillsPatternsGUID"));
                    st = AppHelper.mainDb.compileStatement(
                            " insert into Bills  (Number, Date, DateTime, DeliveryDate, Notes, BillsPatternsGUID, "
                            + "QtyItems, PayType, CustGUID, CustAccGUID, StoreGUID, CostGUID, CurrencyGUID, CurrencyVal, "
                            + "Total, TotalMats, TotalFinal, TotalNet, Disc, DiscCelsius, Extra, ExtraCelsius, Tax, "
                            + "TaxCelsius, PayCash, PayBank, Paid, NumberRegester, Color, IsImport, EntryGUID, ReferenceGUID, "
                            + "GUID, DeviceSave, IsPosted, IsRecycleBin, IsOffline, SecurityID, ModifiedDate, EditorGUID, UserGUID) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    st.bindInt(1, controlNumber);
                    st.bindDate(2, cr.getDate("Date"));
                    st.bindDateTime(3, cr.getDateTime("DateTime"));
                    st.bindDate(4, cr.getDate("DeliveryDate"));
                    st.bindStr(5, cr.getStr("Notes"));
                    st.bindGuid(6, cr.getGuid("BillsPatternsGUID"));
                    st.bindDouble(7, cr.getDouble("QtyItems"));
                    st.bindInt(8, cr.getInt("PayType"));
                    st.bindGuid(9, cr.getGuid("CustGUID"));
                    st.bindGuid(10, cr.getGuid("CustAccGUID"));
                    st.bindGuid(11, cr.getGuid("StoreGUID"));
                    st.bindGuid(12, cr.getGuid("CostGUID"));
                    st.bindGuid(13, cr.getGuid("CurrencyGUID"));
                    st.bindDouble(14, cr.getDouble("CurrencyVal"));
                    st.bindDouble(15, cr.getDouble("Total"));
                    st.bindDouble(16, cr.getDouble("TotalMats"));
                    st.bindDouble(17, cr.getDouble("TotalFinal"));
                    st.bindDouble(18, cr.getDouble("TotalNet"));
                    st.bindDouble(19, cr.getDouble("Disc"));
                    st.bindDouble(20, cr.getDouble("DiscCelsius"));
                    st.bindDouble(21, cr.getDouble("Extra"));
                    st.bindDouble(22, cr.getDouble("ExtraCelsius"));
                    st.bindDouble(23, cr.getDouble("Tax"));
                    st.bindDouble(24, cr.getDouble("TaxCelsius"));
                    st.bindDouble(25, cr.getDouble("PayCash"));
                    st.bindDouble(26, cr.getDouble("PayBank"));
                    st.bindDouble(27, cr.getDouble("Paid"));
                    st.bindStr(28, cr.getStr("NumberRegester"));
                    st.bindInt(29, cr.getInt("Color"));
                    st.bindBool(30, cr.getBool("IsImport"));
                    st.bindGuid(31, cr.getGuid("EntryGUID"));
                    st.bindGuid(32, cr.getGuid("ReferenceGUID"));
                    st.bindGuid(33, sGUID);
                    st.bindInt(34, cr.getInt("DeviceSave"));
                    st.bindBool(35, cr.getBool("IsPosted"));
                    st.bindBool(36, cr.getBool("IsRecycleBin"));
                    st.bindBool(37, cr.getBool("IsOffline"));
                    st.bindInt(38, cr.getInt("SecurityID"));
                    st.bindDateTime(39, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(40, cr.getGuid("EditorGUID"));
                    st.bindGuid(41, cr.getGuid("UserGUID"));
                } else {
                    flagInsert = false;
                    st = AppHelper.mainDb.compileStatement(
                            " update Bills set "
                            + " Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? "
                            + " where GUID = ? ");

                    st.bindDate(1, cr.getDate("Date"));
                    st.bindStr(2, cr.getStr("Notes"));
                    st.bindBool(3, cr.getBool("IsRecycleBin"));
                    st.bindDateTime(4, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(5, cr.getGuid("UserGUID"));
                    st.bindGuid(6, sGUID);
                }
                if (flagInsert) st.executeInsert();
                else st.executeUpdate();
                syncBillItems(sGUID);
                AppHelper.offlineDb.execSQL("delete from BillItems where ParentGUID = '" + sGUID + "'");
                AppHelper.offlineDb.execSQL("delete from Bills where GUID = '" + sGUID + "'");
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Copies a bill's local items to the server. Server items are deleted first only when local
     * items exist, so a bill updated without local items keeps its server items. parentGUID is
     * bound directly rather than read from each item, and ExpireDate is copied as a date-time.
     */
    public final void syncBillItems(String parentGUID) throws SQLException {
        if (AppHelper.offlineDb.getCount("BillItems", "ParentGUID = '" + parentGUID + "'") > 0)
            AppHelper.mainDb.execSQL("delete from BillItems where ParentGUID = '" + parentGUID + "'");
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from BillItems where ParentGUID = '" + parentGUID + "'  order by Number");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                st = AppHelper.mainDb.compileStatement(
                        " insert into BillItems  (Number ,MaterialGUID ,Unity ,Qty ,Price ,VAT, VATInclusive, "
                        + "VATExclusive ,VATCelsius, BonusQty, Disc, DiscCelsius, Extra, ExtraCelsius , TotalFinal, "
                        + "Notes ,CostGUID, StoreGUID, BatchNumber, VatGUID, Printer, GUID, ParentGUID, ExpireDate ) values "
                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                st.bindInt(1, cr.getInt("Number"));
                st.bindGuid(2, cr.getGuid("MaterialGUID"));
                st.bindInt(3, cr.getInt("Unity"));
                st.bindDouble(4, cr.getDouble("Qty"));
                st.bindDouble(5, cr.getDouble("Price"));
                st.bindDouble(6, cr.getDouble("VAT"));
                st.bindDouble(7, cr.getDouble("VATInclusive"));
                st.bindDouble(8, cr.getDouble("VATExclusive"));
                st.bindDouble(9, cr.getDouble("VATCelsius"));
                st.bindDouble(10, cr.getDouble("BonusQty"));
                st.bindDouble(11, cr.getDouble("Disc"));
                st.bindDouble(12, cr.getDouble("DiscCelsius"));
                st.bindDouble(13, cr.getDouble("Extra"));
                st.bindDouble(14, cr.getDouble("ExtraCelsius"));
                st.bindDouble(15, cr.getDouble("TotalFinal"));
                st.bindStr(16, cr.getStr("Notes"));
                st.bindGuid(17, cr.getGuid("CostGUID"));
                st.bindGuid(18, cr.getGuid("StoreGUID"));
                st.bindStr(19, cr.getStr("BatchNumber"));
                st.bindGuid(20, cr.getGuid("VatGUID"));
                st.bindInt(21, cr.getInt("Printer"));
                st.bindGuid(22, cr.getGuid("GUID"));
                st.bindGuid(23, parentGUID);
                st.bindDateTime(24, cr.getDateTime("ExpireDate"));
                st.executeInsert();
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Pushes local Bonds in Number order. A new bond is numbered one past AppHelper.getMaxNumber
     * for its BondsPatternsGUID; an existing one gets the same five-field update as bills. Bonds
     * have no item table here, so each row is simply deleted locally after it is written.
     */
    public final void syncBonds() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from Bonds  order by Number");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                boolean flagInsert;
                int controlNumber = 0;
                String sGUID = cr.getGuid("GUID");
                if (AppHelper.mainDb.getCount("Bonds", "GUID = '" + sGUID + "'") == 0) {
                    flagInsert = true;
                    controlNumber = AppHelper.getMaxNumber("Bonds", "BondsPatternsGUID = '" + cr.getGuid("BondsPatternsGUID") + "'") + 1;
                    st = AppHelper.mainDb.compileStatement(
                            " insert into Bonds  (Number, Date, DateTime, Notes, BondsPatternsGUID, AccountGUID, EntryGUID, "
                            + "CurrencyGUID, CurrencyVal, GUID, DeviceSave, IsRecycleBin, IsOffline, SecurityID, Printer, "
                            + "IsImport, ModifiedDate, EditorGUID, UserGUID) values "
                            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    st.bindInt(1, controlNumber);
                    st.bindDate(2, cr.getDate("Date"));
                    st.bindDateTime(3, cr.getDateTime("DateTime"));
                    st.bindStr(4, cr.getStr("Notes"));
                    st.bindGuid(5, cr.getGuid("BondsPatternsGUID"));
                    st.bindGuid(6, cr.getGuid("AccountGUID"));
                    st.bindGuid(7, cr.getGuid("EntryGUID"));
                    st.bindGuid(8, cr.getGuid("CurrencyGUID"));
                    st.bindDouble(9, cr.getDouble("CurrencyVal"));
                    st.bindGuid(10, sGUID);
                    st.bindInt(11, cr.getInt("DeviceSave"));
                    st.bindBool(12, cr.getBool("IsRecycleBin"));
                    st.bindBool(13, cr.getBool("IsOffline"));
                    st.bindInt(14, cr.getInt("SecurityID"));
                    st.bindInt(15, cr.getInt("Printer"));
                    st.bindBool(16, cr.getBool("IsImport"));
                    st.bindDateTime(17, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(18, cr.getGuid("EditorGUID"));
                    st.bindGuid(19, cr.getGuid("UserGUID"));
                } else {
                    flagInsert = false;
                    st = AppHelper.mainDb.compileStatement(
                            " update Bonds set "
                            + " Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? "
                            + " where GUID = ? ");

                    st.bindDate(1, cr.getDate("Date"));
                    st.bindStr(2, cr.getStr("Notes"));
                    st.bindBool(3, cr.getBool("IsRecycleBin"));
                    st.bindDateTime(4, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(5, cr.getGuid("UserGUID"));
                    st.bindGuid(6, sGUID);
                }
                if (flagInsert) st.executeInsert();
                else st.executeUpdate();
                AppHelper.offlineDb.execSQL("delete from Bonds where GUID = '" + sGUID + "'");
                cr.moveToNext();
            }
        } finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Pushes local EntryBonds with the same insert-or-update scheme, except that a new entry's
     * Number is one past AppHelper.getMaxNumber over all EntryBonds rather than per pattern.
     * Example: a maximum of 230 makes the inserted entry 231. Lines are copied through
     * syncEntryBondsItems before the local rows are deleted.
     */
    public final void syncEntryBonds() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from EntryBonds order by Number");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                boolean flagInsert;
                int controlNumber = 0;
                String sGUID = cr.getGuid("GUID");
                if (AppHelper.mainDb.getCount("EntryBonds", "GUID = '" + sGUID + "'") == 0) {
                    flagInsert = true;
                    // The maximum is read again for every new row, so each insert is numbered
                    // after whatever that call reports at that moment.
                    controlNumber = AppHelper.getMaxNumber("EntryBonds", "") + 1;
                    st = AppHelper.mainDb.compileStatement(
                            " insert into EntryBonds  (Number, Date, DateTime, Notes, GUID, CurrencyGUID, CurrencyVal, IsPosted, "
                            + "IsRecycleBin, IsOffline, DeviceSave, SecurityID, Printer, ModifiedDate, UserGUID) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    st.bindInt(1, controlNumber);
                    st.bindDate(2, cr.getDate("Date"));
                    st.bindDateTime(3, cr.getDateTime("DateTime"));
                    st.bindStr(4, cr.getStr("Notes"));
                    st.bindGuid(5, sGUID);
                    st.bindGuid(6, cr.getGuid("CurrencyGUID"));
                    st.bindDouble(7, cr.getDouble("CurrencyVal"));
                    st.bindBool(8, cr.getBool("IsPosted"));
                    st.bindBool(9, cr.getBool("IsRecycleBin"));
                    st.bindBool(10, cr.getBool("IsOffline"));
                    st.bindInt(11, cr.getInt("DeviceSave"));
                    st.bindInt(12, cr.getInt("SecurityID"));
                    st.bindInt(13, cr.getInt("Printer"));
                    st.bindDateTime(14, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(15, cr.getGuid("UserGUID"));
                } else {
                    flagInsert = false;
                    st = AppHelper.mainDb.compileStatement(
                            " update EntryBonds set "
                            + " Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? "
                            + " where GUID = ? ");

                    st.bindDate(1, cr.getDate("Date"));
                    st.bindStr(2, cr.getStr("Notes"));
                    st.bindBool(3, cr.getBool("IsRecycleBin"));
                    st.bindDateTime(4, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(5, cr.getGuid("UserGUID"));
                    st.bindGuid(6, sGUID);
                }
                if (flagInsert) st.executeInsert();
                else st.executeUpdate();
                syncEntryBondsItems(sGUID);
                AppHelper.offlineDb.execSQL("delete from EntryBondsItems where ParentGUID = '" + sGUID + "'");
                AppHelper.offlineDb.execSQL("delete from EntryBonds where GUID = '" + sGUID + "'");
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Copies an entry's lines to the server, first deleting the server lines for that parent, but
     * only when local lines exist. Date and DateTime are bound as strings from the cursor's date
     * values, unlike the date binders used by the other pushes.
     */
    public final void syncEntryBondsItems(String parentGUID) throws SQLException {
        if (AppHelper.offlineDb.getCount("EntryBondsItems", "ParentGUID = '" + parentGUID + "'") > 0)
            AppHelper.mainDb.execSQL("delete from EntryBondsItems where ParentGUID = '" + parentGUID + "'");
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from EntryBondsItems where ParentGUID = '" + parentGUID + "'  order by Number");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                st = AppHelper.mainDb.compileStatement(
                        " insert into EntryBondsItems  (Number, AccountGUID, ContraAccGUID, Debit, Credit, CostGUID, "
                        + "CurrencyGUID, CurrencyVal, Date, DateTime, Notes, ParentVatGUID, GUID, ParentGUID) values "
                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                st.bindInt(1, cr.getInt("Number"));
                st.bindGuid(2, cr.getGuid("AccountGUID"));
                st.bindGuid(3, cr.getGuid("ContraAccGUID"));
                st.bindDouble(4, cr.getDouble("Debit"));
                st.bindDouble(5, cr.getDouble("Credit"));
                st.bindGuid(6, cr.getGuid("CostGUID"));
                st.bindGuid(7, cr.getGuid("CurrencyGUID"));
                st.bindDouble(8, cr.getDouble("CurrencyVal"));
                st.bindStr(9, cr.getDate("Date"));
                st.bindStr(10, cr.getDateTime("DateTime"));
                st.bindStr(11, cr.getStr("Notes"));
                st.bindGuid(12, cr.getGuid("ParentVatGUID"));
                st.bindGuid(13, cr.getGuid("GUID"));
                st.bindGuid(14, parentGUID);
                st.executeInsert();
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Inserts each local location row whose BillGUID is not the all-zero GUID on the server, with
     * no check for an existing GUID. It then empties the local LocationUser table entirely,
     * including the rows with the all-zero BillGUID that were not sent.
     */
    public final void syncLocationUsers() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from LocationUser where BillGUID <> '00000000-0000-0000-0000-000000000000'");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                st = AppHelper.mainDb.compileStatement(
                        " insert into LocationUser  (Type, Latitude, Longitude, BillGUID, ModifiedDate, UserGUID, GUID) values (?, ?, ?, ?, ?, ?, ?) ");
                st.bindInt(1, cr.getInt("Type"));
                st.bindStr(2, cr.getStr("Latitude"));
                st.bindStr(3, cr.getStr("Longitude"));
                st.bindGuid(4, cr.getGuid("BillGUID"));
                st.bindDateTime(5, cr.getDateTime("ModifiedDate"));
                st.bindGuid(6, cr.getGuid("UserGUID"));
                st.bindGuid(7, cr.getGuid("GUID"));
                st.executeInsert();
                cr.moveToNext();
            }
            AppHelper.offlineDb.execSQL("delete from LocationUser");
        } finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Update Qty inventory
     */
    public final void syncInventoryStore() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from InventoryStore");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                // A local row matches a server row on material, unit and store, plus size and
                // color when the local table has a Size column. Single quotes in size and color
                // are doubled so they stay inside the SQL literals.
                String whereFields = "MaterialGUID = '" + cr.getGuid("MaterialGUID") + "' and Unity = " + cr.getInt("Unity");
                whereFields = whereFields + " and StoreGUID = '" + cr.getGuid("StoreGUID") + "'";
                if (cr.isFieldFound("Size")) {
                    whereFields = whereFields + " and Size = '" + cr.getStr("Size").replace("'", "''") + "'";
                    whereFields = whereFields + " and Color = '" + cr.getStr("Color").replace("'", "''") + "'";
                }
                if (AppHelper.mainDb.getCount("InventoryStore", whereFields) > 0) {
                    // The local Qty is added to the server quantity. Example: a local Qty of -3
                    // against a server row holding 10 leaves 7.
                    AppHelper.mainDb.execSQL(
                            "update InventoryStore set Qty = Qty + " + Double.toString(cr.getDouble("Qty")) + " where " + whereFields);
                } else {
                    // Without a matching server row, a new one is inserted with a new GUID. The
                    // insert has 8 placeholders, or 10 when Size and Color are included, and
                    // countBind fills them in the same column order.
                    String sInsert = " insert into InventoryStore  (MaterialGUID, Unity, Qty, ";
                    if (cr.isFieldFound("Size")) sInsert = " insert into InventoryStore  (MaterialGUID, Unity, Qty, Size, Color, ";
                    sInsert = sInsert + " CostGUID, StoreGUID, ModifiedDate, UserGUID, GUID) values (?, ?, ?, ?, ?, ?, ?, ?";
                    if (cr.isFieldFound("Size")) sInsert = sInsert + ", ?, ? ";
                    sInsert = sInsert + ") ";
                    st = AppHelper.mainDb.compileStatement(sInsert);
                    int countBind = 0;
                    countBind++;
                    st.bindGuid(countBind, cr.getGuid("MaterialGUID"));
                    countBind++;
                    st.bindInt(countBind, cr.getInt("Unity"));
                    countBind++;
                    st.bindDouble(countBind, cr.getDouble("Qty"));
                    if (cr.isFieldFound("Size")) {
                        countBind++;
                        st.bindStr(countBind, cr.getStr("Size"));
                        countBind++;
                        st.bindStr(countBind, cr.getStr("Color"));
                    }
                    countBind++;
                    st.bindGuid(countBind, cr.getGuid("CostGUID"));
                    countBind++;
                    st.bindGuid(countBind, cr.getGuid("StoreGUID"));
                    countBind++;
                    st.bindDateTime(countBind, cr.getDateTime("ModifiedDate"));
                    countBind++;
                    st.bindGuid(countBind, cr.getGuid("UserGUID"));
                    countBind++;
                    st.bindGuid(countBind, ArbSQLGlobal.newGuid());
                    st.executeInsert();
                }
                // The local row is deleted by its own GUID once its quantity is applied. A
                // rollback of the round undoes both the addition and the delete, so the quantity
                // is not added twice.
                AppHelper.offlineDb.execSQL("delete from InventoryStore where GUID = '" + cr.getGuid("GUID") + "'");
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Pushes local assemble operations in Number order. The candidate Number, one past
     * AppHelper.getMaxNumber within the same AssemblePatternsGUID, is computed for every row but
     * used only on insert. Existing rows get Date, Notes, ModifiedDate and UserGUID updated,
     * without IsRecycleBin. BillInGUID and BillOutGUID are copied unchanged, and each row is then
     * deleted locally.
     */
    public final void syncAssembleOperations() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from AssembleOperation order by Number");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                boolean flagInsert;
                int controlNumber;
                controlNumber = AppHelper.getMaxNumber("AssembleOperation", "AssemblePatternsGUID = '" + cr.getGuid("AssemblePatternsGUID") + "'");
                controlNumber++;
                String sGUID = cr.getGuid("GUID");
                if (AppHelper.mainDb.getCount("AssembleOperation", "GUID = '" + sGUID + "'") == 0) {
                    flagInsert = true;
                    st = AppHelper.mainDb.compileStatement(
                            " insert into AssembleOperation  (Number, Date, BillInGUID, BillOutGUID, AssemblePatternsGUID, Notes, GUID, "
                            + "DeviceSave, SecurityID, IsRecycleBin, IsOffline, ModifiedDate, UserGUID) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    st.bindInt(1, controlNumber);
                    st.bindDate(2, cr.getDate("Date"));
                    st.bindGuid(3, cr.getGuid("BillInGUID"));
                    st.bindGuid(4, cr.getGuid("BillOutGUID"));
                    st.bindGuid(5, cr.getGuid("AssemblePatternsGUID"));
                    st.bindStr(6, cr.getStr("Notes"));
                    st.bindGuid(7, cr.getGuid("GUID"));
                    st.bindInt(8, cr.getInt("DeviceSave"));
                    st.bindInt(9, cr.getInt("SecurityID"));
                    st.bindBool(10, cr.getBool("IsRecycleBin"));
                    st.bindBool(11, cr.getBool("IsOffline"));
                    st.bindDateTime(12, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(13, cr.getGuid("UserGUID"));
                } else {
                    flagInsert = false;
                    st = AppHelper.mainDb.compileStatement(
                            " update AssembleOperation set "
                            + " Date = ?, Notes = ?, "
                            + "ModifiedDate = ?, UserGUID =  ? "
                            + "where GUID = ? ");

                    st.bindDate(1, cr.getDate("Date"));
                    st.bindStr(2, cr.getStr("Notes"));
                    st.bindDateTime(3, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(4, cr.getGuid("UserGUID"));
                    st.bindGuid(5, sGUID);
                }
                if (flagInsert) st.executeInsert();
                else st.executeUpdate();
                AppHelper.offlineDb.execSQL("delete from AssembleOperation where GUID = '" + sGUID + "'");
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Same push as for assemble operations, on TransferOperation, with numbering per
     * TransferPatternsGUID and the same four-field update for rows already on the server.
     */
    public final void syncTransferOperations() throws SQLException {
        ArbDbStatement st;
        ArbDbCursor cr = null;
        try {
            cr = AppHelper.offlineDb.rawQuery(" SELECT * from TransferOperation order by Number");
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                boolean flagInsert;
                int controlNumber;
                controlNumber = AppHelper.getMaxNumber("TransferOperation", "TransferPatternsGUID = '" + cr.getGuid("TransferPatternsGUID") + "'");
                controlNumber++;
                String sGUID = cr.getGuid("GUID");
                if (AppHelper.mainDb.getCount("TransferOperation", "GUID = '" + sGUID + "'") == 0) {
                    flagInsert = true;
                    st = AppHelper.mainDb.compileStatement(
                            " insert into TransferOperation  (Number, Date, BillInGUID, BillOutGUID, TransferPatternsGUID, Notes, GUID, "
                            + "DeviceSave, SecurityID, IsRecycleBin, IsOffline, ModifiedDate, UserGUID) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    st.bindInt(1, controlNumber);
                    st.bindDate(2, cr.getDate("Date"));
                    st.bindGuid(3, cr.getGuid("BillInGUID"));
                    st.bindGuid(4, cr.getGuid("BillOutGUID"));
                    st.bindGuid(5, cr.getGuid("TransferPatternsGUID"));
                    st.bindStr(6, cr.getStr("Notes"));
                    st.bindGuid(7, cr.getGuid("GUID"));
                    st.bindInt(8, cr.getInt("DeviceSave"));
                    st.bindInt(9, cr.getInt("SecurityID"));
                    st.bindBool(10, cr.getBool("IsRecycleBin"));
                    st.bindBool(11, cr.getBool("IsOffline"));
                    st.bindDateTime(12, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(13, cr.getGuid("UserGUID"));
                } else {
                    flagInsert = false;
                    st = AppHelper.mainDb.compileStatement(
                            " update TransferOperation set "
                            + " Date = ?, Notes = ?, "
                            + "ModifiedDate = ?, UserGUID =  ? "
                            + "where GUID = ? ");

                    st.bindDate(1, cr.getDate("Date"));
                    st.bindStr(2, cr.getStr("Notes"));
                    st.bindDateTime(3, cr.getDateTime("ModifiedDate"));
                    st.bindGuid(4, cr.getGuid("UserGUID"));
                    st.bindGuid(5, sGUID);
                }
                if (flagInsert) st.executeInsert();
                else st.executeUpdate();
                AppHelper.offlineDb.execSQL("delete from TransferOperation where GUID = '" + sGUID + "'");
                cr.moveToNext();
            }
        }finally {
            if (cr != null) cr.close();
        }
    }

    /**
     * Pushes local customers numbered above maxSyncNumber that the server lacks; customers whose
     * GUID already exists there are skipped, not updated. Each new customer gets a Number one past
     * AppHelper.getMaxNumber, the next Code and a new account created from its names under
     * SettingsStore.parentCustomerDef. A failure for one customer is logged and the loop goes on;
     * a failing query is logged as a whole.
     */
    public final void syncCustomers(int maxSyncNumber) {
        try {
            ArbDbStatement st;
            ArbDbCursor cr = null;
            try {
                cr = AppHelper.offlineDb.rawQuery(" SELECT * from Customers  where Number > " + Integer.toString(maxSyncNumber));
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    String costGuid = cr.getGuid("CostGUID");
                    String custGuid = cr.getGuid("GUID");
                    if (AppHelper.mainDb.getCount("Customers", "GUID = '" + custGuid + "'") == 0) {
                        int controlNumber = AppHelper.getMaxNumber("Customers");
                        controlNumber = controlNumber + 1;
                        String sCode = AppHelper.getNextCode("Customers", "Code", "");
                        String name = cr.getStr("Name");
                        String latinName = cr.getStr("LatinName");
                        PosAppHelper poAppHelper2 = new PosAppHelper();
                        // The local AccountGUID is passed to createAccount, and its returned GUID,
                        // not the local one, is stored on the server customer.
                        String accGUID = poAppHelper2.createAccount(SettingsStore.parentCustomerDef, name, latinName, 0, cr.getGuid("AccountGUID"), false);
                        st = AppHelper.mainDb.compileStatement(
                                " insert into Customers  (Number, GUID , Code ,Name ,LatinName ,Password ,Phone ,Mobile ,Address "
                                + ",Address2 ,Email ,Latitude ,Longitude ,Fingerprint, Notes , CostGUID, AccountGUID , DateJoin, "
                                + "IsWeb ,IsViewPos ,IsView ,ModifiedDate ,UserGUID) values "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                        st.bindInt(1, controlNumber);
                        st.bindGuid(2, custGuid);
                        st.bindStr(3, sCode);
                        st.bindStr(4, cr.getStr("Name"));
                        st.bindStr(5, cr.getStr("LatinName"));
                        st.bindStr(6, cr.getStr("Password"));
                        st.bindStr(7, cr.getStr("Phone"));
                        st.bindStr(8, cr.getStr("Mobile"));
                        st.bindStr(9, cr.getStr("Address"));
                        st.bindStr(10, cr.getStr("Address2"));
                        st.bindStr(11, cr.getStr("Email"));
                        st.bindStr(12, cr.getStr("Latitude"));
                        st.bindStr(13, cr.getStr("Longitude"));
                        st.bindStr(14, cr.getStr("Fingerprint"));
                        st.bindStr(15, cr.getStr("Notes"));
                        st.bindGuid(16, costGuid);
                        st.bindGuid(17, accGUID);
                        st.bindDate(18, cr.getDate("DateJoin"));
                        st.bindBool(19, cr.getBool("IsWeb"));
                        st.bindBool(20, cr.getBool("IsViewPos"));
                        st.bindBool(21, cr.getBool("IsView"));
                        st.bindDateTime(22, cr.getDateTime("ModifiedDate"));
                        st.bindGuid(23, cr.getGuid("UserGUID"));
                        try {
                            // The customer is inserted only when account creation returned a GUID
                            // other than the all-zero one; otherwise it is silently skipped.
                            if (!accGUID.equals("00000000-0000-0000-0000-000000000000")) {
                                st.executeInsert();
                                // With isForceCostCustAuto set and a cost center on the customer,
                                // the new account is marked to force that cost center.
                                if (SettingsStore.isForceCostCustAuto) {
                                    if (!costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                        String sSql = "update Accounts set ";
                                        sSql += " IsForceCostCenter = 1 ";
                                        sSql += " , CostGUID = '" + costGuid + "'";
                                        sSql += " where GUID = '" + accGUID + "'";
                                        AppHelper.mainDb.execSQL(sSql);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ArbGlobal.addError("DB275", e);
                        }
                    }
                    cr.moveToNext();
                }
            } finally {
                if (cr != null) cr.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB188", e);
        }
    }

    /**
     * Logos are fetched only when SettingsStore.isUploadLogoImagesDB is set.
     */
    public final void syncImages(String guid) {
        // The Images table is tried for every GUID passed in.
        syncImage("Images", guid);
        if (SettingsStore.isUploadLogoImagesDB) {
            syncImage("Logo", guid);
        }
    }

    /**
     * Downloads one image for guid and saves it through FileStore, as a logo when tableName is
     * Logo and as an ordinary image otherwise. The all-zero GUID returns at once. Errors inside
     * are logged rather than passed to the caller.
     */
    public final void syncImage(String tableName, String guid) {
        if (guid.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        try {
            // A MSSQL server returns the image as a column and the bitmap is saved through
            // saveLogo for the Logo table and saveImage otherwise. Other servers return it through
            // getImage, as handled below.
            if (AppHelper.connection.type == ArbSQLClass.TypeSQL.MSSQL) {
                String sql = "select Data from " + tableName + " where GUID = '" + guid + "'";
                ArbDbCursor cr = null;
                try {
                    cr = AppHelper.getRemoteDb().rawQuery(sql);
                    cr.moveToFirst();
                    if (!cr.isAfterLast()) {
                        Bitmap bitmap = cr.getBitmap("Data");
                        if (bitmap != null) {
                            if (tableName.equals("Logo")) FileStore.saveLogo(bitmap, guid);
                            else FileStore.saveImage(bitmap, guid);
                            // On this path the bitmap is released through AppHelper.recycleBitmap
                            // once it has been saved.
                            AppHelper.recycleBitmap(bitmap);
                        }
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("DB226", e);
                } finally {
                    if (cr != null) cr.close();
                }
                return;
            }
            // Other servers return the image as Base64 text
            String image = AppHelper.getRemoteDb().getImage(guid);
            // getImage takes only the GUID, so on this path tableName decides only where the
            // result is saved.
            if (image != null && !image.equals("")) {
                // Flag 0 is Base64.DEFAULT. Bytes that are not an image make decodeByteArray
                // return null, and nothing is saved.
                byte[] bytes = Base64.decode(image, 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    if (tableName.equals("Logo")) {
                        FileStore.saveLogo(bitmap, guid);
                    } else {
                        FileStore.saveImage(bitmap, guid);
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB203", e);
        }
    }

    /**
     * Downloads the images referenced by each visible row (IsView = 1) of tableName in the source
     * database: the row's own GUID and the GUIDs in up to four extra columns, each passed to
     * syncImages. Empty field names are left out of both the select and the loop. Returns false
     * when the query or reading a row fails; single images that fail are logged inside syncImage
     * and do not change the result.
     */
    public final boolean syncTableImages(String tableName, String field1, String field2, String field3, String field4) {
        try {
            String sql = "select GUID ";
            if (!field1.equals("")) {
                // Each non-empty field name is appended after GUID. Example: field1 LogoGUID and
                // the rest empty give "select GUID , LogoGUID from tableName Where (IsView=1)".
                sql = "select GUID , " + field1;
            }
            if (!field2.equals("")) {
                sql = sql + ", " + field2;
            }
            if (!field3.equals("")) {
                sql = sql + ", " + field3;
            }
            if (!field4.equals("")) {
                sql = sql + ", " + field4;
            }
            sql = sql + " from " + tableName;
            sql = sql + " Where (IsView=1) ";
            ArbDbCursor cr = null;
            try {
                // Rows come from AppHelper.getSourceDb, while the images themselves are fetched
                // from the remote connection inside syncImage.
                cr = AppHelper.getSourceDb().rawQuery(sql);
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    syncImages(cr.getGuid("GUID"));
                    if (!field1.equals("")) {
                        syncImages(cr.getGuid(field1));
                    }
                    if (!field2.equals("")) {
                        syncImages(cr.getGuid(field2));
                    }
                    if (!field3.equals("")) {
                        syncImages(cr.getGuid(field3));
                    }
                    if (!field4.equals("")) {
                        syncImages(cr.getGuid(field4));
                    }
                    cr.moveToNext();
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB226", e);
                return false;
            } finally {
                if (cr != null) cr.close();
            }
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("DB217", e);
            return false;
        }
    }
}
