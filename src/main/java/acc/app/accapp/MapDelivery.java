/*
 * Lists the POS's open delivery orders and shows the contact rows of the chosen one. reload
 * rebuilds the shared markers list on the UI thread: loadMarkers runs one query and passes each
 * row to DeliveryRowCallback, and the resulting markers reach the list through addDeliveryMarker.
 * The markers list and selectedIndex are shared by showDetails, getSelected, performAction and the
 * three button listeners, and each of these checks the index against the list's size. Each action
 * button looks up the order's customer GUID, shows a progress dialog and hands all three to a
 * worker thread; refresh re-runs reload.
 */
package acc.app.accapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.ContactField;
import app.core.GuidItem;
import app.core.SettingValue;
import app.pos.AdapterAssigner;
import app.pos.AppContext;
import app.pos.DeliveryListAdapter;
import app.pos.DeliveryRowCallback;
import app.pos.DeliveryStateThread;
import app.pos.MapLinkClickListener;
import app.pos.PosAppHelper;
import app.pos.SaveDeliveryThread;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivery orders: every open delivery order of the POS (Pos.TypeBill 3, not yet delivered:
 * StateBill other than 2) is a marker, listed with its number, customer and state; the chosen
 * marker's contact rows (phone, mobile, address, notes: DeliveryListAdapter) are shown below it.
 * "Send order" takes an unassigned order for this device's host (SaveDeliveryThread) and "order
 * delivery" marks it delivered (DeliveryStateThread); each then texts the customer (performAction).
 * The map button opens the customer's location.
 */
public class MapDelivery extends BaseActivity {

    /** One delivery order on the map. */
    public static final class Marker {
        /**
         * loadMarkers reads it from Pos.NumberDay; it is shown first in each list row and in the
         * text message.
         */
        public int number;
        public String guid = "";
        public String name = "";
        public String phone = "";
        public String state = "";
        // The customer's latitude and longitude in millionths of a degree
        public int posX;
        public int posY;
        public String address = "";
        public String mobile = "";
        public String typeName = "";
        public String time = "";
        public String notes = "";
        public String date = "";
        public String price = "";
    }

