/*
 * Checks that an ArbMenu subclass shows the rows from startMenu in an AlertDialog list titled with
 * menu, sizes each row through setSizeTextView, checks the row whose id is rowSelect, and passes
 * the clicked row's id, not its position, to clickMenu. execute runs twice so the row count shows
 * whether rows pile up.
 */
package arb.mhm.arbstandard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArbMenuTest {

    /**
     * Rows are added with ids 4, 1 and 2, so the first two rows have ids that differ from their
     * positions. clicked starts at -1, so a click that never arrives fails the check.
     */
    static class TestMenu extends ArbMenu {
        int clicked = -1;

        @Override
        public void startMenu() {
            menu = "Menu";
            addRow(4, "Copy");
            addRow(1, "Post");
            addRow(2, "Close");
        }

        @Override
        public void clickMenu(int id) {
            clicked = id;
        }

        @Override
        public void setSizeTextView(TextView text) {
            text.setTextSize(30);
        }
    }

    @Test
    public void listShowsRowsAndClickPassesRowId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestMenu menu = new TestMenu();
        menu.rowSelect = 2;
        // A second execute starts again from no rows.
        menu.execute(activity, null);
        menu.execute(activity, null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Menu", shadowOf(dialog).getTitle().toString());
        ListAdapter adapter = dialog.getListView().getAdapter();
        // Three rows and not six, so the second execute did not add to the rows of the first.
        assertEquals(3, adapter.getCount());
        String[] texts = {"Copy", "Post", "Close"};
        for (int i = 0; i < texts.length; i++) {
            TextView row = (TextView) adapter.getView(i, null, dialog.getListView());
            assertEquals(texts[i], row.getText().toString());
            // setTextSize(30) takes scaled pixels, so the row's pixel size is 30 times
            // scaledDensity, compared within 0.01.
            assertEquals(30f * row.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01f);
        }
        // rowSelect is an id: row id 2 is the third row.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());

        shadowOf(dialog).clickOnItem(0);
        // Position 0 is the Copy row, which was added with id 4, so clickMenu receives 4.
        assertEquals(4, menu.clicked);
    }
}
