/*
 * Exercises the customer card against the "customers_card" database: adding, browsing, opening
 * from a bill's customer field and from the search dialog, renaming, deleting, and refusal by the
 * name check or by user permission. The addCustomer helper fills every field, saves, and waits
 * both for the row and for the card to clear, so callers get a card ready for its next record.
 * Results are read back from the Customers and Accounts tables, which are linked through
 * Customers.AccountGUID. The permission test inserts a UserPower row and reloads permissions
 * through PosAppHelper before it builds the card, whose add layout is then already hidden.
 */
package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.CUSTOMERS_ACCOUNT;
import static acc.app.accapp.CardTestSupport.EMPTY;
import static acc.app.accapp.CardTestSupport.confirm;
import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.settle;
import static acc.app.accapp.CardTestSupport.startedIntent;
import static acc.app.accapp.CardTestSupport.toast;
import static acc.app.accapp.CardTestSupport.value;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import acc.app.acclib.CustomersEdit;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.SearchDialog;

import android.content.Intent;
import android.view.View;

import app.core.AppHelper;
import app.core.ConfigData2;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The customer card as the program opens it: a new customer is saved with its own account
 * under the customers' account, found again by browsing and through the customer field's card link,
 * opened with the name typed in the search dialog; an empty name, a user without the add
 * permission, and a delete that asks first and takes the account with the customer.
 */
@RunWith(RobolectricTestRunner.class)
public class CardCustomersTest {
    /**
     * Opened per test by open and returned to CardTestSupport by close.
     */
    private ArbDbSQL db;

    @Before
    public void open() {
        db = CardTestSupport.openDatabase("customers_card");
    }

    @After
    public void close() {
        CardTestSupport.close(db);
    }

    /**
     * Returns the same card after its add so a test can keep browsing with it; the name is joined
     * into the SQL condition as is, so it must not contain a single quote.
     */
    private CardCustomers addCustomer(String name, String phone) throws Exception {
        final CardCustomers card = Robolectric.buildActivity(CardCustomers.class).setup().get();
        card.nameEdit.setText(name);
        card.phoneEdit.setText(phone);
        card.addressEdit.setText("Main street 5");
        // Coordinates are typed as text, and latitude is read back later as a double.
        card.latitudeField.setText("31.95");
        card.longitudeField.setText("35.91");
        card.addImage.performClick();
        // Exactly one matching row shows the save ran once.
        waitFor(() -> count(db, "Customers", "Name = '" + name + "'") == 1);
        // the card goes back to a new customer after the add
        waitFor(() -> card.nameEdit.getStr().equals(""));
        return card;
    }

    @Test
    public void newCustomerGetsItsAccountAndIsFoundAgain() throws Exception {
        final CardCustomers card = addCustomer("Ali", "0790000001");
        String guid = value(db, "Customers", "GUID", "Name = 'Ali'");
        String account = value(db, "Customers", "AccountGUID", "GUID = '" + guid + "'");
        // AccountGUID must differ from EMPTY, which shows that a linked account was created with
        // the customer.
        assertNotEquals(EMPTY, account);
        assertEquals("Ali", value(db, "Accounts", "Name", "GUID = '" + account + "'"));
        // The customer's account hangs under CUSTOMERS_ACCOUNT; the case is normalized before
        // comparing.
        assertEquals(CUSTOMERS_ACCOUNT, value(db, "Accounts", "ParentGUID", "GUID = '" + account + "'").toUpperCase());
        assertEquals("0790000001", value(db, "Customers", "Phone", "GUID = '" + guid + "'"));

        // browsing to the last customer shows the saved fields
        card.lastImage.performClick();
        waitFor(() -> card.nameEdit.getStr().equals("Ali"));
        assertEquals("0790000001", card.phoneEdit.getStr());
        assertEquals("Main street 5", card.addressEdit.getStr());
        assertEquals(31.95, card.latitudeField.getDouble(), 1e-9);
        // A customer saved from this card is not marked as a parent.
        assertFalse(card.isParentBox.isChecked());
        assertEquals(account, card.accountEdit.getGUID());

        // the customer field of a bill opens the same card on that customer
        BaseActivity bill = Robolectric.buildActivity(BaseActivity.class).setup().get();
        CustomersEdit field = new CustomersEdit(bill, null);
        field.setup(bill);
        // The field gets the phone number, not the name, and must resolve it to Ali so that
        // getGUID and getName describe that customer.
        field.setText("0790000001");
        field.openRecord(field.getGUID(), field.getName(), field.getCardClass());
        Intent intent = startedIntent(bill);
        assertEquals(CardCustomers.class.getName(), intent.getComponent().getClassName());
        final CardCustomers opened = Robolectric.buildActivity(CardCustomers.class, intent).setup().get();
        waitFor(() -> opened.nameEdit.getStr().equals("Ali"));
        assertEquals("0790000001", opened.phoneEdit.getStr());

        // a rename on the card renames the customer's account too
        opened.nameEdit.setText("Ali Hasan");
        // modifiedImage saves the open record, and the linked account's Name is expected to follow
        // the new name.
        opened.modifiedImage.performClick();
        waitFor(() -> count(db, "Customers", "Name = 'Ali Hasan'") == 1);
        assertEquals("Ali Hasan", value(db, "Accounts", "Name", "GUID = '" + account + "'"));
    }

