/*
 * Each test opens ArbDbSQL with a default connection and a Context whose Resources serve script
 * text from the scripts map. It then runs the TABLES script, converted from MSSQL to SQLite, to
 * create Items. The tests insert rows through compiled statements and read them back through
 * cursors. They also run a versioned update file, commit and roll back transactions, and back up
 * and restore through a zip. The text wire format is checked by parsing currectString output with
 * ArbCursor. ArbGlobal.messageError is cleared before setup and checked empty after, as the sign
 * that no statement failed.
 */
package arb.mhm.arbsqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import arb.mhm.arbstandard.ArbGlobal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SQLite path of ArbDbSQL as the app drives it: raw MSSQL scripts, statements, cursors,
 * transactions, backup and restore; and the escaping of the text wire format.
 */
@RunWith(RobolectricTestRunner.class)
public class ArbDbSQLTest {
    /**
     * Raw ids under which scripts are stored in the map below.
     */
    private static final int TABLES = 1, UPDATE = 2;
    private static final String GUID1 = "1B4E28BA-2FA1-11D2-883F-0016D3CCA427";

    private final Map<Integer, String> scripts = new HashMap<>();
    private ArbDbSQL db;

    /** Serves the raw scripts from this test, the way the app's R.raw files are opened. */
    private class ScriptContext extends ContextWrapper {
        private final Resources resources;

        ScriptContext(Context base) {
            super(base);
            Resources r = base.getResources();
            resources = new Resources(base.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    // Reads the map at call time, so a script put in a test body, as UPDATE is, is
                    // found.
                    return new ByteArrayInputStream(scripts.get(id).getBytes(StandardCharsets.UTF_8));
                }
            };
        }

