/*
 * Tests the material card against the "materials_card" database: units with factors, barcodes and
 * prices, the bill-side UnitsAdapter and MaterialsEdit reading them, kit lines edited through the
 * assembled adapter's dialog, and refused saves and deletes. addMaterial saves a one-unit material
 * and returns its GUID, which the tests use to set up parts and kits. A kit line is entered in the
 * dialog reached as assembledAdapter.editDialog: the test types into its fields and presses its OK
 * button, and the line is stored in AssembleMaterial keyed by ParentGUID and MaterialGUID. One
 * test changes the static AppSettings.defaultLevelQ2 and sets it back to 3 in a finally block.
 */
package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.confirm;
import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.settle;
import static acc.app.accapp.CardTestSupport.startedIntent;
import static acc.app.accapp.CardTestSupport.toast;
import static acc.app.accapp.CardTestSupport.value;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import acc.app.acclib.MaterialsEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;

import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import app.core.AppHelper;
import app.core.AppSettings;
import app.pos.UnitsAdapter;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The material card: a material with two units, their barcodes and prices is saved and
 * found again through the material field's card link; a kit takes an assembled line through its
 * dialog; a unit without factor and an empty name are refused; the delete asks, keeps a material
 * that a kit uses and takes the kit with its lines.
 */
@RunWith(RobolectricTestRunner.class)
public class CardMaterialsTest {
    private ArbDbSQL db;

    @Before
    public void open() {
        db = CardTestSupport.openDatabase("materials_card");
    }

    @After
    public void close() {
        CardTestSupport.close(db);
    }

    /**
     * Fills only slot 0 of the unit arrays and saves; the GUID is then looked up by name, so names
     * must be unique and contain no quote.
     */
    private String addMaterial(String name, String barcode, String price) throws Exception {
        CardMaterials card = Robolectric.buildActivity(CardMaterials.class).setup().get();
        card.nameEdit.setText(name);
        // Slot 0 is the base unit and is saved without a factor, while a later slot without one is
        // refused in the last test.
        card.unitEdits[0].setText("Piece");
        card.barcodeEdits[0].setText(barcode);
        card.priceEdits[0].setText(price);
        card.addImage.performClick();
        waitFor(() -> count(db, "Materials", "Name = '" + name + "'") == 1);
        return value(db, "Materials", "GUID", "Name = '" + name + "'");
    }

    @Test
    public void materialWithUnitsIsSavedAndOpenedFromItsField() throws Exception {
        final CardMaterials card = Robolectric.buildActivity(CardMaterials.class).setup().get();
        card.nameEdit.setText("Water");
        card.unitEdits[0].setText("Bottle");
        card.barcodeEdits[0].setText("6250001");
        card.priceEdits[0].setText("0.5");
        card.unitEdits[1].setText("Box");
        // Box is the second unit at 12 base units, and Unit2Fact stores that factor.
        card.factorEdits[1].setText("12");
        card.barcodeEdits[1].setText("6250012");
        card.priceEdits[1].setText("5.5");
        card.costEdit.setText("0.3");
        card.addImage.performClick();
        waitFor(() -> count(db, "Materials", "Name = 'Water'") == 1);
        String guid = value(db, "Materials", "GUID", "Name = 'Water'");
        // The factor may come back as 12.0, so ".0" is stripped before comparing.
        assertEquals("12", value(db, "Materials", "Unit2Fact", "GUID = '" + guid + "'").replace(".0", ""));

        // the units as the bills read them
        BaseActivity bill = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Reads the units as a bill would, with "Consumer" and EMPTY passed as given.
        UnitsAdapter units = new UnitsAdapter(bill, guid, "Consumer", CardTestSupport.EMPTY);
        assertEquals(2, units.count);
        assertEquals("Box", units.units[1].label);
        // For unit 1 the asserts expect getUnitPrice to give the factor 12, offset the price 5.5
        // and unit the barcode.
        assertEquals(12, units.getUnitPrice(1), 1e-9);
        assertEquals(5.5, units.units[1].offset, 1e-9);
        assertEquals("6250012", units.units[1].unit);

        // a barcode in the material field of a bill picks it; its caption opens the card
        MaterialsEdit field = new MaterialsEdit(bill, null);
        field.setup(bill);
        // The Box barcode, not the name, is typed, and the field must resolve it to Water so that
        // openRecord starts Water's card.
        field.setText("6250012");
        field.openRecord(field.getGUID(), field.getName(), field.getCardClass());
        Intent intent = startedIntent(bill);
        final CardMaterials opened = Robolectric.buildActivity(CardMaterials.class, intent).setup().get();
        waitFor(() -> opened.nameEdit.getStr().equals("Water"));
        // The reopened card restores both unit slots, the factor, the base barcode, the Box price
        // and the cost.
        assertEquals("Box", opened.unitEdits[1].getStr());
        assertEquals(12, opened.factorEdits[1].getDouble(), 1e-9);
        assertEquals("6250001", opened.barcodeEdits[0].getStr());
        assertEquals(5.5, opened.priceEdits[1].getDouble(), 1e-9);
        assertEquals(0.3, opened.costEdit.getDouble(), 1e-9);
    }

