/*
 * Copies a server database's tables into an offline copy and checks the result, with both
 * databases built from the app's MSSQL script converted to SQLite. Before each test both are
 * installed as AppHelper.mainDb and AppHelper.offlineDb, because DataSync and SyncRunner are given
 * only a table name, never a database. The server is seeded with two Groups rows. One test follows
 * DataSync.syncTable through a first copy, a skipped repeat and a copy after a change. The other
 * follows SyncRunner.runSync with a list of GUIDs and with an empty list.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The table copy from the server (mainDb) into the offline copy, both SQLite databases made with
 * the app's schema: DataSync.syncTable and SyncRunner.runSync.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    private static final String G1 = "11111111-1111-1111-1111-111111111111";
    private static final String G2 = "22222222-2222-2222-2222-222222222222";

    private ArbDbSQL server;
    private ArbDbSQL offline;

    /**
     * Every database runs the same schema script, so the server and the offline copy have
     * identical tables and columns.
     */
    private static ArbDbSQL newDatabase(String name) {
        ArbDbSQL db = new ArbDbSQL(RuntimeEnvironment.getApplication(), name, false);
        assertTrue(db.open());
        assertTrue(db.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite));
        return db;
    }

    @Before
    public void openDatabases() throws Exception {
        server = newDatabase("sync_test_server");
        offline = newDatabase("sync_test_offline");
        AppHelper.mainDb = server;
        AppHelper.offlineDb = offline;
        // Both rows get one ModifiedDate, so the date the sync compares stays fixed until a test
        // moves it.
        server.execSQL("insert into Groups (GUID, Number, Name, ModifiedDate) values ('" + G1 + "', 1, 'Food', '2024-01-02 10:00:00')");
        server.execSQL("insert into Groups (GUID, Number, Name, ModifiedDate) values ('" + G2 + "', 2, 'Drinks', '2024-01-02 10:00:00')");
    }

    @After
    public void closeDatabases() {
        server.close();
        offline.close();
    }

    @Test
    public void syncTableCopiesNewAndChangedRowsAndSkipsAnUnchangedTable() throws Exception {
        DataSync dataSync = new DataSync();
        // The offline table starts empty, so the first copy brings both rows and reports a count
        // of 2.
        StateHolder first = DataSync.syncTable(dataSync, "Groups", true);
        assertTrue(first.enabled);
        assertEquals(2, first.count);
        assertEquals("Drinks", offline.getValue("Groups", "Name", "GUID = '" + G2 + "'", ""));

        // nothing changed on the server: the count and date check skips the copy
        StateHolder second = DataSync.syncTable(dataSync, "Groups", true);
        assertTrue(second.enabled);
        assertEquals(0, second.count);

        // The name and ModifiedDate change together, because a later date is what makes the check
        // see a change.
        server.execSQL("update Groups set Name = 'Juice', ModifiedDate = '2024-01-03 09:00:00' where GUID = '" + G2 + "'");
        // A count of 2 after one row changed shows the whole table is copied again, and the count
        // of 2 rows below shows rows are replaced, not appended.
        assertEquals(2, DataSync.syncTable(dataSync, "Groups", true).count);
        assertEquals("Juice", offline.getValue("Groups", "Name", "GUID = '" + G2 + "'", ""));
        assertEquals(2, offline.getCount("Groups"));
    }

    @Test
    public void runSyncReplacesOnlyTheListedRowsOrTheWholeTable() throws Exception {
        // This only fills the offline copy; the updates after it leave ModifiedDate alone.
        DataSync.syncTable(new DataSync(), "Groups", false);
        server.execSQL("update Groups set Name = 'Meat' where GUID = '" + G1 + "'");
        server.execSQL("update Groups set Name = 'Juice' where GUID = '" + G2 + "'");

        // Only G2 is in the quoted GUID list, so the offline G1 keeps its old name, Food.
        assertTrue(new SyncRunner().runSync(RuntimeEnvironment.getApplication(), "Groups", false, true, false, "'" + G2 + "'"));
        assertEquals("Food", offline.getValue("Groups", "Name", "GUID = '" + G1 + "'", ""));
        assertEquals("Juice", offline.getValue("Groups", "Name", "GUID = '" + G2 + "'", ""));
        assertEquals(2, offline.getCount("Groups"));

        // a row deleted on the server goes from the offline copy too
        server.execSQL("delete from Groups where GUID = '" + G2 + "'");
        // G2 is still listed but gone from the server, so its offline row is deleted.
        assertTrue(new SyncRunner().runSync(RuntimeEnvironment.getApplication(), "Groups", false, true, false, "'" + G2 + "'"));
        assertEquals(0, offline.getCount("Groups", "GUID = '" + G2 + "'"));

        // An empty list replaces the whole table: G1 becomes Meat and one row is left.
        assertTrue(new SyncRunner().runSync(RuntimeEnvironment.getApplication(), "Groups", false, true, false, ""));
        assertEquals("Meat", offline.getValue("Groups", "Name", "GUID = '" + G1 + "'", ""));
        assertEquals(1, offline.getCount("Groups"));
    }
}