        @Override
        public Resources getResources() {
            return resources;
        }
    }

    @Before
    public void openDatabase() {
        // MSSQL syntax the conversion has to accept: uniqueidentifier, ROWGUIDCOL, COLLATE, a
        // GETDATE default, GO separators and a separate ALTER TABLE that adds a foreign key.
        scripts.put(TABLES, ""
                + "CREATE TABLE Items (\n"
                + "  GUID uniqueidentifier ROWGUIDCOL NOT NULL PRIMARY KEY,\n"
                + "  Number int NOT NULL,\n"
                + "  ParentGUID uniqueidentifier NULL FOREIGN KEY REFERENCES Items(GUID),\n"
                + "  Name nvarchar(100) COLLATE ARABIC_CI_AI NULL,\n"
                + "  Price float NULL,\n"
                + "  ModifiedDate datetime NULL DEFAULT (GETDATE())\n"
                + ")\n"
                + "GO\n"
                + "ALTER TABLE Items ADD FOREIGN KEY (ParentGUID) REFERENCES Items(GUID)\n"
                + "GO\n");
        // messageError is static, so it is cleared here and later checks see only this test's
        // errors.
        ArbGlobal.messageError = "";
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        db = new ArbDbSQL(new ScriptContext(RuntimeEnvironment.getApplication()), connection, false);
        assertTrue(db.open());
        assertTrue(db.executeFile(TABLES, ArbSQLClass.ConvertFile.MssqlToSqlite));
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    private void insert(String guid, int number, String name, double price) {
        // Placeholders are numbered from 1, in the order of the column list.
        ArbDbStatement st = db.compileStatement("insert into Items (GUID, Number, Name, Price) values (?, ?, ?, ?)");
        st.bindGuid(1, guid);
        st.bindInt(2, number);
        st.bindStr(3, name);
        st.bindDouble(4, price);
        st.executeInsert();
    }

    @Test
    public void scriptBuildsTableAndBoundRowsReadBack() throws Exception {
        // The comma and semicolon check that bound text reaches the row unchanged.
        insert(GUID1, 7, "Tea, hot; large", 2.5);
        ArbDbCursor c = db.rawQuery("select * from Items");
        c.moveToFirst();
        assertEquals(GUID1, c.getStr("GUID"));
        assertEquals(7, c.getInt("Number"));
        assertEquals("Tea, hot; large", c.getStr("Name"));
        assertEquals(2.5, c.getDouble("Price"), 0);
        // ModifiedDate was not bound, so this value comes from the converted column default.
        assertEquals("2000-01-01 00:00:00", c.getStr("ModifiedDate"));
        c.moveToNext();
        assertTrue(c.isAfterLast());
        c.close();

        // Fields come back in CREATE TABLE order: 0 is GUID, 1 Number and 4 Price.
        ArbSQLClass.TFieldData[] fields = db.getFieldTable("Items");
        assertEquals(ArbSQLClass.TypeField.GUID, fields[0].Type);
        assertEquals(ArbSQLClass.TypeField.Integer, fields[1].Type);
        assertEquals(ArbSQLClass.TypeField.Double, fields[4].Type);
        // Both spellings of the table name are accepted here.
        assertTrue(db.checkTableExists("Items", "items"));
        assertEquals("", ArbGlobal.messageError);
    }

    @Test
    public void updateFileRunsOnlyBlocksNewerThanVersion() throws Exception {
        // Blocks headed //n run only when n is above the version given. A
        // --MSSQL_Begin..--MSSQL_End block is left out under SQLite conversion.
        scripts.put(UPDATE, ""
                + "//1\n"
                + "insert into Items (GUID, Number) values ('A0000000-0000-0000-0000-000000000001', 1)\n"
                + "GO\n"
                + "\n"
                + "//2\n"
                + "ALTER TABLE Items ADD Note nvarchar(50) NULL\n"
                + "GO\n"
                + "--MSSQL_Begin\n"
                + "insert into Items (GUID, Number) values ('A0000000-0000-0000-0000-000000000009', 9)\n"
                + "GO\n"
                + "--MSSQL_End\n"
                + "//3\n"
                + "insert into Items (GUID, Number, Note)\n"
                + "  values ('A0000000-0000-0000-0000-000000000003', 3, 'v3')\n"
                + "GO\n");
        // With version 1, block 1 is skipped, block 2 adds Note and block 3 inserts row 3. Row 9
        // is not inserted, so the count is 1.
        assertTrue(db.updateFile(UPDATE, 1, ArbSQLClass.ConvertFile.MssqlToSqlite, false));
        assertEquals(1, db.getCount("Items"));
        assertEquals("v3", db.getValue("Items", "Note", "Number = 3", ""));
        assertEquals("", ArbGlobal.messageError);
    }

    @Test
    public void transactionCommitsOrRollsBack() throws Exception {
        // Transactions are switched on through IsTransaction before the first transactionBegin.
        db.IsTransaction = true;
        assertTrue(db.transactionBegin());
        insert(GUID1, 1, "kept", 1);
        db.transactionSuccess();
        assertTrue(db.transactionBegin());
        insert("A0000000-0000-0000-0000-000000000002", 2, "dropped", 1);
        // The second insert is undone, leaving only the row committed by transactionSuccess.
        db.transactionRollback();
        assertEquals(1, db.getCount("Items"));
        assertEquals("kept", db.getValue("Items", "Name", "", ""));
    }

    @Test
    public void zipBackupRestoresTheDatabase() throws Exception {
        insert(GUID1, 1, "saved", 1);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // With the zip flag the .gbak is packed into a .zip of the same base name, and the .gbak
        // is no longer there.
        assertTrue(db.backupDB(new File(dir, "data_2024_01_01.gbak"), "", true));
        File zip = new File(dir, "data_2024_01_01.zip");
        assertTrue(zip.exists());
        assertFalse(new File(dir, "data_2024_01_01.gbak").exists());

        // Emptying the table shows that the restored row came from the zip.
        db.execSQL("delete from Items");
        assertTrue(db.restoreDB(zip, ""));
        assertEquals("saved", db.getValue("Items", "Name", "", ""));
    }

    @Test
    public void wireFormatKeepsSeparatorsLineBreaksAndEdgeSpaces() throws Exception {
        String a = "a,b;c\r\nd";
        String b = "  50% off\t";
        // A header row "A,B,;", then one row whose two escaped values are each followed by a
        // comma, ended by ";". The values carry commas, semicolons, CRLF, a tab and edge spaces
        // that must survive escaping.
        String text = "A,B,;" + ArbSQLGlobal.currectString(a) + "," + ArbSQLGlobal.currectString(b) + ",;";
        ArbCursor c = new ArbCursor(text);
        // The header row is not counted, so one data row remains.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(a, c.getString(0));
        assertEquals(b, c.getString(1));
    }
}
