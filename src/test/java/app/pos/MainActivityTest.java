/*
 * Drives the pos start-up under Robolectric as a user would. start() prepares a new process,
 * builds the Main activity and hands it to StartApp.run. The tests find home-screen parts by their
 * button text and click them. They check the intents those clicks start and answer dialogs taken
 * from the shadow dialog records. waitFor alternates main-looper idling with short sleeps, so
 * results from worker threads (logins, database writes, dialogs) can arrive. Outcomes are read
 * straight from static state such as AppHelper.userGuid and the SettingsStore fields.
 */
package app.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import acc.app.accapp.CardCustomers;
import acc.app.accapp.PosSales;
import acc.app.accapp.PosTouchBase;
import acc.app.accapp.TestActivity;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.ArbDbProcessorActivity;

import app.core.AppHelper;
import app.core.DatabaseDialogTest;
import app.core.SettingsStore;

import com.Q_Link.smartpos.R;
import com.taldavik.StartApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the pos variant (com.taldavik.pos.Main) on a new database, its home screen and
 * parts, the login of a second user, logout, the about and style rows of the menus and the SQL
 * console, driven the way a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The GUID expected for the Admin user of a new database. It is compared with
     * AppHelper.userGuid and used in the Fav row query.
     */
    static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    /**
     * The GUID of the second user the tests insert. It is also the ParentGUID of that user's
     * UserPower row.
     */
    static final String SAMI = "55555555-0000-0000-0000-000000000001";

    static void idle() {
        // Runs the tasks queued on the main looper, so clicks, posted callbacks and dialogs take
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the worker threads run, until done holds (10 s at most). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // 200 rounds of 50 ms give the 10-second limit. Each round idles before calling done, so
        // callbacks posted by worker threads are delivered before the condition is judged.
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.call())
                return;
            // The sleep gives background threads time to progress between idles.
            Thread.sleep(50);
        }
        // Fails the test instead of letting it hang when the condition never holds.
        throw new AssertionError("timed out");
    }

    static MainActivity start() throws Exception {
        DatabaseDialogTest.newProcess();
        Activity activity = Robolectric.buildActivity(com.taldavik.pos.Main.class).setup().get();
        // StartApp.run gets the activity after setup. The cast below throws ClassCastException
        // unless Main is a MainActivity.
        StartApp.run(activity);
        return (MainActivity) activity;
    }

    /**
     * Returns the text of every ArbDbButton under layoutParts, depth first. An empty list means
     * the home screen shows no parts, as after logout.
     */
    static List<String> parts(MainActivity main) {
        List<String> texts = new ArrayList<String>();
        collect(main.layoutParts, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A button's text is recorded, then any ViewGroup's children are visited, so buttons
        // nested at any depth are found.
        if (view instanceof ArbDbButton)
            texts.add(((ArbDbButton) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Returns the first button, depth first, whose text equals the given text exactly, or null. A
     * missing part therefore shows up as a NullPointerException at the caller's click.
     */
    static ArbDbButton part(View view, String text) {
        if (view instanceof ArbDbButton && ((ArbDbButton) view).getText().toString().equals(text))
            return (ArbDbButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ArbDbButton found = part(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static Dialog login() {
        // The login is recognised by its password field. Null is returned when the newest dialog
        // is missing, hidden or another kind, which is how the tests check that no login shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.editPassword) != null ? dialog : null;
    }

    @Test
    public void posStartsOnNewDatabaseAsAdminAndItsPartsOpenTheirScreens() throws Exception {
        final MainActivity main = start();
        assertEquals(11, PosAppHelper.appType);
        // a one-user database logs in as Admin without the login dialog; the app is unlicensed
        assertEquals(ADMIN, AppHelper.userGuid);
        assertNull(login());
        assertTrue(PosAppHelper.isLicenseExpired());
        assertTrue(main.getTitle().toString().contains("Admin"));
        List<String> parts = parts(main);
        assertTrue(parts.toString(), parts.contains("POS"));
        assertTrue(parts.toString(), parts.contains("Customer"));
        assertTrue(parts.toString(), parts.contains("Settings tools"));
        // pos has no bills or bond patterns on its home screen
        assertFalse(parts.toString(), parts.contains("Sales"));

        // the POS pattern (Type 1 keypad, otherwise touch) opens with its GUID
        part(main.layoutParts, "POS").performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        String screen = intent.getComponent().getClassName();
        assertTrue(screen, screen.equals(PosSales.class.getName()) || screen.equals(PosTouchBase.class.getName()));
        // The started screen must receive the GUID of the PosPatterns row with IsView = 1 as
        // PatternsGUID.
        assertEquals(AppHelper.getDb().getValueGuid("PosPatterns", "GUID", "IsView = 1"), intent.getStringExtra("PatternsGUID"));

        part(main.layoutParts, "Customer").performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CardCustomers.class.getName(), intent.getComponent().getClassName());
        // the sold items report (its preview: PartsPreview)
        part(main.layoutParts, "Sold items").performClick();
        assertEquals(acc.app.accapp.PosItemsReport.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a long press makes a part a favourite; the favourites icon lists it and opens it
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        part(main.layoutParts, "Customer").performLongClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.mes_want_add_favorites), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming stores exactly one Fav row with ButGUID card_customers for Admin. The wait
        // covers the write finishing after the click.
        waitFor(() -> AppHelper.getDb().getCount("Fav", "ButGUID = 'card_customers' and UserGUID = '" + ADMIN + "'") == 1);
        main.findViewById(R.id.imageFav).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog favourites = ShadowAlertDialog.getLatestAlertDialog();
        // The new favourite is expected at position 1 of the favourites list, and clicking that
        // position starts the customers card.
        assertEquals("Customer", favourites.getListView().getAdapter().getItem(1));
        shadowOf(favourites).clickOnItem(1);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CardCustomers.class.getName(), intent.getComponent().getClassName());

        // an unlicensed user gets no SQL console from a screen's title (BaseActivity gates it)
        CardCustomers card = Robolectric.buildActivity(CardCustomers.class, intent).setup().get();
        idle();
        // Drains the intents the card started while setting up. After that, the null check below
        // concerns only the title's long press.
        while (shadowOf(card).getNextStartedActivity() != null) {
            // the permission requests of the card
        }
        card.findViewById(R.id.textTitle).performLongClick();
        idle();
        // No started activity means the console was withheld from this user.
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void secondUserLogsInWithItsPasswordAndLogoutReturnsToTheLogin() throws Exception {
        final MainActivity main = start();
        // The password column gets the trimmed output of AppHelper.encrypt for "1234". Typing 1234
        // later logs Sami in, while "12" is refused.
        AppHelper.getDb().execSQL("insert into Users (GUID, Number, Code, Name, LatinName, IsView, Password) values ('" + SAMI
                + "', 2, '2', 'Sami', 'Sami', 1, '" + AppHelper.encrypt("1234").trim() + "')");
        // Sami may not view the customers card
        AppHelper.getDb().execSQL("insert into UserPower (GUID, ParentGUID, KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID)"
                + " values ('55555555-0000-0000-0000-000000000002', '" + SAMI + "', 'card_customers', 0, 0, 0, 0, 0)");

        // the main menu's logout: the home screen empties and the login shows
        DatabaseDialogTest.menu(main, R.string.logout);
        waitFor(() -> login() != null);
        // After logout the current user is AppHelper.EMPTY_GUID and the home screen's parts are
        // removed.
        assertEquals(AppHelper.EMPTY_GUID, AppHelper.userGuid);
        assertTrue(parts(main).isEmpty());
        final Dialog dialog = login();
        final EditText user = dialog.findViewById(R.id.editUsername);
        final EditText password = dialog.findViewById(R.id.editPassword);
        // The username field comes prefilled with Admin, the user who just logged out.
        assertEquals("Admin", user.getText().toString());

        // a long press on Cancel opens the SQL console: the main activity does not gate it
        dialog.findViewById(R.id.buttonCancel).performLongClick();
        idle();
        // Unlike the customers card earlier, the login's Cancel long press does start the console
        // activity.
        Intent console = shadowOf(main).getNextStartedActivity();
        assertNotNull(console);
        assertEquals(ArbDbProcessorActivity.class.getName(), console.getComponent().getClassName());
        // its load test opens the test screen, whose button runs the reads and lists their messages
        ArbDbProcessorActivity processor = Robolectric.buildActivity(ArbDbProcessorActivity.class, console).setup().get();
        processor.findViewById(R.id.buttonTest).performClick();
        // The test screen is built from the intent the processor started when its test button was
        // pressed.
        final TestActivity test = Robolectric.buildActivity(TestActivity.class, shadowOf(processor).getNextStartedActivity()).setup().get();
        test.findViewById(R.id.buttonLoad).performClick();
        // The load runs off the main thread and reports progress in messageText. The test waits
        // for the END marker, then checks for an intermediate 01 message.
        waitFor(() -> test.messageText.getText().toString().contains("loadSelect:END"));
        assertTrue(test.messageText.getText().toString().contains("loadSelect:01"));
        // its SQL tab runs a query and a statement typed in it
        ArbDbProcessorActivity sql = Robolectric.buildActivity(ArbDbProcessorActivity.class, console).setup().get();
        ((TabHost) sql.findViewById(R.id.tab_host)).getTabWidget().getChildTabViewAt(1).performClick();
        // Tab 1 of the tab host is the SQL tab. The query is expected to put its single value, the
        // name, into messageText.
        sql.sqlEditText.setText("select Name from Users where Number = 2");
        sql.findViewById(R.id.buttonSelectSQL).performClick();
        assertEquals("Sami", sql.messageText.getText().toString());
        sql.sqlEditText.setText("update Users set LatinName = 'Sami S' where Number = 2");
        // A statement reports success with the processor's own getLang text, and the change is
        // visible through AppHelper.getDb.
        sql.findViewById(R.id.buttonExecuteSQL).performClick();
        assertEquals(sql.getLang(R.string.successfully), sql.messageText.getText().toString());
        assertEquals("Sami S", AppHelper.getDb().getValue("Users", "LatinName", "Number = 2", ""));
        // Screenshots of the SQL tab and then of tab 0 are saved under the given names.
        StartApp.screenshot("sql_console", sql.getWindow().getDecorView());
        ((TabHost) sql.findViewById(R.id.tab_host)).getTabWidget().getChildTabViewAt(0).performClick();
        StartApp.screenshot("sql_console_main", sql.getWindow().getDecorView());
        sql.findViewById(R.id.buttonCancel).performClick();

        // a wrong password is refused: the field is cleared with the code's message
        user.setText("Sami");
        password.setText("12");
        // A wrong password leaves userGuid empty and the dialog open. The code clears the password
        // field and shows meg_check_Password as a toast.
        dialog.findViewById(R.id.buttonOK).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && password.getText().length() == 0);
        assertEquals(main.getString(R.string.meg_check_Password), ShadowToast.getTextOfLatestToast());
        assertEquals(AppHelper.EMPTY_GUID, AppHelper.userGuid);
        assertTrue(dialog.isShowing());
        assertTrue(parts(main).isEmpty());
        // Back after the refusal leaves the login there to try again
        dialog.onBackPressed();
        // The dialog stays open after Back, so the user can try again.
        idle();
        assertTrue(dialog.isShowing());

        // the right one logs in: the dialog closes and Sami's home screen shows, without the card he may not view
        password.setText("1234");
        dialog.findViewById(R.id.buttonOK).performClick();
        // Both conditions are awaited, because the dialog closes and the home screen is rebuilt as
        // separate steps.
        waitFor(() -> !dialog.isShowing() && !parts(main).isEmpty());
        assertEquals(SAMI, AppHelper.userGuid);
        assertTrue(main.getTitle().toString().contains("Sami"));
        List<String> parts = parts(main);
        assertTrue(parts.toString(), parts.contains("POS"));
        // The UserPower row with ViewID 0 for card_customers hides the Customer part from Sami.
        assertFalse(parts.toString(), parts.contains("Customer"));
        // The successful login records the typed name as lastLoginUser.
        assertEquals("Sami", SettingsStore.lastLoginUser);
    }

    @Test
    public void searchWindowPartListsTheMaterialsMatchingWhatIsTyped() throws Exception {
        final MainActivity main = start();
        // One material visible in pos (IsViewPos = 1) named Green tea.
        AppHelper.getDb().execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, IsViewPos, Qty) values"
                + " ('55555555-0000-0000-0000-000000000003', 1, 'T1', 'Green tea', 'Green tea', 1, 1, 4)");
        part(main.layoutParts, main.getString(R.string.search_window)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(acc.app.accapp.PosSearch.class.getName(), intent.getComponent().getClassName());
        final acc.app.accapp.PosSearch search = Robolectric.buildActivity(acc.app.accapp.PosSearch.class, intent).setup().get();
        // Typing starts only once the search field has focus, which happens after the screen
        // finishes setting up.
        waitFor(() -> search.searchEdit.hasFocus());
        search.searchEdit.setText("tea");
        // The result count is read right after setText, so the filtering must happen on the text
        // change itself. "tea" matches inside "Green tea", so a match is not limited to the start
        // of the name.
        assertEquals(1, search.resultList.getAdapter().getCount());
        search.searchEdit.setText("coffee");
        assertEquals(0, search.resultList.getAdapter().getCount());
    }

    @Test
    public void unlicensedLoginKeepsThePasswordRecoveryQrHidden() throws Exception {
        final MainActivity main = start();
        AppHelper.getDb().execSQL("insert into Users (GUID, Number, Code, Name, LatinName, IsView, Password) values ('" + SAMI
                + "', 2, '2', 'Sami', 'Sami', 1, '" + AppHelper.encrypt("1234").trim() + "')");
        // the main menu's logout: the login of a two-user database; the QR is offered to a licensed copy only
        DatabaseDialogTest.menu(main, R.string.logout);
        waitFor(() -> login() != null);
        assertTrue(PosAppHelper.isLicenseExpired());
        // With the license expired and two users, the password recovery layout is GONE.
        assertEquals(View.GONE, login().findViewById(R.id.layoutPasswordRecovery).getVisibility());
    }

    @Test
    public void aboutRowShowsTheVersionAndWhatsNewAndStyleRowsRestyleTheHome() throws Exception {
        final MainActivity main = start();

        // the main menu's about: the about box with the version; what's new opens the message of this version
        DatabaseDialogTest.menu(main, R.string.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The expected version comes from the package manager. It must be non-empty for the label
        // and the what's-new check to mean anything.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertFalse(version.isEmpty());
        // The version row reads as the arb_version label, a colon and a space, then the version
        // name.
        assertEquals(main.getString(R.string.arb_version) + ": " + version, ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        about.findViewById(R.id.textWhatNew).performClick();
        idle();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew != about && whatsNew.isShowing());
        assertTrue(((TextView) whatsNew.findViewById(R.id.textMessage)).getText().toString().contains(version));
        whatsNew.findViewById(R.id.butOk).performClick();
        assertFalse(whatsNew.isShowing());
        about.findViewById(R.id.buttonClose).performClick();
        assertFalse(about.isShowing());

        // a long press on the menu icon, the style row 3 (green): kept for the user and given to the home screen's buttons
        main.findViewById(R.id.imageMenu).performLongClick();
        // Choosing row 3 sets SettingsStore.styleIndex and saves the same index under styleIndex.
        // A new StyleMenu starts with it selected.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(3, SettingsStore.styleIndex);
        assertEquals(3, SettingsStore.getInt("styleIndex", 1));
        assertEquals(3, new StyleMenu().rowSelect);
        Button pos = part(main.layoutParts, "POS");
        // Drawables are compared by constant state, because each getDrawable call returns a
        // separate instance.
        assertSame(main.getDrawable(R.drawable.arb_db_button_green).getConstantState(), pos.getBackground().getConstantState());
        main.findViewById(R.id.imageMenu).performLongClick();
        // Choosing row 1 restyles the same button object that was found earlier, so the home
        // screen is restyled in place.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertSame(main.getDrawable(R.drawable.arb_db_button_blue).getConstantState(), pos.getBackground().getConstantState());
    }

    @Test
    public void theSalesChartDrawsTheSalesPerDateWithTheCashBalance() throws Exception {
        final MainActivity main = start();
        // Four Pos rows: 10 and 5 on 2024-05-01 (15 in all), and 7 on 2024-05-02. A 100 on
        // 2024-05-02 is marked IsRecycleBin = 1, and the asserted 7 shows it is left out.
        String[] sales = {"'2024-05-01', 10, 0", "'2024-05-01', 5, 0", "'2024-05-02', 7, 0", "'2024-05-02', 100, 1"};
        // The GUIDs differ only in their last character, which is the index i, so this pattern
        // holds only while there are at most ten rows.
        for (int i = 0; i < sales.length; i++)
            AppHelper.getDb().execSQL("insert into Pos (GUID, Date, TotalNet, IsRecycleBin) values ('61000000-0000-0000-0000-00000000000" + i
                    + "', " + sales[i] + ")");

        part(main.layoutParts, "Sales chart").performClick();
        final ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final TextView total = chart.findViewById(R.id.textTotal);
        waitFor(() -> chart.imageChart.getDrawable() != null && total.getText().length() > 0);
        // Two entries, one per date, in date order. amount0 holds the summed TotalNet for that
        // date.
        assertEquals(2, chart.renderer.count);
        assertEquals("2024-05-01", chart.renderer.entries[0].date);
        assertEquals(15, chart.renderer.entries[0].amount0, 1e-9);
        assertEquals(7, chart.renderer.entries[1].amount0, 1e-9);
        // The total line is the cash label followed by getBalanceBox formatted with the app's
        // amount settings.
        assertEquals(main.getLang(R.string.cash) + ": " + PosAppHelper.formatAmountWithSettings(main.getBalanceBox(), true),
                total.getText().toString());
    }
}
