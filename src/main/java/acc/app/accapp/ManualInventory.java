package acc.app.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import acc.app.acclib.CostEdit;
import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.CancelClickListener;

import app.core.AppHelper;
import app.pos.DeleteStoreTask;
import app.pos.FocusRequestThread;
import app.pos.ManualInventoryAdapter;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Manual stock count by store: each counted quantity is kept in InventoryStore (material, store,
 * unit, size, colour; Qty in base units) and listed by ManualInventoryAdapter, whose edit dialog
 * stores the difference to the shown count. ListMaterials later settles the book stock to these
 * counts. The count of one store can be cleared (DeleteStoreTask).
 */
public class ManualInventory extends BaseActivity {
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public ManualInventoryAdapter adapter;
    public ListView listView;
    public StoresEdit storesEdit;
    public CostEdit costEdit;
    public MaterialsEdit materialsEdit;
    public ArbDBEditText qtyEdit;
    /** The field that takes the focus again after a count is added (FocusRequestThread). */
    public View focusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.manual_inventory);
            setTitle(getLang(R.string.manual_inventory));
            listView = (ListView) findViewById(R.id.listItems);
            storesEdit = (StoresEdit) findViewById(R.id.editStores);
            storesEdit.setup(this);
            costEdit = (CostEdit) findViewById(R.id.editCost);
            costEdit.setup(this);
            materialsEdit = (MaterialsEdit) findViewById(R.id.editMaterials);
            materialsEdit.setup(this);
            qtyEdit = (ArbDBEditText) findViewById(R.id.editQty);
            focusView = materialsEdit;
            setLayoutColorAndLang();
            refreshInventory(EMPTY_GUID, false);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1220", e);
        }
    }

    /** The add button: the typed quantity of the chosen material is added to its count. */
    public void clickAdd(View v) {
        try {
            String storeGuid = storesEdit.getGUID();
            if (storeGuid.equals(EMPTY_GUID)) {
                showMes(R.string.meg_check_store);
                return;
            }
            String materialGuid = materialsEdit.getGUID();
            if (materialGuid.equals(EMPTY_GUID)) {
                showMes(R.string.meg_check_material);
                return;
            }
            addQtyDifference(storeGuid, materialGuid, qtyEdit.getDouble(), 0, 1, "", "");
            materialsEdit.setGUID(EMPTY_GUID);
            qtyEdit.setText("");
        } catch (Exception e) {
            ArbGlobal.addError("Acc1221", e);
        }
    }

    /**
     * Adds diff (in the unit unityId, of factor unitFact) to the count of the material in the
     * store, then shows the list again with the focus back on the material field.
     */
    public void addQtyDifference(String storeGuid, String materialGuid, double diff, int unityId, double unitFact, String size, String color) {
        try {
            int sizeValue = ArbConvert.StrToInt(size);
            int colorValue = ArbConvert.StrToInt(color);
            String where = "MaterialGUID = '" + materialGuid.replace("'", "''") + "' and StoreGUID = '" + storeGuid.replace("'", "''")
                    + "' and Unity = " + unityId + " and Size = " + sizeValue + " and Color = " + colorValue;
            ArbDbStatement statement;
            if (AppHelper.getDatabase().getCount("InventoryStore", where) == 0) {
                statement = AppHelper.getDatabase().compileStatement(" insert into InventoryStore (Number, GUID, MaterialGUID, StoreGUID, CostGUID,"
                        + " Qty, Unity, Size, Color, ModifiedDate, UserGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                statement.bindInt(1, AppHelper.getMaxNumber("InventoryStore", "") + 1);
                statement.bindGuid(2, ArbSQLGlobal.newGuid());
                statement.bindGuid(3, materialGuid);
                statement.bindGuid(4, storeGuid);
                statement.bindGuid(5, costEdit.getGUID());
                statement.bindDouble(6, diff * unitFact);
                statement.bindInt(7, unityId);
                statement.bindInt(8, sizeValue);
                statement.bindInt(9, colorValue);
                statement.bindDateTime(10, AppHelper.getDateTimeNow());
                statement.bindGuid(11, AppHelper.userGuid);
                statement.executeInsert();
            } else {
                statement = AppHelper.getDatabase().compileStatement(" update InventoryStore set Qty = Qty + ?, ModifiedDate = ?, UserGUID = ? where " + where);
                statement.bindDouble(1, diff * unitFact);
                statement.bindDateTime(2, AppHelper.getDateTimeNow());
                statement.bindGuid(3, AppHelper.userGuid);
                statement.executeUpdate();
            }
            refreshInventory(EMPTY_GUID, true);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1222", e);
        }
    }

    /** Lists the counts of the material (all when EMPTY_GUID) in the chosen store and cost center. */
    public void refreshInventory(String materialGuid, boolean requestFocus) {
        try {
            adapter = new ManualInventoryAdapter(this, listView, materialGuid, storesEdit.getGUID(), costEdit.getGUID());
            listView.setAdapter(adapter);
            if (requestFocus)
                new FocusRequestThread(this).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1223", e);
        }
    }

    public void clickRefresh(View v) {
        refreshInventory(EMPTY_GUID, false);
    }

    /** Clears the counts of the chosen store, after a confirmation. */
    public void clickDeleteStore(View v) {
        try {
            final String storeGuid = storesEdit.getGUID();
            if (storeGuid.equals(EMPTY_GUID)) {
                showMes(R.string.meg_check_store);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.meg_delete_record));
            builder.setCancelable(false);
            builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProgressDialog progress = ProgressDialog.show(ManualInventory.this, "", getLang(R.string.meg_delete_please_wait), true);
                    new DeleteStoreTask(ManualInventory.this, storeGuid, progress).start();
                }
            });
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1224", e);
        }
    }
}
