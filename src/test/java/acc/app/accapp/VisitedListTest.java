/*
 * Checks the customer-visit flow of the distribution variant end to end. It seeds one customer row
 * and feeds the location service a network fix, which must happen before the visit is added so the
 * save can pick up the position. The test then adds the visit through the add dialog and checks
 * the stored coordinates, notes and user in VisitsList. It then checks today's list, double-taps
 * the row and saves the customer's information. Every database check reads the same shared
 * ArbDbSQL instance, and the slower steps wait on a condition instead of asserting at once.
 */
package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import acc.app.acclib.CustomersEdit;

import app.core.AppHelper;
import app.core.DatabaseDialogTest;
import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Customer visits, on the distribution variant's home screen: the visited list opens from
 * its part; a visit of a customer is added with notes and gets the device's position (the
 * location service's fix); it is listed for today; tapped twice it opens the customer's
 * information, whose save completes the visit with new notes.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitedListTest {
    /**
     * The seeded customer's GUID; it inserts the row and later finds the visit through its
     * CustomerGUID.
     */
    private static final String CUSTOMER = "55000000-0000-0000-0000-000000000001";
    /**
     * The account that the seeded customer row points to through its AccountGUID.
     */
    private static final String CUSTOMERS_ACCOUNT = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";

    @Test
    public void aVisitIsSavedWithThePositionAndCompleted() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.distribution.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        db.execSQL("insert into Customers (GUID, Number, Code, Name, LatinName, AccountGUID, Phone, Address, IsView) values ('"
                + CUSTOMER + "', 55, '55', 'Rami', 'Rami', '" + CUSTOMERS_ACCOUNT + "', '0555', 'Market 1', 1)");
        // the device knows where it is
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting the permission first lets the app read the position the shadow manager reports.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocations = shadowOf(locations);
        shadowLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider is enabled just above, so this fix comes from that same provider.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(24.7136);
        here.setLongitude(46.6753);
        // The fix gets the current time, so it counts as a recent position.
        here.setTime(System.currentTimeMillis());
        shadowLocations.simulateLocation(here);

        final VisitedList list = HomeScreen.show(HomeScreen.open(main, "Visited list"));
        // No visit is seeded, so the list must open empty.
        assertEquals(0, list.adapter.getCount());

        // a visit: the customer and the notes
        list.findViewById(R.id.buttonAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((CustomersEdit) add.findViewById(R.id.editCustomer)).setGUID(CUSTOMER);
        ((EditText) add.findViewById(R.id.editNotes)).setText("Asked for prices");
        add.findViewById(R.id.buttonOK).performClick();
        assertFalse(add.isShowing());
        // A visit saved without the fix would keep a zero latitude, so the condition waits for a
        // row that has the position.
        DatabaseDialogTest.waitFor("the visit saved with the position", () ->
                db.getCount("VisitsList", "CustomerGUID = '" + CUSTOMER + "' and Latitude <> 0") == 1);
        String visit = db.getValueGuid("VisitsList", "GUID", "CustomerGUID = '" + CUSTOMER + "'");
        // The tolerance of 1e-9 allows for rounding of the stored double, so 24.7136 still
        // matches.
        assertEquals(24.7136, db.getValueDouble("VisitsList", "Latitude", "GUID = '" + visit + "'", 0), 1e-9);
        assertEquals(46.6753, db.getValueDouble("VisitsList", "Longitude", "GUID = '" + visit + "'", 0), 1e-9);
        assertEquals("Asked for prices", db.getValue("VisitsList", "Notes", "GUID = '" + visit + "'", ""));
        // GUIDs are compared without regard to case, because the stored value and the static one
        // may differ only in letter case.
        assertTrue(AppHelper.userGuid.equalsIgnoreCase(db.getValueGuid("VisitsList", "UserGUID", "GUID = '" + visit + "'")));

        // today's list
        DatabaseDialogTest.waitFor("the visit listed", () -> list.adapter.getCount() == 1);
        // The only visit for today sits at index 0 and must be the one just saved.
        assertTrue(visit.equalsIgnoreCase(list.adapter.visits[0].guid));
        assertEquals("Asked for prices", list.adapter.visits[0].notes);

        // tapped twice: the customer's information; its save completes the visit
        list.listView.performItemClick(null, 0, 0);
        // The second tap on the same row opens the customer's information.
        list.listView.performItemClick(null, 0, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        // The check that info is not the add dialog shows that a new dialog opened.
        assertTrue(info.isShowing() && info != add);
        ((EditText) info.findViewById(R.id.editNotes)).setText("Order next week");
        info.findViewById(R.id.buttonOK).performClick();
        // The update lands after the click, so the test waits for the new notes.
        DatabaseDialogTest.waitFor("the visit completed", () ->
                "Order next week".equals(db.getValue("VisitsList", "Notes", "GUID = '" + visit + "'", "")));
        assertTrue(db.getValueBool("VisitsList", "IsConform", "GUID = '" + visit + "'", false));
        // The adapter's row shows the completion too, not only the database row.
        assertTrue(list.adapter.visits[0].isConfirmed);
    }
}
