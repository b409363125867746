package acc.app.accapp;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.CustomersEdit;
import acc.app.acclib.GroupsEdit;
import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.StoresEdit;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.Ident;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Base of the account and stock report screens. Their fields are the rows of report_filters
 * (dates, account, customer, material, group, store, cost center, user); each screen shows the
 * rows it filters on (getFilterRows), names its columns in onPrepare, and builds its query in
 * buildQuery. OK saves the options (GeneralReportActivity.saveAndRefresh) and then
 * onResultReceived opens the preview with the query. A report opened from another report's row
 * starts on that row's account, material or customer (setEndHistory, after the saved options
 * are loaded).
 */
public abstract class FilterReport extends GeneralReportActivity {
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public AccountsEdit accountsEdit;
    public CustomersEdit customersEdit;
    public MaterialsEdit materialsEdit;
    public GroupsEdit groupsEdit;
    public StoresEdit storesEdit;
    public CostEdit costEdit;

    /** The report's name in English (translated with getLang), its title and the preview's. */
    public abstract String getReportTitle();

    /** The ids of the report_filters rows this report uses. */
    public abstract int[] getFilterRows();

    /** The query of the grid; "" when a required field is empty (the screen says which). */
    public abstract String buildQuery() throws Exception;

    /** The preview screen; SummaryPreview adds totals and a running balance. */
    public Class<?> getPreviewClass() {
        return SummaryPreview.class;
    }

    /** Extras of the preview beyond the query and openReport's header texts. */
    public void putExtras(Intent intent) throws Exception {
    }

    @Override
    public int getLayoutRes() {
        return R.layout.report_filters;
    }

    @Override
    public int getTitleRes() {
        return R.string.source_report;
    }

    @Override
    public void startReport(View view) {
        super.startReport(view);
        try {
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(getReportTitle()));
            for (int id : getFilterRows()) {
                view.findViewById(id).setVisibility(View.VISIBLE);
            }
            accountsEdit = (AccountsEdit) view.findViewById(R.id.editAccounts);
            accountsEdit.setup(this);
            customersEdit = (CustomersEdit) view.findViewById(R.id.editCustomers);
            customersEdit.setup(this);
            materialsEdit = (MaterialsEdit) view.findViewById(R.id.editMaterials);
            materialsEdit.setup(this);
            groupsEdit = (GroupsEdit) view.findViewById(R.id.editGroups);
            groupsEdit.setup(this, false);
            storesEdit = (StoresEdit) view.findViewById(R.id.editStores);
            storesEdit.setup(this);
            costEdit = (CostEdit) view.findViewById(R.id.editCost);
            costEdit.setup(this);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1170", e);
        }
    }

    @Override
    public void setEndHistory() {
        super.setEndHistory();
        try {
            if (!accountHoldGuid.equals(EMPTY_GUID)) {
                accountsEdit.setGUID(accountHoldGuid);
            }
            if (!materialHoldGuid.equals(EMPTY_GUID)) {
                materialsEdit.setGUID(materialHoldGuid);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1171", e);
        }
    }

    @Override
    public void onResultReceived(boolean isOK, Ident ident) {
        super.onResultReceived(isOK, ident);
        try {
            dateFrom = startDateEdit.getDate();
            dateTo = endDateEdit.getDateEnd();
            reportType = getLang(getReportTitle());
            searchText = "";
            filterName = "";
            costName = "";
            setCustomerFilter(customersEdit, accountsEdit, null, costEdit);
            if (searchText.equals("")) {
                setGroupFilter(groupsEdit, materialsEdit, null, null);
            }
            String query = buildQuery();
            if (query.equals("")) {
                return;
            }
            Intent intent = new Intent(this, getPreviewClass());
            intent.putExtra("sql", query);
            putExtras(intent);
            openReport(intent, canPrintLatin());
        } catch (Exception e) {
            ArbGlobal.addError("Acc1172", e);
        }
    }

    /** A GUID for a quoted SQL literal. */
    public static String quote(String value) {
        return ReportPreview.quote(value);
    }

    /** " and Field = 'guid'" when the field has a row, else "". */
    public static String guidCondition(String field, String guid) {
        if (guid.equals(EMPTY_GUID) || guid.equals("")) {
            return "";
        }
        return " and " + field + " = '" + quote(guid) + "'";
    }

    /** " and Field >= 'from' and Field <= 'to'" for the screen's period. */
    public final String dateCondition(String field) {
        return " and " + field + " >= '" + quote(startDateEdit.getDate()) + "' and " + field + " <= '" + quote(endDateEdit.getDateEnd()) + "'";
    }
}
