/*
 * Provides a base report-filter screen that subclasses specialise through hooks: getLayoutRes and
 * getTitleRes supply the form, onPrepare runs while the option panel is being set up, and
 * onBarcodeScanned and onResultReceived react to results. onCreate builds the layout and wires the
 * OK, cancel and menu buttons, then startReport sets date defaults, loads users and renders one
 * checkbox per visible entry of the options array. saveOptions copies checkbox states back into
 * the options and persists them under prefix keys. The set*Filter helpers fill the shared text
 * fields that openReport forwards as intent extras, while loadSourceList and loadBondSources build
 * the SQL that feeds the source selector.
 */
package acc.app.accapp;

import app.pos.DatabaseRefreshTask;
import app.pos.ImportMenu;
import app.pos.PosAppHelper;
import app.pos.QueryBuilder;
import app.pos.Strings;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CalendarEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.CurrencySpinner;
import acc.app.acclib.CustomersEdit;
import acc.app.acclib.GroupsEdit;
import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.TablesEdit;
import acc.app.acclib.UsersEdit;
import acc.app.acclib.WaitersEdit;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.BaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.CheckBoxPanel;
import app.core.FileHelper;
import app.core.Ident;
import app.core.SettingsStore;
import app.currency.ColumnSpec;

import java.util.Calendar;

/**
 * prefix, guids, names and the checkbox helpers used below are not declared here and come from the
 * inherited CheckBoxPanel hierarchy.
 */
public class GeneralReportActivity extends CheckBoxPanel {

    /**
     * The four hold GUIDs start as the all-zero GUID. setupViews replaces one only with an intent
     * extra of the matching key that is neither empty nor that value.
     */
    public String cardHoldGuid = "00000000-0000-0000-0000-000000000000";
    public String billHoldGuid = "00000000-0000-0000-0000-000000000000";
    public String accountHoldGuid = "00000000-0000-0000-0000-000000000000";
    public String materialHoldGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * openReport sends these fields to the report screen; the set*Filter methods fill searchText,
     * filterName, currencyName and costName.
     */
    public String reportType = "";
    public String searchText = "";
    public String filterName = "";
    public String currencyName = "";
    public String costName = "";
    public String dateFrom = "";
    public String dateTo = "";

    public boolean latinNames = false;
    /**
     * Must be set before any addDefaultOption call, which picks weight 1 or 0 from it; onCreate
     * reads it before startReport.
     */
    public boolean previewPrices = true;

    /**
     * Index of the last filled slot in options. At -1 the array is empty, so addOption's
     * pre-increment fills slot 0 first.
     */
    public int optionIndex = -1;
    public boolean settingsFlag = false;

    public CalendarEdit startDateEdit;
    public CalendarEdit endDateEdit;
    public UsersEdit usersEdit;
    /**
     * Sized by initOptions and must exist before startReport, saveOptions or findOption run; a
     * slot that was never filled stays null.
     */
    public ColumnSpec[] options;

    /**
     * needSave is passed on as the isOK flag, which the base onResultReceived ignores; it saves
     * again only when the new ident has a non-empty key.
     */
    public void saveAndRefresh(boolean needSave) {
        saveOptions();
        onResultReceived(needSave, new Ident());
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A null data or a missing SCAN_RESULT extra throws and is logged as Acc347.
            if (requestCode == 6) {
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text is trimmed before conversion, then handed first to the
                    // subclass hook and then to onResultReceived with isOK false.
                    Ident ident = AppHelper.toIdent(data.getStringExtra("SCAN_RESULT").trim());
                    onBarcodeScanned(ident);
                    onResultReceived(false, ident);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    AppHelper.showMessage(R.string.cancel_barcode);
                }
            }

