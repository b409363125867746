/*
 * Tests the printer card against the "printers_card" database while a printer object listens on
 * port 9100 and AppSettings.settingIp points the search at 127.0.0.1. The search test waits until
 * the address is filled and the progress view is hidden, then saves the printer and reopens it to
 * compare the spinners and the checkbox with the stored columns. The second test sets the static
 * appType to 14 and checks that the card hides its new, add and delete layouts and saves nothing.
 */
package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.value;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.core.AppSettings;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.NetworkPrinterStandIn;

/**
 * The printer card: the search finds the printer listening on port 9100 (here the printer
 * stand-in, stubs/standin/NetworkPrinterStandIn,
 * on this machine's loopback address, named in the settings' printer address) and puts its address
 * in the card; the printer is saved and read back as PrintManager2 reads it; app type 14
 * neither adds nor deletes printers.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPrintersTest {
    private ArbDbSQL db;
    /**
     * Opened on port 9100 before each test and closed after it, so the port is free for the next
     * test.
     */
    private NetworkPrinterStandIn printer;

    @Before
    public void open() throws Exception {
        db = CardTestSupport.openDatabase("printers_card");
        printer = new NetworkPrinterStandIn(9100, null);
        // The search uses this address; close clears it so that it does not carry into other
        // tests.
        AppSettings.settingIp = "127.0.0.1";
    }

    @After
    public void close() throws Exception {
        // settingIp is static, so it is reset before the printer and the database are closed.
        AppSettings.settingIp = "";
        printer.close();
        CardTestSupport.close(db);
    }

    @Test
    public void searchFillsTheAddressAndThePrinterIsSaved() throws Exception {
        final CardPrinters card = Robolectric.buildActivity(CardPrinters.class).setup().get();
        card.nameEdit.setText("Kitchen");
        card.findViewById(R.id.imageSearchIP).performClick();
        // The progress view must show as soon as the click happens, before the search ends.
        assertEquals(View.VISIBLE, card.progressView.getVisibility());
        // Both conditions are polled together, so the wait ends only when the address is filled
        // and the progress view is gone.
        waitFor(() -> card.ipEdit.getStr().equals("127.0.0.1") && card.progressView.getVisibility() == View.GONE);
        assertTrue(card.ipEdit.isEnabled());

        // The indexes set here come back as the stored Contact and Size columns, 1 and 2.
        card.companySpinner.setIndex(1);
        card.contactSpinner.setIndex(1);
        card.sizeSpinner.setIndex(2);
        card.drawerCheck.setChecked(true);
        card.addImage.performClick();
        waitFor(() -> count(db, "Printers", "Name = 'Kitchen'") == 1);
        String guid = value(db, "Printers", "GUID", "Name = 'Kitchen'");
        assertEquals("127.0.0.1", value(db, "Printers", "Server", "GUID = '" + guid + "'"));
        assertEquals("1", value(db, "Printers", "Contact", "GUID = '" + guid + "'"));
        assertEquals("2", value(db, "Printers", "Size", "GUID = '" + guid + "'"));

        // Reopening by GUID reads the saved row back into the card's fields.
        final CardPrinters opened = Robolectric.buildActivity(CardPrinters.class, new Intent().putExtra("GUID", guid)).setup().get();
        waitFor(() -> opened.nameEdit.getStr().equals("Kitchen"));
        assertEquals("127.0.0.1", opened.ipEdit.getStr());
        assertEquals(1, opened.companySpinner.getIndex());
        assertEquals(2, opened.sizeSpinner.getIndex());
        assertTrue(opened.drawerCheck.isChecked());
    }

    @Test
    public void appType14NeitherAddsNorDeletes() throws Exception {
        // appType is static and stays set for activities built later in this test.
        PosAppHelper.appType = 14;
        CardPrinters card = Robolectric.buildActivity(CardPrinters.class).setup().get();
        assertEquals(View.GONE, card.findViewById(R.id.layoutNew).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.layoutAdd).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.layoutDelete).getVisibility());
        card.nameEdit.setText("Bar");
        // The add is clicked even though its layout is hidden, and nothing is saved.
        card.addImage.performClick();
        CardTestSupport.settle();
        assertEquals(0, count(db, "Printers", "Name = 'Bar'"));
    }
}
