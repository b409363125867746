package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.confirm;
import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.value;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.core.AccessLevel;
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
 * The user card: a user is saved with the encrypted password the login compares and with
 * the permissions toggled on the card; logged in, that user is blocked where the card said so
 * (the customer card hides and refuses its add); the user card reads them back, and the delete
 * takes the permission rows with the user.
 */
@RunWith(RobolectricTestRunner.class)
public class CardUsersTest {
    private ArbDbSQL db;

    @Before
    public void open() {
        db = CardTestSupport.openDatabase("users_card");
    }

    @After
    public void close() {
        CardTestSupport.close(db);
    }

    /** The row of key in the permission list, clicked in the column layoutId. */
    private static void toggle(CardUsers card, String key, int layoutId) {
        int position = -1;
        for (int i = 0; i < card.keys.length; i++)
            if (card.keys[i].equals(key))
                position = i;
        assertTrue(position >= 0);
        ListView list = (ListView) card.findViewById(R.id.listPowers);
        View row = card.powersAdapter.getView(position, null, list);
        row.findViewById(layoutId).performClick();
    }

    @Test
    public void userPermissionsAreSavedAndApplied() throws Exception {
        final CardUsers card = Robolectric.buildActivity(CardUsers.class).setup().get();
        card.nameEdit.setText("clerk");
        card.passwordEdit.setText("1234");
        // every permission starts on; the customer card's add is turned off
        assertEquals(1, card.powersAdapter.items[1].addPower);
        toggle(card, "card_customers", R.id.layoutAdd);
        card.addImage.performClick();
        waitFor(() -> count(db, "Users", "Name = 'clerk'") == 1);
        String clerk = value(db, "Users", "GUID", "Name = 'clerk'");
        assertEquals(AppHelper.encrypt("1234").trim(), value(db, "Users", "Password", "GUID = '" + clerk + "'"));
        assertEquals(card.keys.length, count(db, "UserPower", "ParentGUID = '" + clerk + "'"));
        assertEquals("0", value(db, "UserPower", "AddID", "ParentGUID = '" + clerk + "' and KeyName = 'card_customers'"));

        // the user logs in: the customer card hides and refuses its add
        ConfigData2 config = new ConfigData2();
        config.userName = "clerk";
        PosAppHelper.loadUserPermissions(false, clerk, config);
        assertEquals(AccessLevel.Block, PosAppHelper.getPermission("AddID", "card_customers"));
        assertEquals(AccessLevel.Allow, PosAppHelper.getPermission("AddID", "card_materials"));
        CardCustomers customers = Robolectric.buildActivity(CardCustomers.class).setup().get();
        assertEquals(View.GONE, customers.findViewById(R.id.layoutAdd).getVisibility());
        customers.nameEdit.setText("Not allowed");
        customers.addImage.performClick();
        CardTestSupport.settle();
        assertEquals(0, count(db, "Customers", "Name = 'Not allowed'"));
        PosAppHelper.loadUserPermissions(true, AppHelper.userGuid, new ConfigData2());

        // the card reads the user back with the permission as saved
        final CardUsers opened = Robolectric.buildActivity(CardUsers.class, new Intent().putExtra("GUID", clerk)).setup().get();
        waitFor(() -> opened.nameEdit.getStr().equals("clerk"));
        assertEquals("1234", opened.passwordEdit.getStr());
        int customersRow = java.util.Arrays.asList(opened.keys).indexOf("card_customers");
        assertEquals(0, opened.powersAdapter.items[customersRow].addPower);
        assertEquals(1, opened.powersAdapter.items[customersRow].viewPower);

        // the delete asks, then takes the user's permission rows too
        opened.deleteImage.performClick();
        confirm();
        waitFor(() -> count(db, "Users", "GUID = '" + clerk + "'") == 0);
        assertEquals(0, count(db, "UserPower", "ParentGUID = '" + clerk + "'"));
    }
}
