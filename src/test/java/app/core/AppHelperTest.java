package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AppHelper's money rules on a database opened as the app opens it (SQLite "data"), and the
 * connection password's way from AppHelper.encrypt into the db table and back out through the
 * decryption ArbDbSQL applies (ArbSQLGlobal.decrypt).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    private static final String USD = "9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9";
    private static final String JOD = "1B4E28BA-2FA1-11D2-883F-0016D3CCA427";

    private ArbDbSQL db;

    private ArbDbSQL open(String name) {
        ArbDbSQL sql = new ArbDbSQL(RuntimeEnvironment.getApplication(), name, false);
        assertTrue(sql.open());
        return sql;
    }

    @After
    public void close() {
        if (db != null) db.close();
        AppHelper.mainDb = null;
        AppHelper.localDatabase = null;
    }

    @Test
    public void roundsAndConvertsWithTheCurrencyTable() {
        db = open("data");
        db.execSQL("create table Currency (GUID text, Code text, Name text, LatinName text, CurrencyVal float, PartPrecision int, IsDef bit)");
        db.execSQL("create table CurrencyBulletin (CurrencyGUID text, CurrencyVal float, Date datetime)");
        db.execSQL("insert into Currency values ('" + USD + "', 'USD', 'US Dollar', 'US Dollar', 1, 100, 1)");
        db.execSQL("insert into Currency values ('" + JOD + "', 'JOD', 'Dinar', 'Dinar', 1.5, 1000, 0)");
        db.execSQL("insert into CurrencyBulletin values ('" + JOD + "', 1.6, '2024-01-01 00:00:00')");
        AppHelper.setDatabase(db);
        SettingsStore.decimalNumberPrice = 2;

        AppHelper.prepareCurrency();
        assertEquals(USD, AppHelper.defaultCurrency.guid);
        assertEquals("USD", AppHelper.defaultCurrency.code);

        // The local currency takes the decimals of the settings, another one its PartPrecision.
        assertEquals(2.35, AppHelper.roundToCurrency(2.345, USD), 1e-9);
        assertEquals(1.235, AppHelper.roundPrice(1.2345, JOD), 1e-9);

        // The newest bulletin on or before the date, else the Currency row; local is 1.
        assertEquals(1.6, AppHelper.getCurrencyRate(JOD, "2024-06-01 00:00:00"), 1e-9);
        assertEquals(1.5, AppHelper.getCurrencyRate(JOD, "2023-06-01 00:00:00"), 1e-9);
        assertEquals(1.0, AppHelper.getCurrencyRate(USD, "2024-06-01 00:00:00"), 1e-9);
        // A price fixed at rate 1.5 follows today's rate 1.6; a local price stays.
        assertEquals(160.0, AppHelper.convertCurrency(150.0, JOD, 1.5), 1e-9);
        assertEquals(150.0, AppHelper.convertCurrency(150.0, USD, 1.0), 1e-9);

        // VAT added on top, VAT already inside the amount.
        assertEquals(15.0, AppHelper.computeTax(100.0, 15.0), 1e-9);
        assertEquals(-15.0, AppHelper.computeTax(115.0, -15.0), 1e-9);
    }

    @Test
    public void storedConnectionPasswordComesBackThroughArbDbSqlDecryption() {
        db = open("connections");
        AppHelper.localDatabase = db;
        db.execSQL("create table db (Number int, GUID text, Text text, Server text, Database text, Username text, "
                + "Password text, Date datetime, Type int, Port int, IsView bit)");
        String stored = AppHelper.encrypt("s3cret;pw");
        ArbDbStatement insert = db.compileStatement("insert into db values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        insert.bindInt(1, 1);
        insert.bindGuid(2, ArbSQLGlobal.newGuid());
        insert.bindStr(3, "Shop");
        insert.bindStr(4, "127.0.0.1");
        insert.bindStr(5, "shop");
        insert.bindStr(6, "sa");
        insert.bindStr(7, stored);
        insert.bindDateTime(8, AppHelper.getDateTimeNow());
        insert.bindInt(9, 2);
        insert.bindInt(10, 1433);
        insert.bindBool(11, true);
        insert.executeInsert();

        // Read back as DatabaseListAdapter reads the list, into the TConnection ArbDbSQL decrypts.
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        try {
            ArbDbCursor cursor = AppHelper.localDatabase.rawQuery(" select Password from db where (IsView=1) order by Number");
            cursor.moveToFirst();
            connection.password = cursor.getStr("Password");
            cursor.close();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertNotEquals("s3cret;pw", connection.password);
        assertEquals("s3cret;pw", ArbSQLGlobal.decrypt(connection.password));
        assertEquals("s3cret;pw", AppHelper.decrypt(connection.password));
    }
}
