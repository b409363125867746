/*
 * Edits a Materials row: group, five units with factors, barcodes and prices, cost, POS
 * visibility, kit flag, and the kit's lines. The five-slot arrays map unit index i to column names
 * through suffix. onPrepare, readExtraColumns and bindColumns all walk the same index ranges, so
 * the column order registered in onPrepare is also the bind order. Kit lines live in
 * AssembleMaterial under the material's GUID. reloadAssembled rebuilds their list each time a
 * record is cleared or read, and lines can be added only once the material is saved. Deleting
 * removes the kit lines before the material row.
 */
package acc.app.accapp;

import acc.app.acclib.GroupsEdit;
import acc.db.arbdatabase.ArbDBEditText;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.GeneralCardEditor;
import app.pos.AssembledMaterialsAdapter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * Material card: group, up to five units (the first is the base unit; the others have their
 * factor in base units), each with its barcode and sale price (Consumer..Consumer5), the cost
 * (Last), the picture and colour of its POS button, and for a kit the assembled items
 * (AssembleMaterial lines, AssembledMaterialsAdapter).
 */
public class CardMaterials extends GeneralCardEditor {
    public GroupsEdit groupsEdit;
    /**
     * Index 0 is the base unit (Unity, Barcode, Consumer); index n is Unit{n+1}. factorEdits[0]
     * stays null: the base unit's factor is 1.
     */
    public ArbDBEditText[] unitEdits = new ArbDBEditText[5];
    public ArbDBEditText[] factorEdits = new ArbDBEditText[5];
    /**
     * barcodeEdits[i] and priceEdits[i] follow the same index as unitEdits; e.g. index 2 maps to
     * Barcode3 and Consumer3.
     */
    public ArbDBEditText[] barcodeEdits = new ArbDBEditText[5];
    public ArbDBEditText[] priceEdits = new ArbDBEditText[5];
    public ArbDBEditText costEdit;
    public CheckBox viewPosCheck;
    public CheckBox assembleCheck;
    public ListView assembledList;
    /**
     * A new adapter replaces this one on every reloadAssembled call, bound to the recordGuid
     * current at that moment.
     */
    public AssembledMaterialsAdapter assembledAdapter;

    /**
     * Column suffix of unit index i: "" for the base unit, then 2 to 5.
     */
    public static String suffix(int i) {
        // Example: 0 gives "", 1 gives "2", 4 gives "5".
        return i == 0 ? "" : Integer.toString(i + 1);
    }

    @Override
    public void onPrepare() {
        tableName = "Materials";
        title = getLang(R.string.material);
        hasOrder = true;
        hasColor = true;
        hasImage = true;
        addExtraField("GroupGUID", 0);
        // The base unit's column is Unity, not Unit, so it is added outside the loop.
        addExtraField("Unity", 0);
        for (int i = 1; i < 5; i++)
            addExtraField("Unit" + suffix(i), 0);
        // Factors exist only for units 2 to 5 (Unit2Fact..Unit5Fact), matching factorEdits[0]
        // being null.
        for (int i = 1; i < 5; i++)
            addExtraField("Unit" + suffix(i) + "Fact", 0);
        for (int i = 0; i < 5; i++)
            addExtraField("Barcode" + suffix(i), 0);
        for (int i = 0; i < 5; i++)
            addExtraField("Consumer" + suffix(i), 0);
        addExtraField("Last", 0);
        addExtraField("IsViewPos", 0);
        // In all, 23 extra columns: group, 5 units, 4 factors, 5 barcodes, 5 prices, Last,
        // IsViewPos and IsAssemble. bindColumns binds the same 23 in the same order.
        addExtraField("IsAssemble", 0);
        // A material on bill, POS or kit lines cannot be deleted.
        referencedItems = new SearchItem[3];
        setItemWithGuid(0, "BillItems", "MaterialGUID");
        setItemWithGuid(1, "PosItems", "MaterialGUID");
        setItemWithGuid(2, "AssembleMaterial", "MaterialGUID");
        applyAccessRights("card_materials", false, false);
    }

    @Override
    public void initViews() {
        try {
            setContentView(R.layout.card_materials);
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Crd301", e);
        }
    }

    @Override
    public void startSetting() {
        try {
            groupsEdit = (GroupsEdit) findViewById(R.id.editGroups);
            groupsEdit.labelView = (TextView) findViewById(R.id.textGroups);
            groupsEdit.labelView.setText(getLang(R.string.group));
            groupsEdit.setup(this);
            int[] units = {R.id.editUnity, R.id.editUnit2, R.id.editUnit3, R.id.editUnit4, R.id.editUnit5};
            // Slot 0 holds 0 only to keep the indexes aligned; the loop never looks it up, because
            // the base unit has no factor field.
            int[] factors = {0, R.id.editUnit2Fact, R.id.editUnit3Fact, R.id.editUnit4Fact, R.id.editUnit5Fact};
            int[] barcodes = {R.id.editBarcode, R.id.editBarcode2, R.id.editBarcode3, R.id.editBarcode4, R.id.editBarcode5};
            int[] prices = {R.id.editPrice, R.id.editPrice2, R.id.editPrice3, R.id.editPrice4, R.id.editPrice5};
            for (int i = 0; i < 5; i++) {
                unitEdits[i] = (ArbDBEditText) findViewById(units[i]);
                if (i > 0)
                    factorEdits[i] = (ArbDBEditText) findViewById(factors[i]);
                barcodeEdits[i] = (ArbDBEditText) findViewById(barcodes[i]);
                priceEdits[i] = (ArbDBEditText) findViewById(prices[i]);
            }
            costEdit = (ArbDBEditText) findViewById(R.id.editCost);
            viewPosCheck = (CheckBox) findViewById(R.id.checkIsViewPos);
            viewPosCheck.setText(getLang("Show in POS"));
            assembleCheck = (CheckBox) findViewById(R.id.checkIsAssemble);
            assembleCheck.setText(getLang("Assembled material"));
            assembledList = (ListView) findViewById(R.id.listAssembled);
            findViewById(R.id.imageAddAssembled).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addAssembledItem();
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Crd302", e);
        }
        super.startSetting();
    }

