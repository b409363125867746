/*
 * Screen that collects the activation-report filters and launches `SalesActivePreview`.
 * `onPrepare` declares 25 column options in exactly the order of the select lists built later,
 * because the preview reads columns by position: 6 quantity, 9 price, 18 AppID, 19 Bills, 20
 * CustomerGUID, 21 UserGUID, 22 IsBlock. `startReport` binds the filter widgets and shows layouts
 * by device and country. `onResultReceived` reads the filters, sets column visibility, chooses a
 * grouped or per-activation select, and passes the SQL and feature flags as intent extras.
 * `finish` reloads the main activity's balance on every close.
 */
package acc.app.acclva;

import app.pos.AppContext;
import app.pos.PosAppHelper;
import app.pos.QueryBuilder;

import acc.app.accapp.GeneralReportActivity;
import acc.app.accapp.ReportPreview;
import acc.app.acclib.CustomersEdit;
import acc.app.acclib.GeneralSpinner;
import acc.db.arbdatabase.ArbDBEditText;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.Ident;

public class SalesActiveReport extends GeneralReportActivity {

    public ArbDBEditText editActiveId;

    public CustomersEdit customersEdit;

    /**
     * Filled from `AppContext.instance.appNames`; an empty GUID from it means no type filter.
     */
    public GeneralSpinner spinnerType;

    public CheckBox checkBoxDetailsBill;

    public CheckBox checkBoxFullOnly;

    public CheckBox checkBoxCheckBill;

    public CheckBox checkBoxAutoPrice;

    @Override
    public final int getLayoutRes() {
        // Also sets the inherited `prefix` each time the layout is requested.
        prefix = "activation_report";
        return R.layout.sales_active_report;
    }

    @Override
    public final int getTitleRes() {
        return R.string.activation_report;
    }

    @Override
    public final void finish() {
        // Every close path reloads the main activity's balance before `quit`; if the reload
        // throws, the error is logged and `quit` is not reached.
        try {
            AppHelper.mainActivity.reloadBalance("report");
            quit();
        } catch (Exception ex) {
            ArbGlobal.addError("DB202", ex);
        }
    }

    @Override
    public final void errorSettingClose() {
        try {
            AppHelper.showMessage(R.string.mes_please_check_the_settings);
            finish();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc866", ex);
        }
    }