    /**
     * Native graphics and a fixed 360x640dp xxhdpi screen are set for the screenshot and screen
     * check this test takes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void kitTakesAnAssembledLine() throws Exception {
        // Cup becomes the part and Gift box the kit; both are plain one-unit materials.
        String part = addMaterial("Cup", "7001", "1");
        String kit = addMaterial("Gift box", "7002", "10");

        // a new material has no lines yet: it is saved first
        CardMaterials fresh = Robolectric.buildActivity(CardMaterials.class).setup().get();
        // On an unsaved card, the add-line button only shows the save-first message.
        fresh.findViewById(R.id.imageAddAssembled).performClick();
        settle();
        assertEquals(AppHelper.getLang(R.string.mes_please_click_save_manually), toast());

        final CardMaterials card = Robolectric.buildActivity(CardMaterials.class, new Intent().putExtra("GUID", kit)).setup().get();
        waitFor(() -> card.nameEdit.getStr().equals("Gift box"));
        // the line's dialog: the cup typed (Enter picks it), quantity 2, OK
        card.findViewById(R.id.imageAddAssembled).performClick();
        // The dialog is read from the adapter right after the click, without settle in between.
        android.app.Dialog line = card.assembledAdapter.editDialog;
        ((ArbDBEditText) line.findViewById(R.id.editMaterials)).setText("Cup\n");
        // settle lets the pick of Cup finish before the quantity is typed.
        settle();
        ((ArbDBEditText) line.findViewById(R.id.editQty)).setText("2");
        line.findViewById(R.id.buttonOK).performClick();
        settle();
        // One row must link the kit to the part with Qty 2.
        assertEquals(1, count(db, "AssembleMaterial", "ParentGUID = '" + kit + "' and MaterialGUID = '" + part + "' and Qty = 2"));
        // opened again, the kit keeps its line of 2
        final CardMaterials reopened = Robolectric.buildActivity(CardMaterials.class, new Intent().putExtra("GUID", kit)).setup().get();
        waitFor(() -> reopened.nameEdit.getStr().equals("Gift box"));
        assertEquals(1, reopened.assembledAdapter.getCount());
        // items[0].quantity holds the line's 2 after a fresh load.
        assertEquals(2, reopened.assembledAdapter.items[0].quantity, 1e-9);
        // the card scrolled down to its kit: the line shows the cup and its 2
        View kitLines = reopened.findViewById(R.id.layoutAssembled);
        // A screenshot is saved before scrolling; the ScrollView, taken to be two parents above
        // layoutAssembled, is then scrolled to that layout's top before checkScreen.
        com.taldavik.StartApp.screenshot("card_materials_kit", reopened.getWindow().getDecorView());
        ((ScrollView) kitLines.getParent().getParent()).scrollTo(0, kitLines.getTop());
        PosSalesTest.checkScreen("card_materials_kit", reopened);

        // the cup is on a kit: it stays; the kit goes after OK, with its line
        final CardMaterials cupCard = Robolectric.buildActivity(CardMaterials.class, new Intent().putExtra("GUID", part)).setup().get();
        waitFor(() -> cupCard.nameEdit.getStr().equals("Cup"));
        // The cup is part of a kit, so its delete gives a refusal toast instead of a dialog.
        cupCard.deleteImage.performClick();
        settle();
        assertEquals(AppHelper.getLang(R.string.meg_card_can_not_delete_used), toast());
        assertEquals(1, count(db, "Materials", "GUID = '" + part + "'"));

        // card still holds the kit opened earlier; its delete asks, and confirm answers OK.
        card.deleteImage.performClick();
        confirm();
        waitFor(() -> count(db, "Materials", "GUID = '" + kit + "'") == 0);
        // The kit's lines are removed with it.
        assertEquals(0, count(db, "AssembleMaterial", "ParentGUID = '" + kit + "'"));
    }

    /**
     * Stores a kit line in the cup's second unit and checks that confirming the dialog unchanged
     * and saving keeps it in base units.
     */
    @Test
    public void kitLineInBoxesKeepsItsCupsWhenItsDialogIsConfirmedUnchanged() throws Exception {
        // cups come singly and in boxes of 12
        CardMaterials cup = Robolectric.buildActivity(CardMaterials.class).setup().get();
        cup.nameEdit.setText("Cup");
        cup.unitEdits[0].setText("Piece");
        cup.unitEdits[1].setText("Box");
        cup.factorEdits[1].setText("12");
        // The cup has no barcode or price, only its two units.
        cup.addImage.performClick();
        waitFor(() -> count(db, "Materials", "Name = 'Cup'") == 1);
        String kit = addMaterial("Gift box", "7002", "10");

        // the kit takes 2 boxes of cups: 24 cups stored, in boxes
        final CardMaterials card = Robolectric.buildActivity(CardMaterials.class, new Intent().putExtra("GUID", kit)).setup().get();
        waitFor(() -> card.nameEdit.getStr().equals("Gift box"));
        card.findViewById(R.id.imageAddAssembled).performClick();
        android.app.Dialog line = card.assembledAdapter.editDialog;
        ((ArbDBEditText) line.findViewById(R.id.editMaterials)).setText("Cup\n");
        settle();
        ((android.widget.Spinner) line.findViewById(R.id.spinnerUnity)).setSelection(1);
        // Index 1 selects Box, and settle lets the selection apply before the quantity is typed.
        settle();
        ((ArbDBEditText) line.findViewById(R.id.editQty)).setText("2");
        line.findViewById(R.id.buttonOK).performClick();
        settle();
        // 2 boxes × factor 12 = 24 stored in Qty, with Unity 1 naming the box unit, so Qty holds
        // base units.
        assertEquals(1, count(db, "AssembleMaterial", "ParentGUID = '" + kit + "' and Qty = 24 and Unity = 1"));

        // with one unit per line, the line's dialog shows 2; OK unchanged and the card saved keep 24 in boxes
        AppSettings.defaultLevelQ2 = 1;
        try {
            final CardMaterials again = Robolectric.buildActivity(CardMaterials.class, new Intent().putExtra("GUID", kit)).setup().get();
            waitFor(() -> again.nameEdit.getStr().equals("Gift box"));
            CardTestSupport.pressRow(again.assembledList, 0);
            // After the second press of row 0, the line's dialog is available as editDialog.
            CardTestSupport.pressRow(again.assembledList, 0);
            line = again.assembledAdapter.editDialog;
            // The dialog shows the stored 24 in boxes: 24 / 12 = 2.
            assertEquals("2", ((ArbDBEditText) line.findViewById(R.id.editQty)).getStr());
            line.findViewById(R.id.buttonOK).performClick();
            settle();
            // Saving the card after the unchanged OK must not rewrite the line in another unit.
            again.modifiedImage.performClick();
            settle();
        } finally {
            AppSettings.defaultLevelQ2 = 3;
        }
        // Still 24 in unit 1 after the round trip: 2 boxes × 12.
        assertEquals("24", value(db, "AssembleMaterial", "Qty", "ParentGUID = '" + kit + "'").replace(".0", ""));
        assertEquals("1", value(db, "AssembleMaterial", "Unity", "ParentGUID = '" + kit + "'"));
    }

    @Test
    public void unitWithoutFactorAndEmptyNameAreRefused() throws Exception {
        // Two refusals on one card: first no name, then a third unit slot filled without a factor.
        CardMaterials card = Robolectric.buildActivity(CardMaterials.class).setup().get();
        card.addImage.performClick();
        settle();
        assertEquals(AppHelper.getLang(R.string.meg_check_name), toast());

        card.nameEdit.setText("Juice");
        // Slot 2 gets a unit name but no factor, so the save is refused with the unit error.
        card.unitEdits[2].setText("Pack");
        card.addImage.performClick();
        settle();
        assertEquals(AppHelper.getLang(R.string.mes_there_error_unit), toast());
        assertEquals(0, count(db, "Materials", "Name = 'Juice'"));
        // The add layout stays visible, so the card is still on a new record after the refusal.
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutAdd).getVisibility());
    }
}
