/*
 * Exercises the group, tax, employee, attendance and store cards, built with Robolectric over a
 * per-test database. Saves and deletes finish after the click, so the tables are polled with
 * waitFor. Each test fills the card's edits, clicks its add, browse or delete images, and reads
 * columns back through value and count. One test instead opens the app against an MssqlStandIn
 * server and closes that server between the delete question and its answer, to reach the failure
 * message. The trial test switches the static trial flag, which close() resets.
 */
package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.confirm;
import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.settle;
import static acc.app.accapp.CardTestSupport.startedIntent;
import static acc.app.accapp.CardTestSupport.toast;
import static acc.app.accapp.CardTestSupport.value;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import acc.app.acclib.GroupsEdit;
import acc.db.arbdatabase.BaseActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import app.core.AppHelper;
import app.core.ServerSyncTest;
import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MssqlStandIn;

/**
 * The simple cards on GeneralCardEditor: groups (order, POS flag, opened from the group
 * field), taxes (the rate as the extra field), employees and their attendance records (opened by
 * GUID as the report row opens them, repeated names allowed); browsing between records, a group
 * in use that is not deleted, a delete after OK (and its failure told when the SQL Server is gone),
 * and the trial that blocks the add.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleCardsTest {
    private ArbDbSQL db;

    @Before
    public void open() {
        db = CardTestSupport.openDatabase("data");
    }

    @After
    public void close() {
        // isTrialMode is static, and clearing it here keeps the trial test from affecting the
        // others.
        AppHelper.isTrialMode = false;
        CardTestSupport.close(db);
    }

    @Test
    public void groupsAreSavedBrowsedAndOpenedFromTheGroupField() throws Exception {
        final CardGroups card = Robolectric.buildActivity(CardGroups.class).setup().get();
        card.nameEdit.setText("Drinks");
        card.orderEdit.setText("2");
        card.addImage.performClick();
        waitFor(() -> count(db, "Groups", "Name = 'Drinks'") == 1);
        // the card goes back to a new group after the add
        waitFor(() -> card.nameEdit.getStr().equals(""));
        card.nameEdit.setText("Sweets");
        card.addImage.performClick();
        waitFor(() -> count(db, "Groups", "Name = 'Sweets'") == 1);
        waitFor(() -> card.nameEdit.getStr().equals(""));
        // A new group gets the POS flag 1, and Ord takes the text of orderEdit.
        String drinks = value(db, "Groups", "GUID", "Name = 'Drinks'");
        assertEquals("1", value(db, "Groups", "IsViewPos", "GUID = '" + drinks + "'"));
        assertEquals("2", value(db, "Groups", "Ord", "GUID = '" + drinks + "'"));

        // last, then prior: back to the first group
        card.lastImage.performClick();
        waitFor(() -> card.nameEdit.getStr().equals("Sweets"));
        card.priorImage.performClick();
        waitFor(() -> card.nameEdit.getStr().equals("Drinks"));
        assertEquals("2", card.orderEdit.getStr());

        // the grid lists the groups by name; picking a row opens that group
        card.gridImage.performClick();
        assertEquals(2, card.listView.getAdapter().getCount());
        // pressRow(1) opens the second row, Sweets, and its GUID becomes the card's recordGuid.
        CardTestSupport.pressRow(card.listView, 1);
        waitFor(() -> card.nameEdit.getStr().equals("Sweets"));
        assertEquals(value(db, "Groups", "GUID", "Name = 'Sweets'"), card.recordGuid);

        // the group field of the POS opens the group's card
        BaseActivity pos = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The GroupsEdit is hosted on a bare BaseActivity. Once its text names a group, openRecord
        // starts that group's card class with the group's GUID as the extra.
        GroupsEdit field = new GroupsEdit(pos, null);
        field.setup(pos, true);
        field.setText("Drinks");
        field.openRecord(field.getGUID(), field.getName(), field.getCardClass());
        // The intent read back must name CardGroups and carry the Drinks GUID, the same extra used
        // to open the card below.
        Intent intent = startedIntent(pos);
        assertEquals(CardGroups.class.getName(), intent.getComponent().getClassName());
        assertEquals(drinks, intent.getStringExtra("GUID"));

        // a group with materials stays; an unused one goes after OK
        db.execSQL("insert into Materials (GUID, Number, Code, Name, GroupGUID) values ('55555555-5555-5555-5555-555555555555', 1, '1', 'Tea', '" + drinks + "')");
        // The captured intent is replayed, so this card opens Drinks by its GUID.
        final CardGroups opened = Robolectric.buildActivity(CardGroups.class, intent).setup().get();
        waitFor(() -> opened.nameEdit.getStr().equals("Drinks"));
        opened.deleteImage.performClick();
        settle();
        // The refusal shows as a toast with no question asked, and the group row is still there.
        assertEquals(AppHelper.getLang(R.string.meg_card_can_not_delete_used), toast());
        assertEquals(1, count(db, "Groups", "GUID = '" + drinks + "'"));
        card.lastImage.performClick();
        waitFor(() -> card.nameEdit.getStr().equals("Sweets"));
        // Sweets has no materials, so its delete asks first and goes through after confirm().
        card.deleteImage.performClick();
        confirm();
        waitFor(() -> count(db, "Groups", "Name = 'Sweets'") == 0);
    }

    @Test
    public void groupDeletedWhenTheServerIsGoneSaysItFailed() throws Exception {
        MssqlStandIn mssql = new MssqlStandIn("sa", "secret");
        // openSqlServer opens the app on the MssqlStandIn server; the try/finally closes both even
        // when a wait times out.
        MainActivity main = ServerSyncTest.openSqlServer(mssql);
        try {
            AppHelper.getDb().execSQL("insert into Groups (GUID, Number, Code, Name) values ('55555555-5555-5555-5555-555555555556', 9, '9', 'Old')");
            Intent intent = new Intent(main, CardGroups.class).putExtra("GUID", "55555555-5555-5555-5555-555555555556");
            final CardGroups card = Robolectric.buildActivity(CardGroups.class, intent).setup().get();
            waitFor(() -> card.nameEdit.getStr().equals("Old"));
            card.deleteImage.performClick();
            settle();
            // The question dialog is kept so the wait below can tell a newer dialog from it.
            final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            // The server is closed after the question shows and before OK, so the delete itself
            // fails.
            mssql.close();
            confirm();
            String failed = AppHelper.getString(R.string.meg_error_delete);
            // The wait passes once a dialog other than the question is the latest and its message
            // starts with the meg_error_delete text.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(failed));
        } finally {
            main.closeDB();
            mssql.close();
        }
    }

    @Test
    public void taxRateIsTheExtraField() throws Exception {
        final CardTaxes card = Robolectric.buildActivity(CardTaxes.class).setup().get();
        // layoutField is visible on the tax card, and its fieldEdit holds the rate, which is saved
        // to the Price column.
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutField).getVisibility());
        card.nameEdit.setText("VAT");
        card.fieldEdit.setText("16");
        card.addImage.performClick();
        waitFor(() -> count(db, "Taxes", "Name = 'VAT'") == 1);
        waitFor(() -> card.nameEdit.getStr().equals(""));
        assertEquals(16, Double.parseDouble(value(db, "Taxes", "Price", "Name = 'VAT'")), 1e-9);
        card.lastImage.performClick();
        waitFor(() -> card.nameEdit.getStr().equals("VAT"));
        assertEquals(16, Double.parseDouble(card.fieldEdit.getStr()), 1e-9);

        // an empty name is refused with the card's message
        card.newImage.performClick();
        settle();
        card.addImage.performClick();
        settle();
        assertEquals(AppHelper.getLang(R.string.meg_check_name), toast());
        assertEquals(1, count(db, "Taxes", ""));
    }

    @Test
    public void attendanceRecordsOfAnEmployee() throws Exception {
        final CardEmployees employees = Robolectric.buildActivity(CardEmployees.class).setup().get();
        employees.nameEdit.setText("Rami");
        employees.addImage.performClick();
        waitFor(() -> count(db, "Employees", "Name = 'Rami'") == 1);
        final String rami = value(db, "Employees", "GUID", "Name = 'Rami'");

        // two records with the same name: attendance names repeat
        for (String time : new String[]{"2024-05-02 08:01:00", "2024-05-02 16:30:00"}) {
            // A fresh card is built for each record. Both records carry the same name and employee
            // and differ only by time, and each is awaited by its DateTime before the next is
            // made.
            final CardPermanences card = Robolectric.buildActivity(CardPermanences.class).setup().get();
            card.nameEdit.setText("Rami");
            card.employeeEdit.setGUID(rami);
            card.dateEdit.setDateTime(time);
            card.addImage.performClick();
            waitFor(() -> count(db, "Permanences", "DateTime = '" + time + "'") == 1);
        }
        assertEquals(2, count(db, "Permanences", "EmployeeGUID = '" + rami + "'"));
        String late = value(db, "Permanences", "GUID", "DateTime = '2024-05-02 16:30:00'");
        // The Date column is filled from the picked date-time; only its first 10 characters are
        // compared, so any time part stored with it is ignored.
        assertEquals("2024-05-02", value(db, "Permanences", "Date", "GUID = '" + late + "'").substring(0, 10));

        // opened by GUID, as the report row opens it
        final CardPermanences opened = Robolectric.buildActivity(CardPermanences.class, new Intent().putExtra("GUID", late)).setup().get();
        waitFor(() -> opened.dateEdit.getDateTime().equals("2024-05-02 16:30:00"));
        assertEquals(rami, opened.employeeEdit.getGUID());

        // an employee with attendance records is not deleted
        final CardEmployees employee = Robolectric.buildActivity(CardEmployees.class, new Intent().putExtra("GUID", rami)).setup().get();
        waitFor(() -> employee.nameEdit.getStr().equals("Rami"));
        // Rami has attendance records, so the delete is clicked without confirming and the
        // employee row is still there after settle.
        employee.deleteImage.performClick();
        settle();
        assertEquals(1, count(db, "Employees", "GUID = '" + rami + "'"));
    }

    @Test
    public void trialBlocksTheAdd() throws Exception {
        // In trial mode the store card hides layoutAdd, and clicking addImage anyway saves no
        // store.
        CardTestSupport.trial();
        CardStores card = Robolectric.buildActivity(CardStores.class).setup().get();
        assertEquals(View.GONE, card.findViewById(R.id.layoutAdd).getVisibility());
        card.nameEdit.setText("Second store");
        card.addImage.performClick();
        settle();
        assertEquals(0, count(db, "Stores", "Name = 'Second store'"));
    }
}