    @Override
    public void startReport(View view) {
        // `super` runs first so the inherited widgets, such as the date and user editors used
        // later, are set up before this screen's own.
        super.startReport(view);

        customersEdit = view.findViewById(R.id.editCustomers);
        customersEdit.attach(this);
        checkBoxDetailsBill = view.findViewById(R.id.checkDetailsBill);
        checkBoxFullOnly = view.findViewById(R.id.checkFullOnly);
        checkBoxCheckBill = view.findViewById(R.id.checkCheckBill);
        checkBoxAutoPrice = view.findViewById(R.id.checkAutoPrice);
        ((GeneralSpinner) view.findViewById(R.id.spinnerAgent)).setup(this, AppContext.instance.slots);
        editActiveId = view.findViewById(R.id.editActiveID);
        spinnerType = view.findViewById(R.id.spinnerType);
        spinnerType.setup(this, AppContext.instance.appNames);
        // With no database, the screen starts closing, but the visibility steps below still run.
        if (AppContext.instance.database == null) {
            errorSettingClose();
        }
        // The agent and auto-price controls are shown only on a whitelisted device, and the bill
        // check only when the country is Saudi.
        if (AppContext.instance.deviceWhitelisted) {
            QueryBuilder.setLayoutsVisible(view,
                    R.id.layoutAgent, View.VISIBLE,
                    R.id.layoutAutoPrice, View.VISIBLE
            );
        }
        if (AppContext.instance.country.equals("Saudi")) {
            view.findViewById(R.id.layoutCheckBill).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onResultReceived(boolean connectionIssue, Ident mes) {
        // The customer GUID is read before `super` runs. `isComplete`, passed on as
        // `isUpdateBill`, ends true only when no customer is picked, full-only is checked, and no
        // id, user or type filter is set.
        String customerGuid = customersEdit.getGUID();
        boolean isComplete = customerGuid.equals("00000000-0000-0000-0000-000000000000");
        super.onResultReceived(connectionIssue, mes);
        try {
            dateFrom = startDateEdit.getDate();
            dateTo = endDateEdit.getDateEnd();
            boolean isDetailsBill = checkBoxDetailsBill.isChecked();
            boolean isFullOnly = checkBoxFullOnly.isChecked();
            boolean isCheckBill = checkBoxCheckBill.isChecked();
            String userGuid = usersEdit.getGUID();
            String customerName = customersEdit.getName();
            String typeGuid = spinnerType.getGUID();
            if (!isFullOnly) {
                isComplete = false;
            }
            // Zero or negative input is treated as no id filter.
            int activationId = editActiveId.getInt() > 0 ? editActiveId.getInt() : 0;
            String statementSQL;
            // The final `searchable` state of `PriceNet` is later sent as `isShowTotal`, so this
            // permission also hides the preview totals.
            if (!PosAppHelper.canView("activation_options")) {
                findOption("PriceNet").searchable = false;
            }
            if (!isCheckBill) {
                findOption("Bill").searchable = false;
            }
            // Summary mode returns one row per AppID, Bills, CustomerGUID, IsBlock and Price, with
            // `count(*)` as Qty. Detail columns are filled with empty literals so every column
            // keeps the position the preview expects.
            if (!isDetailsBill) {
                findOption("State").searchable = !isFullOnly;
                findOption("ID").searchable = false;
                findOption("Date").searchable = false;
                findOption("Name").searchable = false;
                findOption("Qty").searchable = true;
                findOption("Modify").searchable = false;
                findOption("Version").searchable = false;
                findOption("Phone").searchable = false;
                findOption("Email").searchable = false;
                findOption("Notes").searchable = false;
                findOption("Country").searchable = false;
                findOption("DateKey").searchable = false;
                // Options are applied before the query text is built; the detail branch does the
                // same.
                ReportPreview.applyOptions(options);
                statementSQL = "";
                statementSQL += " select '' as Customer";
                statementSQL += ", '' as ID";
                statementSQL += ", '' as Date";
                statementSQL += ", '' as Modify";
                statementSQL += ", '' as Version";
                statementSQL += ", '' as Name";
                statementSQL += ", count(*) as Qty";
                statementSQL += ", '' as SystemName";
                statementSQL += ", '' as Type";
                statementSQL += ", Price";
                statementSQL += ", '' as PriceNet";
                statementSQL += ", '' as Bill";
                statementSQL += ", '' as State";
                statementSQL += ", '' as User";
                statementSQL += ", '' as Phone";
                statementSQL += ", '' as Email";
                statementSQL += ", '' as Notes";
                statementSQL += ", '' as Country";
                statementSQL += ", AppID";
                statementSQL += ", Bills";
                statementSQL += ", CustomerGUID";
                statementSQL += ", UserGUID";
                statementSQL += ", IsBlock";
                statementSQL += ", '' as DateKey";
                statementSQL += ", '' as Agent ";
                statementSQL += " from activates ";
            } else {
                // Detail mode returns one row per activation with a constant Qty of 1, so the Qty
                // column is hidden.
                findOption("State").searchable = !isFullOnly;
                findOption("Qty").searchable = false;
                ReportPreview.applyOptions(options);
                statementSQL = "";
                statementSQL += " select '' as Customer";
                statementSQL += ", ID";
                statementSQL += ", Date";
                statementSQL += ", Modify";
                statementSQL += ", Version";
                statementSQL += ", Customer as Name";
                statementSQL += ", 1 as Qty";
                statementSQL += ", '' as SystemName";
                statementSQL += ", '' as Type";
                statementSQL += ", Price";
                statementSQL += ", '' as PriceNet";
                statementSQL += ", '' as Bill";
                statementSQL += ", '' as State";
                statementSQL += ", '' as User";
                statementSQL += ", Phone";
                statementSQL += ", Email";
                statementSQL += ", Notes";
                statementSQL += ", Country";
                statementSQL += ", AppID";
                statementSQL += ", Bills";
                statementSQL += ", CustomerGUID";
                statementSQL += ", UserGUID";
                statementSQL += ", IsBlock";
                statementSQL += ", DateKey";
                statementSQL += ", Agent ";
                statementSQL += " from activates ";
            }
            // With no customer picked, the GUID list comes from
            // `AppContext.instance.getCustomerGuids()`; if that is empty or the GUID literal, a
            // message is shown and the preview is not launched.
            if (customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
                customerGuid = AppContext.instance.getCustomerGuids();
                if (customerGuid.equals("00000000-0000-0000-0000-000000000000") ||
                        customerGuid.equals("")) {
                    AppHelper.showMessage(R.string.meg_check_customer);
                    return;
                }
            } else {
                customerGuid = "'" + customerGuid + "'";
            }
            statementSQL += " " + customerGuid + ") ";

            // Each of these filters, when set, also clears `isComplete`.
            if (activationId != 0) {
                statementSQL += "  " + Integer.toString(activationId);
                isComplete = false;
            }
            if (!userGuid.equals("00000000-0000-0000-0000-000000000000")) {
                statementSQL += " " + userGuid + "' ";
                isComplete = false;
            }
            if (!typeGuid.equals("")) {
                statementSQL += " " + typeGuid.toLowerCase() + " ";
                isComplete = false;
            }
            if (isFullOnly) {
                statementSQL += "";
            }
            // Ordering by CustomerGUID first keeps each customer's rows adjacent, which the
            // preview's header insertion relies on.
            if (!isDetailsBill) {
                statementSQL += " group by ";
                statementSQL += "AppID";
                statementSQL += ", Bills";
                statementSQL += ", CustomerGUID";
                statementSQL += ", IsBlock";
                statementSQL += ", Price ";
                statementSQL += " order by CustomerGUID, AppID, Bills ";
            } else {
                statementSQL += " order by CustomerGUID, AppID, Bills, ID ";
            }

            Intent viewIntent = new Intent(this, SalesActivePreview.class);
            viewIntent.putExtra("typeReport", AppHelper.getString(R.string.activation_report));
            viewIntent.putExtra("dateFrom", dateFrom);
            viewIntent.putExtra("dateTo", dateTo);
            viewIntent.putExtra("currencyReport", "");
            viewIntent.putExtra("searchReport", customerName);
            viewIntent.putExtra("sql", statementSQL);
            viewIntent.putExtra("isUpdateBill", isComplete);
            viewIntent.putExtra("isCheckBill", isCheckBill);
            // Auto price needs both the checkbox and a whitelisted device, so a checked box alone
            // has no effect elsewhere.
            viewIntent.putExtra("isAutoPrice", checkBoxAutoPrice.isChecked() && AppContext.instance.deviceWhitelisted);
            viewIntent.putExtra("isShowTotal", findOption("PriceNet").searchable);
            startActivity(viewIntent);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc307", ex);
        }
    }

    @Override
    public final void setEndHistory() {
        super.setEndHistory();
        // After the base restore, a held card GUID other than the literal replaces the selected
        // customer.
        if (!cardHoldGuid.equals("00000000-0000-0000-0000-000000000000"))
            customersEdit.setGUID(cardHoldGuid);
    }

    @Override
    public final void onPrepare() {
        // The 25 options must stay in the same order as both select lists, because the preview
        // addresses columns by index. `Price`, `Bill` and `Agent` are declared with
        // `addTextOption`, which takes no label, instead of a labelled number option unless the
        // country or whitelist condition holds.
        initOptions(25);
        addNumberOption(1.5, "Customer", R.string.customer);
        addNumberOption(1, "ID", R.string.activation_number);
        addValueOption(1, "Date", R.string.acc_date).searchable = false;
        addValueOption(1, "Modify", R.string.last_updated).searchable = false;
        addValueOption(1, "Version", R.string.version).searchable = false;
        addNumberOption(1.5, "Name", R.string.acc_name).searchable = false;
        addNumberOption(1, "Qty", R.string.qty).searchable = false;
        addNumberOption(1, "SystemName", R.string.system);
        addNumberOption(2.5, "Type", R.string.acc_type);
        if (AppContext.instance.country.equals("Saudi")) {
            addNumberOption(1, "Price", R.string.price);
        } else {
            addTextOption("Price");
        }
        addNumberOption(1, "PriceNet", R.string.net);
        if (AppContext.instance.country.equals("Saudi")) {
            addNumberOption(1, "Bill", R.string.bills);
        } else {
            addTextOption("Bill");
        }
        addNumberOption(1, "State", R.string.active);
        addNumberOption(1, "User", R.string.user).searchable = false;
        addNumberOption(1, "Phone", R.string.phone).searchable = false;
        addNumberOption(1, "Email", R.string.email).searchable = false;
        addNumberOption(1, "Notes", R.string.notes).searchable = false;
        addNumberOption(1, "Country", R.string.country).searchable = false;
        addTextOption("AppID");
        addTextOption("Bills");
        addTextOption("CustomerGUID");
        addTextOption("UserGUID");
        addTextOption("IsBlock");
        addValueOption(1, "DateKey", R.string.activate_date).searchable = false;
        if (AppContext.instance.deviceWhitelisted) {
            addNumberOption(1, "Agent", R.string.agent).searchable = false;
        } else {
            addTextOption("Agent");
        }
    }
}
