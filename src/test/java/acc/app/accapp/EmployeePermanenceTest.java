package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.DatabaseDialogTest;
import app.core.SettingsStore;
import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Attendance, on the human resources variant with its HR parts turned on in the
 * settings: the attendance list opens from its part; the clock's CSV (employee code, time) is
 * picked and imported, each check-in once (a second import adds nothing, unknown codes are
 * skipped); the list shows them by time, and a second tap on a row opens its card.
 */
@RunWith(RobolectricTestRunner.class)
public class EmployeePermanenceTest {
    private static final String AHMAD = "54000000-0000-0000-0000-000000000001";
    private static final String LAYLA = "54000000-0000-0000-0000-000000000002";

    @After
    public void hideHr() {
        SettingsStore.isPartHR = false;
    }

    /** The file picked for the import; returns once the import's wait dialog has closed. */
    private static void pick(EmployeePermanence screen, File csv) throws Exception {
        screen.findViewById(R.id.buttonImport).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        final Dialog wait = ShadowDialog.getLatestDialog();
        DatabaseDialogTest.waitFor("the import", () -> !wait.isShowing());
    }

    /** The message listing the codes of no employee, shown after an import. */
    private static String notFound() throws Exception {
        DatabaseDialogTest.waitFor("the codes not found", () -> ShadowDialog.getLatestDialog().findViewById(R.id.textMessage) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString();
    }

    @Test
    public void theClocksCsvIsImportedOnceAndListed() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.humanresources.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        db.execSQL("insert into Employees (GUID, Number, Code, Name, LatinName, IsView) values ('" + AHMAD + "', 1, '101', 'Ahmad', 'Ahmad', 1)");
        db.execSQL("insert into Employees (GUID, Number, Code, Name, LatinName, IsView) values ('" + LAYLA + "', 2, '102', 'Layla', 'Layla', 1)");
        // the settings: the employees and attendance parts
        SettingMainTest.pressAndSave(main, "isPartHR");
        HomeScreen.part(main, "Employees");

        final EmployeePermanence screen = HomeScreen.show(HomeScreen.open(main, "Attendance"));
        assertEquals(0, screen.adapter.getCount());

        String today = AppHelper.getDateNow().substring(0, 10);
        File csv = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clock.csv");
        try (FileWriter out = new FileWriter(csv)) {
            out.write("Code,DateTime\n");
            out.write("102," + today + " 08:05:00\n");
            out.write("101," + today + " 08:00:00\n");
            out.write("999," + today + " 09:00:00\n");
            out.write("101," + today + " 16:00:00\n");
        }
        pick(screen, csv);
        assertTrue(notFound().contains("999"));
        DatabaseDialogTest.waitFor("the check-ins listed", () -> screen.adapter.getCount() == 3);
        assertEquals(3, db.getCount("Permanences", ""));
        assertEquals(2, db.getCount("Permanences", "EmployeeGUID = '" + AHMAD + "'"));
        assertEquals("Ahmad", screen.adapter.rows[0].name);
        assertEquals("08:00", screen.adapter.rows[0].time.substring(0, 5));
        assertEquals("Layla", screen.adapter.rows[1].name);
        assertEquals("16:00", screen.adapter.rows[2].time.substring(0, 5));

        // the same file again: nothing new
        ShadowDialog.getLatestDialog().dismiss();
        pick(screen, csv);
        assertTrue(notFound().contains("999"));
        assertEquals(3, db.getCount("Permanences", ""));
        assertEquals(3, screen.adapter.getCount());

        // a row tapped twice: its card
        screen.listView.performItemClick(null, 1, 1);
        screen.listView.performItemClick(null, 1, 1);
        Intent card = shadowOf(screen).getNextStartedActivity();
        assertEquals(CardPermanences.class.getName(), card.getComponent().getClassName());
        assertTrue(screen.adapter.rows[1].guid.equalsIgnoreCase(card.getStringExtra("GUID")));
    }
}
