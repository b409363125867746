/*
 * Saves a material on the SmartMaterials card, then imports a semicolon-separated file through
 * onActivityResult as if it had been picked. open() inserts a Drinks group under a fixed GUID, so
 * both the group picker and the file's group column resolve to it. The import runs in the
 * background, so the test waits until isImporting is false, M2 is saved and M1 is in failedList.
 */
package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.value;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import arb.mhm.arbsqlserver.ArbDbSQL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The quick material card (SmartMaterials): a material entered on the card is saved and
 * read back; a picked file of materials is saved line by line (MaterialsFillTask) with its group,
 * and a line whose code is taken is listed as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMaterialsTest {
    /**
     * This is the GUID of the Drinks group inserted in open(); the picker and the imported rows
     * are checked against it.
     */
    private static final String DRINKS = "77777777-7777-7777-7777-777777777777";
    private ArbDbSQL db;

    @Before
    public void open() {
        db = CardTestSupport.openDatabase("smart_materials");
        db.execSQL("insert into Groups (GUID, Number, Code, Name, IsView) values ('" + DRINKS + "', 1, '1', 'Drinks', 1)");
    }

    @After
    public void close() {
        CardTestSupport.close(db);
    }

    @Test
    public void materialIsSavedAndAFileIsImported() throws Exception {
        final SmartMaterials card = Robolectric.buildActivity(SmartMaterials.class).setup().get();
        card.nameEdit.setText("Milk");
        card.barcodeEdit.setText("9001");
        card.unitEdit.setText("Litre");
        card.priceEdit.setText("1.25");
        card.groupPicker.setGUID(DRINKS);
        card.addImage.performClick();
        waitFor(() -> count(db, "Materials", "Name = 'Milk'") == 1);
        // After the add the card clears for a new material, and lastImage brings Milk back with
        // its unit, price and group.
        waitFor(() -> card.nameEdit.getStr().equals(""));
        card.lastImage.performClick();
        waitFor(() -> card.nameEdit.getStr().equals("Milk"));
        assertEquals("Litre", card.unitEdit.getStr());
        assertEquals(1.25, card.priceEdit.getDouble(), 1e-9);
        assertEquals(DRINKS, card.groupPicker.getGUID());

        // The file is written to the app cache: a header line, then Tea and Coffee under group
        // Drinks, then a third line reusing the code M1.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "materials.csv");
        FileOutputStream out = new FileOutputStream(file);
        out.write(("Code;Name;Latin;Barcode;Unit;Price;Cost;Notes;Group;Part\n"
                + "M1;Tea;Tea;8001;Box;2.5;1.5;green;Drinks;\n"
                + "M2;Coffee;;8002;Bag;4;3;;Drinks;\n"
                + "M1;Same code;;8003;Bag;1;1;;;\n").getBytes("UTF-8"));
        out.close();
        // onActivityResult is called directly with REQUEST_IMPORT and a file Uri, skipping the
        // picker.
        card.onActivityResult(SmartMaterials.REQUEST_IMPORT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> !card.isImporting && count(db, "Materials", "Code = 'M2'") == 1 && card.failedList.contains("M1"));
        // Tea keeps M1 and the Drinks group, and Same code is not stored. Coffee's price of 4 is
        // saved as Consumer, and its barcode 8002 is kept.
        assertEquals(1, count(db, "Materials", "Code = 'M1'"));
        assertEquals("Tea", value(db, "Materials", "Name", "Code = 'M1'"));
        assertEquals(DRINKS, value(db, "Materials", "GroupGUID", "Code = 'M1'"));
        assertEquals("8002", value(db, "Materials", "Barcode", "Code = 'M2'"));
        assertEquals(4, Double.parseDouble(value(db, "Materials", "Consumer", "Code = 'M2'")), 1e-9);
        assertEquals(0, count(db, "Materials", "Name = 'Same code'"));
    }
}
