/*
 * Drives the keypad POS screen end to end in Robolectric. Each test gets a fresh schema database
 * from setup, with the static holders and settings the screen reads filled in. The setup then
 * adjusts the keypad pattern and adds one group, two materials and a customer with an account.
 * Tests open the screen with an intent carrying PatternsGUID, and a bill GUID when reopening a
 * saved bill. They act through the helpers scan, press, menu, tap and menuRow, then use waitFor to
 * poll the main looper until a worker thread's result shows. Assertions read the Pos and PosItems
 * rows directly. Static flags a test switches on are reset in finally, because they outlive the
 * test.
 */
package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.AppSettings;
import app.core.ConfigData2;
import app.core.DbRowAdapter;
import app.core.SettingsStore;
import app.pos.AppHolder;
import app.pos.IncomingCallReceiver;
import app.pos.MainActivity;
import app.pos.CustomerDisplay;
import app.pos.PosAppHelper;
import app.pos.PosBoxScreen;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbEditText;

import com.Q_Link.smartpos.R;
import com.taldavik.StartApp;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import standin.NetworkPrinterStandIn;

/**
 * The keypad POS (PosSales) on a database the app's schema script made: started the way the
 * dashboard and the report grid start it (PatternsGUID, GUID), driven through its views and
 * keypad, and checked on the Pos / PosItems rows it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class PosSalesTest {
    /**
     * The user whose permissions the setup loads; it is also the EditorGUID of the cashier-box
     * sales.
     */
    static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    /**
     * The setup updates, rather than inserts, the PosPatterns row with this GUID, so it is
     * expected to come from the schema database.
     */
    static final String PATTERN = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
    static final String RETURN_PATTERN = "11111111-0000-0000-0000-000000000001";
    /**
     * The customer a bill saved without a chosen customer ends up with, as the first sale test
     * asserts.
     */
    static final String CASH_CUSTOMER = "E7F21F09-86BA-4784-BE31-7E13BB6A9492";
    static final String CUSTOMER = "22222222-0000-0000-0000-000000000001";
    static final String ACCOUNT = "22222222-0000-0000-0000-000000000002";
    static final String APPLE = "33333333-0000-0000-0000-000000000001";
    static final String BREAD = "33333333-0000-0000-0000-000000000002";
    static final String GROUP = "44444444-0000-0000-0000-000000000001";
    /**
     * Tolerance for comparing amounts read back as doubles.
     */
    static final double EPS = 1e-6;

    ArbDbSQL db;

    @Before
    public void openDatabase() {
        // Opened anew for each test and closed in closeDatabase.
        db = CardTestSupport.schemaDatabase("pos_sales_test");
        // Only built, never set up: the instance exists to fill the static references below, which
        // the screens read in place of a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        AppHolder.mainActivity = main;
        AppHolder.screen = main;
        AppHolder.current = main;
        AppHolder.activity = main;
        AppHelper.activity = main;
        AppHelper.appContext = RuntimeEnvironment.getApplication();
        AppHolder.context = RuntimeEnvironment.getApplication();
        // the fiscal year the login loads; bills are dated today
        AppSettings.fiscalYearStart = "2000-01-01";
        // A wide range, so that bills dated on any run day fall inside the loaded fiscal year.
        AppSettings.fiscalYearEnd = "2100-12-31";
        PosAppHelper.appType = 1;
        PosAppHelper.loadUserPermissions(true, ADMIN, new ConfigData2());
        AppHelper.userGuid = ADMIN;
        // Runs the screen outside trial mode.
        AppHelper.isTrialMode = false;
        // no stock is kept in these tests
        SettingsActivity.isAllowNegativeStocks = true;
        // the keypad pattern: shows the discount, the units and the hold button
        db.execSQL("update PosPatterns set Type = 1, IsUnity = 1, IsShowDisc = 1, IsDiscValue = 1, IsShowHoldBills = 1,"
                + " IsShowPrint = 1 where GUID = '" + PATTERN + "'");
        // IsViewPos is 1, so the group and its materials are offered by the POS catalogue and
        // search.
        db.execSQL("insert into Groups (GUID, Number, Code, Name, LatinName, IsView, IsViewPos) values ('" + GROUP + "', 1, 'G', 'Fruit', 'Fruit', 1, 1)");
        // an apple by the piece (2.5) or the box of 12 (28); bread at 4
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Barcode, Barcode2, Unity,"
                + " Unit2, Unit2Fact, Consumer, Consumer2, DefUnit, IncQty, Type) values ('" + APPLE + "', 1, 'A1', 'Apple', 'Apple', 1, 1, '"
                + GROUP + "', '1001', '1012', 'Piece', 'Box', 12, 2.5, 28, 0, 1, 0)");
        // Bread has a single unit. Barcode 2001 and code B1 both reach it.
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Barcode, Unity, Consumer,"
                + " DefUnit, IncQty, Type) values ('" + BREAD + "', 2, 'B1', 'Bread', 'Bread', 1, 1, '" + GROUP + "', '2001', 'Piece', 4, 0, 1, 0)");
        // The account that gives the customer a balance in chosenCustomerShowsWithTheBalance.
        db.execSQL("insert into Accounts (GUID, Number, Code, Name, LatinName, IsView, Type, TypeBalance) values ('" + ACCOUNT
                + "', 90, '90', 'Sami', 'Sami', 1, 0, 0)");
        // Phone 0555123 is the number the incoming-call tests ring with.
        db.execSQL("insert into Customers (GUID, Number, Code, Name, LatinName, AccountGUID, Phone, Mobile, IsView, IsViewPos) values ('"
                + CUSTOMER + "', 3, '3', 'Sami', 'Sami', '" + ACCOUNT + "', '0555123', '', 1, 1)");
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    static void idle() {
        // Runs everything already posted to the main looper, which is where the screen's callbacks
        // land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The worker threads of the screen (save, load) post back to the main looper: idle it until
     * done holds, 10 s at most.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // 500 rounds of 20 ms give the 10 s limit. Each round first drains the looper, so work
        // posted back by threads gets its chance to run.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) {
                // A second idle after the condition holds lets the UI steps posted by the same
                // result finish before the test goes on.
                idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    PosSales open(String pattern, String guid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosSales.class);
        intent.putExtra("PatternsGUID", pattern);
        // Without a GUID the screen starts a new bill. With one it loads the saved bill, as the
        // report grid opens it.
        if (guid != null) {
            intent.putExtra("GUID", guid);
        }
        // setup() runs the activity through create, start and resume.
        PosSales sales = Robolectric.buildActivity(PosSales.class, intent).setup().get();
        idle();
        return sales;
    }

    public static void scan(PosSales sales, String code) {
        sales.barcodeEdit.setText(code);
        // Enter on the barcode field looks up the code. A number typed on the keypad first is used
        // as the quantity and then cleared, as the first sale test shows.
        sales.barcodeEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /**
     * The screen drawn on a 1080x1920 phone into target/screens/<name>.png; each control that
     * shows there has height and width, and each button a word.
     */
    static void checkScreen(String name, Activity screen) throws Exception {
        // The decor view covers the whole window, dialogs' host views included, so both the
        // screenshot and the checks start there.
        View root = screen.getWindow().getDecorView();
        StartApp.screenshot(name, root);
        checkControls(root);
    }

    static void checkControls(View view) {
        // Hidden or gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id are named by toString in the failure message.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
        if (view.isClickable() || view instanceof ListView)
            assertTrue(name + " is not drawn", view.getHeight() > 0 && view.getWidth() > 0);
        if (view instanceof Button)
            assertFalse(name + " has no word", ((Button) view).getText().toString().trim().isEmpty());
        // A ListView without an adapter is not descended into.
        if (view instanceof ViewGroup && !(view instanceof ListView && ((ListView) view).getAdapter() == null))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                checkControls(((ViewGroup) view).getChildAt(i));
    }

    /**
     * The cell of the list's item (DbRowAdapter tags each cell with its item) as the window draws
     * it, tapped.
     */
    static void tap(ListView list, int item) {
        // Advances the main looper's clock by 100 ms, so delayed posts such as list layout run
        // before the cell is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View cell = cell(list, item);
        assertNotNull("item " + item + " is not shown", cell);
        assertTrue("item " + item + " is not drawn", cell.getHeight() > 0);
        cell.performClick();
        idle();
    }

    static View cell(View view, int item) {
        // Depth-first search for the first view that has a click listener and a tag equal to the
        // boxed item index. A tag of another type never matches.
        if (view.hasOnClickListeners() && Integer.valueOf(item).equals(view.getTag()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cell(((ViewGroup) view).getChildAt(i), item);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The POS menu opened from the screen's menu icon, and its row with this text pressed. */
    public static void menu(Activity screen, int row) {
        screen.findViewById(R.id.imageMenu).performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Menu rows are matched on their toString against the resource string, for example
        // R.string.catalogue.
        String text = screen.getString(row);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (text.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no row " + text + " in the POS menu");
    }

    /** The button of the window with this caption, shown and pressed. */
    static void press(Activity screen, String caption) throws Exception {
        Button button = HomeScreen.part(screen, caption);
        // isShown also requires every ancestor to be visible, so a button on a hidden panel fails
        // here.
        assertTrue(caption + " is not shown", button.isShown());
        button.performClick();
        idle();
    }

    int count(String table, String where) throws Exception {
        return db.getCount(table, where);
    }

    @Test
    public void saleOfTwoItemsByCodeAndKeypadWithAUnitAndADiscountIsSavedInCash() throws Exception {
        final PosSales sales = open(PATTERN, null);
        // A new bill starts on the pattern's default customer, shown as "number- name".
        assertEquals("1- Cash customer", sales.customersView.getText().toString());

        // by code: one apple
        scan(sales, "A1");
        // by keypad: 3 then the bread's code
        press(sales, "3");
        // The keypad digit stays in the entry until the next scan takes it as the quantity.
        assertEquals("3", sales.numberInput.getStr());
        scan(sales, "B1");
        assertEquals("", sales.numberInput.getStr());
        // the box barcode adds the apple in its second unit
        scan(sales, "1012");
        assertEquals(3, sales.itemsAdapter.getItemsCount());
        // a discount of 5 typed on the keypad and put on the discount field
        press(sales, "5");
        // A click on the discount field takes the keypad value as the discount amount.
        sales.discountEdit.performClick();
        assertEquals(5, sales.discountEdit.getDouble(), EPS);
        // 2.5 + 3 × 4 + 28 = 42.5, less 5
        assertEquals(42.5, sales.totalEdit.getDouble(), EPS);
        assertEquals(37.5, sales.netEdit.getDouble(), EPS);

        sales.findViewById(R.id.butSave).performClick();
        // Saving runs on a worker thread; the Pos row shows up only after it finishes.
        waitFor(() -> db.getCount("Pos", "PosPatternsGUID = '" + PATTERN + "'") == 1);

        ArbDbCursor c = db.rawQuery("select * from Pos where PosPatternsGUID = '" + PATTERN + "'");
        c.moveToFirst();
        String bill = c.getGuid("GUID");
        // PayType 0 is cash and StateBill 0 is an open sale; a held bill has StateBill 1 in
        // heldBillIsRecalledFromTheOutstandingBills.
        assertEquals(0, c.getInt("PayType"));
        assertEquals(0, c.getInt("StateBill"));
        // Upper-cased because the database may return the GUID in another letter case.
        assertEquals(CASH_CUSTOMER, c.getGuid("CustomerGUID").toUpperCase());
        assertEquals(42.5, c.getDouble("Total"), EPS);
        assertEquals(5, c.getDouble("Disc"), EPS);
        assertEquals(37.5, c.getDouble("TotalNet"), EPS);
        // paid in cash: the cash paid is the net
        assertEquals(37.5, c.getDouble("Paid"), EPS);
        // This is the pattern's first bill in a fresh database, so its Number is 1.
        assertEquals(1, c.getInt("Number"));
        c.close();
        assertEquals(3, count("PosItems", "ParentGUID = '" + bill + "'"));
        assertEquals(1, count("PosItems", "ParentGUID = '" + bill + "' and MaterialGUID = '" + BREAD + "' and Qty = 3 and Price = 4"));
        // Unity holds the unit's index: 1 is the second unit (the box at 28), and 0 in the next
        // check is the first (the piece at 2.5).
        assertEquals(1, count("PosItems", "ParentGUID = '" + bill + "' and MaterialGUID = '" + APPLE + "' and Unity = 1 and Price = 28"));
        assertEquals(1, count("PosItems", "ParentGUID = '" + bill + "' and MaterialGUID = '" + APPLE + "' and Unity = 0 and Price = 2.5"));

        // a bill without lines is refused
        waitFor(() -> sales.itemsAdapter.getItemsCount() == 0);
        sales.findViewById(R.id.butSave).performClick();
        idle();
        assertEquals(1, count("Pos", "PosPatternsGUID = '" + PATTERN + "'"));

        // the saved bill opened again from the report grid shows its lines and totals
        PosSales again = open(PATTERN, bill);
        // The adapter is null until the load posts back, hence the null check inside the wait.
        waitFor(() -> again.itemsAdapter != null && again.itemsAdapter.getItemsCount() == 3);
        again.shouldShowPrompt();
        assertEquals(42.5, again.totalEdit.getDouble(), EPS);
        assertEquals(5, again.discountEdit.getDouble(), EPS);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void keypadScreenShowsItsControlsWithTheirWords() throws Exception {
        // Shows the barcode field on the keypad screen, so checkScreen also covers it.
        db.execSQL("update PosPatterns set IsShowBarcode = 1 where GUID = '" + PATTERN + "'");
        PosSales sales = open(PATTERN, null);
        // the keypad's entry: one point at most, the last key taken back, the sign, cleared
        for (String key : new String[] {"1", "Point", "5", "Point"})
            press(sales, key);
        assertEquals("1.5", sales.numberInput.getStr());
        press(sales, "Back");
        press(sales, "Minus");
        // Back drops the 5, leaving "1.", and Minus puts the sign in front.
        assertEquals("-1.", sales.numberInput.getStr());
        press(sales, "Clear");
        press(sales, "2");
        // Clear empties the entry and 2 is typed, so the bread comes in at 2 × 4 = 8; the apple
        // adds 2.5, making 10.5.
        scan(sales, "B1");
        scan(sales, "A1");
        assertEquals(10.5, sales.totalEdit.getDouble(), EPS);
        // The w360dp-h640dp-xxhdpi qualifier is 3 pixels per dp, which gives the 1080×1920 window
        // the screenshot is drawn in.
        checkScreen("pos_keypad", sales);
    }

    @Test
    public void discountButtonTakesTheDiscountAsAPercent() throws Exception {
        PosSales sales = open(PATTERN, null);
        // Two scans of the bread give 2 × 4 = 8; a discount of 5 as an amount leaves a net of 3.
        scan(sales, "B1");
        scan(sales, "B1");
        press(sales, "5");
        sales.discountEdit.performClick();
        assertEquals(3, sales.netEdit.getDouble(), EPS);
        Button kind = (Button) sales.findViewById(R.id.butDiscount);
        // The button switches the discount's kind to percent and keeps the typed 5, which then
        // reads as 5 % of the total.
        kind.performClick();
        assertEquals("%", kind.getText().toString());
        // 5 % of 8
        assertEquals(7.6, sales.netEdit.getDouble(), EPS);
    }

    @Test
    public void itemsFoundInTheSearchDialogAndTappedInTheCatalogueGoOnTheBill() throws Exception {
        final PosSales sales = open(PATTERN, null);
        // the search dialog, by name: "rea" lists the bread alone
        press(sales, "Search");
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        // Switches the search to names; of the seeded materials only the bread contains "rea".
        search.findViewById(R.id.butName).performClick();
        ((TextView) search.findViewById(R.id.editSearch)).setText("rea");
        ListView found = (ListView) search.findViewById(R.id.listMaterial);
        ProductSearchAdapter results = (ProductSearchAdapter) found.getAdapter();
        assertEquals(1, results.count);
        assertEquals(BREAD, results.items[0].guid.toUpperCase());
        // Picking a result puts it on the bill and closes the dialog, so the total becomes 4.
        found.performItemClick(null, 0, 0);
        idle();
        assertFalse(search.isShowing());
        assertEquals(4, sales.totalEdit.getDouble(), EPS);

        // the catalogue (POS menu id 6): the group's materials, the bread tapped
        menu(sales, R.string.catalogue);
        // The catalogue is a separate activity. It is built from the very intent the screen
        // started, so it reaches the same bill.
        Intent opened = shadowOf(sales).getNextStartedActivity();
        assertEquals(PosMenu.class.getName(), opened.getComponent().getClassName());
        PosMenu catalogue = Robolectric.buildActivity(PosMenu.class, opened).setup().get();
        // The group list's code field holds the group's GUID, which is what is compared here.
        assertEquals(GROUP, catalogue.groupsAdapter.items[0].code.toUpperCase());
        tap(catalogue.groupsList, 0);
        assertEquals(BREAD, catalogue.materialsAdapter.items[1].guid.toUpperCase());
        // The tap in the catalogue adds a second bread to the open bill: 4 + 4 = 8.
        tap(catalogue.materialsList, 1);
        sales.shouldShowPrompt();
        assertEquals(8, sales.totalEdit.getDouble(), EPS);
    }

    /** An offer typed on the offers screen: its name, type, material and quantity or discount. */
    static OffersMaterials offer(String name, int type, String material, String qty, String discount) throws Exception {
        OffersMaterials offers = Robolectric.buildActivity(OffersMaterials.class).setup().get();
        offers.nameEdit.setText(name);
        // Type 0 is a quantity offer, which uses qtyEdit2; any other type is a discount, which
        // uses discountEdit2.
        offers.typeSpinner.setIndex(type);
        // The trailing newline acts as Enter, making the field look up the material code.
        offers.materialsEdit2.setText(material + "\n");
        (type == 0 ? offers.qtyEdit2 : offers.discountEdit2).setText(type == 0 ? qty : discount);
        idle();
        return offers;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void offersMadeOnTheOffersScreenGiveWhatTheySayOnTheBill() throws Exception {
        // Tea at 3 and cake at 4.5 are added only for this test.
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Unity, Consumer, DefUnit, IncQty, Type)"
                + " values ('33333333-0000-0000-0000-000000000011', 11, 'T1', 'Tea', 'Tea', 1, 1, '" + GROUP + "', 'Piece', 3, 0, 1, 0)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Unity, Consumer, DefUnit, IncQty, Type)"
                + " values ('33333333-0000-0000-0000-000000000012', 12, 'C1', 'Cake', 'Cake', 1, 1, '" + GROUP + "', 'Piece', 4.5, 0, 1, 0)");
        // Both flags are static and are turned off again in finally.
        SettingsActivity.isOffersMaterials = true;
        SettingsActivity.isOffersDiscountPos = true;
        try {
            // buy 2 Tea, get 1 Cake at 0
            OffersMaterials free = offer("Tea and cake", 0, "T1", "2", null);
            free.editItemMaterial.setText("C1\n");
            free.editItemQty.setText("1");
            // Adds the free cake line to the offer before it is saved; the save writes it as the
            // single OffersFormItems row waited for below.
            free.findViewById(R.id.buttonAddItems).performClick();
            checkScreen("offers", free);
            free.findViewById(R.id.butSave).performClick();
            waitFor(() -> db.getCount("OffersFormItems") == 1);
            // 1 off each bread
            offer("Bread day", 1, "B1", null, "1").findViewById(R.id.butSave).performClick();
            // The second save gives two offer headers, one per offer.
            waitFor(() -> db.getCount("OffersForm") == 2);

            PosSales sales = open(PATTERN, null);
            scan(sales, "T1");
            scan(sales, "T1");
            sales.shouldShowPrompt();
            // Two scans of the same material give two lines here, and the total is 2 × 3 = 6.
            assertEquals(2, sales.itemsAdapter.getItemsCount());
            assertEquals(6, sales.totalEdit.getDouble(), EPS);
            // a cake scanned after is paid for: 2 x 3 + 4.5
            scan(sales, "C1");
            sales.shouldShowPrompt();
            assertEquals(10.5, sales.totalEdit.getDouble(), EPS);
            // the bread at 4 less its 1
            scan(sales, "B1");
            sales.shouldShowPrompt();
            // 10.5 + 4 − 1 = 13.5, read on the net box because the offer lowers the net.
            assertEquals(13.5, sales.netEdit.getDouble(), EPS);
        } finally {
            SettingsActivity.isOffersMaterials = false;
            SettingsActivity.isOffersDiscountPos = false;
        }
    }

    @Test
    public void cashierTotalsAddTheClosedSalesOfEachUserByPayment() throws Exception {
        // closed sales (StateBill 2) of the admin: 10 in cash, and 6 on the bank after 4 paid in
        // cash first; a held sale and an exported one are not in the box
        String[] sales = {"2, 0, 0, 10, 0", "2, 0, 2, 6, 4", "1, 0, 0, 50, 0", "2, 1, 0, 70, 0"};
        // The index also ends the GUID, giving distinct keys 0 to 3, and the Number 1 to 4.
        for (int i = 0; i < sales.length; i++)
            db.execSQL("insert into Pos (Number, GUID, PosPatternsGUID, EditorGUID, IsRecycleBin, StateBill, IsExport, PayType, TotalNet, PayCash, PayBank)"
                    + " values (" + (i + 1) + ", '66666666-0000-0000-0000-00000000000" + i + "', '" + PATTERN + "', '" + ADMIN + "', 0, " + sales[i] + ", 0)");

        // the home's "pos_box" part
        PosBoxScreen box = Robolectric.buildActivity(PosBoxScreen.class).setup().get();
        app.core.SaleTotals admin = null;
        for (int i = 0; i < box.adapter.count; i++)
            if (ADMIN.equalsIgnoreCase(box.adapter.rows[i].guid))
                admin = box.adapter.rows[i];
        assertNotNull(admin);
        // Cash is 10 + 4 = 14 and card is 6, so the total for the box is 14 + 6 = 20.
        assertEquals(14, admin.cash, EPS);
        assertEquals(6, admin.card, EPS);
        assertEquals(20, box.adapter.totalAmount(), EPS);
    }

    @Test
    public void customerDisplayOnASecondScreenShowsTheBillsLinesAndTotal() throws Exception {
        // a second screen for presentations (an external one: type 2), and the setting "customer
        // screen: second screen"
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        // The added display gets the presentation flag, so it is offered as a second screen.
        shadowOf(displays.getDisplay(ShadowDisplayManager.addDisplay("w480dp-h320dp", 2))).setFlags(Display.FLAG_PRESENTATION);
        // Static; reset to 0 in finally, and any display left open is dismissed.
        SettingsStore.indexCustScreen = 1;
        try {
            PosSales sales = open(PATTERN, null);
            CustomerDisplay display = AppHolder.customerDisplay;
            assertNotNull(display);
            assertTrue(display.isShowing());
            scan(sales, "B1");
            scan(sales, "B1");
            assertEquals(View.VISIBLE, display.findViewById(R.id.layoutDetails).getVisibility());
            // The two breads make one line with quantity 2, and the display's total starts with 8.
            assertEquals(1, display.detailsList.getAdapter().getCount());
            assertTrue(display.itemPanel.totalTextView.getText().toString().startsWith("8 "));
        } finally {
            SettingsStore.indexCustScreen = 0;
            if (AppHolder.customerDisplay != null)
                AppHolder.customerDisplay.dismiss();
            AppHolder.customerDisplay = null;
        }
    }

    @Test
    public void billCostFromThePosMenuShowsTheProfitOverThePurchaseCost() throws Exception {
        // the bread was bought at 3 (a purchase invoice of 10)
        db.execSQL("insert into BillsPatterns (GUID, Number, Name, BillType, IsInput) values ('77777777-0000-0000-0000-000000000001', 90, 'Buy', 0, 1)");
        db.execSQL("insert into Bills (GUID, Number, BillsPatternsGUID, Date, IsRecycleBin) values ('77777777-0000-0000-0000-000000000002', 1,"
                + " '77777777-0000-0000-0000-000000000001', '2024-01-01', 0)");
        db.execSQL("insert into BillItems (GUID, Number, ParentGUID, MaterialGUID, Unity, Qty, Price) values ('77777777-0000-0000-0000-000000000003', 1,"
                + " '77777777-0000-0000-0000-000000000002', '" + BREAD + "', 0, 10, 3)");
        PosSales sales = open(PATTERN, null);
        scan(sales, "B1");
        // Two breads at a purchase price of 3 cost 6 and sell for 8, so the profit is 2; 2 over 6
        // is the 100/3 % checked below.
        scan(sales, "B1");
        // POS menu "the cost of bill": cost 6, bill 8, profit 2 (a third of the cost)
        menu(sales, R.string.the_cost_of_bill);
        final String profit = sales.getLang(R.string.profit) + ": ";
        // The cost is worked out off the main thread, so the test polls until a dialog's message
        // carries the profit label.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(profit));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains(sales.getLang(R.string.mes_cost_items_invoice) + ": " + PosAppHelper.formatAmountWithSettings(6, false)));
        assertTrue(message, message.contains(profit + PosAppHelper.formatAmountWithSettings(2, false)));
        assertTrue(message, message.contains(PosAppHelper.formatAmountWithSettings(100.0 / 3, false) + "%"));
    }

    @Test
    public void heldBillIsRecalledFromTheOutstandingBills() throws Exception {
        final PosSales sales = open(PATTERN, null);
        scan(sales, "B1");
        // Holding saves the bill with StateBill 1 and clears the screen.
        press(sales, "Hold bill");
        waitFor(() -> db.getCount("Pos", "StateBill = 1") == 1);
        final String held = db.getValueGuid("Pos", "GUID", "StateBill = 1");
        waitFor(() -> sales.itemsAdapter.getItemsCount() == 0);

        press(sales, "Held bills");
        ListView list = sales.listView;
        assertNotNull(list);
        DbRowAdapter bills = (DbRowAdapter) list.getAdapter();
        // only the held bill of this user is listed
        assertEquals(1, bills.lastPosition);
        assertEquals(held.toUpperCase(), bills.items[0].guid.toUpperCase());
        tap(list, 0);
        // Tapping the held bill loads it into the screen: recordGuid becomes its GUID and its
        // single line comes back.
        waitFor(() -> held.equalsIgnoreCase(sales.recordGuid) && sales.itemsAdapter.getItemsCount() == 1);
        assertEquals(1, sales.itemsAdapter.getItemsCount());
        // a new bill clears the screen
        press(sales, "New bill");
        waitFor(() -> sales.itemsAdapter.getItemsCount() == 0);
        assertFalse(held.equalsIgnoreCase(sales.recordGuid));
    }

    @Test
    public void billPrintedAfterAHeldBillIsNotHeld() throws Exception {
        NetworkPrinterStandIn printer = new NetworkPrinterStandIn(0, null);
        AppHolder.printManager = new PrintManager2();
        // Both settings are static and are set back in finally.
        SettingsActivity.isPrintPreview = false;
        // bills may be modified: the pattern's close-after-print (off) holds
        SettingsStore.isModifiedBillDB = true;
        try {
            PrintingTest.printOn(db, printer);
            final PosSales sales = open(PATTERN, null);
            scan(sales, "B1");
            press(sales, "Hold bill");
            waitFor(() -> db.getCount("Pos", "StateBill = 1") == 1 && sales.itemsAdapter.getItemsCount() == 0);
            // a new bill of an apple, printed (the bill is saved, then printed)
            press(sales, "New bill");
            scan(sales, "A1");
            sales.findViewById(R.id.butPrint).performClick();
            waitFor(() -> printer.received().length > 0);
            // Two rows: the held bill and the printed one, which printing saved first.
            assertEquals(2, count("Pos", "PosPatternsGUID = '" + PATTERN + "'"));
            // the printed bill is an open sale, not a second held bill
            assertEquals("state of the printed bill", 0, db.getValueInt("Pos", "StateBill", "Total = 2.5", -1));
        } finally {
            AppHolder.printManager.closeAll();
            printer.close();
            SettingsActivity.isPrintPreview = true;
            SettingsStore.isModifiedBillDB = false;
        }
    }

    @Test
    public void propertyBarcodePutsTheSizeAndColourNamesOnTheLine() throws Exception {
        // a shirt in sizes (S 1, M 2, L 3) and colours (Blue 2, Red 3)
        String sizes = "'88888888-0000-0000-0000-000000000001'", colours = "'88888888-0000-0000-0000-000000000002'";
        db.execSQL("insert into Property (GUID, Number, Code, Name, LatinName, IsView) values (" + sizes + ", 1, 'SZ', 'Sizes', 'Sizes', 1),"
                + " (" + colours + ", 2, 'CL', 'Colours', 'Colours', 1)");
        db.execSQL("insert into PropertyItems (GUID, Number, Code, Name, LatinName, IsView, ParentGUID) values"
                + " ('88888888-0000-0000-0001-000000000001', 1, '1', 'S', 'S', 1, " + sizes + "),"
                + " ('88888888-0000-0000-0001-000000000002', 2, '2', 'M', 'M', 1, " + sizes + "),"
                + " ('88888888-0000-0000-0001-000000000003', 3, '3', 'L', 'L', 1, " + sizes + "),"
                + " ('88888888-0000-0000-0001-000000000004', 4, '2', 'Blue', 'Blue', 1, " + colours + "),"
                + " ('88888888-0000-0000-0001-000000000005', 5, '3', 'Red', 'Red', 1, " + colours + ")");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Barcode, Unity, Consumer, DefUnit,"
                + " IncQty, Type, SizeGUID, ColorGUID) values ('33333333-0000-0000-0000-000000000003', 3, 'S1', 'Shirt', 'Shirt', 1, 1, '" + GROUP
                + "', '5001', 'Piece', 20, 0, 1, 0, " + sizes + ", " + colours + ")");
        // The pattern shows the size and colour fields on the line.
        db.execSQL("update PosPatterns set IsFieldSize = 1, IsFieldColor = 1 where GUID = '" + PATTERN + "'");
        SettingsStore.isPartSizeProperties = true;
        SettingsStore.isPartColorProperties = true;
        // the label: 9, the material's barcode in 4 digits, the size's code, the colour's code
        SettingsActivity.barcodeBegin = "9";
        SettingsActivity.barcodeCode = 4;
        SettingsActivity.barcodeProprty = 1;
        SettingsActivity.barcodeProprtyColor = 1;
        try {
            final PosSales sales = open(PATTERN, null);
            // Read as 9, then 5001 (the shirt's barcode in 4 digits), then size code 2 and colour
            // code 3.
            scan(sales, "9500123");
            assertEquals(1, sales.itemsAdapter.getItemsCount());
            sales.findViewById(R.id.butSave).performClick();
            waitFor(() -> db.getCount("PosItems") == 1);
            // size 2 is M, colour 3 is Red
            assertEquals("M", db.getValueStr("PosItems", "Size", "", ""));
            assertEquals("Red", db.getValueStr("PosItems", "Color", "", ""));
        } finally {
            SettingsStore.isPartSizeProperties = false;
            SettingsStore.isPartColorProperties = false;
            // Resets the static barcode layout so that other tests read plain barcodes.
            SettingsActivity.barcodeBegin = "";
            SettingsActivity.barcodeCode = 0;
            SettingsActivity.barcodeProprty = 0;
            SettingsActivity.barcodeProprtyColor = 0;
        }
    }

    /** A keypad return pattern, the pattern's return. */
    static void returnPattern(ArbDbSQL db) throws Exception {
        // Copies the sale pattern's bill pattern, default customer, currency, price and unit into
        // a keypad (Type 1) pattern with TypeMerge 1.
        db.execSQL("insert into PosPatterns (GUID, Number, Code, Name, LatinName, IsView, Type, TypeMerge, BillsPatternsGUID, DefCustGUID,"
                + " DefCurrencyGUID, DefPrice0, DefUnit, IsUnity) select '" + RETURN_PATTERN + "', 2, '2', 'Return', 'Return', 1, 1, 1,"
                + " BillsPatternsGUID, DefCustGUID, DefCurrencyGUID, DefPrice0, DefUnit, 1 from PosPatterns where GUID = '" + PATTERN + "'");
        // Links the sale pattern to its return, which is what the Return button opens.
        db.execSQL("update PosPatterns set PosReturnGUID = '" + RETURN_PATTERN + "' where GUID = '" + PATTERN + "'");
    }

    @Test
    public void returnIsSavedAgainstTheOriginalBill() throws Exception {
        returnPattern(db);
        final PosSales sales = open(PATTERN, null);
        scan(sales, "B1");
        sales.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Pos", "PosPatternsGUID = '" + PATTERN + "'") == 1);
        String original = db.getValueGuid("Pos", "GUID", "PosPatternsGUID = '" + PATTERN + "'");

        // the return button opens the pattern's return
        press(sales, "Return");
        // The return opens as a new PosSales with the return pattern.
        final PosSales ret = HomeScreen.show(shadowOf(sales).getNextStartedActivity());
        idle();
        assertEquals(RETURN_PATTERN, ret.patternGuid);
        // Holds for the return pattern, which was made with TypeMerge 1.
        assertTrue(ret.isMergeMode());
        ret.findViewById(R.id.butOriginalBills).performClick();
        idle();
        // the original bills offered are the sales of the patterns whose return this is
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listArbSearch);
        DbRowAdapter bills = (DbRowAdapter) list.getAdapter();
        assertEquals(original.toUpperCase(), bills.items[0].guid.toUpperCase());
        // Tapping the original bill sets it as the return's reference before anything is scanned.
        tap(list, 0);
        assertEquals(original.toUpperCase(), ret.originalBillGuid.toUpperCase());
        scan(ret, "B1");
        ret.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Pos", "PosPatternsGUID = '" + RETURN_PATTERN + "'") == 1);
        // The saved return keeps the original bill's GUID in ReferenceGUID.
        assertEquals(original.toUpperCase(),
                db.getValueGuid("Pos", "ReferenceGUID", "PosPatternsGUID = '" + RETURN_PATTERN + "'").toUpperCase());
    }

    @Test
    public void chosenCustomerShowsWithTheBalance() throws Exception {
        // the customer owes 120 (debit on his account)
        db.execSQL("insert into EntryBonds (GUID, Number, Date, IsRecycleBin, IsPosted) values ('55555555-0000-0000-0000-000000000001', 1,"
                + " '2024-01-01', 0, 1)");
        db.execSQL("insert into EntryBondsItems (GUID, ParentGUID, AccountGUID, Debit, Credit) values ('55555555-0000-0000-0000-000000000002',"
                + " '55555555-0000-0000-0000-000000000001', '" + ACCOUNT + "', 120, 0)");
        SettingsActivity.isPrintBalanceCust = true;
        // a named customer buys on credit (futures) in this pattern
        db.execSQL("update PosPatterns set DefPayCust = 1 where GUID = '" + PATTERN + "'");
        final PosSales sales = open(PATTERN, null);
        // Before a customer is chosen the bill is paid in cash (0); choosing the customer moves it
        // to 1.
        assertEquals(0, sales.payType);
        // a tap on the customer: the search lists the customers, Sami picked
        sales.customersView.performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listArbSearch);
        DbRowAdapter customers = (DbRowAdapter) list.getAdapter();
        int sami = 0;
        // Searches the list for the customer's row. If the customer is absent, the index runs past
        // the items and the test fails with an exception.
        while (!CUSTOMER.equalsIgnoreCase(customers.items[sami].guid))
            sami++;
        tap(list, sami);
        assertEquals("3- Sami", sales.customersView.getText().toString());
        assertEquals(CUSTOMER, sales.getCustomerGuid());
        assertEquals(1, sales.payType);
        waitFor(() -> sales.balanceText.getText().toString().contains("120"));
    }

    @Test
    public void lockScreenRefusesAWrongPassword() throws Exception {
        PosSales sales = open(PATTERN, null);
        menu(sales, R.string.lock_screen);
        AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        // The lock dialog's custom view is the password field itself.
        ArbEditText password = (ArbEditText) shadowOf(lock).getView();
        password.setText("wrong");
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the check runs on a thread; a wrong password shows the lock dialog again
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != lock);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(lock, again);
        assertTrue(again.isShowing());

        // the admin's password (empty) unlocks: no further dialog
        ((ArbEditText) shadowOf(again).getView()).setText("");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // About 1 s of draining, enough for the check's thread to post back; no newer dialog must
        // appear meanwhile.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == again);
    }

    @Test
    public void incomingCallOffersTheCallersCustomer() throws Exception {
        SettingsActivity.isActiveCallLog = true;
        SettingsActivity.isSaveCallLog = false;
        // Static and kept across tests, so it is cleared before the ring.
        IncomingCallReceiver.lastNumber = "";
        PosSales sales = open(PATTERN, null);
        ringAndTakeTheCaller(sales);
        assertEquals("3- Sami", ((TextView) sales.findViewById(R.id.textCustomers)).getText().toString());
        assertFalse(sales.callDialogOpen);
        SettingsActivity.isActiveCallLog = false;
    }

    /** Sami's number rings (the receiver as the manifest declares it); the offer taken on the POS. */
    static void ringAndTakeTheCaller(PosSales sales) {
        // Registered at run time with the phone-state filter, so the broadcast below reaches the
        // receiver.
        RuntimeEnvironment.getApplication().registerReceiver(new IncomingCallReceiver(),
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // Matches the seeded customer's phone, so the offer names that customer.
        ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0555123");
        RuntimeEnvironment.getApplication().sendBroadcast(ringing);
        idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("Sami"));
        // Accepting the offer sets the caller as the bill's customer.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CUSTOMER, sales.getCustomerGuid());
    }

    @Test
    public void incomingCallReachesThePosInFrontAfterTheReturnIsClosed() throws Exception {
        returnPattern(db);
        SettingsActivity.isActiveCallLog = true;
        SettingsActivity.isSaveCallLog = false;
        IncomingCallReceiver.lastNumber = "";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosSales.class).putExtra("PatternsGUID", PATTERN);
        ActivityController<PosSales> pos = Robolectric.buildActivity(PosSales.class, intent).setup();
        // the return opened from the POS, then closed from its menu
        press(pos.get(), "Return");
        // The lifecycle is stepped in the order Android uses: the POS pauses, the return is
        // created, the POS stops, the return closes and pauses, then the POS restarts and resumes
        // before the return is stopped and destroyed.
        pos.pause();
        ActivityController<PosSales> ret = Robolectric.buildActivity(PosSales.class, shadowOf(pos.get()).getNextStartedActivity()).setup();
        pos.stop();
        menu(ret.get(), R.string.close);
        assertTrue(ret.get().isFinishing());
        ret.pause();
        pos.restart().resume();
        ret.stop().destroy();
        try {
            // The ring comes after the return is gone, so the offer must reach the POS now in
            // front.
            ringAndTakeTheCaller(pos.get());
        } finally {
            SettingsActivity.isActiveCallLog = false;
        }
    }

    /** The POS menu (the menu icon) and its row of this caption pressed. */
    static void menuRow(PosBillActivity pos, String caption) {
        pos.findViewById(R.id.imageMenu).performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (caption.equals(menu.getListView().getAdapter().getItem(i))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        throw new AssertionError("no menu row " + caption);
    }

    @Test
    public void anOrdersItemIsCancelledFromThePosMenu() throws Exception {
        // Lets a saved bill be cancelled from the POS menu.
        db.execSQL("update PosPatterns set IsAllowCancel = 1 where GUID = '" + PATTERN + "'");
        PosSales sales = open(PATTERN, null);
        scan(sales, "B1");
        sales.findViewById(R.id.butSave).performClick();
        waitFor(() -> db.getCount("Pos", "PosPatternsGUID = '" + PATTERN + "'") == 1);
        final String bill = db.getValueGuid("Pos", "GUID", "PosPatternsGUID = '" + PATTERN + "'");

        // the order opened again, cancelling: the bread scanned takes the bill's bread back; a second is refused
        final PosSales again = open(PATTERN, bill);
        waitFor(() -> again.itemsAdapter != null && again.itemsAdapter.getItemsCount() == 1);
        menuRow(again, again.getString(R.string.cancelling_order));
        assertTrue(again.isCancelBill);
        // In cancelling mode a scan takes back the bread already on the bill, so the total drops
        // to 0.
        scan(again, "B1");
        again.shouldShowPrompt();
        assertEquals(0, again.totalEdit.getDouble(), EPS);
        // A second bread exceeds what the bill holds, so it is refused with a message.
        scan(again, "B1");
        assertEquals(again.getString(R.string.mes_material_cannot_be_canceled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        menuRow(again, again.getString(R.string.end_cancelling_order));
        assertFalse(again.isCancelBill);

        again.findViewById(R.id.butSave).performClick();
        // Saving the cancelled bill leaves a TotalNet of 0; -1 is the default when no row is
        // found.
        waitFor(() -> db.getValueDouble("Pos", "TotalNet", "GUID = '" + bill + "'", -1) == 0);
        // The bill's line quantities sum to 0 after the cancel.
        assertEquals(0, db.getDoubleSQL("select sum(Qty) as Q from PosItems where ParentGUID = '" + bill + "'", "Q", -1), EPS);
    }

    @Test
    public void theNetAmountReadsClearlyOnItsBox() throws Exception {
        PosSales sales = open(PATTERN, null);
        scan(sales, "1001");
        assertEquals(2.5, sales.netEdit.getDouble(), EPS);
        // the box's colour over the white window against the text's colour: 4.5 to 1 at least
        int box = ((ColorDrawable) sales.netEdit.getBackground()).getColor(), a = Color.alpha(box);
        float back = Color.luminance(Color.rgb((Color.red(box) * a + 255 * (255 - a)) / 255, (Color.green(box) * a + 255 * (255 - a)) / 255,
                (Color.blue(box) * a + 255 * (255 - a)) / 255));
        float text = Color.luminance(sales.netEdit.getCurrentTextColor());
        // The contrast ratio is (lighter + 0.05) / (darker + 0.05) of the two luminances; black on
        // white gives 1.05 / 0.05 = 21.
        assertTrue("contrast", (Math.max(back, text) + 0.05) / (Math.min(back, text) + 0.05) >= 4.5);
    }
}
