package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.core.GuidItem;

import arb.mhm.arbsqlserver.ArbDbSQL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The queue (RoleSystem): tapping a customer puts them in the queue once (a RoleSystem
 * row with their GUID and the time), and the rebuilt list shows the waiting customer first.
 */
@RunWith(RobolectricTestRunner.class)
public class RoleSystemTest {
    private static final String OTHER = "66666666-6666-6666-6666-666666666666";
    private ArbDbSQL db;

    @Before
    public void open() {
        db = CardTestSupport.openDatabase("role_system");
        db.execSQL("insert into Customers (GUID, Number, Code, Name, IsView) values ('" + OTHER + "', 3, '3', 'Zaid', 1)");
    }

    @After
    public void close() {
        CardTestSupport.close(db);
    }

    @Test
    public void aTappedCustomerJoinsTheQueueOnce() throws Exception {
        final RoleSystem screen = Robolectric.buildActivity(RoleSystem.class).setup().get();
        CardTestSupport.settle();
        assertEquals(screen.adapter, screen.list.getAdapter());
        GuidItem zaid = null;
        for (GuidItem item : screen.adapter.items)
            if (item != null && item.guid.equals(OTHER))
                zaid = item;
        // the seeded cash customer comes first by number while nobody waits
        assertFalse(screen.adapter.items[0].guid.equals(OTHER));

        screen.adapter.notifyItemChosen(zaid);
        waitFor(() -> count(db, "RoleSystem", "GUID = '" + OTHER + "' and State = 0") == 1);
        waitFor(() -> screen.list.getAdapter() == screen.adapter && screen.adapter.items[0].guid.equals(OTHER));
        assertFalse(screen.adapter.items[0].timeText.equals(""));

        // a second tap adds nothing
        screen.adapter.notifyItemChosen(screen.adapter.items[0]);
        CardTestSupport.settle();
        assertEquals(1, count(db, "RoleSystem", ""));
    }
}
