package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import app.core.AppHelper;
import app.core.ContactField;
import app.core.SettingValue;
import app.core.DatabaseDialogTest;
import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Delivery, on the delivery variant's home screen: the delivery orders open from their
 * part; the driver logged in on this device takes an open delivery order ("send order": the order
 * is assigned to the host of his name and the customer is texted), then marks it delivered (its
 * state becomes 2, delivered, and it leaves the list).
 */
@RunWith(RobolectricTestRunner.class)
public class MapDeliveryTest {
    private static final String CUSTOMER = "26000000-0000-0000-0000-000000000001";
    private static final String ORDER = "26000000-0000-0000-0000-000000000002";
    private static final String DRIVER = "26000000-0000-0000-0000-000000000003";
    private static final String SAMI = "26000000-0000-0000-0000-000000000004";

    @After
    public void noDriver() {
        AppHelper.hostGuid = AppHelper.EMPTY_GUID;
    }

    private static List<String> sms(MapDelivery delivery) {
        List<String> numbers = new ArrayList<String>();
        for (Intent intent; (intent = shadowOf(delivery).getNextStartedActivity()) != null; )
            if (intent.getData() != null && "sms".equals(intent.getData().getScheme()))
                numbers.add(intent.getData().getSchemeSpecificPart());
        return numbers;
    }

    @Test
    public void anOrderIsTakenByTheDriverAndDelivered() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.delivery.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        db.execSQL("insert into Customers (GUID, Number, Code, Name, LatinName, Phone, Mobile, Address, IsView) values ('"
                + CUSTOMER + "', 26, '26', 'Huda', 'Huda', '011', '0999', 'North street 4', 1)");
        db.execSQL("insert into Hosts (GUID, Number, Code, Name, LatinName, IsView) values ('" + DRIVER + "', 1, '1', 'Sami', 'Sami', 1)");
        db.execSQL("insert into Users (GUID, Number, Code, Name, LatinName, IsView, Password) values ('" + SAMI + "', 2, '2', 'Sami', 'Sami', 1, '"
                + AppHelper.encrypt("1234").trim() + "')");
        db.execSQL("insert into Pos (GUID, Number, NumberDay, CustomerGUID, TypeBill, StateBill, TotalFinal, Date, DateTime, IsRecycleBin)"
                + " values ('" + ORDER + "', 1, 7, '" + CUSTOMER + "', 3, 0, 12.5, '2024-05-01', '2024-05-01 12:30:00', 0)");
        // the driver logs in: his host is the one of his name
        HomeScreen.login(main, "Sami", "1234");
        assertEquals(DRIVER, AppHelper.hostGuid);

        final MapDelivery delivery = HomeScreen.show(HomeScreen.open(main, "Delivery"));
        DatabaseDialogTest.waitFor("the orders", () -> delivery.markerList.getAdapter() != null && delivery.markerList.getAdapter().getCount() == 1);
        assertEquals(ORDER, delivery.markers.get(0).guid);
        assertEquals("Huda", delivery.markers.get(0).name);

        // the order chosen: its contact rows below
        CardTestSupport.pressRow(delivery.markerList, 0);
        String mobile = "";
        for (SettingValue row : delivery.deliveryAdapter.items)
            if (row.value == ContactField.Mobile)
                mobile = row.label;
        assertEquals("0999", mobile);

        // "send order": taken by this device's driver, the customer is texted
        ((Button) delivery.findViewById(R.id.buttonSave)).performClick();
        DatabaseDialogTest.waitFor("the order taken", () -> DRIVER.equalsIgnoreCase(db.getValueGuid("Pos", "HostGUID", "GUID = '" + ORDER + "'")));
        final List<String> texted = new ArrayList<String>();
        DatabaseDialogTest.waitFor("the customer texted", () -> texted.addAll(sms(delivery)) || texted.size() > 0);
        assertEquals("0999", texted.get(0));
        assertEquals(0, db.getValueInt("Pos", "StateBill", "GUID = '" + ORDER + "'", -1));

        // "order delivery": state 2, off the list
        DatabaseDialogTest.waitFor("still listed", () -> delivery.selectedIndex == 0);
        ((Button) delivery.findViewById(R.id.butDelivery)).performClick();
        DatabaseDialogTest.waitFor("the order delivered", () -> db.getValueInt("Pos", "StateBill", "GUID = '" + ORDER + "'", -1) == 2);
        DatabaseDialogTest.waitFor("the list emptied", () -> delivery.markerList.getAdapter().getCount() == 0);
        assertEquals(DRIVER, db.getValueGuid("Pos", "HostGUID", "GUID = '" + ORDER + "'").toUpperCase());
    }
}