    public ListView markerList;
    public ListView deliveryList;
    public DeliveryListAdapter deliveryAdapter;
    /**
     * Cleared and refilled on every reload in the same order as the rows of markerList, so a list
     * position is also an index into this list.
     */
    public final List<Marker> markers = new ArrayList<>();
    /**
     * -1 means nothing is chosen; readers also check the upper bound because a reload can shrink
     * the list.
     */
    public int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.map_delivery);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.delivery));
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new CloseClickListener());
            ((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
            markerList = (ListView) findViewById(R.id.listView);
            markerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position is the marker index, because reload builds the rows in
                    // marker order.
                    selectMarker(position);
                }
            });
            deliveryList = (ListView) findViewById(R.id.listDetails);
            Button buttonSend = (Button) findViewById(R.id.buttonSave);
            buttonSend.setText(getLang(R.string.send_order));
            buttonSend.setOnClickListener(new SendClickListener());
            Button buttonDelivered = (Button) findViewById(R.id.butDelivery);
            buttonDelivered.setText(getLang(R.string.order_delivery));
            buttonDelivered.setOnClickListener(new DeliveredClickListener());
            Button buttonMap = (Button) findViewById(R.id.buttonMap);
            buttonMap.setText(getLang(R.string.maps));
            buttonMap.setOnClickListener(new MapClickListener());
            // Runs last because, on the UI thread, the posted runnable runs at once and needs
            // markerList and deliveryList to be set already.
            reload();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7020", e);
        }
    }

    /**
     * Reads the open delivery orders again and redraws the markers; the chosen order stays chosen
     * while it is still open. May be called from any thread.
     */
    public void reload() {
        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread, so worker threads can call reload.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The chosen order is kept by GUID, not by index: if the order at index 2 was
                    // delivered and dropped, the order that was at 3 moves to 2 and would
                    // otherwise be chosen by mistake.
                    String chosen = selectedIndex >= 0 && selectedIndex < markers.size() ? markers.get(selectedIndex).guid : "";
                    markers.clear();
                    loadMarkers();
                    List<String> rows = new ArrayList<>();
                    // Stays -1 when the chosen order is no longer open, for example after its
                    // StateBill became 2, so the details pane empties.
                    selectedIndex = -1;
                    for (int i = 0; i < markers.size(); i++) {
                        Marker m = markers.get(i);
                        // A row reads, for example, "12 - name - state - 35.5".
                        rows.add(m.number + " - " + m.name + " - " + m.state + " - " + m.price);
                        if (m.guid.equals(chosen))
                            selectedIndex = i;
                    }
                    markerList.setAdapter(new ArrayAdapter<String>(MapDelivery.this, android.R.layout.simple_list_item_1, rows));
                    // Keeps the details pane in step with the rebuilt selection, including
                    // clearing it when nothing is chosen.
                    showDetails();
                } catch (Exception e) {
                    ArbGlobal.addError("Acc7021", e);
                }
            }
        });
    }

    /** After an order's state changed (DeliveryStateThread). */
    public void refresh() {
        reload();
    }

    /**
     * Each open delivery order goes through DeliveryRowCallback, as a chosen search row, into
     * addDeliveryMarker.
     */
    public void loadMarkers() {
        // Starts as null so that finally closes the cursor only when the query opened one.
        ArbDbCursor cursor = null;
        try {
            String name = AppHelper.getNameField();
            // The left join keeps orders without a customer; Coalesce gives them empty strings and
            // zero coordinates. Rows come oldest first by DateTime.
            String sql = " select Pos.GUID, Pos.NumberDay, Pos.Date, Pos.DateTime, Pos.StateBill, Pos.TypeBill, Pos.Notes, Pos.TotalFinal, "
                    + " Coalesce(Customers." + name + ", '') as CustomerName, Coalesce(Customers.Phone, '') as Phone, "
                    + " Coalesce(Customers.Mobile, '') as Mobile, Coalesce(Customers.Address, '') as Address, "
                    + " Coalesce(Customers.Latitude, 0) as Latitude, Coalesce(Customers.Longitude, 0) as Longitude from Pos "
                    + " left join Customers on Customers.GUID = Pos.CustomerGUID "
                    + " where Pos.TypeBill = 3 and Pos.StateBill <> 2 and Pos.IsRecycleBin = 0 "
                    + " order by Pos.DateTime ";
            cursor = AppHelper.getDatabase().rawQuery(sql);
            DeliveryRowCallback callback = new DeliveryRowCallback(this);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                GuidItem row = new GuidItem();
                row.number = cursor.getInt("NumberDay");
                row.guid = cursor.getGuid("GUID");
                row.name = cursor.getStr("CustomerName");
                row.phone = cursor.getStr("Phone");
                row.state = cursor.getInt("StateBill");
                // Degrees are scaled to millionths and rounded: 24.7136 becomes 24713600. Values
                // up to ±180 degrees, which is ±180,000,000, fit in an int.
                row.posX = Integer.toString((int) Math.round(cursor.getDouble("Latitude") * 1000000.0));
                row.posY = Integer.toString((int) Math.round(cursor.getDouble("Longitude") * 1000000.0));
                row.address = cursor.getStr("Address");
                // The Mobile number travels in the row's text field; addDeliveryMarker stores its
                // text argument as Marker.mobile.
                row.text = cursor.getStr("Mobile");
                row.deliveryIndex = Integer.toString(cursor.getInt("TypeBill"));
                row.time = PosAppHelper.extractTime(cursor.getDateTime("DateTime"));
                row.notes = cursor.getStr("Notes");
                row.date = PosAppHelper.toDateOnly(cursor.getDate("Date"));
                // Double.toString gives, for example, "35.5" for 35.5 and "12.0" for 12.
                row.price = Double.toString(cursor.getDouble("TotalFinal"));
                // Each row is handed over as soon as it is read; the cursor is closed only after
                // the loop.
                callback.onItemChosen(row);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7022", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Appends without checking for duplicates; reload clears the list first, so each query row
     * yields one marker per reload.
     */
    public void addDeliveryMarker(int number, String guid, String name, String phone, String state, int posX, int posY,
                                  String address, String text, String delAccName, String time, String notes, String date,
                                  String price) {
        Marker m = new Marker();
        m.number = number;
        m.guid = guid;
        m.name = name;
        m.phone = phone;
        m.state = state;
        m.posX = posX;
        m.posY = posY;
        m.address = address;
        m.mobile = text;
        m.typeName = delAccName;
        m.time = time;
        m.notes = notes;
        m.date = date;
        m.price = price;
        markers.add(m);
    }

    /**
     * Sets the index without a bounds check; showDetails and getSelected treat an out-of-range
     * index as no choice.
     */
    public void selectMarker(int index) {
        selectedIndex = index;
        showDetails();
    }

    /** The chosen order's rows under the markers (an empty list when none is chosen). */
    public void showDetails() {
        try {
            SettingValue[] rows;
            // With no order chosen, an empty array still replaces the old adapter so that the
            // previous order's rows disappear.
            if (selectedIndex < 0 || selectedIndex >= markers.size()) {
                rows = new SettingValue[0];
            } else {
                Marker m = markers.get(selectedIndex);
                // Seven rows in a fixed order. Each pairs a caption with a value and a
                // ContactField tag for DeliveryListAdapter; customer, type and total carry None.
                rows = new SettingValue[]{
                        row(getLang(R.string.customer), m.name, ContactField.None),
                        row(getLang(R.string.phone), m.phone, ContactField.Phone),
                        row(getLang(R.string.mobile), m.mobile, ContactField.Mobile),
                        row(getLang(R.string.address), m.address, ContactField.Address),
                        row(getLang(R.string.notes), m.notes, ContactField.Notes),
                        row(getLang(R.string.type), m.typeName, ContactField.None),
                        row(getLang(R.string.total), m.price, ContactField.None)};
            }
            deliveryAdapter = new DeliveryListAdapter(this, deliveryList, rows);
            new AdapterAssigner(this).run();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7023", e);
        }
    }

    private static SettingValue row(String key, String label, ContactField field) {
        SettingValue value = new SettingValue();
        value.key = key;
        // A null value becomes an empty string, so the adapter never receives null text.
        value.label = label == null ? "" : label;
        value.value = field;
        return value;
    }

    /**
     * Shows the not_found message and returns null when nothing is chosen; every caller must check
     * for null before using the result.
     */
    public Marker getSelected() {
        if (selectedIndex < 0 || selectedIndex >= markers.size()) {
            showMes(R.string.not_found);
            return null;
        }
        return markers.get(selectedIndex);
    }

    public String getCustomerGuid(String orderGuid) {
        try {
            // Single quotes are doubled so that a quote in the GUID cannot end the SQL literal.
            return AppHelper.getDatabase().getValueGuid("Pos", "CustomerGUID", "GUID = '" + orderGuid.replace("'", "''") + "'");
        } catch (Exception e) {
            ArbGlobal.addError("Acc7028", e);
        }
        // Reached only after a failed read, which is logged first.
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Texts the customer code (Customers.GUID) about the chosen order: mode 3 "send order" (it is
     * on its way), mode 4 "order delivery". False when the customer has no number.
     */
    public static boolean performAction(MapDelivery delivery, String code, int mode) {
        ArbDbCursor cursor = null;
        try {
            // Reads the customer by GUID with single quotes doubled; a missing customer makes
            // isAfterLast true right after moveToFirst.
            cursor = AppHelper.getDatabase().rawQuery("select Phone, Mobile from Customers where GUID = '" + code.replace("'", "''") + "'");
            cursor.moveToFirst();
            if (cursor.isAfterLast())
                return false;
            // Mobile comes first, and Phone is used only when the trimmed Mobile is empty. For
            // example, Mobile "  " and Phone "555" give "555".
            String number = cursor.getStr("Mobile").trim();
            if (number.equals(""))
                number = cursor.getStr("Phone").trim();
            if (number.equals(""))
                return false;
            // Any mode other than 3 uses the order_delivery text.
            String text = delivery.getLang(mode == 3 ? R.string.send_order : R.string.order_delivery);
            // The order's number and total are added only while a marker is chosen, for example
            // "…: 12 - 35.5".
            Marker m = delivery.selectedIndex >= 0 && delivery.selectedIndex < delivery.markers.size()
                    ? delivery.markers.get(delivery.selectedIndex) : null;
            if (m != null)
                text += ": " + m.number + " - " + m.price;
            // Opens the messaging app on an sms: URI with the body prefilled in sms_body; the
            // message is not sent automatically.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
            intent.putExtra("sms_body", text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            delivery.startActivity(intent);
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Acc7024", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    public final class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                Marker m = getSelected();
                if (m == null)
                    return;
                // The dialog is created here and handed to SaveDeliveryThread together with the
                // order GUID and the customer GUID.
                ProgressDialog progress = ProgressDialog.show(MapDelivery.this, "", getLang(R.string.save_please_wait), true);
                new SaveDeliveryThread(MapDelivery.this, m.guid, getCustomerGuid(m.guid), progress).start();
            } catch (Exception e) {
                ArbGlobal.addError("Acc7025", e);
            }
        }
    }

    public final class DeliveredClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                Marker m = getSelected();
                if (m == null)
                    return;
                ProgressDialog progress = ProgressDialog.show(MapDelivery.this, "", getLang(R.string.save_please_wait), true);
                // Same sequence as the send button, but handed to DeliveryStateThread.
                new DeliveryStateThread(MapDelivery.this, m.guid, getCustomerGuid(m.guid), progress).start();
            } catch (Exception e) {
                ArbGlobal.addError("Acc7026", e);
            }
        }
    }

    /** The customer's location, or the address when the customer has no coordinates. */
    public final class MapClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                Marker m = getSelected();
                if (m == null)
                    return;
                // A (0, 0) pair counts as no location, which is also what Coalesce gives customers
                // without coordinates. MapLinkClickListener then receives empty coordinates and
                // the address.
                boolean located = m.posX != 0 || m.posY != 0;
                // Millionths are turned back into degrees: 24713600 becomes "24.7136".
                new MapLinkClickListener(located ? Double.toString(m.posX / 1000000.0) : "",
                        located ? Double.toString(m.posY / 1000000.0) : "", m.address, MapDelivery.this).onClick(view);
            } catch (Exception e) {
                ArbGlobal.addError("Acc7027", e);
            }
        }
    }
}
