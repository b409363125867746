package acc.db.arbdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.CustomersEdit;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The two rules the bill and report screens read their fields by: a lookup field turns what the
 * user typed (a code, a phone) into its row's GUID and extra columns through the database, and the
 * date field gives the date strings the SQL stores.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final String C1 = "11111111-1111-1111-1111-111111111111";
    private static final String C2 = "22222222-2222-2222-2222-222222222222";
    private static final String ACC2 = "33333333-3333-3333-3333-333333333333";

    private ArbDbSQL db;

    @After
    public void close() {
        if (db != null) db.close();
        AppHelper.mainDb = null;
    }

    @Test
    public void customersEditResolvesTypedTextToTheRow() {
        db = new ArbDbSQL(RuntimeEnvironment.getApplication(), "data", false);
        assertTrue(db.open());
        db.execSQL("create table Customers (GUID text, Number int, Code text, Name text, LatinName text, Phone text, Mobile text, DefPrice int, AccountGUID text, IsView bit)");
        db.execSQL("insert into Customers values ('" + C1 + "', 1, 'C1', 'First', 'First', '0790000001', '', 0, '" + C2 + "', 1)");
        db.execSQL("insert into Customers values ('" + C2 + "', 2, 'C2', 'Second', 'Second', '0790000002', '', 3, '" + ACC2 + "', 1)");
        AppHelper.setDatabase(db);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        CustomersEdit edit = new CustomersEdit(activity, null);
        edit.priceField = "DefPrice";
        edit.accountField = "AccountGUID";
        edit.setup(activity);
        assertTrue(edit.isEmpty());

        // A code picks the row and shows it as "code-name"; the named columns come back as holds.
        edit.setText("C2");
        assertEquals(C2, edit.getGUID());
        assertEquals("Second", edit.getName());
        assertEquals("3", edit.getHold1());
        assertEquals(ACC2, edit.getHold4());
        assertEquals("C2-Second", edit.getStr());

        // A phone number finds the customer too.
        edit.setText("0790000001");
        assertEquals(C1, edit.getGUID());
        assertFalse(edit.isEmpty());

        // Text that matches no row leaves the field empty of a row.
        edit.setText("nobody");
        assertTrue(edit.isEmpty());
    }

    @Test
    public void calendarEditGivesTheDateFormsTheSqlStores() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        CalendarEdit date = new CalendarEdit(activity, null);
        date.init(activity);

        date.setDateTime("2024-03-05 14:07:00");
        assertEquals("2024-03-05", date.getStr());
        assertEquals("2024-03-05", date.getDateNoTime());
        assertEquals("2024-03-05 00:00:00", date.getDate());
        assertEquals("2024-03-05 14:07:00", date.getDateTime());
        assertEquals("2024-03-05 23:59:59", date.getDateEnd());

        // The field's icon tapped opens the picker, a date picked; months are zero-based, as the picker
        // gives them; the time of day is kept.
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2025-01-31 14:07:00", date.getDateTime());
        // A date without a time starts the day.
        date.setDate("2024-02-10");
        assertEquals("2024-02-10 00:00:00", date.getDateTime());

        // Typed text becomes the date when the field loses focus; text that is no date is undone.
        date.setText("2023-12-01");
        date.requestFocus();
        date.clearFocus();
        assertEquals("2023-12-01 00:00:00", date.getDate());
        date.setText("12/01");
        date.requestFocus();
        date.clearFocus();
        assertEquals("2023-12-01", date.getStr());
    }
}
