/*
 * Exercises the settings screens end to end, on top of a few helpers that other tests also call.
 * start resets the static connection and user state and runs StartApp on a new Main, which acts as
 * a new process. openSettings and next take the activity a button started and build it with that
 * same intent. control finds a setting's widget by its tag inside layout_main. save presses Save,
 * confirms the prompt and polls until the screen closes. Each test changes a setting, saves it,
 * then opens a new screen or restarts to see the setting take effect. resetLanguage puts back the
 * statics the tests change, because they persist from one test to the next.
 */
package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.AppSettings;
import app.core.ConfigData2;
import app.core.SettingsStore;
import app.currency.Localizer;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;
import com.taldavik.StartApp;

import standin.NetworkPrinterStandIn;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screens as a user reaches them: the home screen's "Settings tools" (SettingMain)
 * and the POS menu's settings (SettingPOS), a change saved through the save prompt and in force
 * after a restart, a POS pattern option changing the POS screen, the label printer picked for the
 * barcode labels, a POS pattern made a keypad POS that asks the payment type, the language
 * switched to Arabic, and saving refused without the setting permission. Other tests turn their
 * settings on through pressAndSave.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingMainTest {
    /**
     * Built-in user, POS pattern and seeded rows that the start chain creates. GROUP, APPLE and
     * REVENUE are inserted by the tests that need them.
     */
    static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    static final String PATTERN = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
    static final String GROUP = "44444444-0000-0000-0000-000000000001";
    static final String APPLE = "33333333-0000-0000-0000-000000000001";
    static final String REVENUE = "5A1E5A1E-0000-4000-8000-000000000001";

    @After
    public void resetLanguage() {
        // Language indexes, offers, navigation and permissions are static, so without this reset
        // one test's Arabic or refused permission would carry into the next.
        SettingsStore.indexLangUser = 0;
        SettingsStore.indexLangDB = 0;
        Localizer.primaryLang = null;
        Localizer.secondaryLang = null;
        SettingsActivity.isOffersDiscountBill = false;
        AppSettings.showNavigation = false;
        // Reloads the permissions for ADMIN, undoing the zeroed setting permission that
        // savingIsRefusedWithoutTheSettingPermission loads.
        PosAppHelper.loadUserPermissions(true, ADMIN, new ConfigData2());
    }

    /** A fresh process: the start chain on a new Main, logged in as Admin. */
    public static MainActivity start() throws Exception {
        // Clearing the static databases, the user and the selected database index makes
        // StartApp.run go through its whole start again instead of reusing the previous test's
        // state.
        AppHelper.localDatabase = null;
        AppHelper.mainDb = null;
        AppHelper.offlineDb = null;
        AppHelper.isOffline = false;
        AppHelper.userGuid = AppHelper.EMPTY_GUID;
        SettingsStore.indexSelectDB = -1;
        MainActivity main = (MainActivity) Robolectric.buildActivity(com.taldavik.pos.Main.class).setup().get();
        StartApp.run(main);
        // The start chain must end logged in as ADMIN, or every later helper works against the
        // wrong user.
        assertEquals(ADMIN, AppHelper.userGuid);
        return main;
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 20 ms, so about 10 s plus
     * the idle time before it fails.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                // After success the looper is idled once more, so work posted by the step that
                // just finished runs before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first search for a Button whose text matches exactly and that is shown. It returns the
     * first match in child order, or null.
     */
    static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown())
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The screen the activity started last, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent from the shadow's queue and removes it, so each call sees
        // a different started screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built with the captured intent, so its extras, such as PatternsGUID, reach
        // it.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The Settings part, waited for while the login builds the home again, pressed. */
    public static SettingMain openSettings(MainActivity main) throws Exception {
        // The button is found by its localized caption, so this also works after the language is
        // switched.
        HomeScreen.part(main, main.getLang(R.string.settings_tools)).performClick();
        return next(main, SettingMain.class);
    }

    /** The control of the setting on the screen, shown as a user finds it. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T control(Activity screen, String setting) {
        // Setting widgets carry their setting key as the tag. The assertions use the key as their
        // message, and a widget that exists but is hidden also fails.
        View view = screen.findViewById(R.id.layout_main).findViewWithTag(setting);
        assertNotNull(setting, view);
        assertTrue(setting, view.isShown());
        return (T) view;
    }

    /** The settings screen opened from the home screen, these check boxes pressed, and saved. */
    public static void pressAndSave(MainActivity main, String... settings) throws Exception {
        SettingMain screen = openSettings(main);
        // performClick toggles a check box, so each named setting is flipped from its current
        // state, not forced on.
        for (String setting : settings)
            control(screen, setting).performClick();
        save(screen);
    }

    /** Save, then OK in the save prompt; the screen closes when ReloadThread has saved. */
    public static void save(final SettingsActivity screen) throws Exception {
        screen.findViewById(R.id.buttonSave).performClick();
        // The save prompt is the latest alert dialog right after the click; its positive button
        // confirms the save.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the screen finishes, or when a different dialog that is not a
        // ProgressDialog appears. An example is the display-names question after a language
        // switch.
        waitFor(() -> screen.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != prompt
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
    }

    /**
     * Opens the POS directly on a pattern, skipping the home screen. Each call builds a new
     * PosSales, so saved settings are read afresh.
     */
    PosSales openPos(String pattern) {
        Intent intent = new Intent(AppHelper.appContext, PosSales.class);
        intent.putExtra("PatternsGUID", pattern);
        PosSales sales = Robolectric.buildActivity(PosSales.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return sales;
    }

    @Test
    public void settingSavedOnTheScreenIsInForceAfterARestart() throws Exception {
        MainActivity main = start();
        SettingMain settings = openSettings(main);
        // The price decimals field starts at the seeded 2.
        EditText decimals = (EditText) settings.findViewById(R.id.layout_main).findViewWithTag("decimalNumberPrice");
        assertEquals("2", decimals.getText().toString());
        decimals.setText("3");
        save(settings);
        assertTrue(settings.isFinishing());
        assertEquals("3", AppHelper.getDb().getValue("Options", "Name", "KeyName = 'decimalNumberPrice'", ""));

        // a new process starts with the built-in value
        SettingsStore.decimalNumberPrice = 2;
        start();
        assertEquals(3, SettingsStore.decimalNumberPrice);

        // an item of 2.4567 on a bill shows three decimals
        ArbDbSQL db = AppHelper.getDb();
        db.execSQL("insert into Groups (GUID, Number, Code, Name, LatinName, IsView, IsViewPos) values ('" + GROUP
                + "', 1, 'G', 'Fruit', 'Fruit', 1, 1)");
        // Apple is priced at 2.4567 and has no StoresInventory row, which is why negative stock is
        // allowed before it is scanned.
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Barcode, Unity,"
                + " Consumer, DefUnit, IncQty, Type) values ('" + APPLE + "', 1, 'A1', 'Apple', 'Apple', 1, 1, '" + GROUP
                + "', '1001', 'Piece', 2.4567, 0, 1, 0)");
        SettingsActivity.isAllowNegativeStocks = true;
        PosSales sales = openPos(PATTERN);
        sales.barcodeEdit.setText("1001");
        // Enter on the barcode field adds the item. One apple at 2.4567, shown with three
        // decimals, reads 2.457.
        sales.barcodeEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sales.itemsAdapter.getItemsCount());
        assertEquals("2.457", sales.totalEdit.getText().toString());
    }

    @Test
    public void posSettingsChangeWhatThePosScreenShows() throws Exception {
        start();
        PosSales sales = openPos(PATTERN);
        // Before the change, the unit column is hidden and the save button is shown.
        assertEquals(View.GONE, sales.findViewById(R.id.layoutUnityAdapter).getVisibility());
        assertEquals(View.VISIBLE, sales.findViewById(R.id.layoutSave).getVisibility());

        PosSalesTest.menu(sales, R.string.acc_setting);
        SettingPOS pos = next(sales, SettingPOS.class);
        // the POS pattern's unit column, and the POS setting of the save button
        assertEquals(PATTERN, pos.patternOptions.guid);
        CheckBox unit = (CheckBox) pos.findViewById(R.id.layoutPatternOptions).findViewWithTag("IsUnity");
        assertEquals(pos.getLang(R.string.pattern_unity), unit.getText().toString());
        // setChecked sets a fixed state, while performClick toggles, so the expected state holds
        // whatever the starting value was.
        unit.setChecked(true);
        ((CheckBox) pos.findViewById(R.id.layout_main).findViewWithTag("isShowButtonSavePos")).setChecked(false);
        save(pos);
        assertTrue(pos.isFinishing());

        PosSales again = openPos(PATTERN);
        // The new screen shows the reverse of before: the unit column is visible and the save
        // button is gone.
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutUnityAdapter).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.layoutSave).getVisibility());
    }

    @Test
    public void cancellingOrderShowsInThePosMenuOnceTickedInThePattern() throws Exception {
        start();
        PosSales sales = openPos(PATTERN);
        PosSalesTest.menu(sales, R.string.acc_setting);
        SettingPOS pos = next(sales, SettingPOS.class);
        CheckBox cancel = (CheckBox) pos.findViewById(R.id.layoutPatternOptions).findViewWithTag("IsAllowCancel");
        assertTrue(cancel.isShown());
        cancel.performClick();
        save(pos);
        // The tick is stored on the pattern row itself in PosPatterns.
        assertEquals(1, AppHelper.getDb().getCount("PosPatterns", "GUID = '" + PATTERN + "' and IsAllowCancel = 1"));

        PosSales again = openPos(PATTERN);
        PosSalesTest.menu(again, R.string.cancelling_order);
        // Choosing the menu entry puts the screen into cancel mode.
        assertTrue(again.isCancelBill);
    }

    @Test
    public void posMenuSettingsShowThePosPatternInUse() throws Exception {
        start();
        // Adds the return pattern, so the menu can be opened from a pattern other than PATTERN.
        PosSalesTest.returnPattern(AppHelper.getDb());
        PosSales sales = openPos(PosSalesTest.RETURN_PATTERN);
        PosSalesTest.menu(sales, R.string.acc_setting);
        SettingPOS pos = next(sales, SettingPOS.class);
        assertEquals(PosSalesTest.RETURN_PATTERN, pos.patternOptions.guid);
        assertEquals("Return", ((Spinner) pos.findViewById(R.id.spinnerPattern)).getSelectedItem());
    }

    @Test
    public void labelsPrintOnTheLabelPrinterPickedInTheSettings() throws Exception {
        MainActivity main = start();
        ArbDbSQL db = AppHelper.getDb();
        // the printer: a thermal printer on the network, at a port on this machine
        try (NetworkPrinterStandIn printer = new NetworkPrinterStandIn(0, null)) {
            // Points the existing printer row at the local port where the printer object listens;
            // port 0 in its constructor leaves the port to getPort.
            db.execSQL("update Printers set Company = 1, Model = 0, Contact = 1, Size = 2, Server = '127.0.0.1:" + printer.getPort()
                    + "' where GUID = '" + PrintingTest.PRINTER + "'");
            db.execSQL("insert into Groups (GUID, Number, Code, Name, LatinName, IsView, IsViewPos) values ('" + GROUP
                    + "', 1, 'G', 'Fruit', 'Fruit', 1, 1)");
            db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, GroupGUID, Barcode, Unity, Consumer)"
                    + " values ('" + APPLE + "', 1, 'A1', 'Apple', 'Apple', 1, 1, '" + GROUP + "', '1001', 0, 2.5)");
            SettingMain settings = openSettings(main);
            Spinner labels = control(settings, "printerBarcodeGUID");
            // Position 0 is None and position 1 is the one printer row, named Printer.
            assertEquals("None", labels.getSelectedItem());
            labels.setSelection(1);
            assertEquals("Printer", labels.getSelectedItem());
            save(settings);

            BarcodePrinter screen = HomeScreen.show(HomeScreen.open(main, "Barcode labels"));
            screen.materialsEdit.setGUID(APPLE);
            screen.findViewById(R.id.buttonPrint).performClick();
            // One label by default: the printer receives one cut, on a 320-dot-wide image.
            waitFor(() -> new PrintingTest.Receipt(printer.received()).cuts == 1);
            assertEquals(320, new PrintingTest.Receipt(printer.received()).width);
            // a quantity of 3: three more labels, each as tall as the first
            int rows = new PrintingTest.Receipt(printer.received()).rows.size();
            screen.qtyEdit.setText("3");
            screen.findViewById(R.id.buttonPrint).performClick();
            // A quantity of 3 adds three labels, one cut each, so the cuts go from 1 to 4 and the
            // rows to four times those of the first label.
            waitFor(() -> new PrintingTest.Receipt(printer.received()).cuts == 4);
            assertEquals(4 * rows, new PrintingTest.Receipt(printer.received()).rows.size());
        }
    }

    @Test
    public void aPosPatternSetToTheKeypadAsksThePaymentType() throws Exception {
        MainActivity main = start();
        SettingMain settings = openSettings(main);
        View options = settings.findViewById(R.id.layoutPatternOptions);
        ((Spinner) options.findViewWithTag("Type")).setSelection(1);
        ((Spinner) options.findViewWithTag("TypeMerge")).setSelection(1);
        options.findViewWithTag("IsShowPayType").performClick();
        save(settings);
        assertEquals(1, AppHelper.getDb().getCount("PosPatterns", "GUID = '" + PATTERN + "' and Type = 1 and TypeMerge = 1 and IsShowPayType = 1"));

        // the POS part opens the keypad POS, whose payment type opens the payment types
        Intent intent = HomeScreen.open(main, "POS");
        // With the pattern switched, the home screen's POS part starts PosSales.
        assertEquals(PosSales.class.getName(), intent.getComponent().getClassName());
        PosSales sales = HomeScreen.show(intent);
        sales.findViewById(R.id.textPayType).performClick();
        // The pay-type dialog opens with its cash button shown.
        assertTrue(sales.payTypeDialog.isShowing());
        assertTrue(sales.payTypeDialog.findViewById(R.id.butCash).isShown());
    }

    @Test
    public void theAccountPickedForABillPatternTakesItsInvoicesItems() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.account.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        db.execSQL("insert into Accounts (Number, GUID, Code, Name, LatinName, IsView) values (99, '" + REVENUE + "', '99', 'Revenue', 'Revenue', 1)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, Consumer) values ('" + APPLE
                + "', 1, 'A1', 'Apple', 'Apple', 1, 1, 2.5)");
        SettingMain settings = openSettings(main);
        control(settings, "isAllowNegativeStocks").performClick();
        // the sales pattern: its entry made on saving, its items to the revenue account
        ((Spinner) settings.findViewById(R.id.spinnerPatternKind)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        View options = settings.findViewById(R.id.layoutPatternOptions);
        CheckBox autoEntry = (CheckBox) options.findViewWithTag("IsAutoEntry");
        // performClick toggles, so the box is clicked only when it is unticked; otherwise the
        // click would turn automatic entries off.
        if (!autoEntry.isChecked())
            autoEntry.performClick();
        Spinner account = (Spinner) options.findViewWithTag("DefBillAccGUID");
        // Revenue was inserted last, so it is the spinner's last entry; the assertion confirms it.
        account.setSelection(account.getCount() - 1);
        assertEquals("Revenue", account.getSelectedItem());
        save(settings);

        Bills bills = HomeScreen.show(HomeScreen.open(main, "Sales"));
        PrintingTest.addLine(bills, APPLE, 2);
        bills.findViewById(R.id.butSave).performClick();
        // Two apples at 2.5 make 5, credited to the chosen account in the entry the save creates.
        waitFor(() -> db.getCount("EntryBondsItems", "AccountGUID = '" + REVENUE + "' and Credit = 5") == 1);
    }

    @Test
    public void aDocumentsUsageStatusOpensFromAReportRowOnceTurnedOn() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.account.Main.class);
        ArbDbSQL db = AppHelper.getDb();
        String bill = "CCCCCCCC-0000-0000-0000-000000000001";
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName) values ('" + APPLE + "', 1, 'A1', 'Apple', 'Apple')");
        // The date is today's date part with a midnight time, so the bill falls in the report's
        // default range.
        db.execSQL("insert into Pos (GUID, Number, Date, PosPatternsGUID, IsExport, IsRecycleBin) values ('" + bill + "', 1, '"
                + AppHelper.getDateNow().substring(0, 10) + " 00:00:00', '" + PATTERN + "', 0, 0)");
        db.execSQL("insert into PosItems (GUID, Number, ParentGUID, MaterialGUID, Qty, BonusQty, Price) values"
                + " ('EEEEEEEE-0000-0000-0000-000000000001', 1, '" + bill + "', '" + APPLE + "', 2, 0, 5)");
        // The report row opens the usage status only after this setting is on.
        pressAndSave(main, "logAutoDefault");

        // the movement of the item: its POS line's row opens the usage status of the POS bill
        ArticleMovementReport report = HomeScreen.show(HomeScreen.open(main, "Article movement"));
        // About 300 ms of idling and sleeping lets the report screen finish loading before the
        // material is set.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        report.materialsEdit.setGUID(APPLE);
        report.findViewById(R.id.arb_db_buttonOK).performClick();
        // the preview (an intent that names no screen, started by the app in the background, is passed over)
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(report).getNextStartedActivity()) != null && started[0].getComponent() != null);
        ReportPreview preview = HomeScreen.show(started[0]);
        // Only the single POS line of the bill is expected.
        waitFor(() -> preview.gridAdapter != null && preview.gridAdapter.rowCount == 1);
        preview.listView.performItemClick(null, 0, 0);
        preview.listView.performItemClick(null, 0, 0);
        View usage = preview.gridAdapter.progressDialog.findViewById(R.id.butRecordState);
        assertTrue(usage.isShown());
        usage.performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(RecordUsageStatusReport.class.getName(), intent.getComponent().getClassName());
        // The usage status screen receives the bill's GUID as BillGUID.
        assertEquals(bill, intent.getStringExtra("BillGUID"));
    }

    @Test
    public void languageSwitchedToArabicGivesArabicCaptions() throws Exception {
        MainActivity main = start();
        SettingMain settings = openSettings(main);
        assertEquals("Settings tools", ((TextView) settings.findViewById(R.id.textTitle)).getText().toString());
        ((Spinner) settings.findViewById(R.id.spinnerLanguage)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        save(settings);
        // English to Arabic asks about the display names; OK keeps them
        AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(names.isShowing());
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen only finishes after this second question is answered.
        waitFor(() -> settings.isFinishing());
        assertEquals(1, SettingsStore.indexLangUser);

        // the home screen and the settings screen read in Arabic
        assertNotNull(findButton(main.getWindow().getDecorView(), "أدوات الإعدادات"));
        SettingMain arabic = openSettings(main);
        assertEquals("أدوات الإعدادات", ((TextView) arabic.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("حفظ الإعدادات", ((Button) arabic.findViewById(R.id.buttonSave)).getText().toString());
        assertEquals("إظهار الرموز", ((CheckBox) arabic.findViewById(R.id.layout_main).findViewWithTag("isShowCode")).getText().toString());
    }

    @Test
    public void savingIsRefusedWithoutTheSettingPermission() throws Exception {
        MainActivity main = start();
        ArbDbSQL db = AppHelper.getDb();
        // The setting permission gets all zero rights and bills_patterns gets all ones. The reload
        // then makes canView("setting") false.
        db.execSQL("insert into UserPower (GUID, ParentGUID, KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID) values"
                + " ('55555555-0000-0000-0000-000000000001', '" + ADMIN + "', 'setting', 0, 0, 0, 0, 0),"
                + " ('55555555-0000-0000-0000-000000000002', '" + ADMIN + "', 'bills_patterns', 1, 1, 1, 1, 1)");
        PosAppHelper.loadUserPermissions(false, ADMIN, new ConfigData2());
        assertTrue(!PosAppHelper.canView("setting"));

        // Opened through showSetting rather than the home part, so the screen is reached even
        // without the setting permission.
        main.showSetting();
        SettingMain settings = next(main, SettingMain.class);
        ((EditText) settings.findViewById(R.id.layout_main).findViewWithTag("decimalNumberPrice")).setText("5");
        save(settings);
        // The screen still closes after OK, but no Options row holds 5 and the value stays 2.
        assertTrue(settings.isFinishing());
        assertEquals(0, db.getCount("Options", "KeyName = 'decimalNumberPrice' and Name = '5'"));
        assertEquals(2, SettingsStore.decimalNumberPrice);
    }

    @Test
    @Config(qualifiers = "ar")
    public void anArabicDeviceGetsArabicNamesAndCaptions() throws Exception {
        MainActivity main = start();
        // An Arabic device locale gives language index 1 for the database.
        assertEquals(1, SettingsStore.indexLangDB);
        ArbDbSQL db = AppHelper.getDb();
        // the seeded names through acc_en / acc_ar; the Latin names stay English
        assertEquals("مدير", db.getValue("Users", "Name", "GUID = '" + ADMIN + "'", ""));
        assertEquals("Admin", db.getValue("Users", "LatinName", "GUID = '" + ADMIN + "'", ""));
        assertEquals("نقطة البيع", db.getValue("PosPatterns", "Name", "GUID = '" + PATTERN + "'", ""));
        assertEquals("الصندوق", db.getValue("Accounts", "Name", "GUID = 'E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C'", ""));
        // the app's texts through lang_en / lang_ar, the home's parts given in English too
        assertNotNull(findButton(main.getWindow().getDecorView(), "أدوات الإعدادات"));
        // The cashier totals part is also found by its Arabic caption.
        assertNotNull(findButton(main.getWindow().getDecorView(), "إجماليات الكاشير"));
    }

    @Test
    public void anOfferAppliesOnAnInvoiceOnceItsSettingIsTicked() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.account.Main.class);
        ArbDbSQL db = AppHelper.getDb();
        String offer = "66666666-0000-0000-0000-000000000001";
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, Consumer) values ('" + APPLE
                + "', 1, 'A1', 'Apple', 'Apple', 1, 1, 2.5)");
        // The offer gives apple a 0.5 discount (DiscOffer) over the full date range (IsFullDate
        // 1), and OffersFormSource ties it to the SALES pattern.
        db.execSQL("insert into OffersForm (GUID, Number, Name, Type, DiscOffer, IsFullDate, MaterialGUID) values ('" + offer
                + "', 1, 'Apple week', 1, 0.5, 1, '" + APPLE + "')");
        db.execSQL("insert into OffersFormSource (GUID, ParentGUID, PatternGUID) values ('66666666-0000-0000-0000-000000000002', '"
                + offer + "', '" + PrintingTest.SALES + "')");
        // the POS settings' box of the invoices' offers, ticked and saved
        SettingMain settings = openSettings(main);
        // The POS settings are reached from the settings screen; next takes the intent that this
        // button started.
        settings.findViewById(R.id.buttonSettingPos).performClick();
        SettingPOS pos = next(settings, SettingPOS.class);
        control(pos, "isOffersDiscountBill").performClick();
        save(pos);

        Bills bills = HomeScreen.show(HomeScreen.open(main, "Sales"));
        bills.editItemMaterial.setGUID(APPLE);
        // Once the setting is ticked, choosing apple on a sales invoice fills in the offer's 0.5
        // discount.
        waitFor(() -> bills.editItemDisc.getDouble() == 0.5);
    }

    @Test
    @Config(qualifiers = "large")
    public void theRecordArrowsShowAndBrowseOnceTicked() throws Exception {
        // a tablet: the record screens show the arrows on a large screen when the setting is on
        MainActivity main = start();
        // A second store, numbered 2, for the arrows to move to from the main store.
        AppHelper.getDb().execSQL("insert into Stores (GUID, Number, Code, Name, LatinName, IsView) values"
                + " ('77777777-0000-0000-0000-000000000001', 2, '2', 'Back store', 'Back store', 1)");
        pressAndSave(main, "showNavigation");

        CardStores card = HomeScreen.show(HomeScreen.open(main, "Store"));
        View first = card.findViewById(R.id.imageFirst);
        // The arrows appear once the setting is on and the screen qualifier is large. The first
        // arrow must also be enabled before it is pressed.
        waitFor(() -> first.isShown() && first.isEnabled());
        first.performClick();
        // First goes to Main store, then Next goes to Back store, the one inserted above.
        waitFor(() -> card.nameEdit.getStr().equals("Main store"));
        card.findViewById(R.id.imageNext).performClick();
        waitFor(() -> card.nameEdit.getStr().equals("Back store"));
    }

    @Test
    @Config(qualifiers = "ar")
    public void theSoldItemsPartReadsInArabic() throws Exception {
        // On an Arabic device the sold-items part is found by its Arabic caption and starts
        // PosItemsReport.
        Intent intent = HomeScreen.open(start(), "المواد المباعة");
        assertEquals(PosItemsReport.class.getName(), intent.getComponent().getClassName());
    }
}
