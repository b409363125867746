package acc.app.accapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.GroupsEdit;
import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.CancelClickListener;

import app.core.AppHelper;
import app.core.InvoiceData;
import app.core.PreviewLabels;
import app.pos.LoadConfirmListener;
import app.pos.MaterialsLoadClickListener;
import app.pos.PosAppHelper;
import app.pos.ReportPreview2;
import app.pos.SearchWatcher;

import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The stock list: the book quantity of every material per store up to a date (posted bills), with
 * the manual count beside it (InventoryStore, when isShowManualInventory). A row is settled by a
 * Store out bill (patternsStoreOut) of the surplus or a Store in bill (patternsStoreIn) of the
 * shortage; all rows can be cleared to zero or settled to their counts, and the list printed.
 */
public class ListMaterials extends BaseActivity implements MaterialsAdapter.MaterialsCallback {
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public MaterialsAdapter adapter;
    public ListView listView;
    public EditText searchBox;
    public GroupsEdit groupsEdit;
    public StoresEdit storesEdit;
    public CalendarEdit dateEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.list_materials);
            setTitle(getLang(R.string.inventory_settlement));
            listView = (ListView) findViewById(R.id.listItems);
            searchBox = (EditText) findViewById(R.id.editSearch);
            groupsEdit = (GroupsEdit) findViewById(R.id.editGroups);
            groupsEdit.setup(this);
            storesEdit = (StoresEdit) findViewById(R.id.editStores);
            storesEdit.setup(this);
            dateEdit = (CalendarEdit) findViewById(R.id.editDate);
            dateEdit.init(this);
            setLayoutColorAndLang();
            loadMaterials();
            searchBox.addTextChangedListener(new SearchWatcher(this));
        } catch (Exception e) {
            ArbGlobal.addError("Acc1230", e);
        }
    }

    /** The list of the chosen group and store up to the chosen date, in base units. */
    public void loadMaterials() {
        try {
            adapter = new MaterialsAdapter(this, listView, groupsEdit.getGUID(), storesEdit.getGUID(), "0", dateEdit.getDateEnd());
            adapter.callback = this;
            listView.setAdapter(adapter);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1231", e);
        }
    }

    public void clickLoad(View v) {
        loadMaterials();
    }

    /** Every row cleared to zero, after a confirmation (MaterialsLoadClickListener). */
    public void clickClearAll(View v) {
        confirm(new MaterialsLoadClickListener(this));
    }

    /** Every row settled to its manual count, after a confirmation (LoadConfirmListener). */
    public void clickClearManual(View v) {
        confirm(new LoadConfirmListener(this));
    }

    private void confirm(android.content.DialogInterface.OnClickListener onOk) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.inventory_settlement));
            builder.setCancelable(false);
            builder.setPositiveButton(getLang(R.string.acc_ok), onOk);
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1232", e);
        }
    }

    /** A preview of the list as the "ListMaterials" report. */
    public void clickPrint(View v) {
        try {
            MaterialsReportTask report = new MaterialsReportTask(0, 0);
            report.materials = adapter;
            PreviewLabels labels = new PreviewLabels(0);
            labels.title = getLang(R.string.inventory_settlement);
            new ReportPreview2(this, "ListMaterials", report, labels, false);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1233", e);
        }
    }

    public void selectRow(int position) {
        adapter.select(position);
    }

    /** Clearing a row is settling it by the given quantity. */
    public void clearMaterial(double qty, MaterialsAdapter.MaterialRow row, int position, int unit, double unitFact, boolean refresh) {
        settleInventory(qty, row, position, unit, unitFact, refresh);
    }

    /**
     * Takes qty (in the unit unit, of factor unitFact) off the row's book stock: a positive qty
     * leaves on a Store out bill, a negative one enters on a Store in bill, dated at the list's
     * date. The bill is written in its own transaction.
     */
    @Override
    public void settleInventory(double qty, MaterialsAdapter.MaterialRow row, int position, int unit, double unitFact, boolean refresh) {
        try {
            if (qty == 0)
                return;
            InvoiceData[] items = new InvoiceData[1];
            items[0] = new InvoiceData();
            items[0].materialGuid = row.guid;
            items[0].qty = Math.abs(qty) * unitFact;
            items[0].unity = unit;
            items[0].fact = unitFact;
            String pattern = qty > 0 ? SettingsActivity.patternsStoreOut : SettingsActivity.patternsStoreIn;
            AppHelper.getDatabase().transactionBegin();
            try {
                new PosAppHelper().createBill(ArbSQLGlobal.newGuid(), false, false, -1, false, pattern, dateEdit.getDate(),
                        AppHelper.getDateTimeNow(), getLang(R.string.inventory_settlement), 0, EMPTY_GUID, EMPTY_GUID, row.storeGuid,
                        0, 0, 0, 0, 0, 0, 0, false, AppHelper.userGuid, AppHelper.defaultCurrency.guid, items, true);
                AppHelper.getDatabase().transactionSuccess();
            } catch (Exception e) {
                AppHelper.getDatabase().transactionRollback();
                throw e;
            }
            // The row shows its unit: qty in unit converts by the two factors.
            row.qty -= row.unitFact == 0 ? qty : qty * unitFact / row.unitFact;
            if (refresh)
                adapter.refresh();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1234", e);
        }
    }
}
