/*
 * Builds a fresh SQLite database from the tables_mssql script for each test and installs it as the
 * app's database. It sets the current user's branch to BRANCH and seeds one material and a sale
 * and a purchase pattern. Tests add price rows or bills, then read results from the MaterialPrices
 * methods. The line helper adds one single-item bill per call, numbering bills through a per-test
 * counter.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.pos.PosAppHelper;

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
 * Which price MaterialPrices gives a material on the app's schema: the branch's or the customer's
 * own price where one is set, the default otherwise; purchase costs per base unit.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialPricesTest {
    /**
     * OTHER serves both as a second branch and as a second customer.
     */
    private static final String MAT = "11111111-1111-1111-1111-111111111111";
    private static final String BRANCH = "22222222-2222-2222-2222-222222222222";
    private static final String CUST = "33333333-3333-3333-3333-333333333333";
    private static final String OTHER = "44444444-4444-4444-4444-444444444444";
    private static final String SALE = "55555555-5555-5555-5555-555555555555";
    private static final String BUY = "66666666-6666-6666-6666-666666666666";
    private ArbDbSQL db;
    /**
     * Counts the bills inserted by line. JUnit creates a new instance per test, so numbering
     * restarts at 1.
     */
    private int bills;

    @Before
    public void createDatabase() {
        db = new ArbDbSQL(RuntimeEnvironment.getApplication(), "prices_test", false);
        assertTrue(db.open());
        assertTrue(db.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite));
        // Installs the new database as the app's database, so the MaterialPrices calls read the
        // rows inserted here.
        AppHelper.setDatabase(db);
        // getBranchPrice looks up the current user's branch; the last branch test switches it to
        // OTHER.
        PosAppHelper.currentUser.branchGuid = BRANCH;
        // Consumer 10 is the unit-0 price and Consumer2 110 the unit-1 (Box) price; the tests pass
        // these in as defaults. Unit2Fact 12 gives a box 12 base units.
        db.execSQL("insert into Materials (GUID, Code, Consumer, Consumer2, Unit2, Unit2Fact) values ('" + MAT + "', 'M1', 10, 110, 'Box', 12)");
        db.execSQL("insert into BillsPatterns (GUID, BillType, IsInput) values ('" + SALE + "', 1, 0)");
        db.execSQL("insert into BillsPatterns (GUID, BillType, IsInput) values ('" + BUY + "', 0, 1)");
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    /**
     * Each call adds one bill with one item, not in the recycle bin. ++bills numbers it, and %012d
     * pads the number to the 12-digit last GUID group, so bill 3 ends in 000000000003. The item
     * GUID differs only in its fourth group.
     */
    private void line(String pattern, String customer, String date, int unity, double qty, double price) {
        String bill = String.format("00000000-0000-0000-0000-%012d", ++bills);
        db.execSQL("insert into Bills (GUID, Number, BillsPatternsGUID, CustGUID, Date, IsRecycleBin) values ('" + bill + "', " + bills
                + ", '" + pattern + "', '" + customer + "', '" + date + "', 0)");
        db.execSQL("insert into BillItems (GUID, Number, ParentGUID, MaterialGUID, Unity, Qty, Price) values ('"
                + String.format("00000000-0000-0000-0001-%012d", bills) + "', 1, '" + bill + "', '" + MAT + "', " + unity + ", " + qty + ", " + price + ")");
    }

    @Test
    public void branchPriceOverridesTheDefaultOnlyWhereTheBranchSetsOne() {
        // PriceBranch rows: material, branch, price level (AppPaths.priceLevels, 6 = Consumer), unit.
        db.execSQL("insert into PriceBranch (GUID, ParentGUID, BranchGUID, PriceType, Unity, Price) values "
                + "('77777777-7777-7777-7777-777777777777', '" + MAT + "', '" + BRANCH + "', 6, 0, 9.5)");
        // The branch row matches material, branch, level 6 and unit 0, so its 9.5 replaces the
        // default 10.
        assertEquals(9.5, MaterialPrices.getBranchPrice(MAT, 6, 0, 10), 1e-9);
        // No row exists for unit 1, so the passed default 110 comes back.
        assertEquals(110, MaterialPrices.getBranchPrice(MAT, 6, 1, 110), 1e-9);
        // No row exists for level 1, so the default 10 comes back.
        assertEquals(10, MaterialPrices.getBranchPrice(MAT, 1, 0, 10), 1e-9);
        PosAppHelper.currentUser.branchGuid = OTHER;
        // The row belongs to BRANCH, so under OTHER the default is returned.
        assertEquals(10, MaterialPrices.getBranchPrice(MAT, 6, 0, 10), 1e-9);
    }

    @Test
    public void customerPriceIsTheirLatestSaleInThatUnitElseZero() {
        line(SALE, CUST, "2024-01-10", 0, 1, 8);
        line(SALE, CUST, "2024-02-10", 0, 1, 7.5);
        line(SALE, OTHER, "2024-03-10", 0, 1, 6);
        line(BUY, CUST, "2024-04-10", 0, 1, 5);
        // Of CUST's unit-0 sales, the February one at 7.5 is latest. OTHER's sale and the later
        // purchase under BUY are ignored.
        assertEquals(7.5, MaterialPrices.getCustomerPrice(MAT, 0, CUST), 1e-9);
        // no sale in boxes: 0, and UnitsAdapter falls back to the card's Consumer price
        assertEquals(0, MaterialPrices.getCustomerPrice(MAT, 1, CUST), 1e-9);
    }

    @Test
    public void purchaseCostsArePerBaseUnit() {
        // 2 boxes of 12 (Qty is in base units) at 30 a box, then 10 pieces at 3
        line(BUY, OTHER, "2024-01-05", 1, 24, 30);
        line(BUY, OTHER, "2024-03-01", 0, 10, 3);
        line(SALE, CUST, "2024-04-01", 0, 5, 20);
        // The latest purchase is the 10 pieces at 3, so the base-unit cost is 3; the sale at 20
        // does not count.
        assertEquals(3, MaterialPrices.lastPurchasePrice(MAT, false, false, ""), 1e-9);
        // Before 2024-02-01 only the box line exists: 2 boxes × 30 = 60 spread over 24 base units
        // gives 2.5.
        assertEquals(2.5, MaterialPrices.lastPurchasePrice(MAT, false, false, "2024-02-01"), 1e-9);
        // Average cost over both purchases: (60 + 10 × 3) / (24 + 10) = 90 / 34.
        assertEquals(90.0 / 34, MaterialPrices.averageCostFromBills(MAT, false, false, "", ""), 1e-9);
        // Cost method 0 gives the same 3 as the last purchase price.
        assertEquals(3, MaterialPrices.computeCost(MAT, 0, false, false, "", ""), 1e-9);
        // cost method 12 is the card's Consumer price
        assertEquals(10, MaterialPrices.computeCost(MAT, 12, false, false, "", ""), 1e-9);
    }
}
