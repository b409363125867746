/*
 * Drives the caption rename screen against a fresh test database and checks the Translation table
 * after each click. The first test works on SettingRename alone: an add stores a name/value pair,
 * and a second add of the same name overwrites the value. In that test, removing a row needs a
 * confirmation. The second test reaches the screen through the settings screen of a running
 * MainActivity, saves the settings, and then looks for the renamed button on the home window.
 */
package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.confirm;
import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.value;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Renamed captions: a caption and its new text are kept in Translation, a second entry of
 * the same caption changes its text, an empty caption is refused, and a row is deleted from the
 * list after OK; a caption renamed on the settings' rename screen shows renamed on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRenameTest {
    private ArbDbSQL db;

    @Before
    public void open() {
        // Each test opens its own database under this name, and close() releases it after the
        // test.
        db = CardTestSupport.openDatabase("setting_rename");
    }

    @After
    public void close() {
        CardTestSupport.close(db);
    }

    @Test
    public void captionsAreRenamedChangedAndDeleted() throws Exception {
        SettingRename screen = Robolectric.buildActivity(SettingRename.class).setup().get();
        screen.nameEdit.setText("Customer");
        screen.valueEdit.setText("Client");
        screen.findViewById(R.id.buttonAdd).performClick();
        assertEquals("Client", value(db, "Translation", "Value", "Name = 'Customer'"));
        assertEquals(1, screen.adapter.getCount());
        // A successful add empties the name field, which is why the refused add below sets only
        // the value.
        assertEquals("", screen.nameEdit.getStr());

        screen.nameEdit.setText("Customer");
        screen.valueEdit.setText("Guest");
        screen.findViewById(R.id.buttonAdd).performClick();
        // There is still one row, because the second add of Customer replaced the value instead of
        // adding a row.
        assertEquals(1, count(db, "Translation", ""));
        assertEquals("Guest", value(db, "Translation", "Value", "Name = 'Customer'"));

        // The last add left the name empty, so this add is refused and the row count does not
        // move.
        screen.valueEdit.setText("Nothing");
        screen.findViewById(R.id.buttonAdd).performClick();
        assertEquals(1, count(db, "Translation", ""));

        // The row view is built straight from the adapter, so its remove icon can be clicked
        // without laying out the list.
        View row = screen.adapter.getView(0, null, screen.listView);
        row.findViewById(R.id.imageRemove).performClick();
        // The click alone only asks the question: the row stays until confirm() answers OK, and
        // the removal is then awaited by polling.
        assertEquals(1, count(db, "Translation", ""));
        confirm();
        waitFor(() -> count(db, "Translation", "") == 0);
        assertEquals(0, screen.adapter.getCount());
    }

    @Test
    public void aRenamedCaptionShowsRenamedOnTheHomeScreen() throws Exception {
        MainActivity main = SettingMainTest.start();
        SettingMain settings = SettingMainTest.openSettings(main);
        settings.findViewById(R.id.buttonRename).performClick();
        SettingRename screen = SettingMainTest.next(settings, SettingRename.class);
        screen.nameEdit.setText("Customer");
        screen.valueEdit.setText("Client");
        screen.findViewById(R.id.buttonAdd).performClick();
        screen.findViewById(R.id.imageMenu).performClick();
        SettingMainTest.save(settings);

        // Buttons are searched by their text in the whole decor view: the new caption must be
        // shown and the old one gone.
        View home = main.getWindow().getDecorView();
        assertNotNull(SettingMainTest.findButton(home, "Client"));
        assertNull(SettingMainTest.findButton(home, "Customer"));
    }
}
