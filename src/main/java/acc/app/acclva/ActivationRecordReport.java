/*
 * Builds the activation record report from ActivationMovement rows. startReport binds the customer
 * and activation-number fields on the shared sales_active_report layout and hides the controls
 * that do not apply, and setEndHistory fills those fields from the launch. onPrepare declares the
 * result columns, and onResultReceived turns the filters into a query over ActivationMovement
 * joined to Users, which it opens in SummaryPreview. An activation number takes the place of the
 * date range, while the customer and user filters narrow either one.
 */
package acc.app.acclva;

import acc.app.accapp.GeneralReportActivity;
import acc.app.accapp.SummaryPreview;
import acc.app.acclib.CustomersEdit;
import acc.db.arbdatabase.ArbDBEditText;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.Ident;
import app.pos.PosAppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The record of one activation, or of a customer's activations: the movements ActivationManager
 * writes (ActivationMovement: each activation, renewal or transfer with its price, the balance
 * and box before and after, the activation state before and after), in time order. Opened from
 * a report row (ReportGridAdapter tag 21) with the activation number in the extra "ID"; a
 * customer, a user and the period narrow it. Its fields are those of the activation sales report
 * (sales_active_report) that apply here.
 */
public class ActivationRecordReport extends GeneralReportActivity {
    public ArbDBEditText editActiveId;
    public CustomersEdit customersEdit;

    @Override
    public final int getLayoutRes() {
        // The layout belongs to the activation sales report; prefix gives this report its own name
        // on it.
        prefix = "activation_record";
        return R.layout.sales_active_report;
    }

    @Override
    public final int getTitleRes() {
        return R.string.activation_information;
    }

    @Override
    public void startReport(View view) {
        super.startReport(view);
        try {
            ((TextView) findViewById(R.id.textTitle)).setText(getLang("Activation record"));
            customersEdit = view.findViewById(R.id.editCustomers);
            customersEdit.setup(this);
            editActiveId = view.findViewById(R.id.editActiveID);
            // The bill-details check, the full-only check and the container holding the type
            // spinner are hidden, because the query below has no use for them.
            view.findViewById(R.id.checkDetailsBill).setVisibility(View.GONE);
            view.findViewById(R.id.checkFullOnly).setVisibility(View.GONE);
            ((View) view.findViewById(R.id.spinnerType).getParent()).setVisibility(View.GONE);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1180", e);
        }
    }

    @Override
    public final void setEndHistory() {
        super.setEndHistory();
        try {
            // A missing "ID" extra reads as 0, so only a real activation number fills the field.
            int id = getIntent().getIntExtra("ID", 0);
            if (id != 0) {
                editActiveId.setInt(id);
            }
            // The empty GUID means no customer came with the launch, and the customer field stays
            // unpicked.
            if (!cardHoldGuid.equals("00000000-0000-0000-0000-000000000000")) {
                customersEdit.setGUID(cardHoldGuid);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1181", e);
        }
    }

    @Override
    public final void onPrepare() {
        // The 11 matches the eleven options added below. Each option name matches a column alias
        // of the query in onResultReceived, so the two lists must change together.
        initOptions(11);
        addNumberOption(1.5, "DateTime", R.string.acc_date);
        addNumberOption(1, "ID", R.string.activation_number);
        addNumberOption(1, "Operation", R.string.acc_type);
        addNumberOption(1.5, "AppID", R.string.system);
        addNumberOption(1, "PreviousActive", R.string.previous_balance);
        addNumberOption(1, "CurrentActive", R.string.active);
        addCheckOption(1, "Price", R.string.price);
        addCheckOption(1, "CurrentBalance", R.string.current_balance);
        addNumberOption(1, "UserName", R.string.user);
        // The two text options carry the CustomerGUID and GUID columns of each row.
        addTextOption("CustomerGUID");
        addTextOption("GUID");
    }

    @Override
    public final void onResultReceived(boolean isOK, Ident ident) {
        super.onResultReceived(isOK, ident);
        try {
            dateFrom = startDateEdit.getDate();
            dateTo = endDateEdit.getDateEnd();
            reportType = getLang("Activation record");
            searchText = "";
            filterName = "";
            setUserFilter(usersEdit, null, null);
            String where = " where 1 = 1";
            // A positive number replaces the date range. For example, 57 gives " where 1 = 1 and
            // ActivationMovement.ID = 57", whatever the dates are.
            int id = editActiveId.getInt();
            if (id > 0) {
                where += " and ActivationMovement.ID = " + id;
                searchText = Integer.toString(id);
                filterName = getLang(R.string.activation_number);
            } else {
                where += " and ActivationMovement.DateTime >= '" + dateFrom.replace("'", "''")
                        + "' and ActivationMovement.DateTime <= '" + dateTo.replace("'", "''") + "'";
            }
            // The customer filter applies with either a number or a date range. Its name
            // overwrites searchText and filterName, so the report's heading names the customer
            // rather than the number.
            if (!customersEdit.isEmpty()) {
                where += " and ActivationMovement.CustomerGUID = '" + customersEdit.getGUID().replace("'", "''") + "'";
                searchText = customersEdit.getName();
                filterName = getLang(R.string.customer);
            }
            if (usersEdit != null && !usersEdit.isEmpty()) {
                where += " and ActivationMovement.UserGUID = '" + usersEdit.getGUID().replace("'", "''") + "'";
            }
            // The left join keeps movements with no matching user, and Coalesce shows an empty
            // name for them. The name column is the one AppHelper picks for the user's language.
            String name = AppHelper.getNameField();
            String sql = " select ActivationMovement.DateTime as DateTime"
                    + ", ActivationMovement.ID as ID, ActivationMovement.Operation as Operation, ActivationMovement.AppID as AppID"
                    + ", ActivationMovement.PreviousActive as PreviousActive, ActivationMovement.CurrentActive as CurrentActive"
                    + ", ActivationMovement.Price as Price, ActivationMovement.CurrentBalance as CurrentBalance"
                    + ", Coalesce(Users." + name + ", '') as UserName, ActivationMovement.CustomerGUID as CustomerGUID"
                    + ", ActivationMovement.GUID as GUID "
                    + " from ActivationMovement "
                    + " left join Users on Users.GUID = ActivationMovement.UserGUID "
                    + where
                    + " order by ActivationMovement.DateTime ";
            Intent intent = new Intent(this, SummaryPreview.class);
            intent.putExtra("sql", sql);
            // The Price column is totalled only for users allowed the "activation_options" view.
            if (PosAppHelper.canView("activation_options")) {
                intent.putExtra("totalColumns", "Price");
            }
            openReport(intent, canPrintLatin());
        } catch (Exception e) {
            ArbGlobal.addError("Acc1182", e);
        }
    }
}