    @Test
    public void searchDialogOpensTheCardWithTheTypedName() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // openCard with EMPTY as the GUID starts a new card whose name field holds the typed text;
        // saving that card creates the customer.
        new SearchDialog(activity).openCard(EMPTY, "Omar", CardCustomers.class);
        final CardCustomers card = Robolectric.buildActivity(CardCustomers.class, startedIntent(activity)).setup().get();
        assertEquals("Omar", card.nameEdit.getStr());
        card.addImage.performClick();
        waitFor(() -> count(db, "Customers", "Name = 'Omar'") == 1);
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        CardCustomers card = Robolectric.buildActivity(CardCustomers.class).setup().get();
        // The blank condition counts all customers, so the refused save can be checked by total.
        int before = count(db, "Customers", "");
        card.addImage.performClick();
        settle();
        assertEquals(AppHelper.getLang(R.string.meg_check_name), toast());
        assertEquals(before, count(db, "Customers", ""));
    }

    @Test
    public void deleteAsksThenTakesTheCustomerAndItsAccount() throws Exception {
        addCustomer("Sami", "0790000002");
        String guid = value(db, "Customers", "GUID", "Name = 'Sami'");
        String account = value(db, "Customers", "AccountGUID", "GUID = '" + guid + "'");
        Intent intent = new Intent().putExtra("GUID", guid);
        final CardCustomers card = Robolectric.buildActivity(CardCustomers.class, intent).setup().get();
        waitFor(() -> card.nameEdit.getStr().equals("Sami"));

        // The click only opens a confirm dialog, so the row is counted before confirm to show that
        // nothing is deleted without OK.
        card.deleteImage.performClick();
        // nothing is deleted before OK
        assertEquals(1, count(db, "Customers", "GUID = '" + guid + "'"));
        confirm();
        waitFor(() -> count(db, "Customers", "GUID = '" + guid + "'") == 0);
        // The account created for the customer is removed along with it.
        assertEquals(0, count(db, "Accounts", "GUID = '" + account + "'"));
    }

    @Test
    public void userWithoutTheAddPermissionCannotAdd() throws Exception {
        String clerk = "11111111-1111-1111-1111-111111111111";
        // The row gives the clerk 1 for view, modify, delete and browse and 0 for add under the
        // card_customers key.
        db.execSQL("insert into UserPower (GUID, Number, ParentGUID, KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID)"
                + " values ('22222222-2222-2222-2222-222222222222', 1, '" + clerk + "', 'card_customers', 1, 0, 1, 1, 1)");
        // Loading the clerk's permissions before building the card lets the card hide its add
        // layout at setup.
        PosAppHelper.loadUserPermissions(false, clerk, new ConfigData2());

        CardCustomers card = Robolectric.buildActivity(CardCustomers.class).setup().get();
        assertEquals(View.GONE, card.findViewById(R.id.layoutAdd).getVisibility());
        card.nameEdit.setText("Blocked");
        // The hidden add is clicked directly and is still refused, with the modify-permission
        // message.
        card.addImage.performClick();
        settle();
        assertEquals(0, count(db, "Customers", "Name = 'Blocked'"));
        assertEquals(AppHelper.getLang(R.string.mes_you_have_power_modify), toast());
    }
}
