/*
 * Opens an ArbDbSQL database, installs it through AppHelper.setDatabase, and fills a UserPower
 * table and four pattern tables before each test. Each test then calls
 * PosAppHelper.loadUserPermissions once, either as an admin or as a restricted user, and reads the
 * outcome back through getPermission, canView, canAddRecord, canModify and visiblePosPatternGuids.
 * These results are static fields of PosAppHelper that outlive a test, so teardown reloads them
 * before closing the database.
 */
package app.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.AccessLevel;
import app.core.AppHelper;
import app.core.ConfigData2;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user's permissions as the login loads them (PosAppHelper.loadUserPermissions from the
 * UserPower rows of an SQLite database) and as the screens ask for them (getPermission, canView,
 * canAddRecord, canModify, the visible pattern lists).
 */
@RunWith(RobolectricTestRunner.class)
public class PosAppHelperPermissionTest {
    /**
     * CLERK is the user whose rows the tests load. OTHER owns a single row that must never affect
     * CLERK.
     */
    private static final String CLERK = "11111111-1111-1111-1111-111111111111";
    private static final String OTHER = "22222222-2222-2222-2222-222222222222";
    /**
     * OPEN_PATTERN has no UserPower row. HIDDEN_PATTERN has a CLERK row with ViewID 0.
     */
    private static final String OPEN_PATTERN = "33333333-3333-3333-3333-333333333333";
    private static final String HIDDEN_PATTERN = "44444444-4444-4444-4444-444444444444";

    private ArbDbSQL db;

    @Before
    public void openDatabase() {
        db = new ArbDbSQL(RuntimeEnvironment.getApplication(), new ArbSQLClass.TConnection(0), false);
        assertTrue(db.open());
        // Installed before any load, since loadUserPermissions reads the UserPower rows from this
        // database.
        AppHelper.setDatabase(db);
        db.execSQL("create table UserPower (ParentGUID text, KeyName text, ViewID int, AddID int,"
                + " ModifiedID int, DeleteID int, BrowseID int)");
        // Arguments run view, add, modify, delete, browse. So 1, 0, 4, 2, 3 become Allow, Block,
        // High, Low and Medium under the 0..4 mapping.
        power(CLERK, "bills", 1, 0, 4, 2, 3);
        power(CLERK, HIDDEN_PATTERN, 0, 1, 1, 1, 1);
        // All zeros, so "reports" would be blocked for CLERK if another user's rows were read.
        power(OTHER, "reports", 0, 0, 0, 0, 0);
        for (String table : new String[]{"PosPatterns", "PosBondsPatterns", "BillsPatterns", "BondsPatterns"})
            db.execSQL("create table " + table + " (GUID text, IsView int)");
        // Both patterns are marked IsView 1 here, so only the UserPower row can hide
        // HIDDEN_PATTERN.
        db.execSQL("insert into PosPatterns (GUID, IsView) values ('" + OPEN_PATTERN + "', 1), ('" + HIDDEN_PATTERN + "', 1)");
        for (String table : new String[]{"PosBondsPatterns", "BillsPatterns", "BondsPatterns"})
            db.execSQL("insert into " + table + " (GUID, IsView) values ('" + OPEN_PATTERN + "', 1)");
    }

    @After
    public void closeDatabase() {
        // Reloads as an admin with an empty user id, so the static permission fields set by a test
        // do not carry into the next one.
        PosAppHelper.loadUserPermissions(true, "", new ConfigData2());
        db.close();
    }

    /**
     * Adds one UserPower row, with its arguments in the same order as the inserted columns.
     */
    private void power(String user, String key, int view, int add, int modify, int delete, int browse) {
        db.execSQL("insert into UserPower (ParentGUID, KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID)"
                + " values ('" + user + "', '" + key + "', " + view + ", " + add
                + ", " + modify + ", " + delete + ", " + browse + ")");
    }

    @Test
    public void adminMayDoEverything() {
        // Loads as admin for CLERK, whose own rows block AddID and HIDDEN_PATTERN. Being an admin
        // overrides both.
        PosAppHelper.loadUserPermissions(true, CLERK, new ConfigData2());

        assertTrue(PosAppHelper.isAdmin);
        assertEquals(AccessLevel.Allow, PosAppHelper.getPermission("AddID", "bills"));
        assertTrue(PosAppHelper.canView("visited_list"));
        assertTrue(PosAppHelper.canView(HIDDEN_PATTERN));
        // For an admin the visible list stays empty rather than naming OPEN_PATTERN.
        assertEquals("", PosAppHelper.visiblePosPatternGuids);
    }

    @Test
    public void restrictedUserGetsTheLevelsOfTheirOwnRows() {
        ConfigData2 config = new ConfigData2();
        config.userName = "clerk";
        PosAppHelper.loadUserPermissions(false, CLERK, config);

        assertFalse(PosAppHelper.isAdmin);
        // The user name comes from the config passed in, not from the database.
        assertEquals("clerk", PosAppHelper.currentUser.userName);
        // One row per column, stored 0..4 as Block, Allow, Low, Medium, High.
        assertEquals(AccessLevel.Allow, PosAppHelper.getPermission("ViewID", "bills"));
        assertEquals(AccessLevel.Block, PosAppHelper.getPermission("AddID", "bills"));
        assertEquals(AccessLevel.High, PosAppHelper.getPermission("ModifiedID", "bills"));
        assertEquals(AccessLevel.Low, PosAppHelper.getPermission("DeleteID", "bills"));
        assertEquals(AccessLevel.Medium, PosAppHelper.getPermission("BrowseID", "bills"));
        assertTrue(PosAppHelper.canView("bills"));
        // AddID is stored as 0 (Block), so adding is refused.
        assertFalse(PosAppHelper.canAddRecord("bills"));
        // ModifiedID is stored as 4 (High), and canModify still reports false for it.
        assertFalse(PosAppHelper.canModify("bills"));
        // A key without a row is allowed, except the view keys kept from users by default; another
        // user's rows do not count.
        assertTrue(PosAppHelper.canView("customers"));
        assertFalse(PosAppHelper.canView("visited_list"));
        assertTrue(PosAppHelper.canView("reports"));
        // Patterns are permission keys too: the blocked one is left out of the visible list.
        assertEquals("('" + OPEN_PATTERN + "')", PosAppHelper.visiblePosPatternGuids);
    }
}
