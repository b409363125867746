package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's raw SQL scripts on a new SQLite database, the way DataSync, DatabaseUpdater and
 * DatabaseRepairer run them: every statement succeeds, and the rows login and the version check
 * read are there.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaScriptsTest {
    private ArbDbSQL db;

    @Before
    public void createTables() {
        db = new ArbDbSQL(RuntimeEnvironment.getApplication(), "schema_test", false);
        assertTrue(db.open());
        ArbGlobal.messageError = "";
        assertTrue(db.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite));
        assertEquals("", ArbGlobal.messageError);
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    @Test
    public void newDatabaseHoldsTheAdminTheVersionAndTypedColumns() throws Exception {
        ArbAES aes = new ArbAES();
        assertEquals(1, db.getCount("Users"));
        assertEquals(aes.encrypt("", aes.keyPass).trim(), db.getValue("Users", "Password", "Name = 'Admin'", ""));
        // high enough that DatabaseUpdater.runUpgrades runs neither recovery script
        assertTrue(ArbConvert.StrToInt(db.getValue("Options", "Name", "KeyName = 'VersionCode'", "")) >= 2300500);
        assertEquals(1, db.getCount("Currency", "GUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'"));
        assertEquals(1, db.getCount("Customers", "GUID = 'E7F21F09-86BA-4784-BE31-7E13BB6A9492'"));

        // every column has a type getFieldTable knows (an unknown one is logged as "Not Found")
        ArbGlobal.messageMain = "";
        ArbDbCursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name <> 'android_metadata'");
        c.moveToFirst();
        int tables = 0;
        while (!c.isAfterLast()) {
            assertTrue(db.getFieldTable(c.getStr("name")).length > 0);
            tables++;
            c.moveToNext();
        }
        c.close();
        assertTrue(tables > 80);
        assertFalse(ArbGlobal.messageMain, ArbGlobal.messageMain.contains("Not Found"));
        assertEquals(ArbSQLClass.TypeField.GUID, db.getFieldTable("Users")[0].Type);
        // the base unit's name the material card writes goes through the sync's typed copy as text
        for (ArbSQLClass.TFieldData field : db.getFieldTable("Materials")) {
            if (field.Name.equals("Unity"))
                assertEquals(ArbSQLClass.TypeField.String, field.Type);
        }
    }

    @Test
    public void upgradeRefreshAndRepairScriptsRunWithoutErrors() throws Exception {
        // the columns the upgrades add are not there yet
        db.execSQL("alter table Groups drop column IsViewWaiters");
        assertTrue(db.updateFile(R.raw.recovery_2021, 0, ArbSQLClass.ConvertFile.MssqlToSqlite, false));
        assertTrue(db.updateFile(R.raw.recovery_2022, 0, ArbSQLClass.ConvertFile.MssqlToSqlite, false));
        assertTrue(db.updateFile(R.raw.update_mssql, 0, ArbSQLClass.ConvertFile.MssqlToSqlite, true));
        assertTrue(db.executeFile(R.raw.refresh_2021, ArbSQLClass.ConvertFile.None));
        assertTrue(db.executeFile(R.raw.refresh_2022, ArbSQLClass.ConvertFile.None));
        assertTrue(db.executeFile(R.raw.start_disassembly, ArbSQLClass.ConvertFile.None));
        assertTrue(db.executeFile(R.raw.update_db, ArbSQLClass.ConvertFile.None));
        assertEquals("", ArbGlobal.messageError);
        // what DatabaseRepairer checks before it runs start_disassembly again
        assertEquals(1, db.getCount("AssemblePatterns", "Type = 2"));
        assertEquals(2, db.getCount("BillsPatterns", "Name like '%:Disassembly'"));
    }
}