    /**
     * Kit lines hang on a saved material, so a new one is saved first.
     */
    public final void addAssembledItem() {
        try {
            if (recordGuid.equals(AppHelper.EMPTY_GUID)) {
                showMes(R.string.mes_please_click_save_manually);
                return;
            }
            // Opens the adapter's edit dialog for a new kit line of this material.
            assembledAdapter.showEditDialog(true);
        } catch (Exception e) {
            ArbGlobal.addError("Crd303", e);
        }
    }

    /**
     * The kit lines of the material on screen (none for a new one).
     */
    public final void reloadAssembled() {
        try {
            assembledAdapter = new AssembledMaterialsAdapter(this, assembledList, recordGuid);
            assembledList.setAdapter(assembledAdapter);
        } catch (Exception e) {
            ArbGlobal.addError("Crd304", e);
        }
    }

    @Override
    public void clearFields(boolean focus) {
        super.clearFields(focus);
        try {
            // Every cleared card starts in this group, so a new material always has a group.
            groupsEdit.setGUID("46C9551D-1285-4359-95E8-11FBDAF8068A"); // the seeded group (assets/tables/Groups.csv) the prints join on
            for (int i = 0; i < 5; i++) {
                unitEdits[i].setText("");
                if (i > 0)
                    factorEdits[i].setText("");
                barcodeEdits[i].setText("");
                priceEdits[i].setText("");
            }
            costEdit.setText("");
            viewPosCheck.setChecked(true);
            assembleCheck.setChecked(false);
            // Reloading here drops the previous material's kit lines from the list.
            reloadAssembled();
        } catch (Exception e) {
            ArbGlobal.addError("Crd305", e);
        }
    }

    @Override
    public void readExtraColumns(ArbDbCursor cursor) {
        try {
            groupsEdit.setGUID(cursor.getGuid("GroupGUID"));
            for (int i = 0; i < 5; i++) {
                // Index 0 reads Unity; the others read Unit2..Unit5.
                unitEdits[i].setText(cursor.getStr(i == 0 ? "Unity" : "Unit" + suffix(i)));
                if (i > 0) {
                    double factor = cursor.getDouble("Unit" + suffix(i) + "Fact");
                    // A factor of 0 means the unit is unused, so it is shown blank rather than as
                    // 0.
                    if (factor == 0)
                        factorEdits[i].setText("");
                    else
                        factorEdits[i].setQty(factor);
                }
                barcodeEdits[i].setText(cursor.getStr("Barcode" + suffix(i)));
                priceEdits[i].setPrice(cursor.getDouble("Consumer" + suffix(i)));
            }
            costEdit.setPrice(cursor.getDouble("Last"));
            viewPosCheck.setChecked(cursor.getBool("IsViewPos"));
            assembleCheck.setChecked(cursor.getBool("IsAssemble"));
            reloadAssembled();
        } catch (Exception e) {
            ArbGlobal.addError("Crd306", e);
        }
    }

    /**
     * A named unit needs a factor in base units.
     */
    @Override
    public boolean checkCanModify() {
        try {
            for (int i = 1; i < 5; i++) {
                // Example: Unit3 named "Box" with its factor blank or 0 shows the message, moves
                // focus to that factor and blocks the save. A blank unit passes whatever its
                // factor is.
                if (!unitEdits[i].getStr().trim().equals("") && factorEdits[i].getDouble() <= 0) {
                    showMes(R.string.mes_there_error_unit);
                    factorEdits[i].requestFocus();
                    return false;
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Crd307", e);
            // Any error during the check also blocks the save.
            return false;
        }
        return super.checkCanModify();
    }

    public final int bindColumns(ArbDbStatement statement, int index) {
        statement.bindGuid(++index, groupsEdit.getGUID());
        for (int i = 0; i < 5; i++)
            statement.bindStr(++index, unitEdits[i].getStr().trim());
        // Factors start at index 1, so the base unit binds no factor.
        for (int i = 1; i < 5; i++)
            statement.bindDouble(++index, factorEdits[i].getDouble());
        for (int i = 0; i < 5; i++)
            statement.bindStr(++index, barcodeEdits[i].getStr().trim());
        for (int i = 0; i < 5; i++)
            statement.bindDouble(++index, priceEdits[i].getDouble());
        statement.bindDouble(++index, costEdit.getDouble());
        statement.bindBool(++index, viewPosCheck.isChecked());
        statement.bindBool(++index, assembleCheck.isChecked());
        return index;
    }

    @Override
    public void bindExtraValues(ArbDbStatement statement, int indexStart) {
        bindColumns(statement, indexStart);
    }

    @Override
    public int bindUpdateExtra(ArbDbStatement statement, int index) {
        return bindColumns(statement, index);
    }

    /**
     * The material's own kit lines go with it.
     */
    @Override
    public void deleteRecord() throws SQLException {
        // The kit lines whose ParentGUID is this material are deleted with a bound parameter
        // before the material row is deleted.
        ArbDbStatement statement = AppHelper.getDb().compileStatement("delete from AssembleMaterial where ParentGUID = ?");
        try {
            statement.bindGuid(1, recordGuid);
            statement.executeUpdate();
        } finally {
            // The statement is closed in finally, so it is released even when the delete throws.
            statement.close();
        }
        // The material row itself is deleted only after its kit lines are gone.
        super.deleteRecord();
    }
}