            // When the stored default report GUID equals the all-zero GUID, the default report
            // name is used; otherwise the name looked up for that GUID is used. The same name
            // serves both the suffixed source path and the import call.
            if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
                int langIndex = SettingsStore.getLangIndexFor(settingsFlag);
                String fromPath = FileHelper.applyReportSuffix("ReportGeneral", langIndex, SettingsStore.defaultReportGuid.equals("00000000-0000-0000-0000-000000000000")
                        ? AppHelper.getDefaultReportName() : AppHelper.getReportName(SettingsStore.defaultReportGuid));
                FileHelper.importReport(this, data, fromPath, SettingsStore.defaultReportGuid.equals("00000000-0000-0000-0000-000000000000")
                        ? AppHelper.getDefaultReportName() : AppHelper.getReportName(SettingsStore.defaultReportGuid));
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc347", e);
        }
    }

    @Override
    public final void onBackPressed() {
        // finish is overridden to call quit, so Back goes through the same quit path.
        finish();
    }
    /**
     * Hook that runs at the very start of onCreate, before the layout is set; the base does
     * nothing.
     */
    public void beforeCreate() {}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            beforeCreate();

            // setContentView has to come first, since startReport later looks up
            // R.id.layout_options on the activity itself.
            setContentView(SettingsStore.isScreenLandscape ? R.layout.general_report_landscape : R.layout.general_report_portrait);

            previewPrices = PosAppHelper.canView("preview_prices_report");

            latinNames = SettingsStore.useLatinNames();

            LinearLayout layoutButton = (LinearLayout) findViewById(R.id.layout_button);
            // The base getLayoutRes returns -1, so a subclass must override it for this inflate to
            // work. Otherwise the exception is logged as Acc969 and the rest of onCreate is
            // skipped.
            View button = getLayoutInflater().inflate(getLayoutRes(), null);

            LinearLayout layoutReportMain = (LinearLayout) button.findViewById(R.id.layout_report_main);

            String header = getString(getTitleRes());
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(header);
            textTitle.setOnClickListener(new BaseActivity.ProcessorClickListener());
            textTitle.setOnLongClickListener(new BaseActivity.ProcessorLongClickListener());

            ImageView imageFavorites = (ImageView) findViewById(R.id.imageFavorites);
            imageFavorites.setOnClickListener(new BaseActivity.FavoriteClickListener());
            imageFavorites.setOnLongClickListener(new BaseActivity.FavoriteLongClickListener());

            // The favorites bar is shown only for appType 1, 11 or 12.
            if (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 || PosAppHelper.appType == 11) {
                findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
            }

            // The OK and Cancel buttons are looked up in the inflated form rather than the
            // activity, because layoutReportMain is attached only after startReport.
            ArbDbButton buttonOK = (ArbDbButton) button.findViewById(R.id.arb_db_buttonOK);
            buttonOK.setIcon(R.drawable.but_ok);

            buttonOK.setOnClickListener(new OkClickListener());
            buttonOK.setOnLongClickListener(new OkLongClickListener());

            ArbDbButton buttonCancel = (ArbDbButton) button.findViewById(R.id.arb_db_buttonCancel);
            buttonCancel.setOnClickListener(new BaseActivity.CloseClickListener());
            buttonCancel.setOnLongClickListener(new MenuLongClickListener());
            buttonCancel.setIcon(R.drawable.but_cancel);

            // startReport must run before the endDateEdit.refresh below, because startReport is
            // what assigns endDateEdit.
            startReport(button);

            layoutButton.addView(layoutReportMain);
            // Both trailing flags are false here. The save listener passes the first flag as true
            // and the reset listener passes the second.
            SettingsActivity.syncLayoutInBackground(GeneralReportActivity.this, R.id.layout_setting, prefix, false, false);
            endDateEdit.refresh();
            gravityTextView(R.id.layout_setting);
            setupViews();
        } catch (Exception e) {
            ArbGlobal.addError("Acc969", e);
        }
    }

    /**
     * A long press on Cancel opens an ImportMenu for the pressed view instead of the close action.
     */
    public final class MenuLongClickListener implements View.OnLongClickListener {

        @Override
        public final boolean onLongClick(View v) {
            new ImportMenu().attachActivity(GeneralReportActivity.this, v);
            return true;
        }
    }

    public final void setupViews() {
        try {
            // A failure in colour, language or menu wiring is logged as Acc238 but does not stop
            // the gravity and extras steps below.
            setLayoutColorAndLang();
            // Set listeners menu
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new BaseActivity.CloseClickListener());
            ((ImageView) findViewById(R.id.imageSave)).setOnClickListener(new SaveSettingsClickListener());
            ((ImageView) findViewById(R.id.imageRestart)).setOnClickListener(new ResetSettingsClickListener());
        } catch (Exception e) {
            ArbGlobal.addError("Acc238", e);
        }
        // When gravityTextView returns true for the reports layout, the option caption is
        // right-aligned too.
        if (gravityTextView(R.id.layoutReports)) {
            ((TextView) findViewById(R.id.textOption)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        // Each extra is read in its own try. For a missing key, Bundle.getString yields null and
        // equals throws, so that hold GUID keeps its default, its log line is skipped and the
        // other three are unaffected.
        try {
            if (getIntent().getExtras() != null) {
                String accountGUID = getIntent().getExtras().getString("AccountGUID");
                // Example: an empty string or the all-zero GUID is ignored; any other value
                // replaces accountHoldGuid.
                if (!accountGUID.equals("")) {
                    if (!accountGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        accountHoldGuid = accountGUID;
                    }
                }
                ArbGlobal.addMes("accountHoldGUID: " + accountHoldGuid);
            }
        } catch (Exception ex) {
        }
        try {
            if (getIntent().getExtras() != null) {
                String cardGuid = getIntent().getExtras().getString("GUID");
                if (!cardGuid.equals("")) {
                    if (!cardGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        cardHoldGuid = cardGuid;
                    }
                }
                ArbGlobal.addMes("cardHoldGUID: " + cardHoldGuid);
            }
        } catch (Exception ex) {
        }
        try {
            if (getIntent().getExtras() != null) {
                String billGuid = getIntent().getExtras().getString("BillGUID");
                if (!billGuid.equals("")) {
                    if (!billGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        billHoldGuid = billGuid;
                    }
                }
                ArbGlobal.addMes("billHoldGUID: " + billHoldGuid);
            }
        } catch (Exception ex) {
        }
        try {
            if (getIntent().getExtras() != null) {
                String materialGUID = getIntent().getExtras().getString("MaterialGUID");
                if (!materialGUID.equals("")) {
                    if (!materialGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        materialHoldGuid = materialGUID;
                    }
                }
                ArbGlobal.addMes("materialHoldGUID: " + materialHoldGuid);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for confirmation in a dialog that Back or outside taps cannot dismiss. OK resyncs the
     * settings layout with the reset flag and closes the screen.
     */
    public final class ResetSettingsClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            try {
                AlertDialog.Builder dialog = new AlertDialog.Builder(GeneralReportActivity.this);
                dialog.setMessage(getLang(R.string.meg_sure_settings_reset_default));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            // Exceptions here are swallowed, so on failure the message and finish
                            // are silently skipped.
                            SettingsActivity.syncLayoutInBackground(GeneralReportActivity.this, R.id.layout_setting, prefix, false, true);
                            AppHelper.showMessage(R.string.reset_default);
                            finish();
                        } catch (Exception ex) {
                        }
                    }
                });
                dialog.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
                dialog.create().show();
            } catch (Exception e) {
                ArbGlobal.addError("Acc713", e);
            }
        }
    }

    /**
     * Static, because it only cancels the dialog it receives and needs nothing from the activity.
     */
    private static final class CancelClickListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    public final class SaveSettingsClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            try {
                // Passing true as the first flag sets this call apart from the onCreate and reset
                // calls. A failure is swallowed and no success message appears.
                SettingsActivity.syncLayoutInBackground(GeneralReportActivity.this, R.id.layout_setting, prefix, true, false);
                showMes(R.string.meg_save_successfully);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void finish() {
        quit();
    }

    public final class OkClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // The button is disabled before the task starts, so repeated taps cannot launch more
            // refreshes; the task receives the view.
            v.setEnabled(false);
            new DatabaseRefreshTask(GeneralReportActivity.this, false, v).start();
        }
    }

    /**
     * Same as a click, except that true is passed to the refresh task.
     */
    public final class OkLongClickListener implements View.OnLongClickListener {

        @Override
        public final boolean onLongClick(View v) {
            v.setEnabled(false);
            new DatabaseRefreshTask(GeneralReportActivity.this, true, v).start();
            return true;
        }
    }

    @Override
    public final boolean quit() {
        if (super.quit()) {
            return true;
        }
        quitFinish();
        return true;
    }

    /**
     * The base reaction saves options only when the ident's key is not the empty string.
     */
    public void onResultReceived(boolean isOK, Ident ident) {
        if (!ident.getKey().equals("")) {
            saveOptions();
        }
    }

    /**
     * Subclass hook, called before onResultReceived after a successful scan.
     */
    public void onBarcodeScanned(Ident ident) {
    }

    /**
     * onCreate inflates getLayoutRes and titles the screen with getTitleRes, so a subclass must
     * override both with real resource ids.
     */
    public int getLayoutRes() {
        return -1;
    }

    public int getTitleRes() {
        return -1;
    }

    /**
     * Walks the inherited guids and names arrays in parallel and returns false at the first
     * checked source. If none is checked it shows a prompt and returns true; if a lookup throws it
     * logs DB214 and also returns true. Example: three unchecked sources give the prompt and true.
     */
    public final boolean isNoneChecked() {
        try {
            for (int i = 0; i < guids.length; i++) {
                CompoundButton checkedTextView = getCheckBoxPart(guids[i], names[i]);
                if (checkedTextView != null) {
                    if (checkedTextView.isChecked()) {
                        return false;
                    }
                }
            }
            AppHelper.showMessage(R.string.mes_please_check_sources_report);
        } catch (Exception e) {
            ArbGlobal.addError("DB214", e);
        }
        return true;
    }

    /**
     * Only options with non-zero weight have a checkbox, found by its translated label. Each one's
     * state is copied into searchable and stored under prefix_columnName, so prefix "sales" and
     * column "Price" give key "sales_Price". Zero-weight options keep their searchable value.
     */
    public final void saveOptions() {
        try {
            for (int i = 0; i < options.length; i++) {
                if (options[i].weight != 0) {
                    CompoundButton checkedTextView = getCheckBoxPart(getLang(options[i].columnIndex), getLang(options[i].columnIndex));
                    if (checkedTextView != null) {
                        options[i].searchable = checkedTextView.isChecked();
                        SettingsStore.setBool(prefix + "_" + options[i].columnName, checkedTextView.isChecked());
                    }
                }
            }
            // The updated options go to ReportPreview before saveChecks runs.
            ReportPreview.setColumns(options);
            saveChecks();
        } catch (Exception e) {
            ArbGlobal.addError("Acc400", e);
        }
    }

    /**
     * Subclass hook that startReport calls after the date and user widgets are set up and before
     * the options panel is built from the options array.
     */
    public void onPrepare() {
    }

    /**
     * The start date defaults to the fiscal year start. When isDefReportToday is set, both date
     * tags are cleared and the start date becomes today at 00:00.
     */
    public void startReport(View report) {
        startDateEdit = (CalendarEdit) report.findViewById(R.id.editStartDate);
        startDateEdit.init(this);
        startDateEdit.setDate(SettingsStore.fiscalYearStart);

        endDateEdit = (CalendarEdit) report.findViewById(R.id.editEndDate);
        endDateEdit.init(this);

        if (SettingsStore.isDefReportToday) {
            startDateEdit.setTag(null);
            endDateEdit.setTag(null);
            // Start date becomes today with the time reset
            try {
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH is zero-based and is passed to setDate unchanged.
                startDateEdit.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                startDateEdit.hour = 0;
                startDateEdit.minute = 0;
            } catch (Exception e) {
                ArbGlobal.addError("DB105", e);
            }
            endDateEdit.refresh();
        }

        loadUsers(report);
        onPrepare();
        try {
            restartButtonMain();

            LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.layout_options);
            // hs and texts run parallel to options, and a zero-weight option gets empty strings in
            // both. Example: Price with weight 1 and Notes with weight 0 give hs {"Price", ""} and
            // texts {translated Price label, ""}.
            String[] hs = new String[options.length];
            String[] texts = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                if (options[i].weight == 0) {
                    hs[i] = "";
                    texts[i] = "";
                } else {
                    hs[i] = options[i].columnName;
                    texts[i] = getLang(options[i].columnIndex);
                }
            }


            optionsLayout.addView(getPartMain(AppHelper.translateRes(R.string.view_option), hs, texts, false, false));
            // Restores each visible checkbox from SettingsStore, falling back to the option's own
            // searchable value, which addOption sets to true.
            for (int i = 0; i < options.length; i++) {
                if (options[i].weight != 0) {
                    CompoundButton checkBox = getCheckBoxPart(getLang(options[i].columnIndex), getLang(options[i].columnIndex));
                    if (checkBox != null) {
                        checkBox.setChecked(SettingsStore.getBool(prefix + "_" + options[i].columnName, options[i].searchable));
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc295", e);
        }
    }

    /**
     * Fills the next slot and returns it for further changes; every new option starts searchable.
     * Adding more options than initOptions allowed throws ArrayIndexOutOfBoundsException.
     */
    public final ColumnSpec addOption(double weight, String name, int format, int columnIndex) {
        optionIndex++;
        options[optionIndex] = new ColumnSpec();
        options[optionIndex].columnName = name;
        options[optionIndex].columnIndex = columnIndex;
        options[optionIndex].weight = weight;
        options[optionIndex].dataType = format;
        options[optionIndex].searchable = true;
        return options[optionIndex];
    }

    /**
     * Must run before any add*Option call; it drops earlier options and restarts filling at slot
     * 0.
     */
    public final void initOptions(int optionCount) {
        optionIndex = -1;
        options = new ColumnSpec[optionCount];
    }

    /**
     * The add* helpers differ only in the weight and the dataType code they pass to addOption.
     */
    public final ColumnSpec addValueOption(double weight, String name, int columnIndex) {
        return addOption(weight, name, 9, columnIndex);
    }

    public final ColumnSpec addTextOption(String name) {
        // Weight 0 keeps a text option out of the checkbox panel and out of saveOptions.
        return addOption(0.0f, name, 7, androidx.appcompat.R.id.none);
    }

    public final ColumnSpec addCheckOption(double weight, String name, int columnIndex) {
        return addOption(weight, name, 5, columnIndex);
    }

    public final ColumnSpec addDefaultOption(String name, int columnIndex) {
        // Without view rights for preview_prices_report the weight is 0, so the option gets no
        // checkbox and stays searchable.
        return addCheckOption(previewPrices ? 1.0f : 0.0f, name, columnIndex);
    }

    public final ColumnSpec addEnabledOption(String name, int columnIndex) {
        return addOption(1.0f, name, 4, columnIndex);
    }

    public final ColumnSpec addNumberOption(double weight, String name, int columnIndex) {
        return addOption(weight, name, 2, columnIndex);
    }

    public final ColumnSpec addRangeOption(double weight, String name, int columnIndex) {
        return addOption(weight, name, 8, columnIndex);
    }

    /**
     * Linear search by columnName that returns the first match, or null; reaching a null slot
     * throws NullPointerException.
     */
    public final ColumnSpec findOption(String name) {
        for (int i = 0; i < options.length; i++) {
            if (options[i].columnName.equals(name)) {
                return options[i];
            }
        }
        return null;
    }

    /**
     * An option that is absent reads as disabled, and any exception is logged and also gives
     * false.
     */
    public final boolean isOptionEnabled(String name) {
        try {
            ColumnSpec result = findOption(name);
            if (result == null) {
                return false;
            }
            return result.searchable;
        } catch (Exception e) {
            ArbGlobal.addError("Acc295", e);
            return false;
        }
    }

    public final String translate(int stringResource) {
        return getLang(stringResource);
    }

    /**
     * Loads source parts from the two queries into layout_options_add, titled by nameResource.
     */
    public final void addSourceSelector(ArbDbSQL lib, String qry1, String qry2, boolean isChecked, int nameResource) {
        loadParts(lib, qry1, qry2, isChecked, R.id.layout_options_add, nameResource);
    }

    public final void loadSourceList() {
        // Non-admin users in debugMode with a non-empty visible list are limited to the GUIDs in
        // that list, which is appended as it stands.
        String qry1 = Strings.newBuilder(" select GUID, ").append(AppHelper.getNameColumn()).append(" as Name from PosPatterns ").append(" where IsView = 1 ").toString();
        String whereStr = !PosAppHelper.isAdmin && PosAppHelper.currentUser.debugMode && !PosAppHelper.visiblePosPatternGuids.equals("") ? Strings.newBuilderWith(qry1, " and GUID in ").append(PosAppHelper.visiblePosPatternGuids).toString() : qry1;
        // Type 0 sorts as 100, so types 0, 1 and 2 come out as 1, 2, then 0; ties fall back to Ord
        // and then Number.
        qry1 = Strings.concat(whereStr, " order by  case Type \tWhen 0 then 100 \telse Type  end, Ord, Number ");
        // The second query is left empty when only pos patterns are listed.
        String qry2 = "";
        addSourceSelector(AppHelper.openSql(), qry1, qry2, false, R.string.source_report);
    }

    public final void loadBondSources(String dateCondition, boolean isShowBills, boolean isShowBonds, boolean canCheck) {
        String qry2 = "";
        // Sources start checked only when canCheck holds and the user is an admin, is not in
        // debugMode, or may view entry_bonds.
        boolean isChecked = canCheck && (PosAppHelper.isAdmin || !PosAppHelper.currentUser.debugMode || PosAppHelper.canView("entry_bonds"));
        String qry1 = "";

        // Each query stays empty unless its flag is set, so either list can be left out.
        if (isShowBonds) {
            qry1 = Strings.newBuilder(" select GUID, ").append(AppHelper.getNameColumn()).append(" as Name from BondsPatterns ").append(" where IsView = 1 ").toString();
            qry1 = !PosAppHelper.isAdmin && PosAppHelper.currentUser.debugMode && !PosAppHelper.visibleBondsPatternGuids.equals("")
                    ? Strings.newBuilderWith(qry1, " and GUID in ").append(PosAppHelper.visibleBondsPatternGuids).toString() : qry1;
            // Bond types 3 and 5 are filtered out unless isPendingPrint returns true; this
            // condition comes after the visibility filter and before ordering.
            if (!SettingsStore.isPendingPrint()) {
                qry1 = Strings.concat(qry1, " and (Type <> 3 and Type <> 5) ");
            }
            qry1 = Strings.concat(qry1, " order by Type, Ord, Number ");
        }
        if (isShowBills) {
            qry2 = Strings.newBuilder(" select GUID, ").append(AppHelper.getNameColumn()).append(" as Name from BillsPatterns ").append(" where IsView = 1 and IsNotPostWarehouses = 0 ").toString();
            qry2 = !PosAppHelper.isAdmin && PosAppHelper.currentUser.debugMode && !PosAppHelper.visibleBillsPatternGuids.equals("")
                    ? Strings.newBuilderWith(qry2, " and GUID in ").append(PosAppHelper.visibleBillsPatternGuids).toString() : qry2;
            // The date condition is appended only when it is non-empty, after the visibility
            // filter and before the order clause.
            if (!dateCondition.equals("")) {
                qry2 = QueryBuilder.withCondition(qry2, " and ", dateCondition);
            }
            qry2 = Strings.concat(qry2, " order by  case Type \tWhen 0 then 100 \telse Type  end, Ord, Number ");
        }
        addSourceSelector(AppHelper.openSql(), qry1, qry2, isChecked, R.string.source_report);
    }

    /**
     * Exceptions are swallowed, so usersEdit may stay null or unloaded.
     */
    public void loadUsers(View view) {
        try {
            usersEdit = (UsersEdit) view.findViewById(R.id.editUsers);
            usersEdit.load(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Latin printing requires both the global setting and the latin-names preference read in
     * onCreate.
     */
    public final boolean canPrintLatin() {
        return SettingsStore.isUseLatinPrintAll && latinNames;
    }

    /**
     * The first non-empty of customers, then accounts, sets searchText and filterName, while
     * currency and cost are set independently. Nothing is cleared, so values from an earlier call
     * remain when nothing is selected.
     */
    public final void setCustomerFilter(CustomersEdit allCustomers, AccountsEdit allAccounts, CurrencySpinner allCurrencies, CostEdit allCosts) {
        if (allCustomers != null && !allCustomers.isEmpty()) {
            searchText = allCustomers.getName();
            filterName = getLang(allCustomers.getTitle());
        } else if (allAccounts != null && !allAccounts.isEmpty()) {
            searchText = allAccounts.getName();
            filterName = getLang(R.string.account);
        }
        if (allCurrencies != null && !allCurrencies.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
            currencyName = allCurrencies.getName();
        }
        if (allCosts != null && !allCosts.isEmpty()) {
            costName = allCosts.getName();
        }
    }

    /**
     * Customers take priority, then waiters, then tables; only the first non-empty one is used.
     */
    public final void setWaiterFilter(CustomersEdit allCustomers, WaitersEdit allWaiters, TablesEdit allTables) {
        if (allCustomers != null && !allCustomers.isEmpty()) {
            searchText = allCustomers.getName();
            filterName = getLang(allCustomers.getTitle());
        } else if (allWaiters != null && !allWaiters.isEmpty()) {
            searchText = allWaiters.getName();
            filterName = getLang(R.string.waiter);
        } else if (allTables != null && !allTables.isEmpty()) {
            searchText = allTables.getName();
            filterName = getLang(R.string.table);
        }
    }

    /**
     * Groups take priority over materials. The currency is taken only when its GUID differs from
     * the all-zero GUID.
     */
    public final void setGroupFilter(GroupsEdit allGroups, MaterialsEdit allMaterials, CurrencySpinner allCurrencies, CostEdit allCosts) {
        if (allGroups != null && !allGroups.isEmpty()) {
            searchText = allGroups.getName();
            filterName = getLang(R.string.group);
        } else if (allMaterials != null && !allMaterials.isEmpty()) {
            searchText = allMaterials.getName();
            filterName = getLang(R.string.material);
        }
        if (allCurrencies != null && !allCurrencies.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
            currencyName = allCurrencies.getName();
        }
        if (allCosts != null && !allCosts.isEmpty()) {
            costName = allCosts.getName();
        }
    }

    /**
     * Priority runs groups, materials, waiters, then tables.
     */
    public final void setGroupWaiterFilter(GroupsEdit allGroups, MaterialsEdit allMaterials, WaitersEdit allWaiters, TablesEdit allTables) {
        if (allGroups != null && !allGroups.isEmpty()) {
            searchText = allGroups.getName();
            filterName = getLang(R.string.group);
        } else if (allMaterials != null && !allMaterials.isEmpty()) {
            searchText = allMaterials.getName();
            filterName = getLang(R.string.material);
        } else if (allWaiters != null && !allWaiters.isEmpty()) {
            searchText = allWaiters.getName();
            filterName = getLang(R.string.waiter);
        } else if (allTables != null && !allTables.isEmpty()) {
            searchText = allTables.getName();
            filterName = getLang(R.string.table);
        }
    }

    /**
     * Priority runs users, editors, then waiters.
     */
    public final void setUserFilter(UsersEdit allUsers, UsersEdit allEditors, WaitersEdit allWaiters) {
        if (allUsers != null && !allUsers.isEmpty()) {
            searchText = allUsers.getName();
            filterName = getLang(R.string.user);
        } else if (allEditors != null && !allEditors.isEmpty()) {
            searchText = allEditors.getName();
            filterName = getLang(R.string.editor);
        } else if (allWaiters != null && !allWaiters.isEmpty()) {
            searchText = allWaiters.getName();
            filterName = getLang(R.string.waiter);
        }
    }

    /**
     * Copies the current field values into the intent just before starting it.
     */
    public final void openReport(Intent intent, boolean isLatin) {
        intent.putExtra("typeReport", reportType);
        intent.putExtra("dateFrom", dateFrom);
        intent.putExtra("dateTo", dateTo);
        intent.putExtra("currencyReport", currencyName);
        intent.putExtra("costReport", costName);
        intent.putExtra("searchReport", searchText);
        intent.putExtra("filterNameReport", filterName);
        intent.putExtra("isLatinName", isLatin);
        startActivity(intent);
    }
}
