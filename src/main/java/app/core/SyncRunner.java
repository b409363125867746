package app.core;

import android.content.Context;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

/**
 * Brings one table of the offline copy in step with the server after records of it were edited
 * there (RecordEditActivity.syncChanges, through DataSync.StartSyncDialog and OfflineSyncThread).
 * With a list of quoted GUIDs only those rows are replaced; without one the whole table is copied
 * the way DataSync.syncTable copies it.
 */
public final class SyncRunner {

    /**
     * guids is a comma separated list of quoted GUIDs, e.g. "'a', 'b'", or "". Returns false when
     * the copy failed; the offline rows are then left as they were.
     */
    public boolean runSync(Context context, String tableName, boolean compareCounts, boolean addUserFilter,
                           boolean addParentFilter, String guids) {
        DataSync dataSync = new DataSync();
        if (guids.equals("")) {
            return dataSync.syncTable(tableName, compareCounts, addUserFilter, addParentFilter, false).enabled;
        }
        boolean isTransactionBefore = AppHelper.offlineDb.IsTransaction;
        ArbDbCursor cur = null;
        ArbDbStatement st = null;
        try {
            AppHelper.offlineDb.IsTransaction = true;
            AppHelper.offlineDb.transactionBegin();
            // Rows deleted on the server are gone from the offline copy too.
            AppHelper.offlineDb.execSQL("delete from " + tableName + " where GUID in (" + guids + ")");
            ArbSQLClass.TFieldData[] tbData = dataSync.getSyncFields(tableName);
            String fieldsL = "";
            String fieldsR = "";
            for (int i = 0; i < tbData.length; i++) {
                fieldsL = fieldsL + (i == 0 ? "" : ", ") + tbData[i].Name;
                fieldsR = fieldsR + (i == 0 ? "?" : ", ?");
            }
            st = AppHelper.offlineDb.compileStatement(
                    " insert into " + tableName + " (" + fieldsL + ") values  (" + fieldsR + ") ");
            cur = AppHelper.getRemoteDb().rawQuery(" select * from " + tableName + " where GUID in (" + guids + ")");
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                for (int i = 0; i < tbData.length; i++) {
                    if (tbData[i].Type == ArbSQLClass.TypeField.Integer)
                        st.bindInt(i + 1, cur.getInt(tbData[i].Name));
                    else if (tbData[i].Type == ArbSQLClass.TypeField.DateTime)
                        st.bindDateTime(i + 1, cur.getDateTime(tbData[i].Name));
                    else if (tbData[i].Type == ArbSQLClass.TypeField.Double)
                        st.bindDouble(i + 1, cur.getDouble(tbData[i].Name));
                    else if (tbData[i].Type == ArbSQLClass.TypeField.Boolean)
                        st.bindBool(i + 1, cur.getBool(tbData[i].Name));
                    else if (tbData[i].Type == ArbSQLClass.TypeField.GUID)
                        st.bindGuid(i + 1, cur.getGuid(tbData[i].Name));
                    else
                        st.bindStr(i + 1, cur.getStr(tbData[i].Name));
                }
                st.executeInsert();
                cur.moveToNext();
            }
            AppHelper.offlineDb.transactionSuccess();
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Sync001", e);
            ArbGlobal.addMes(tableName + ": " + guids);
            AppHelper.offlineDb.transactionRollback();
            return false;
        } finally {
            if (cur != null) cur.close();
            try {
                if (st != null) st.close();
            } catch (SQLException e) {
                ArbGlobal.addError("Sync002", e);
            }
            AppHelper.offlineDb.IsTransaction = isTransactionBefore;
        }
    }
}
