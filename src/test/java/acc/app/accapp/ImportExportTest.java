package acc.app.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.DatabaseDialogTest;
import app.core.FileUtils;
import app.core.ServerSyncTest;
import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.MssqlStandIn;

/**
 * CSV import and export of the tables, from the POS variant's home screen: the
 * materials are exported to a CSV file, the table is emptied, and the file picked for the
 * materials' import brings the same rows back (GUIDs, codes, names, prices); the list counts them
 * again. Customers imported again over themselves keep their numbers and the leading zeros of
 * their phone, mobile and tax numbers. A group imported on SQL Server from a file without its date
 * gets one.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * Fixed GUIDs, so the rows can be found again by key after they go through a CSV file and
     * back.
     */
    private static final String GROUP = "78000000-0000-0000-0000-000000000001";
    private static final String APPLE = "78000000-0000-0000-0000-000000000002";
    private static final String PEAR = "78000000-0000-0000-0000-000000000003";
    /**
     * Position of the materials row in the screen's table list. importFile also adds it to 5 to
     * get the picker's request code.
     */
    private static final int MATERIALS = 6;

    /**
     * Each list row is shown through its toString. The tests read the row count from the "(n)" at
     * the end of that text.
     */
    private static String row(ListAdapter adapter, int index) {
        return adapter.getItem(index).toString();
    }

    /** The import button of the selected table, the file picked, and the import waited for. */
    private static void importFile(ImportExport screen, int table, File csv) throws Exception {
        // Import opens a document picker for a result. The request code is 5 plus the table's
        // index, for example 5 + 6 = 11 for materials, 6 for customers and 10 for groups.
        screen.findViewById(R.id.buttonImport).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(5 + table, picker.requestCode);
        // The picker's answer carries the CSV as a file URI, which is the result the screen reads
        // its import source from.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        // The latest dialog is taken right after the result is delivered, on the expectation that
        // it is the import's wait dialog. Polling then runs until that dialog is no longer
        // showing.
        final Dialog wait = ShadowDialog.getLatestDialog();
        DatabaseDialogTest.waitFor("the import", () -> !wait.isShowing());
    }

    @Test
    public void materialsExportedEmptiedAndImportedBack() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.pos.Main.class);
        final ArbDbSQL db = AppHelper.getDb();
        db.execSQL("insert into Groups (GUID, Number, Code, Name, LatinName, IsView) values ('" + GROUP + "', 1, 'G', 'Fruit', 'Fruit', 1)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, GroupGUID, Unity, Consumer) values ('"
                + APPLE + "', 1, 'A1', 'Apple', 'Apple', 1, '" + GROUP + "', 'Piece', 2.5)");
        db.execSQL("insert into Materials (GUID, Number, Code, Name, LatinName, IsView, GroupGUID, Unity, Consumer) values ('"
                + PEAR + "', 2, 'P1', 'Pear, green', 'Pear', 1, '" + GROUP + "', 'Kg', 4)");
        // Counted after the inserts, so it also covers any materials the started app already
        // holds.
        int before = db.getCount("Materials", "");

        final ImportExport screen = HomeScreen.show(HomeScreen.open(main, "Import and export"));
        assertEquals(ImportExport.TABLES.length, screen.listView.getAdapter().getCount());
        // The row text doubles as the assertion message, so a failure shows the count the row
        // actually displayed.
        assertTrue(row(screen.listView.getAdapter(), MATERIALS), row(screen.listView.getAdapter(), MATERIALS).endsWith("(" + before + ")"));

        // exported
        CardTestSupport.pressRow(screen.listView, MATERIALS);
        screen.findViewById(R.id.buttonExport).performClick();
        // Export writes to external storage under the app directory, named after the table: here
        // "Materials.csv".
        File csv = new File(FileUtils.getExternalStorage(), AppPaths.getAppDir() + "Materials.csv");
        assertTrue(csv.getPath(), csv.exists());

        // emptied
        db.execSQL("delete from Materials");
        // The counts in the list are not refreshed by the SQL delete itself. Without the reload
        // the row would still show the old count.
        screen.reloadList();
        assertTrue(row(screen.listView.getAdapter(), MATERIALS).endsWith("(0)"));

        // imported back from the picked file
        importFile(screen, MATERIALS, csv);
        assertEquals(before, db.getCount("Materials", ""));
        assertEquals("Apple", db.getValue("Materials", "Name", "GUID = '" + APPLE + "'", ""));
        assertEquals("A1", db.getValue("Materials", "Code", "GUID = '" + APPLE + "'", ""));
        assertEquals(2.5, db.getValueDouble("Materials", "Consumer", "GUID = '" + APPLE + "'", 0), 1e-9);
        // A name holding a comma has to survive the CSV round trip as one field.
        assertEquals("Pear, green", db.getValue("Materials", "Name", "GUID = '" + PEAR + "'", ""));
        assertEquals(4, db.getValueDouble("Materials", "Consumer", "GUID = '" + PEAR + "'", 0), 1e-9);
        // Compared ignoring case, since the database may return the GUID in a different letter
        // case than it was inserted with.
        assertTrue(GROUP.equalsIgnoreCase(db.getValueGuid("Materials", "GroupGUID", "GUID = '" + PEAR + "'")));
        // The list's count is refreshed after the import. The test polls for it rather than
        // reading it once.
        DatabaseDialogTest.waitFor("the count again", () -> row(screen.listView.getAdapter(), MATERIALS).endsWith("(" + before + ")"));
    }

    @Test
    public void customersImportedAgainKeepTheirNumbersAndLeadingZeros() throws Exception {
        MainActivity main = HomeScreen.start(com.taldavik.pos.Main.class);
        ArbDbSQL db = AppHelper.getDb();
        db.execSQL("insert into Customers (GUID, Number, Code, Name, LatinName, IsView, Phone, Mobile, TaxNumber) values ('"
                + APPLE + "', 7, '7', 'Sami', 'Sami', 1, '0790000009', '0790000008', '0123')");
        int before = db.getCount("Customers", "");
        ImportExport screen = HomeScreen.show(HomeScreen.open(main, "Import and export"));
        // Row 1 of the table list is the customers table, so the import's request code is 6.
        CardTestSupport.pressRow(screen.listView, 1);
        screen.findViewById(R.id.buttonExport).performClick();
        // The exported file is imported without emptying the table first, so every row lands on an
        // existing GUID.
        importFile(screen, 1, new File(FileUtils.getExternalStorage(), AppPaths.getAppDir() + "Customers.csv"));
        assertEquals(before, db.getCount("Customers", ""));
        // The highest Number is still 7, so re-imported customers are not given new numbers.
        assertEquals(7, db.getValueMax("Customers", "Number", ""));
        assertEquals(1, db.getCount("Customers", "Number = 7 and Phone = '0790000009' and Mobile = '0790000008' and TaxNumber = '0123'"));
    }

    @Test
    public void groupImportedOnSqlServerWithoutItsDateGetsOne() throws Exception {
        MssqlStandIn mssql = new MssqlStandIn("sa", "secret");
        MainActivity main = ServerSyncTest.openSqlServer(mssql);
        try {
            File csv = new File(FileUtils.getExternalStorage(), AppPaths.getAppDir() + "Groups.csv");
            csv.getParentFile().mkdirs();
            // The file has only GUID, Code and Name. The parent directory is created first because
            // no export has run in this test.
            Files.write(csv.toPath(), ("GUID,Code,Name\n" + GROUP + ",G,Fruit\n").getBytes());
            ImportExport screen = HomeScreen.show(HomeScreen.open(main, "Import and export"));
            CardTestSupport.pressRow(screen.listView, 5);
            importFile(screen, 5, csv);
            // the columns that the file leaves empty take their defaults, the date among them
            assertEquals(0, AppHelper.getDb().getCount("Groups", "GUID = '" + GROUP + "' and ModifiedDate is null"));
            assertEquals(1, AppHelper.getDb().getCount("Groups", "GUID = '" + GROUP + "'"));
        } finally {
            main.closeDB();
            mssql.close();
        }
    }
}
