/*
 * Drives a point-of-sale bill screen whose layout, numbering scope, price column, visible totals
 * and list filters all come from one PosPatterns row that loadPatternSettings reads into
 * `settings`. Bill lines live in the `items` array, filled up to `liveLastIndex`, which is handed
 * to the PosItemsAdapter that renders and saves them. Items arrive from the barcode field, camera
 * scans, search input and offer dialogs and pass through addItemByGuid or handleBarcodeInput, then
 * addMaterialWithUnit, then addMaterialToBill. shouldShowPrompt recomputes the on-screen totals
 * after each change, and buildBillTotals produces the amounts for saving. A save runs
 * onPreSaveCheck, then insertBill or updateBill writes the Pos row, saves the lines through the
 * adapter and checks the result with BillChecker. Many public methods here are empty hooks or
 * return fixed defaults such as "" or 0.
 */
package acc.app.accapp;

import app.pos.AppContext;
import app.pos.BalanceLoader;
import app.pos.BillChecker;
import app.pos.CustomerDisplay;
import app.pos.DbLoadTask;
import app.pos.DbLoadTask2;
import app.pos.DismissCallback;
import app.pos.AmountCallback;
import app.pos.LcdDisplayHelper;
import app.pos.CalculatorDialog2;
import app.pos.PaymentDialog;
import app.pos.PosAppHelper;
import app.pos.PosItemsAdapter;
import app.pos.FullScreenActivity;
import app.pos.PostSaveTask;
import app.pos.PrintMenu;
import app.pos.RefreshRunnable2;
import app.pos.ReloadTask;
import app.pos.UnitSelector;
import app.pos.lists.TypedListItem;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.BillSettings;
import app.core.BillTotals;
import app.core.FileHelper;
import app.core.GuidItem;
import app.core.ItemMetrics;
import app.core.KeyValueItem;
import app.core.ListItemInfo;
import app.core.MaterialPrices;
import app.core.DbRowAdapter;
import app.core.SettingValue;
import app.core.SettingsFlags;
import app.core.SettingsStore;
import app.core.SizeLevel;
import app.core.StockLine;

import acc.app.acclib.UsersEdit;
import acc.db.arbdatabase.ArbDBEditPos;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.SearchTableAdapter;
import acc.db.arbdatabase.SearchDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.hardware.display.DisplayManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbDateTime;
import arb.mhm.arbstandard.ArbEditText;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Extends FullScreenActivity and uses the record fields it provides (recordGuid, recordId,
 * savedGuid, tableName, editMode, recordFilter, patternFilter, busy). All per-bill state below
 * belongs to one screen instance; resetForm puts it back to its starting values.
 */
public class PosBillActivity extends FullScreenActivity {
    public static final int DEFAULT_STATE;

    public Button discTableKindButton;
    public Button extraTableKindButton;
    /**
     * Created lazily in loadBillItems. The text watchers and table click handlers check it for
     * null, while the totals, save and offer code dereference it directly, so it must exist before
     * they run.
     */
    public PosItemsAdapter itemsAdapter;

    // Tools Layout
    public TextView balanceText;
    public UsersEdit usersEdit;

    public ArbDBEditText textEdit;
    public ArbDBEditPos barcodeEdit;
    public TextView titleText;

    // Details List
    public ListView detailsList;
    public ArbDbButton originalBillsButton;

    public ArbDBEditTotal totalEdit;
    public ArbDBEditTotal totalFinalEdit;
    public ArbDBEditTotal netEdit;
    public ArbDBEditTotal discountEdit;
    public ArbDBEditTotal discTableEdit;
    public ArbDBEditTotal extraTableEdit;
    public ArbDBEditTotal extraEdit;
    public ArbDBEditTotal taxEdit;
    public ArbDBEditTotal firstCashEdit;
    public ArbDBEditTotal firstBankEdit;
    public ArbDBEditTotal firstPointsEdit;
    public ArbDBEditTotal vatEdit;
    public Button taxKindButton;
    public Button discountKindButton;
    public Button extraKindButton;

    /**
     * Amount actually paid. When the pay type is 0 and this is still 0.0, insertBill and
     * updateBill store the bill's net in the Paid column instead. resetForm sets it back to 0.
     */
    public double paidAmount = 0.0;
    /**
     * Currency multiplier. getDefaultFactor returns it only when settings.isOtherCurrency is set.
     * resetForm reloads it from settings.currencyRate, which loadPatternSettings fills from the
     * rate for the current date.
     */
    public double currencyRate = 1.0;
    public BillSettings settings = new BillSettings();
    /**
     * GUID of the bill this one refers back to. It is written to ReferenceGUID on save, chosen
     * through the showOriginalBills dialog, and opened by OriginalBillsLongClick.
     * isOriginalRefUnique also checks it.
     */
    public String originalBillGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * Passed unchanged to adapter.configure when items are loaded fresh.
     */
    public int adapterMode = 0;
    /**
     * Forwarded to adapter.configure together with the pattern settings.
     */
    public boolean clearOnLock = true; // Clear when Lock
    /**
     * These five flags choose whether the matching field holds a percentage (true) or a fixed
     * amount (false). The click handlers toggle them, buildBillTotals and shouldShowPrompt read
     * them, and shouldShowPrompt labels the kind buttons "%" or "$".
     */
    public boolean isDiscountRate = false; // DisKind To %
    public boolean isExtraRate = false; // ExtraKind To %
    public boolean isDiscTableRate = false; // DisTableKind To %
    public boolean isExtraTableRate = false; // ExtraTableKind To %
    public boolean isTaxRate = false; // TaxKind To %

    /**
     * When true, addMaterialToBill adds lines with a negative sign. It first requires the bill to
     * already hold at least that much of the same material, unit and price, and tags the line with
     * the cancelling-order note.
     */
    public boolean isCancelBill = false; // Cancel Bill
    /**
     * When true, shouldShowPrompt still updates the total fields but leaves the title text alone.
     */
    public boolean isFastSale = false; // isFastSale
    /**
     * Read from the "PatternsGUID" intent extra in loadPatternSettings. It scopes numbering,
     * record filters, offer queries, number-register checks and fixDuplicateNumber.
     */
    public String patternGuid = "00000000-0000-0000-0000-000000000000";

    public boolean hideBarcode = false;
    /**
     * When non-empty, this column name replaces settings.priceField0 in getPriceColumn, and
     * through it every price query and getPriceIndex.
     */
    public String specialPriceColumn = "";
    public int selectedPosition = -1;
    public int addressId = 0; // Customer Address
    /**
     * When true, tryAddByCodeFields applies an unmatched scale barcode to the selected line
     * instead of failing. A priced code then either sets that line's quantity or its price.
     */
    public boolean applyBarcodeToSelected = false;

    /**
     * Re-entrancy guard for discTableWatcher. loadBillItems also raises it while it writes the
     * table discount into the field itself, so the stored value is not applied back to the lines.
     */
    public boolean discTableChanging = false;
    /**
     * On every edit of the table discount field, passes the new value and the current rate flag to
     * the adapter, then redraws the totals. Nothing happens unless the pattern shows the table
     * discount.
     */
    public final TextWatcher discTableWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(Editable editable) {
            PosBillActivity activity = PosBillActivity.this;
            if (activity.discTableChanging) {
                return;
            }
            // Raised before applying so that any text change triggered by the adapter or by
            // shouldShowPrompt returns at once instead of recursing into this watcher.
            activity.discTableChanging = true;
            try {
                if (activity.settings.isShowDiscTable) {
                    PosItemsAdapter adapter = activity.itemsAdapter;
                    if (adapter != null) {
                        adapter.applyDiscount(activity.discTableEdit.getDouble(), PosBillActivity.this.isDiscTableRate);
                    }
                    PosBillActivity.this.shouldShowPrompt();
                }
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc1011", e);
            }
            finally {
                // Cleared in finally. If an exception left it raised, every later edit of the
                // field would be ignored.
                PosBillActivity.this.discTableChanging = false;
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public final void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    };

    public boolean extraTableChanging = false;
    /**
     * Mirror of discTableWatcher for the per-line extra. It is guarded by extraTableChanging,
     * passes the value to adapter.applyExtra, and only acts when settings.isShowExtraTable is set.
     */
    public final TextWatcher extraTableWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(Editable editable) {
            PosBillActivity activity = PosBillActivity.this;
            if (activity.extraTableChanging) {
                return;
            }
            activity.extraTableChanging = true;
            try {
                if (activity.settings.isShowExtraTable) {
                    PosItemsAdapter adapter = activity.itemsAdapter;
                    if (adapter != null) {
                        adapter.applyExtra(activity.extraTableEdit.getDouble(), PosBillActivity.this.isExtraTableRate);
                    }
                    PosBillActivity.this.shouldShowPrompt();
                }
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc1011", e);
            }
            finally {
                PosBillActivity.this.extraTableChanging = false;
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public final void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    };

    /**
     * Index of the last filled slot in `items`, or -1 when the bill is empty. addMaterialToBill
     * increments it before writing, loadBillItems passes liveLastIndex + 1 as the count, and
     * accumulation scans 0..liveLastIndex inclusive.
     */
    public int liveLastIndex = -1;
    /**
     * Fixed capacity of 1000 lines, handed to the adapter in configure and loadItems. A 1001st new
     * line would index past the end, and addMaterialToBill's catch would log it under Acc718.
     */
    public StockLine[] items = new StockLine[1000];
    /**
     * When true, insertBill takes the date from the new number, and updateBill takes either the
     * server number's date or today's date. When false, the dates passed in are stored.
     */
    public boolean changeNumber = false; // change number
    /**
     * One-shot flag. showCutomerScreen clears it after its first attempt, and quit dismisses the
     * shared customer display only once that has happened.
     */
    public boolean loadCustomerScreen = true;  // load Customer Screen
    public boolean printLatin = false; // print Latin
    /**
     * Set while an incoming-call dialog is up and cleared by both of its buttons, so calls
     * arriving meanwhile are ignored by showIncomingCallDialog.
     */
    public boolean callDialogOpen = false; // to ensure only one dialog opens at a time if more phone numbers are coming.
    /**
     * Busy flags for the size and color pickers, raised in onConfigurationAttempt and
     * onPairSelected and cleared once the options are loaded. A second request while one is
     * pending is dropped.
     */
    public boolean sizeLoading = false; // check if size combo box is loaded
    public boolean colorLoading = false; // check if color combo box is loaded

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * Opens a picker listing the Prices rows whose GUID equals priceGuid. A chosen row goes to
     * AmountCallback with the dialog. It does nothing unless the pattern enables quick prices and
     * priceGuid is not the all-zero GUID; query errors are logged as Acc118.
     */
    public static void showQuickPrices(PosBillActivity activity, String priceGuid, String title) {
        if (activity.settings.isUseQuickPrice && !priceGuid.equals("00000000-0000-0000-0000-000000000000")) {
            try {
                String sql = " select * from Prices  where GUID = '" + priceGuid + "'";
                SearchDialog dialog = new SearchDialog(activity);
                TypedListItem info = new TypedListItem(14);
                info.loadRows(null, dialog.dialog, AppHelper.getReadDb(), sql, true, "", "Name", -1, SettingsStore.isShowImagePOS);
                dialog.showList(info, true);
                dialog.dialog.setTitle(title);
                info.itemChosenListener = new AmountCallback(activity, dialog);
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc118", e);
            }
        }
    }

    /**
     * Hook checked first by tryAddByCodeFields. Only a non-empty result is looked up as a material
     * Code before the code parsed from the barcode; this default returns "", so the parsed code is
     * always used.
     */
    public String getSearchCode() {
        return "";
    }

    /**
     * Opens the payment dialog with the card, gift and PayPal availability flags that
     * loadPatternSettings derived from the pattern's default accounts.
     */
    public final void showPayment(double amount, View view, boolean isInstallments, boolean isEntry, boolean isUser, boolean isDelivery, boolean allowFutures, boolean isBillPaid) {
        new PaymentDialog(this, amount, view, isInstallments, isEntry, isUser, isDelivery, allowFutures, settings.hasCardAcc, settings.hasGiftAcc, settings.hasPaypalAcc, isBillPaid);
    }

    /**
     * Default customer hook. onPreSaveCheck rejects the all-zero GUID with meg_check_customer, so
     * a screen that keeps this default cannot pass the save check.
     */
    public String getCustomerGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Fills the size picker for one material. On a source database of MSSQL type it calls the
     * proFieldSizeAndroid procedure with the material and current record GUIDs; otherwise it joins
     * Property, PropertyItems and Materials on SizeGUID. Rows load on the calling thread, and
     * DbLoadTask is posted to the UI thread to show them.
     */
    public final void loadSizeOptions(String materialGuid, SearchDialog dialog) {
        try {
            String sql = " select PropertyItems.GUID, PropertyItems.Code, PropertyItems.Number, PropertyItems.Name, PropertyItems.LatinName, PropertyItems.Color as Color from Property inner join PropertyItems on PropertyItems.ParentGUID = Property.GUID inner join Materials on Materials.SizeGUID = Property.GUID  where Materials.GUID = '"
                    + materialGuid + "'";
            String query = AppHelper.getSourceDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL
                    ? " execute proFieldSizeAndroid '" + materialGuid + "', '" + recordGuid + "', ' 1 as Qty 1 as Color '" : sql;
            TypedListItem info = new TypedListItem(15);
            info.loadRows(null, dialog.dialog, AppHelper.getSourceDb(), query, false, "", "Name", -1, SettingsStore.isShowImagePOS);
            runOnUiThread(new DbLoadTask(this, dialog, info));
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc118", e);
        }
    }

    /**
     * Date checked by onPreSaveCheck through checkDate before any other save check.
     */
    public String getCurrentDate() {
        return AppHelper.getDateNow();
    }

    /**
     * Wires the three barcode inputs: the camera icon (request code 6), the Enter key in the
     * field, and the field's own onSetBarcode callback. All three end in handleBarcodeInput.
     */
    public final void initBarcode() {
        // The barcode row is only made visible here and is never hidden, so its starting
        // visibility comes from the layout.
        if (settings.isShowBarcode && !hideBarcode) {
            findViewById(com.Q_Link.smartpos.R.id.layoutBarcodeMain).setVisibility(View.VISIBLE);
        }
        ((ImageView) findViewById(com.Q_Link.smartpos.R.id.imageBarcode)).setOnClickListener(new BarcodeButtonClick());
        (barcodeEdit = (ArbDBEditPos) findViewById(com.Q_Link.smartpos.R.id.editBarcode)).setOnKeyListener(new BarcodeKeyListener());
        // Fires when ArbDBEditPos reports a complete barcode, for example from a hardware scanner,
        // without waiting for the Enter key.
        barcodeEdit.setOnSetBarcode(new BarcodeSetListener());
    }

    public String getMaxDate() {
        return "2050-01-01";
    }

    public void onSettingsLoaded() {}

    /**
     * Builds the bill report file name from the pattern type, the number type hook, the merge
     * type, the language for isLatin and the global add-time flag. openBillReport and the
     * request-15 save both use it.
     */
    public final String getReportFileName(boolean isLatin) {
        int language = SettingsStore.getLanguage(isLatin);
        boolean addTime = AppHelper.isAddTime();
        int numberType = getNewBillNumberType();
        return FileHelper.getReportFile(settings.type, numberType, settings.typeMerge, language, addTime);
    }

    /**
     * Mode 0 applies the pattern's internal VAT GUID to the lines; any other mode removes VAT.
     * Adapter errors are logged as Acc907.
     */
    public final void applyVatMode(int mode) {
        try {
            if (mode == 0) {
                itemsAdapter.applyVat(settings.internalVatGuid);
            }
            else {
                itemsAdapter.clearVat();
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc907", e);
        }
    }

    /**
     * Requests the next bill number and its dates for this pattern. The branch GUID is sent only
     * when branches are in use, otherwise the all-zero GUID. insertBill calls it with (true,
     * true), updateBill with (false, false) and fixDuplicateNumber with (true, false).
     */
    public final ListItemInfo getNewBillNumber(String billDate, boolean preview, boolean update) throws SQLException {
        String branchGuid = SettingsStore.useBranch ? settings.branchGuid : "00000000-0000-0000-0000-000000000000";
        return AppHelper.getNewNumber(patternGuid, billDate, preview, update, settings.typeMerge, branchGuid);
    }

    /**
     * Quantity for scanned or typed codes. handleBarcodeInput turns a returned 0 into 1.
     */
    public double getDefaultQty() {
        return 1.0;
    }

    public String getNumberRegister() {
        return "";
    }

    /**
     * Before refreshing, runs fixDuplicateNumber on the just-inserted bill, so a reload shows the
     * renumbered value. The UI step then starts a blank bill when isNewAfterAdd is set, or reloads
     * the record by id and saved GUID when a child screen caused the insert.
     */
    @Override
    public final void onInsert(final boolean isNew, final boolean isCalledByChild) {
        fixDuplicateNumber(recordId, savedGuid);
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (isNew && SettingsStore.isNewAfterAdd) {
                    PosBillActivity.this.resetForm();
                }
                else if (isCalledByChild) {
                    PosBillActivity.this.loadRecordById(recordId, savedGuid, true);
                }
            }
        });
    }

    public int getPayType() {
        return 0;
    }

    /**
     * Price column for lookups: the special column when one is set, otherwise the pattern's first
     * default price field.
     */
    public String getPriceColumn() {
        // Special Price
        if (!specialPriceColumn.equals("")) {
            return specialPriceColumn;
        }
        return settings.priceField0;
    }

    /**
     * Position of the current price column among the first ten entries of AppPaths.priceLevels,
     * for example 2 when the column equals priceLevels[2], or -1 when none match.
     * addMaterialWithUnit passes it to MaterialPrices.getBranchPrice.
     */
    public final int getPriceIndex() {
        String priceColumn = getPriceColumn();
        for (int i = 0; i < 10; i++) {
            if (AppPaths.priceLevels[i].equals(priceColumn)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike onInsert, runs no duplicate-number step. It starts a blank bill when
     * isNewAfterModified is set, otherwise reloads recordId and recordGuid when a child screen
     * triggered the update.
     */
    @Override
    public final void onUpdate(final boolean isNew, final boolean isCalledByChild) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (isNew && SettingsStore.isNewAfterModified) {
                    PosBillActivity.this.resetForm();
                }
                else if (isCalledByChild) {
                    PosBillActivity.this.loadRecordById(recordId, recordGuid, true);
                }
            }
        });
    }

    public void loadFromIntentExtras() {}

    /**
     * Opens the bill named by the "GUID" intent extra. Nothing loads when the extras or the GUID
     * are missing, when the GUID is empty or all zeros, or when it is already the current record.
     */
    public final void openFromIntent() {
        try {
            if (getIntent().getExtras() != null) {
                String guid = getIntent().getExtras().getString("GUID");
                // Skipping the current recordGuid keeps a repeated intent from reloading the bill
                // and discarding unsaved lines.
                if (guid != null && !guid.equals("00000000-0000-0000-0000-000000000000") && !guid.equals("")
                        && !guid.equals(recordGuid)) {
                    loadRecordByGuid(guid);
                    // A bill with IsExport set is switched to record state 2 right after loading.
                    // The last argument false is what reaches getValueBool when the lookup finds
                    // nothing.
                    if (AppHelper.getMainDb().getValueBool("Pos", "IsExport", "GUID = '" + guid + "'", false)) {
                        setRecordState(2);
                    }
                    refreshTools();
                    updateViews();
                }
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc019", e);
        }
    }

    public int getStateBill() {
        return 0;
    }

    /**
     * Turns the adapter's line totals and the screen's discount, extra, tax and first-payment
     * fields into the BillTotals that insertBill, updateBill and onPreSaveCheck use. Each rate
     * field is a percentage of the running total, and each rounded amount goes through
     * PosAppHelper.roundAmount. Finally, monetary fields are multiplied by the currency factor.
     */
    public final BillTotals buildBillTotals() {
        ItemMetrics stats = itemsAdapter.computeTotals();
        BillTotals totals = new BillTotals();
        totals.total = stats.total;
        PosItemsAdapter adapter = itemsAdapter;
        int index = 0;
        int row = 0;
        while (true) {
            try {
                if (row >= adapter.itemCount) {
                    break;
                }
                StockLine[] lines = adapter.items;
                if (lines[row] != null && adapter.indexOfGuid(lines[row].materialGuid) == -1) {
                    if (lines[row].orderedQuantity < 0.0 && lines[row].quantity > 0.0) {
                        double value = lines[row].orderedQuantity;
                    }
                    if (lines[row].orderedQuantity > 0.0 && lines[row].quantity < 0.0) {
                        double value = lines[row].orderedQuantity;
                    }
                }
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc740", e);
                break;
            }
            row++;
        }
        try {
            for (; index < adapter.itemCount; index++) {
                StockLine[] lines = adapter.items;
                if (lines[index] != null && adapter.indexOfGuid(lines[index].materialGuid) == -1) {
                    if (lines[index].orderedQuantity > 0.0 && lines[index].quantity > 0.0) {
                        double value = lines[index].orderedQuantity;
                    }
                    if (lines[index].orderedQuantity < 0.0 && lines[index].quantity < 0.0) {
                        double value = lines[index].orderedQuantity;
                    }
                }
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc741", e);
        }
        // The totals start from the adapter's line totals. Every adjustment is zeroed first, so
        // only the branch taken below fills either the rate or the amount of each pair.
        totals.totalMats = stats.totalMats;
        totals.qtyItems = stats.qtyItems;
        totals.disc = 0.0;
        totals.discTable = 0.0;
        totals.extra = 0.0;
        totals.tax = 0.0;
        totals.discRate = 0.0;
        totals.discTableRate = 0.0;
        totals.extraRate = 0.0;
        totals.taxRate = 0.0;
        // Only one of discTable and discTableRate gets the field value and the other stays 0.
        // Neither is subtracted from totalFinal here; onPreSaveCheck passes both to
        // canApplyDiscount.
        if (isDiscTableRate) {
            totals.discTableRate = discTableEdit.getDouble();
        }
        else {
            totals.discTable = discTableEdit.getDouble();
        }
        extraTableEdit.getDouble();
        // Worked order: total 100 with a 10% discount gives disc 10 and 90; a fixed extra of 5
        // gives 95; a 10% tax gives 9.5 and 104.5. With 50 paid in cash, net is 54.5.
        totals.totalFinal = totals.total;
        // Each percentage applies to the running total after the previous step: discount to the
        // line total, extra to the total after discount, tax to the total after extra.
        if (isDiscountRate) {
            totals.discRate = discountEdit.getDouble();
            totals.disc = PosAppHelper.roundAmount(totals.totalFinal * totals.discRate / 100.0);
        }
        else {
            totals.disc = discountEdit.getDouble();
        }
        totals.totalFinal -= totals.disc;
        if (isExtraRate) {
            totals.extraRate = extraEdit.getDouble();
            totals.extra = PosAppHelper.roundAmount(totals.totalFinal * totals.extraRate / 100.0);
        }
        else {
            totals.extra = extraEdit.getDouble();
        }
        totals.totalFinal += totals.extra;
        if (isTaxRate) {
            totals.taxRate = taxEdit.getDouble();
            totals.tax = PosAppHelper.roundAmount(totals.totalFinal * totals.taxRate / 100.0);
        }
        else {
            totals.tax = taxEdit.getDouble();
        }
        totals.totalFinal += totals.tax;
        // The three first-payment fields come off totalFinal to give net, which can go negative
        // when they exceed it. onPreSaveCheck rejects a negative net.
        totals.payCash = firstCashEdit.getDouble();
        totals.payBank = firstBankEdit.getDouble();
        totals.payPoints = firstPointsEdit.getDouble();
        totals.net = totals.totalFinal - (totals.payCash + totals.payBank + totals.payPoints);
        // With a factor of 2, every money field below doubles, while qtyItems and all four rates
        // stay as typed. With a factor of 1.0 nothing is scaled.
        if (getDefaultFactor() != 1.0) {
            totals.disc = getDefaultFactor() * totals.disc;
            totals.extra = getDefaultFactor() * totals.extra;
            totals.tax = getDefaultFactor() * totals.tax;
            totals.total = getDefaultFactor() * totals.total;
            totals.payCash = getDefaultFactor() * totals.payCash;
            totals.payBank = getDefaultFactor() * totals.payBank;
            totals.payPoints = getDefaultFactor() * totals.payPoints;
            totals.totalMats = getDefaultFactor() * totals.totalMats;
            totals.totalFinal = getDefaultFactor() * totals.totalFinal;
            totals.net = getDefaultFactor() * totals.net;
        }
        return totals;
    }

    @Override
    public void resetForm() {
        clearFields(true);
        try {
            originalBillGuid = "00000000-0000-0000-0000-000000000000";
            currencyRate = settings.currencyRate;
            addressId = 0;
            paidAmount = 0.0;
            if (usersEdit != null) {
                usersEdit.setGUID(AppHelper.userGuid);
            }
            TextView view = textEdit;
            if (view != null) {
                view.setText("");
            }
            taxEdit.setHint("");
            // Through setSaveEnabled, this also puts the form back in edit mode 1, which
            // loadBillItems reads to unlock the adapter.
            setSaveEnabled(true);
            AppContext.screen.sendCustomer1(-1, "");
            setOriginalBillText("");
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1022", e);
        }
    }

    public int getNewBillNumberType() {
        return 0;
    }

    /**
     * Hook for a stock quantity. addMaterialToBill compares the result with this exact constant:
     * when it matches, the material row comes from the source database and its Warehouse column
     * becomes the line's stock; any other value is stored as the stock directly.
     */
    public double getStockQuantity(String materialGuid) {
        return -9.999999E06;
    }

    /**
     * Picks the language for the order report and opens a save-file chooser with request code 16.
     * onActivityResult then writes the file using printLatin.
     */
    public final void printOrderToFile(boolean isLatin) {
        // With isLatin false and the Latin order default on, this gives true. When isUseLatinName
        // is also on, printLatin then becomes false.
        if (SettingsActivity.isPrintLatinOrderDef) {
            isLatin ^= true;
        }
        printLatin = SettingsStore.isUseLatinName ? !isLatin : isLatin;
        FileHelper.prepareOpen(this, getLang(com.Q_Link.smartpos.R.string.open_failed));
        AppHelper.selectSaveFile(this, 16);
    }

    /**
     * Passes only when the base check passes and the adapter validates its lines. An adapter
     * exception counts as a failure and is logged as Acc1127.
     */
    @Override
    public final boolean checkBeforeSave(View view) {
        if (!super.checkBeforeSave(view)) {
            return false;
        }
        boolean pass;
        try {
            pass = itemsAdapter.validate();
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1127", e);
            return false;
        }
        // Cancel Item with no reason
        if (!pass) {
            return false;
        }
        return true;
    }

    /**
     * Same language selection as printOrderToFile but using the bill default; request code 15
     * makes onActivityResult save the bill report.
     */
    public final void printBillToFile(boolean isLatin) {
        if (SettingsActivity.isPrintLatinDefault) {
            isLatin ^= true;
        }
        printLatin = SettingsStore.isUseLatinName ? !isLatin : isLatin;
        FileHelper.prepareOpen(this, getLang(com.Q_Link.smartpos.R.string.open_failed));
        AppHelper.selectSaveFile(this, 15);
    }

    /**
     * Save-gate hooks checked last in onPreSaveCheck, just before the base check. Returning false
     * blocks the save without a message from this class.
     */
    public boolean isExtraSaveAllowed() {
        return true;
    }

    /**
     * checkCanModify resets the access modes and refreshes the LCD before the customer display is
     * restarted. Its return value is not used here.
     */
    @Override
    public final void onNewClick() {
        checkCanModify();
        try {
            AppContext.screen.restartScreen();
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1018", e);
        }
    }

    public boolean isAdditionalSaveAllowed() {
        return true;
    }

    /**
     * Merge mode is typeMerge 1. It disables accumulation and default amounts in several places,
     * turns off cancel, merge, gift and delivery buttons, and enables number-register validation.
     */
    public final boolean isMergeMode() {
        return settings.typeMerge == 1;
    }

    /**
     * Text entered in the search input is treated as a material GUID and added with quantity 1 and
     * no menu.
     */
    @Override
    public void onInputEntered(String text, boolean isChild) {
        addItemByGuid(null, text, 1.0, isChild);
    }

    /**
     * Stores titleText even when title styling is off, because shouldShowPrompt returns early
     * while titleText is null.
     */
    public final void applyTitleStyle() {
        try {
            TextView view = titleText = (TextView) findViewById(com.Q_Link.smartpos.R.id.textTitle);
            if (SettingsStore.styleTitle) {
                // setTextAppearance replaces the text color with the style's color, so the current
                // colors are saved here and restored afterwards.
                ColorStateList colorList = view.getTextColors();
                if (SettingsStore.sizeType == SizeLevel.Small) {
                    titleText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                }
                else {
                    titleText.setTextAppearance(this, android.R.style.TextAppearance_Large);
                }
                titleText.setTextColor(colorList);
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc946", e);
        }
    }

    /**
     * With isDeleteFinal, the lines are deleted and then the base class deletes the row. Otherwise
     * the bill is only flagged: IsRecycleBin is set with the device, time and user, its PosItems
     * are recycled for the default store, and afterDelete("") runs.
     */
    @Override
    public final void deleteRecord() throws SQLException {
        // loadPatternSettings clears isDeleteFinal when SettingsStore.allowDeleteFinal() is false,
        // so that setting forces the flagged path.
        if (settings.isDeleteFinal) {
            itemsAdapter.deleteItems(recordGuid);
            super.deleteRecord();
        }
        else {
            String guid = recordGuid;
            String sql = " update " + tableName
                    + " set  IsRecycleBin = ?,  DeviceSave = ?,  ModifiedDate = ?,  UserGUID = ?  where GUID = ? ";
            ArbDbStatement statement = AppHelper.getMainDb().compileStatement(sql);
            statement.bindBool(1, true);
            statement.bindInt(2, AppHelper.getDeviceId());
            statement.bindDateTime(3, AppHelper.getDateTimeNow());
            statement.bindGuid(4, AppHelper.userGuid);
            statement.bindGuid(5, guid);
            statement.executeUpdate();
            AppHelper.recycleItems("PosItems", recordGuid, getDefaultGuid(), isMergeMode(), true);
            afterDelete("");
        }
    }

    @Override
    public final boolean handleItemAdded(final PosMenu menu, final String materialGuid, final double qty, final int index) {
        try {
            String sql = " select " + AppHelper.getNameField()
                    + " as Name, Unity, Unit2, Unit3, Unit4, Unit5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, DefUnit from Materials  where GUID = '"
                    + materialGuid + "' ";
            int totalUnits;
            String name;
            String unity1;
            String unity2;
            String unity3;
            String unity4;
            String unity5;
            int defUnity;
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.getReadDb().rawQuery(sql);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    name = cursor.getStr("Name");
                    unity1 = cursor.getStr("Unity");
                    unity2 = cursor.getStr("Unit2");
                    unity3 = cursor.getStr("Unit3");
                    unity4 = cursor.getStr("Unit4");
                    unity5 = cursor.getStr("Unit5");
                    defUnity = cursor.getInt("DefUnit");
                    // Example: Unity "pc" and Unit2 "box" with the rest empty gives 2, so the
                    // dialog opens. A material with only Unity gives 1 and is added directly.
                    totalUnits = !unity1.equals("") ? 1 : 0;
                    if (!unity2.equals("")) {
                        totalUnits++;
                    }
                    if (!unity3.equals("")) {
                        totalUnits++;
                    }
                    if (!unity4.equals("")) {
                        totalUnits++;
                    }
                    if (!unity5.equals("")) {
                        totalUnits++;
                    }
                }
                else {
                    name = "";
                    unity1 = "";
                    unity2 = "";
                    unity3 = "";
                    unity4 = "";
                    unity5 = "";
                    totalUnits = 0;
                    defUnity = 0;
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (totalUnits > 1) {
                final String description = name;
                final String unit1 = unity1;
                final String unit2 = unity2;
                final String unit3 = unity3;
                final String unit4 = unity4;
                final String unit5 = unity5;
                final int unitId = defUnity;
                // The cursor values are copied into finals so the UI-thread runnable can use them
                // after the cursor has been closed.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            UnitSelector unitDialog = new UnitSelector();
                            unitDialog.quantity = qty;
                            unitDialog.showUnitDialog(PosBillActivity.this, menu, materialGuid, description, unit1, unit2,
                                    unit3, unit4, unit5, unitId, index);
                        }
                        catch (Exception e) {
                            ArbGlobal.addError("Acc414", e);
                        }
                    }
                });
                // True means the unit dialog now owns adding the item, including the quantity and
                // the original menu and index.
                return true;
            }
            return false;
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc414", e);
            return false;
        }
    }

    /**
     * Modal lock prompt that cannot be dismissed by tapping outside. OK checks the typed password
     * on a worker thread. A failed connection or a wrong password shows a message and posts
     * RefreshRunnable2; Cancel posts RefreshRunnable2 directly. A correct password takes no
     * further action here.
     */
    public final void showLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getLang(com.Q_Link.smartpos.R.string.lock_screen));
        builder.setCancelable(false);
        final ArbEditText passwordEdit = new ArbEditText(this);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);
        passwordEdit.setLayoutParams(params);
        builder.setView(passwordEdit);
        builder.setPositiveButton(getLang(arb.mhm.arbbarcode.R.string.arb_ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The database checks run off the UI thread; messages and UI refreshes go back
                // through showMes and runOnUiThread.
                new Thread() {
                    @Override
                    public final void run() {
                        try {
                            PosBillActivity activity = PosBillActivity.this;
                            if (!AppHelper.checkConnection(activity)) {
                                activity.showMes(com.Q_Link.smartpos.R.string.meg_error_connecting_database);
                                activity.runOnUiThread(new RefreshRunnable2(activity));
                                return;
                            }
                            // The trimmed input is encrypted with AppHelper.encrypt and matched
                            // against the stored Password of the current user; zero matching Users
                            // rows means a wrong password.
                            String password = passwordEdit.getStr().trim();
                            String where = " GUID = '" + AppHelper.userGuid + "' and  Password = '"
                                    + AppHelper.encrypt(password).trim() + "' ";
                            if (AppHelper.getMainDb().getCount("Users", where) == 0) {
                                activity.showMes(com.Q_Link.smartpos.R.string.meg_check_Password);
                                activity.runOnUiThread(new RefreshRunnable2(activity));
                            }
                        }
                        catch (Exception e) {
                            ArbGlobal.addError("Acc914", e);
                        }
                    }
                }.start();
            }
        });
        builder.setNegativeButton(getLang(arb.mhm.arbbarcode.R.string.arb_cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                PosBillActivity.this.runOnUiThread(new RefreshRunnable2(PosBillActivity.this));
            }
        });
        builder.create().show();
    }

    @Override
    public final String getCurrencyGuid() {
        return settings.currencyGuid;
    }

    /**
     * Rewrites the current bill row from the totals in info. The update only matches a row with
     * IsExport 0, and in app types 2, 3 and 5 also one with StateBill below 2. It then saves the
     * lines under recordGuid, verifies the saved bill with BillChecker.checkPos, and runs
     * afterSave with mode 1, afterUpdate, a success message and updateViews. Every failure is
     * rethrown unchanged.
     */
    public final void updateBill(String billDate, String billDateTime, String deliveryDate, String customerGuid, String hostGuid,
            String tableGuid, int typeBill, int payType, String billNotes, int stateBill, String numberRegister,
            BillTotals info) throws SQLException {
        try {
            String fullDate = billDate;
            // The Total column gets the adapter's raw line total times the currency factor, rather
            // than info.total.
            ItemMetrics stats = itemsAdapter.computeTotals();
            double net = getDefaultFactor() * stats.total;
            String lockDate;
            // With changeNumber and server dates, both dates come from a number request that
            // neither previews nor updates. With changeNumber on a bill not dated today, both
            // become today. Otherwise the stored date and the passed date-time are kept.
            if (changeNumber) {
                if (SettingsStore.useServerDate()) {
                    ListItemInfo newNumber = getNewBillNumber(billDate, false, false);
                    fullDate = newNumber.date;
                    lockDate = newNumber.dateTime;
                }
                else if (!billDate.equals(AppHelper.getDateNow())) {
                    fullDate = AppHelper.getDateNow();
                    lockDate = AppHelper.getDateTimeNow();
                }
                else {
                    lockDate = billDateTime;
                }
            }
            else {
                lockDate = billDateTime;
            }
            String notes;
            // Offline bills for a customer other than the pattern default fall back to that
            // customer's name as the notes when no notes were typed.
            if (AppHelper.isOffline && !customerGuid.equals(settings.defCustomerGuid)) {
                notes = billNotes;
                if (billNotes.equals("")) {
                    notes = AppHelper.getReadDb().getValue("Customers", AppHelper.getNameField(), "GUID = '" + customerGuid + "'", "");
                }
            }
            else {
                notes = billNotes;
            }
            String guid = usersEdit.getGUID();
            // The editor picked in usersEdit is used unless it is the all-zero GUID; without
            // isShowEditor, the current user is always recorded.
            String editorGuid = guid.equals("00000000-0000-0000-0000-000000000000") ? AppHelper.userGuid : guid;
            String userGuid = !settings.isShowEditor ? AppHelper.userGuid : editorGuid;
            setGuidTextCell(getLang(com.Q_Link.smartpos.R.string.total), PosAppHelper.formatAmountWithSettings(info.net, false));
            String sql = " update " + tableName + " set "
                    + " CustomerGUID = ?, AddressID = ?, HostGUID = ?, TableGUID = ?, StateBill = ?, Notes = ?, Date = ?, DateTime = ?, DeliveryDate = ?, QtyItems = ?, TotalMats = ?, Total = ?, TotalFinal = ?, TotalNet = ?, PayCash = ?, PayBank = ?, PayPoints = ?, Disc = ?, DiscCelsius = ?, Extra = ?, ExtraCelsius = ?, Tax = ?, TaxCelsius = ?, Paid = ?, TypeBill = ?, PayType = ?, DeviceSave = ?, PosPatternsGUID = ?, ReferenceGUID = ?, EditorGUID = ?, SecurityID = ?, NumberRegester = ?, IsOffline = ?, ModifiedDate = ?, UserGUID = ? where IsExport = 0 and GUID = ? ";
            int appType = PosAppHelper.appType;
            if (appType == 2 || appType == 3 || appType == 5) {
                sql = sql + " and StateBill < " + Integer.toString(2);
            }
            // Set before the update so that checkPos below and the later onUpdate work with the
            // same GUID.
            savedGuid = recordGuid;
            ArbDbStatement statement = AppHelper.getMainDb().compileStatement(sql);
            statement.bindGuid(1, customerGuid);
            statement.bindInt(2, addressId);
            statement.bindGuid(3, hostGuid);
            statement.bindGuid(4, tableGuid);
            statement.bindInt(5, stateBill);
            statement.bindStr(6, notes);
            statement.bindDate(7, fullDate);
            statement.bindDateTime(8, lockDate);
            statement.bindDateTime(9, deliveryDate);
            statement.bindDouble(10, info.qtyItems);
            statement.bindDouble(11, info.totalMats);
            statement.bindDouble(12, net);
            statement.bindDouble(13, info.totalFinal);
            statement.bindDouble(14, info.net);
            statement.bindDouble(15, info.payCash);
            statement.bindDouble(16, info.payBank);
            statement.bindDouble(17, info.payPoints);
            statement.bindDouble(18, info.disc);
            statement.bindDouble(19, info.discRate);
            statement.bindDouble(20, info.extra);
            statement.bindDouble(21, info.extraRate);
            statement.bindDouble(22, info.tax);
            statement.bindDouble(23, info.taxRate);
            // Paid example: pay type 0 with nothing entered stores the net, for example 54.5. Pay
            // type 1 with nothing entered stores 0.0. Any entered paidAmount is stored as is.
            statement.bindDouble(24, payType == 0 && paidAmount == 0.0 ? info.net : paidAmount);
            statement.bindInt(25, typeBill);
            statement.bindInt(26, payType);
            statement.bindInt(27, AppHelper.getDeviceId());
            statement.bindGuid(28, patternGuid);
            statement.bindGuid(29, originalBillGuid);
            statement.bindGuid(30, userGuid);
            statement.bindInt(31, securityLevel);
            statement.bindStr(32, numberRegister);
            statement.bindBool(33, AppHelper.isOffline);
            statement.bindDateTime(34, AppHelper.getDateTimeNow());
            statement.bindGuid(35, AppHelper.userGuid);
            statement.bindGuid(36, recordGuid);
            // The lines are saved after the header row, so checkPos runs against both.
            statement.executeUpdate();
            itemsAdapter.saveItems(recordGuid);
            // A failed check becomes an exception with meg_error_saving. The catch below rethrows
            // it to the caller, and afterSave is skipped.
            if (!BillChecker.checkPos(savedGuid)) {
                throw new Exception(getLang(com.Q_Link.smartpos.R.string.meg_error_saving));
            }
            afterSave(recordId, recordGuid, 1, info.net, stats.count);
            afterUpdate();
            showMes(com.Q_Link.smartpos.R.string.meg_update_successfully);
            updateViews();
        }
        catch (Throwable e) {
            // rethrow passes any Throwable, checked or not, on unchanged while the method still
            // declares only SQLException.
            throw rethrow(e);
        }
    }

    /**
     * Multiplier between the bill's currency and stored amounts: always 1.0 unless the pattern's
     * currency is not local.
     */
    @Override
    public final double getDefaultFactor() {
        if (!settings.isOtherCurrency) {
            return 1.0;
        }
        return currencyRate;
    }

    /**
     * Reloads the current bill from the database and discards local edits. It stops when there is
     * no record or when the row reports IsExport; the last argument here is true, while
     * openFromIntent passes false. It then clears hasChanges, reloads by GUID, enters edit mode 1,
     * refreshes the bottom line and confirms.
     */
    public final void refreshBill() {
        try {
            if (recordGuid.equals("00000000-0000-0000-0000-000000000000")) {
                return;
            }
            String guid = recordGuid;
            if (AppHelper.getMainDb().getValueBool("Pos", "IsExport", "GUID = '" + guid + "'", true)) {
                return;
            }
            // hasChanges is cleared before resetForm so the reload is not treated as leaving
            // unsaved work.
            hasChanges = false;
            checkCanModify();
            resetForm();
            loadRecordByGuid(guid);
            setEditMode(1);
            refreshBottomLine(true, true);
            showMesDialog(com.Q_Link.smartpos.R.string.meg_update_successfully);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1085", e);
        }
    }

    @Override
    public double getZeroValue() {
        return 0.0;
    }

    /**
     * Two paths. For a manual reload with an existing adapter, the lines are loaded back from
     * `items` using liveLastIndex + 1 as the count. Otherwise liveLastIndex restarts at -1, the
     * adapter is created if needed, configured for recordGuid and the pattern, and onItemsLoaded
     * is called. Both paths lock the adapter in edit mode 2 and attach it on the UI thread.
     */
    public void loadBillItems(final boolean autoSave) throws SQLException {
        if (!autoSave && itemsAdapter != null) {
            itemsAdapter.locked = editMode == 2;
            itemsAdapter.loadItems(items, liveLastIndex + 1, recordGuid, getPriceColumn(), false);
        }
        else {
            liveLastIndex = -1;
            // calcFromTotal is set only when the adapter is first created, so later changes to the
            // price-change settings do not reach an existing adapter.
            if (itemsAdapter == null) {
                (itemsAdapter = new PosItemsAdapter(this, detailsList)).calcFromTotal = SettingsActivity.isChangePriceTotalPos
                        && settings.isChangePrice && PosAppHelper.canView("allow_price_change");
            }
            PosItemsAdapter adapter = itemsAdapter;
            adapter.locked = editMode == 2;
            adapter.configure(items, recordGuid, adapterMode, getPriceColumn(), clearOnLock, settings, priceMode, isMergeMode());
            onItemsLoaded(recordGuid);
        }
        // Lines are auto-hidden only when negative stock is prevented and the bill is not in merge
        // mode, matching the Qty > 0 filter in handleBarcodeInput.
        itemsAdapter.autoHideMaterial = SettingsActivity.isPreventNegativeStock() && !isMergeMode();
        itemsAdapter.storeGuid = getDefaultGuid();
        itemsAdapter.salesMode = true;
        // Adapter attachment and field updates must run on the UI thread because this method can
        // be called from a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    detailsList.setAdapter(itemsAdapter);
                    if (settings.isShowDiscTable) {
                        SettingsFlags flags = itemsAdapter.getDiscTableFlags();
                        if (flags.found) {
                            // The guard stays raised while the stored table discount and its rate
                            // mode go into the field, so the watcher does not push the same value
                            // back to every line.
                            discTableChanging = true;
                            isDiscTableRate = flags.isRate;
                            discTableEdit.setPrice(flags.value);
                            discTableChanging = false;
                        }
                    }
                    if (settings.isShowExtraTable) {
                        SettingsFlags flags = itemsAdapter.getExtraTableFlags();
                        if (flags.found) {
                            extraTableChanging = true;
                            isExtraTableRate = flags.isRate;
                            extraTableEdit.setPrice(flags.value);
                            extraTableChanging = false;
                        }
                    }
                    shouldShowPrompt();
                    if (autoSave) {
                        updateViews();
                    }
                }
                catch (Exception e) {
                    ArbGlobal.addError("Acc812", e);
                }
                finally {
                    // busy is cleared in finally, so a failure while attaching still releases the
                    // screen.
                    busy = false;
                }
            }
        });
    }

    /**
     * The branch's store wins when it is not the all-zero GUID. Otherwise, or when reading the
     * branch throws (logged as Acc259), the pattern's store is used.
     */
    @Override
    public final String getDefaultGuid() {
        try {
            if (!PosAppHelper.branch.storeGuid.equals("00000000-0000-0000-0000-000000000000")) {
                return PosAppHelper.branch.storeGuid;
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc259", e);
        }
        return settings.storeGuid;
    }

    /**
     * Looks up the first active type 1 discount offer for a material in this pattern and writes it
     * onto the line at liveLastIndex. It must run right after addMaterialToBill creates that line.
     * Offers match by date range or full date, skip listed excluded materials, and match globally,
     * by material, by group or by an OffersFormItems entry.
     */
    public final void applyDiscountOffer(String materialGuid, String groupGuid) {
        try {
            String dateNow = AppHelper.getDateNow();
            String sql = " select   DiscOffer, IsDiscRate, IsFullTime, FromTime, ToTime, IsFullDay, IsSunday, IsMonday, IsTuesday, IsWednesday, IsThursday, IsFriday, IsSaturday   from OffersForm    where Type = 1    and (IsFullDate = 1 or (FromDate <= '"
                    + dateNow + "' and ToDate >= '" + dateNow + "'))   and ('" + patternGuid
                    + "' in (select OffersFormSource.PatternGUID from OffersFormSource where OffersFormSource.ParentGUID = OffersForm.GUID) )      and '"
                    + materialGuid
                    + "' not in (select OffersFormWithout.MaterialGUID from OffersFormWithout where OffersFormWithout.ParentGUID = OffersForm.GUID)   and (     (OffersForm.MaterialGUID = '00000000-0000-0000-0000-000000000000' and OffersForm.GroupGUID = '00000000-0000-0000-0000-000000000000')     or OffersForm.MaterialGUID = '"
                    + materialGuid + "'     or OffersForm.GroupGUID = '" + groupGuid + "'     or '" + materialGuid
                    + "' in (select OffersFormItems.MaterialGUID from OffersFormItems where OffersFormItems.ParentGUID = OffersForm.GUID)    )  ";
            ArbDbCursor cursor = AppHelper.getReadDb().rawQuery(sql);
            try {
                cursor.moveToFirst();
                // No matching offer leaves the line unchanged; only the first row is used when
                // several match.
                if (cursor.isAfterLast()) {
                    return;
                }
                boolean inTime;
                // The time window is inclusive at both ends. With 09:00 to 17:00 and a current
                // time of 12:30, inTime is true; at 17:01 it is false.
                if (!cursor.getBool("IsFullTime")) {
                    int fromTime = ArbDateTime.TimeToInt(cursor.getTime("FromTime"));
                    int toTime = ArbDateTime.TimeToInt(cursor.getTime("ToTime"));
                    // Only the first five characters of the current time are converted for the
                    // comparison.
                    int nowTime = ArbDateTime.TimeToInt(AppHelper.getTimeNow().substring(0, 5));
                    inTime = !(fromTime > nowTime || toTime < nowTime);
                }
                else {
                    inTime = true;
                }
                boolean active;
                if (inTime && !cursor.getBool("IsFullDay")) {
                    boolean dayMatch = false;
                    // Field 7 of Calendar is DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday,
                    // matching the IsSunday..IsSaturday checks.
                    int day = Calendar.getInstance().get(7);
                    if (day == 1 && cursor.getBool("IsSunday")) {
                        dayMatch = true;
                    }
                    if (day == 2 && cursor.getBool("IsMonday")) {
                        dayMatch = true;
                    }
                    if (day == 3 && cursor.getBool("IsTuesday")) {
                        dayMatch = true;
                    }
                    if (day == 4 && cursor.getBool("IsWednesday")) {
                        dayMatch = true;
                    }
                    if (day == 5 && cursor.getBool("IsThursday")) {
                        dayMatch = true;
                    }
                    if (day == 6 && cursor.getBool("IsFriday")) {
                        dayMatch = true;
                    }
                    // The Saturday test is folded into the final expression, so any single
                    // matching weekday makes the offer active.
                    active = (day == 7 && cursor.getBool("IsSaturday")) || dayMatch;
                }
                else {
                    active = inTime;
                }
                // The discount and its rate flag are always stored. In non-merge mode a rate
                // discount is also copied to openingQuantity and a fixed one to maxQuantity, the
                // same fields the table discount and the discount argument use in
                // addMaterialToBill.
                if (active) {
                    items[liveLastIndex].adjustedQuantity = cursor.getDouble("DiscOffer");
                    items[liveLastIndex].isActive = cursor.getBool("IsDiscRate");
                    if (items[liveLastIndex].adjustedQuantity != 0.0 && !isMergeMode()) {
                        StockLine line = items[liveLastIndex];
                        if (line.isActive) {
                            line.openingQuantity = line.adjustedQuantity;
                        }
                        else {
                            line.maxQuantity = line.adjustedQuantity;
                        }
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc716", e);
        }
    }

    /**
     * Hides the total rows the pattern or app type leaves out, then sizes the totals panel from
     * how many groups remain. App types 2 and 5 force off discount, table discount, table extra,
     * extra and tax, but leave VAT and first payments to the pattern.
     */
    public final void applyTotalsLayout() {
        BillSettings bill = settings;
        boolean showTax = bill.isShowTax;
        boolean showDisc = bill.isShowDisc;
        boolean showDiscTable = bill.isShowDiscTable;
        boolean showExtraTable = bill.isShowExtraTable;
        boolean showVat = bill.isVat;
        boolean showExtra = bill.isShowExtra;
        boolean showPayFirst = bill.isShowPayFirst;
        boolean showPayFirstBank = bill.isShowPayFirstBank;
        boolean showPayFirstPoints = bill.isShowPayFirstPoints;
        int appType = PosAppHelper.appType;
        if (appType == 2) {
            showTax = false;
            showDisc = false;
            showDiscTable = false;
            showExtraTable = false;
            showExtra = false;
        }
        // Weight starts at 5 and drops to 4 without discount and extra. It loses one more for each
        // missing group: tables, tax with VAT, and all first payments. Example: everything hidden
        // gives 4, 3, 2, 1, and the floor below raises it to 2.
        int weight = 5;
        if (appType == 5) {
            showTax = false;
            showDisc = false;
            showDiscTable = false;
            showExtraTable = false;
            showExtra = false;
        }
        if (!showDisc) {
            findViewById(com.Q_Link.smartpos.R.id.layoutDiscount).setVisibility(View.GONE);
        }
        if (!showDiscTable) {
            findViewById(com.Q_Link.smartpos.R.id.layoutDiscTable).setVisibility(View.GONE);
        }
        if (!showExtraTable) {
            findViewById(com.Q_Link.smartpos.R.id.layoutExtraTable).setVisibility(View.GONE);
        }
        if (!showExtra) {
            findViewById(com.Q_Link.smartpos.R.id.layoutExtra).setVisibility(View.GONE);
        }
        if (!showTax) {
            findViewById(com.Q_Link.smartpos.R.id.layoutTax).setVisibility(View.GONE);
        }
        if (!showVat) {
            findViewById(com.Q_Link.smartpos.R.id.layoutVAT).setVisibility(View.GONE);
        }
        if (!showPayFirst) {
            findViewById(com.Q_Link.smartpos.R.id.layoutFirstPaymentCash).setVisibility(View.GONE);
        }
        if (!showPayFirstBank) {
            findViewById(com.Q_Link.smartpos.R.id.layoutFirstPaymentBank).setVisibility(View.GONE);
        }
        if (!showPayFirstPoints) {
            findViewById(com.Q_Link.smartpos.R.id.layoutFirstPaymentPoints).setVisibility(View.GONE);
        }
        if (!showDisc && !showExtra && !showTax) {
            findViewById(com.Q_Link.smartpos.R.id.layoutBillTotal).setVisibility(View.GONE);
        }
        // && binds tighter than ||, so the final-total row hides when no first payment is shown,
        // or whenever isShowTotalNet is off.
        if (!showPayFirst && !showPayFirstBank && !showPayFirstPoints || !SettingsActivity.isShowTotalNet) {
            findViewById(com.Q_Link.smartpos.R.id.layoutTotalFinal).setVisibility(View.GONE);
        }
        if (!showDisc && !showExtra) {
            weight = 4;
        }
        if (!showDiscTable && !showExtraTable) {
            weight--;
        }
        if (!showTax && !showVat) {
            weight--;
        }
        if (!showPayFirst && !showPayFirstBank && !showPayFirstPoints) {
            weight--;
        }
        try {
            // Any weight of 1 or less becomes 2, so the panel never collapses to a sliver.
            int finalWeight = weight > 1 ? weight : 2;
            View view = (LinearLayout) findViewById(com.Q_Link.smartpos.R.id.layout_total_tax);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1);
            params.weight = finalWeight;
            view.setLayoutParams(params);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1137", e);
        }
    }

    /**
     * Switches the table discount between percentage and amount and re-sends the unchanged field
     * value to every line in the new mode. For example, 5 meaning 5 per line becomes 5%.
     */
    public void clickDiscTable(View view) {
        try {
            if (settings.isShowDiscTable) {
                isDiscTableRate = !isDiscTableRate;
                if (itemsAdapter != null) {
                    itemsAdapter.applyDiscount(discTableEdit.getDouble(), isDiscTableRate);
                }
                shouldShowPrompt();
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1012", e);
        }
    }

    /**
     * Only flips the meaning of the value already typed: a discount field of 10 changes from 10
     * off to 10% off, and the totals are redrawn.
     */
    public void clickDiscount(View view) {
        isDiscountRate ^= true;
        shouldShowPrompt();
    }

    public void clickExtra(View view) {
        isExtraRate ^= true;
        shouldShowPrompt();
    }

    /**
     * Same as clickDiscTable for the table extra, using adapter.applyExtra and isExtraTableRate.
     */
    public void clickExtraTable(View view) {
        try {
            if (settings.isShowExtraTable) {
                isExtraTableRate = !isExtraTableRate;
                if (itemsAdapter != null) {
                    itemsAdapter.applyExtra(extraTableEdit.getDouble(), isExtraTableRate);
                }
                shouldShowPrompt();
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1012", e);
        }
    }

    /**
     * Opens the original-bill picker filtered to the current customer. Each search text change
     * rebuilds the list in the same dialog with isFirst false, and only the first call shows the
     * dialog.
     */
    public void clickOriginalBills(View view) {
        try {
            final String cardGuid = getCustomerGuid();
            final SearchDialog dialog = new SearchDialog(this);
            dialog.searchEnabled = true;
            // Search text is trimmed before reaching showOriginalBills, which treats it as a GUID
            // or a positive bill number.
            dialog.textListener = new SearchDialog.SearchTextListener() {
                @Override
                public final void onSearchText(String searchText) {
                    try {
                        PosBillActivity.this.showOriginalBills(dialog, cardGuid, searchText.trim(), false);
                    }
                    catch (Exception e) {
                        ArbGlobal.addError("Acc467", e);
                    }
                }
            };
            showOriginalBills(dialog, cardGuid, "", true);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc136", e);
        }
    }

    public void clickTax(View view) {
        isTaxRate ^= true;
        shouldShowPrompt();
    }

    public void cloaseBillPaid(View view) {}

    /**
     * All four access modes are set to 1 before the base class loads the record, the same reset
     * checkCanModify makes.
     */
    @Override
    public void loadRecordByGuid(String guid) throws SQLException {
        addAccessMode = 1;
        modifyAccessMode = 1;
        deleteAccessMode = 1;
        printAccessMode = 1;
        super.loadRecordByGuid(guid);
    }

    public void reloadSettings() {
        loadPatternSettings();
    }

    @Override
    public final boolean shouldShowPrompt() {
        if (titleText == null) {
            return false;
        }
        try {
            if (isTaxRate) {
                taxKindButton.setText("%");
            }
            else {
                taxKindButton.setText("$");
            }
            if (isDiscountRate) {
                discountKindButton.setText("%");
            }
            else {
                discountKindButton.setText("$");
            }
            if (isExtraRate) {
                extraKindButton.setText("%");
            }
            else {
                extraKindButton.setText("$");
            }
            if (isDiscTableRate) {
                discTableKindButton.setText("%");
            }
            else {
                discTableKindButton.setText("$");
            }
            if (isExtraTableRate) {
                extraTableKindButton.setText("%");
            }
            else {
                extraTableKindButton.setText("$");
            }
            // Cash and bank are subtracted to get the title amount; points come off afterwards for
            // the net field only.
            double firstPayments = firstCashEdit.getDouble() + firstBankEdit.getDouble();
            ItemMetrics stats = itemsAdapter.computeTotals();
            double total = stats.total;
            vatEdit.setPrice(stats.vat);
            totalEdit.setPrice(total);
            // Same chain as buildBillTotals but without rounding or the currency factor. Total 200
            // with a discount of 20 gives 180; no extra leaves 180; a 5% tax gives 189. With 100
            // in cash, remaining is 89, and 9 in points makes net 80.
            double afterDiscount = total - (isDiscountRate ? discountEdit.getDouble() * total / 100.0 : discountEdit.getDouble());
            double afterExtra = afterDiscount + (isExtraRate ? extraEdit.getDouble() * afterDiscount / 100.0 : extraEdit.getDouble());
            double totalFinal = afterExtra + (isTaxRate ? taxEdit.getDouble() * afterExtra / 100.0 : taxEdit.getDouble());
            totalFinalEdit.setPrice(totalFinal);
            double remaining = totalFinal - firstPayments;
            double net = remaining - firstPointsEdit.getDouble();
            netEdit.setPrice(net);
            // For an empty bill, totalFinal is 0, so the title shows the pattern name instead of
            // an amount.
            if (!isFastSale) {
                String title = settings.name;
                if (totalFinal != 0.0) {
                    title = PosAppHelper.formatAmountWithSettings(remaining, false);
                }
                if (settings.isOtherCurrency) {
                    title = title + " / " + getLang(com.Q_Link.smartpos.R.string.tie) + ":"
                            + PosAppHelper.formatAmountWithSettings(getDefaultFactor(), true);
                }
                // Only app type 7 appends the item quantity in parentheses, and only when it is
                // non-zero.
                if (stats.qtyItems != 0.0 && PosAppHelper.appType == 7) {
                    String fullTitle = title + "(" + PosAppHelper.formatQty(stats.qtyItems, false) + ")";
                    titleText.setText(fullTitle);
                }
                else {
                    titleText.setText(title);
                }
            }
            // Callers that ignore this still get the field updates.
            return stats.hasItems;
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1131", e);
            return false;
        }
    }

    /**
     * Loads the PosPatterns row named by the intent extra, joined to its BillsPatterns default
     * accounts, into `settings`. It then narrows the options by app type, permission and global
     * flags, builds patternFilter and recordFilter, runs onSettingsLoaded and startSetting, and
     * colors the net field. Any exception, including missing intent extras, ends in
     * errorSettingClose.
     */
    public final void loadPatternSettings() {
        try {
            isReadOnly = true;
            detailsList = (ListView) findViewById(com.Q_Link.smartpos.R.id.listDetails);
            // getExtras() returns null when the intent carries no extras; the resulting exception
            // is caught below and closes the screen through errorSettingClose.
            patternGuid = getIntent().getExtras().getString("PatternsGUID");
            String sql = " select PosPatterns." + AppHelper.getNameField()
                    + " as NameMain, PosPatterns.*, BillsPatterns.DefCardAccGUID, BillsPatterns.DefGiftAccGUID, BillsPatterns.DefPaypalAccGUID from PosPatterns  inner join BillsPatterns on BillsPatterns.GUID = PosPatterns.BillsPatternsGUID  where PosPatterns.GUID = '"
                    + patternGuid + "' ";
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.getReadDb().rawQuery(sql);
                cursor.moveToFirst();
                // When the pattern is missing, finish() only requests closing, so the method keeps
                // running and builds filters on the default settings.
                if (!cursor.isAfterLast()) {
                    // Line breaks in the pattern name become "/" so the title stays on one line.
                    settings.name = cursor.getStr("NameMain").replace("\n", "/");
                    settings.hasCardAcc = !cursor.getGuid("DefCardAccGUID").equals("00000000-0000-0000-0000-000000000000");
                    settings.hasGiftAcc = !cursor.getGuid("DefGiftAccGUID").equals("00000000-0000-0000-0000-000000000000");
                    settings.hasPaypalAcc = !cursor.getGuid("DefPaypalAccGUID").equals("00000000-0000-0000-0000-000000000000");
                    settings.isTableUsed = cursor.getBool("IsTableUsed");
                    settings.isUseQuickPrice = cursor.getBool("IsUseQuickPrice");
                    settings.isShowUserOnlyBills = cursor.getBool("IsShowUserOnlyBills");
                    settings.isShowHoldBills = cursor.getBool("IsShowHoldBills");
                    settings.isShowCloseBills = cursor.getBool("IsShowCloseBills");
                    settings.isCloseAfterPrint = cursor.getBool("IsCloseAfterPrint");
                    settings.isShowPrint = cursor.getBool("IsShowPrint");
                    settings.isShowTable = cursor.getBool("IsShowTable");
                    settings.isShowHost = cursor.getBool("IsShowHost");
                    settings.isShowType = cursor.getBool("IsShowType");
                    settings.isUnity = cursor.getBool("IsUnity");
                    settings.isBarcode = cursor.getBool("IsBarcode");
                    settings.isShowDelivery = cursor.getBool("IsShowDelivery");
                    settings.isNotes = cursor.getBool("IsNotes");
                    settings.isShowGroupMaster = cursor.getBool("IsShowGroupMaster");
                    settings.isTable = cursor.getBool("IsTable");
                    settings.isMandatoryDeliver = cursor.getBool("IsMandatoryDeliver");
                    settings.isAddress = cursor.getBool("IsAddress");
                    settings.isShowOrder = cursor.getBool("IsShowOrder");
                    settings.isShowDate = cursor.getBool("IsShowDate");
                    settings.isShowLocation = cursor.getBool("IsShowLocation");
                    settings.isShowBarcode = cursor.getBool("IsShowBarcode");
                    settings.isShowSearch = cursor.getBool("IsShowSearch");
                    settings.isShowMerge = cursor.getBool("IsShowMerge");
                    settings.isShowState = cursor.getBool("IsShowState");
                    settings.isShowGift = cursor.getBool("IsShowGift");
                    settings.isButDelivery = cursor.getBool("IsButDelivery");
                    settings.isAllowCancel = cursor.getBool("IsAllowCancel");
                    settings.isNewAfterOrder = cursor.getBool("IsNewAfterOrder");
                    settings.isDeleteFinal = cursor.getBool("IsDeleteFinal");
                    settings.isChangePrice = cursor.getBool("IsChangePrice");
                    settings.isShowEditor = cursor.getBool("IsShowEditor");
                    settings.isPrintOrdersAuto = cursor.getBool("IsPrintOrdersAuto");
                    settings.posReturnGuid = cursor.getGuid("PosReturnGUID");
                    // Size and color fields need both the pattern flag and the matching global
                    // property setting.
                    settings.isFieldSize = cursor.getBool("IsFieldSize") && SettingsStore.isPartSizeProperties;
                    settings.isFieldColor = cursor.getBool("IsFieldColor") && SettingsStore.isPartColorProperties;
                    settings.type = cursor.getInt("Type");
                    settings.defCustomerGuid = cursor.getGuid("DefCustGUID");
                    settings.printerGuid = cursor.getGuid("PrinterGUID");
                    settings.storeGuid = cursor.getGuid("StoreGUID");
                    settings.defGroupGuid = cursor.getGuid("DefGroupGUID");
                    // Each stored price number is mapped to a column name through
                    // AppHelper.getPriceField. The raw numbers are kept as well in defPrice0..3.
                    settings.priceField0 = AppHelper.getPriceField(cursor.getInt("DefPrice0"));
                    settings.priceField1 = AppHelper.getPriceField(cursor.getInt("DefPrice1"));
                    settings.priceField2 = AppHelper.getPriceField(cursor.getInt("DefPrice2"));
                    settings.priceField3 = AppHelper.getPriceField(cursor.getInt("DefPrice3"));
                    // The stored default unit is shifted down by one. addMaterialWithUnit treats
                    // -1 as no pattern unit and 0..4 as Unity and Unit2..Unit5, so a stored 2
                    // selects Unit2.
                    settings.defUnit = cursor.getInt("DefUnit") - 1;
                    settings.defPrice0 = cursor.getInt("DefPrice0");
                    settings.defPrice1 = cursor.getInt("DefPrice1");
                    settings.defPrice2 = cursor.getInt("DefPrice2");
                    settings.defPrice3 = cursor.getInt("DefPrice3");
                    settings.currencyGuid = cursor.getGuid("DefCurrencyGUID");
                    settings.branchGuid = cursor.getGuid("BranchGUID");
                    // Shifted down by one, the same way as defUnit.
                    settings.defStateExternal = cursor.getInt("DefStateExternal") - 1;
                    settings.isMandatoryAccCurrency = cursor.getBool("IsMandatoryAccCurrency");
                    settings.isUseDiscRatio = cursor.getBool("IsUseDiscRatio");
                    settings.isUseTaxRatio = cursor.getBool("IsUseTaxRatio");
                    settings.isUseExtraRatio = cursor.getBool("IsUseExtraRatio");
                    settings.isShowNumberRegester = cursor.getBool("IsShowNumberRegester");
                    settings.isShowSerachDetails = cursor.getBool("IsShowSerachDetails");
                    settings.isValidationNumberRegester = cursor.getBool("IsValidationNumberRegester");
                    settings.isMandatoryNumberRegester = cursor.getBool("IsMandatoryNumberRegester");
                    settings.isAllowRepeatNumberRegester = cursor.getBool("IsAllowRepeatNumberRegester");
                    settings.defExtra = cursor.getDouble("DefExtra");
                    settings.defTax = cursor.getDouble("DefTax");
                    settings.defDisc = cursor.getDouble("DefDisc");
                    settings.isShowStateBill = cursor.getBool("IsShowStateBill");
                    settings.isShowPayType = cursor.getBool("IsShowPayType");
                    settings.isShowDiscTable = cursor.getBool("IsShowDiscTable");
                    settings.isShowExtraTable = cursor.getBool("IsShowExtraTable");
                    settings.isShowDisc = cursor.getBool("IsShowDisc");
                    settings.isShowExtra = cursor.getBool("IsShowExtra");
                    settings.isShowTax = cursor.getBool("IsShowTax");
                    settings.isShowPayFirst = cursor.getBool("IsShowPayFirst");
                    settings.isShowPayFirstBank = cursor.getBool("IsShowPayFirstBank");
                    settings.isShowPayFirstPoints = cursor.getBool("IsShowPayFirstPoints");
                    // showPayFirst reads isPayFirstBank to decide whether the calculator also gets
                    // the bank amount.
                    settings.isPayFirstBank = settings.isShowPayFirstBank;
                    settings.typeMerge = cursor.getInt("TypeMerge");
                    settings.internalVatGuid = cursor.getGuid("InternalVatGUID");
                    settings.defPayType = cursor.getInt("DefPayType");
                    settings.defPayCust = cursor.getInt("DefPayCust");
                    settings.defTypeBill = cursor.getInt("DefTypeBill");
                    settings.defStateBill = cursor.getInt("DefStateBill");
                    settings.isCalVat = cursor.getBool("IsCalVAT");
                    settings.isVat = cursor.getBool("IsVAT");
                    settings.isVatRate = cursor.getBool("IsVATRate");
                    settings.isDiscValue = cursor.getBool("IsDiscValue");
                    settings.isDiscRate = cursor.getBool("IsDiscRate");
                    settings.isExtraValue = cursor.getBool("IsExtraValue");
                    settings.isExtraRate = cursor.getBool("IsExtraRate");
                    settings.isFieldBonusQty = cursor.getBool("IsFieldBonusQty");
                    settings.isReadOnlyVat = cursor.getBool("IsReadOnlyVAT");
                    AppHelper.toColor(cursor.getColor("Color1"));
                    settings.color2 = AppHelper.toColor(cursor.getColor("Color2"));
                    // App types 2 and 5 take the bill type from DefTypeBillHost instead.
                    if (PosAppHelper.appType == 2) {
                        settings.defTypeBill = cursor.getInt("DefTypeBillHost");
                    }
                    if (PosAppHelper.appType == 5) {
                        settings.defTypeBill = cursor.getInt("DefTypeBillHost");
                    }
                    // Any non-zero role system hides the per-line extra field.
                    if (SettingsActivity.typeRoleSystem != 0) {
                        settings.isShowExtraTable = false;
                    }
                    // A pattern without its own currency uses the app's default currency. A
                    // currency that is not local switches on isOtherCurrency and takes today's
                    // rate, which getDefaultFactor then returns.
                    if (settings.currencyGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        settings.currencyGuid = AppHelper.defaultCurrency.guid;
                    }
                    if (!AppHelper.isLocalCurrency(settings.currencyGuid)) {
                        settings.isOtherCurrency = true;
                        settings.currencyRate = AppHelper.getCurrencyRate(settings.currencyGuid, AppHelper.getDateNow());
                        settings.currencyCode = " " + AppHelper.getReadDb().getValueStr("Currency", "Code",
                                "GUID = '" + settings.currencyGuid + "'", "");
                    }
                    else {
                        settings.currencyCode = " " + AppHelper.defaultCurrency.code;
                    }
                    // Without modified-bill support, bills close after printing and the print
                    // button is hidden.
                    if (!SettingsStore.isActiveModifiedBill()) {
                        ArbGlobal.addMes("isActiveModifiedBill: false");
                        settings.isCloseAfterPrint = true;
                        settings.isShowPrint = false;
                    }
                    int appType = PosAppHelper.appType;
                    // App types 2, 3 and 5 always print orders automatically, whatever the pattern
                    // says.
                    if (appType == 2 || appType == 5 || appType == 3) {
                        settings.isPrintOrdersAuto = true;
                    }
                }
                else {
                    showMes(com.Q_Link.smartpos.R.string.mes_please_select_pos_default);
                    finish();
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A return pattern is kept only in app types 1, 11 and 7; elsewhere openReturnPattern
            // has nothing to open.
            int appType = PosAppHelper.appType;
            if (appType != 1 && appType != 11 && appType != 7) {
                settings.posReturnGuid = "00000000-0000-0000-0000-000000000000";
            }
            // With branches in use, a pattern without a branch closes the screen, since
            // getNewBillNumber and the filters need one.
            if (SettingsStore.useBranch && settings.branchGuid.equals("00000000-0000-0000-0000-000000000000")) {
                showMes(com.Q_Link.smartpos.R.string.mes_please_make_sure_branch);
                finish();
            }
            // Number-register validation applies only in merge mode. When it stays on, the
            // register field is hidden, not mandatory and allowed to repeat, because
            // onPreSaveCheck then checks the original bill through isOriginalRefUnique instead.
            if (settings.isValidationNumberRegester && !isMergeMode()) {
                settings.isValidationNumberRegester = false;
            }
            if (settings.isValidationNumberRegester) {
                settings.isShowNumberRegester = false;
                settings.isAllowRepeatNumberRegester = true;
                settings.isMandatoryNumberRegester = false;
            }
            if (PosAppHelper.isUserOnly) {
                settings.isShowUserOnlyBills = false;
            }
            // Pattern options such as cancel and host are kept only when the user's permission or
            // the global setting also allows them.
            if (settings.isAllowCancel) {
                settings.isAllowCancel = PosAppHelper.canView("allow_cancel_order");
            }
            if (settings.isShowHost) {
                settings.isShowHost = SettingsActivity.isShowHost;
            }
            // App type 2 keeps prices fixed and drops every discount, extra, tax, VAT and
            // first-payment option.
            if (PosAppHelper.appType == 2) {
                settings.isChangePrice = false;
                settings.isShowDisc = false;
                settings.isShowExtra = false;
                settings.isShowTax = false;
                settings.isShowPayFirst = false;
                settings.isShowPayFirstBank = false;
                settings.isShowPayFirstPoints = false;
                settings.isVat = false;
                settings.isVatRate = false;
                settings.isDiscValue = false;
                settings.isDiscRate = false;
                settings.isExtraValue = false;
                settings.isExtraRate = false;
            }
            if (!SettingsStore.allowDeleteFinal()) {
                settings.isDeleteFinal = false;
            }
            appType = PosAppHelper.appType;
            if (appType == 7) {
                settings.isShowMerge = false;
                settings.isTableUsed = false;
                settings.isShowTable = false;
                settings.isTable = false;
                settings.isMandatoryDeliver = false;
                settings.isButDelivery = false;
                settings.isShowHost = false;
                settings.isShowRooms = false;
                settings.defTypeBill = 1;
            }
            if (appType == 3) {
                settings.isShowMerge = false;
                settings.defTypeBill = 3;
                settings.isShowDisc = false;
                settings.isShowExtra = false;
                settings.isShowTax = false;
                settings.isShowPayFirst = false;
                settings.isShowPayFirstBank = false;
                settings.isShowPayFirstPoints = false;
            }
            if (appType == 5) {
                settings.isShowDate = false;
                settings.isShowDelivery = false;
                settings.isShowHost = false;
                settings.isShowPrint = false;
                settings.isChangePrice = false;
                settings.isShowDisc = false;
                settings.isShowExtra = false;
                settings.isShowTax = false;
                settings.isShowPayFirst = false;
                settings.isShowPayFirstBank = false;
                settings.isShowPayFirstPoints = false;
                settings.isVat = false;
                settings.isVatRate = false;
                settings.isDiscValue = false;
                settings.isDiscRate = false;
                settings.isExtraValue = false;
                settings.isExtraRate = false;
                // In app type 5, tables are forced on when tables are enabled globally.
                if (SettingsStore.isTablesEnabled()) {
                    settings.isTable = true;
                    settings.isTableUsed = true;
                }
            }
            if (PosAppHelper.appType == 14) {
                settings.isShowOrder = false;
                settings.isShowTax = false;
                settings.isShowDiscTable = false;
                settings.isShowExtraTable = false;
                settings.isShowState = false;
                settings.isUnity = false;
                settings.isShowTable = false;
                settings.isShowHost = false;
                settings.isShowType = false;
                settings.isShowDelivery = false;
                settings.isShowPayFirstBank = false;
                settings.isShowPayFirstPoints = false;
                // App type 14 shows the barcode field as soon as any visible POS material has a
                // barcode.
                if (AppHelper.getReadDb().getCount("Materials", "(IsView = 1) and (IsViewPos = 1) and (Barcode <> '') ") > 0) {
                    settings.isShowBarcode = true;
                }
            }
            // Merge-mode bills cannot be cancelled, merged, given as gifts or delivered from this
            // screen.
            if (isMergeMode()) {
                settings.isAllowCancel = false;
                settings.isShowMerge = false;
                settings.isShowGift = false;
                settings.isButDelivery = false;
            }
            if (!SettingsActivity.isShowMergeTable) {
                settings.isShowMerge = false;
            }
            if (!SettingsActivity.isShowGiftPos) {
                settings.isShowGift = false;
            }
            title = settings.name;
            // Even when the pattern allows price changes, the user must also be allowed to change
            // prices.
            if (!PosAppHelper.canChangePrice()) {
                settings.isChangePrice = false;
            }
            // Sets the numbering scope. Consolidated numbering without the type option spans all
            // bills; with it, all patterns of the same TypeMerge; otherwise only this pattern.
            // fixDuplicateNumber builds the same three cases.
            String filter;
            if (SettingsStore.isConsolidateNumberPOS) {
                if (!SettingsStore.isConsolidateTypePOS) {
                    filter = " (1 = 1) ";
                }
                else {
                    filter = " PosPatternsGUID in (select GUID from PosPatterns where TypeMerge = " + settings.typeMerge + ") ";
                }
            }
            else {
                filter = " (PosPatternsGUID = '" + patternGuid + "') ";
            }
            patternFilter = filter;
            // With branches, the scope is further limited to patterns of this pattern's branch.
            if (SettingsStore.useBranch) {
                patternFilter = patternFilter + " and PosPatternsGUID in (select GUID from PosPatterns where BranchGUID = '"
                        + settings.branchGuid + "') ";
            }
            // Browsing shows only bills that are neither exported nor recycled. Closed bills
            // (StateBill 2) and held bills (StateBill 1) drop out unless the pattern shows them,
            // and user-only patterns or app type 7 limit the list to the user's own or edited
            // bills.
            recordFilter = " (IsExport = 0) ";
            recordFilter = recordFilter + " and (Pos.IsRecycleBin = 0) ";
            if (!settings.isShowCloseBills) {
                recordFilter = recordFilter + " and (StateBill <> " + Integer.toString(2) + ") ";
            }
            if (!settings.isShowHoldBills) {
                recordFilter = recordFilter + " and (StateBill <> " + Integer.toString(1) + ") ";
            }
            if (settings.isShowUserOnlyBills || PosAppHelper.appType == 7) {
                recordFilter = recordFilter + " and (Pos.UserGUID = '" + AppHelper.userGuid + "' or Pos.EditorGUID = '"
                        + AppHelper.userGuid + "') ";
            }
            // Whatever the numbering scope, browsing is always limited to this pattern's bills.
            recordFilter = recordFilter + " and (PosPatternsGUID = '" + patternGuid + "') ";
            deletePermanently = settings.isDeleteFinal;
            // onSettingsLoaded runs before startSetting, so a hook can adjust `settings` before
            // the base screen is built.
            onSettingsLoaded();
            startSetting();
            gravityTextView(com.Q_Link.smartpos.R.id.layoutCards2);
            netEdit.setBackgroundColor(settings.color2);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc937", e);
            errorSettingClose();
        }
    }

    /**
     * Adds free or priced items from type 0 offers for this pattern. With group offers on, each
     * offer's group goes to addGroupOffers with the current selection. Otherwise it checks the
     * selected line against material offers. Errors are logged as Acc716 or Acc719.
     */
    @Override
    public final void applyOffers() {
        if (!SettingsActivity.isOffersMaterials && !SettingsActivity.isOffersTotalMaterials) {
            return;
        }
        // Group offers take priority: when both offer settings are on, the per-material path below
        // is never reached.
        boolean groupOffers = SettingsActivity.isOffersTotalMaterials;
        if (groupOffers) {
            try {
                int selected = itemsAdapter.selectedIndex;
                String sql = " select GroupGUID from OffersForm where (OffersForm.Type = 0)  and ('" + patternGuid
                        + "' in (select OffersFormSource.PatternGUID from OffersFormSource where OffersFormSource.ParentGUID = OffersForm.GUID) ) \t";
                ArbDbCursor cursor = AppHelper.getReadDb().rawQuery(sql);
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        addGroupOffers(cursor.getGuid("GroupGUID"), selected);
                        cursor.moveToNext();
                    }
                }
                finally {
                    cursor.close();
                }
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc716", e);
            }
            return;
        }
        double unitFact;
        double selectedQty;
        String sql;
        ArbDbCursor cursor;
        int selected;
        try {
            PosItemsAdapter adapter = itemsAdapter;
            // Without a selected line there is no quantity to compare, so no offer is applied.
            selected = adapter.selectedIndex;
            if (selected == -1) {
                return;
            }
            StockLine[] lines = adapter.items;
            // The selected quantity is measured in base units: 3 boxes with a conversion rate of 6
            // count as 18.
            unitFact = lines[selected].conversionRate;
            selectedQty = lines[selected].quantity * unitFact;
            // The line's barcode field holds the material GUID in lines built by
            // addMaterialToBill, while materialGuid holds a fresh per-line GUID, so barcode is
            // what matches OffersForm.MaterialGUID here.
            String offersSql = " Select Materials.Number, Materials.Code, Materials.Name, Materials.LatinName, Materials.Color, Materials.GUID, OffersForm.MaterialGUID, OffersForm.GroupGUID, OffersForm.Qty as QtMain, OffersFormItems.Qty as Hold, OffersFormItems.Price as Price,  OffersFormItems.Unity as UnityID,  case OffersFormItems.Unity     When 1 then Materials.Unit2     When 2 then Materials.Unit3     When 3 then Materials.Unit4     When 4 then Materials.Unit5     else Materials.Unity     end as UnityName,  case OffersFormItems.Unity     When 1 then Materials.Unit2Fact     When 2 then Materials.Unit3Fact     When 3 then Materials.Unit4Fact     When 4 then Materials.Unit5Fact     else 1     end as Fact  From OffersForm  inner join OffersFormItems on OffersFormItems.ParentGUID = OffersForm.GUID  inner join Materials on OffersFormItems.MaterialGUID = Materials.GUID  where (OffersForm.Type = 0)  and ((OffersForm.GroupGUID = '00000000-0000-0000-0000-000000000000' and OffersForm.MaterialGUID = '00000000-0000-0000-0000-000000000000') or (OffersForm.MaterialGUID = '"
                    + itemsAdapter.items[selected].barcode
                    + "' or OffersForm.GroupGUID in (select GroupGUID from Materials where GUID = '"
                    + itemsAdapter.items[selected].barcode + "')) )";
            sql = offersSql + " and ('" + patternGuid
                    + "' in (select OffersFormSource.PatternGUID from OffersFormSource where OffersFormSource.ParentGUID = OffersForm.GUID) ) \t";
            cursor = AppHelper.getReadDb().rawQuery(sql);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc719", e);
            return;
        }
        try {
            try {
                int countRow = cursor.getCountRow();
                if (countRow == 0) {
                    return;
                }
                cursor.moveToFirst();
                int times;
                if (!cursor.isAfterLast()) {
                    double offerQty = cursor.getDouble("QtMain");
                    // Only the first row's QtMain gates the offer; a selection below it adds
                    // nothing.
                    if (selectedQty < offerQty) {
                        return;
                    }
                    // The offer repeats once per full QtMain: 18 pieces with QtMain 5 gives 3 (the
                    // cast truncates 3.6). The fallback keeps it at least 1.
                    times = (int) (selectedQty / offerQty);
                    if (times == 0) {
                        times = 1;
                    }
                }
                else {
                    times = 1;
                }
                if (countRow == 1) {
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        double fact = cursor.getDouble("Fact");
                        String name = cursor.getStr(AppHelper.getNameField());
                        String guid = cursor.getGuid("GUID");
                        double offerPrice = cursor.getDouble("Price");
                        double hold = cursor.getDouble("Hold");
                        double offerQty = (double) times * (hold / fact);
                        int unityId = cursor.getInt("UnityID");
                        String unityName = cursor.getStr("UnityName");
                        itemsAdapter.setOfferName(name);
                        // Offer lines are inserted with offerIndex selected + 1, tying them to the
                        // triggering line. Quantity is times × Hold / Fact, so with times 3, Hold
                        // 2 and Fact 1 this adds 6.
                        addMaterialToBill(guid, offerQty, offerPrice, unityId, unityName, "", fact, "", "", true, false, selected + 1, 0.0, 0.0);
                        if (SettingsActivity.isOffersShowUnity) {
                            // With isOffersShowUnity, each added offer item also goes through
                            // handleItemAdded, which opens the unit dialog for multi-unit
                            // materials.
                            handleItemAdded(null, guid, 1.0, itemsAdapter.selectedIndex);
                        }
                        // The original line is reselected afterwards so the user's selection does
                        // not move to the offer line.
                        itemsAdapter.selectItem(selected);
                        return;
                    }
                }
                else if (countRow > 1 && SettingsActivity.isOffersMoreMats) {
                    // With several offer items and isOffersMoreMats, every row is added in turn;
                    // without that setting, the user picks below.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        double fact = cursor.getDouble("Fact");
                        String name = cursor.getStr(AppHelper.getNameField());
                        String guid = cursor.getGuid("GUID");
                        double offerPrice = cursor.getDouble("Price");
                        double hold = cursor.getDouble("Hold");
                        double offerQty = (double) times * (hold / fact);
                        int unityId = cursor.getInt("UnityID");
                        String unityName = cursor.getStr("UnityName");
                        itemsAdapter.setOfferName(name);
                        addMaterialToBill(guid, offerQty, offerPrice, unityId, unityName, "", fact, "", "", true, false, selected + 1, 0.0, 0.0);
                        if (SettingsActivity.isOffersShowUnity) {
                            handleItemAdded(null, guid, 1.0, itemsAdapter.selectedIndex);
                        }
                        itemsAdapter.selectItem(selected);
                        cursor.moveToNext();
                    }
                    return;
                }
                // Let the user choose the offer items
                final double fact = unitFact;
                // With several rows and isOffersMoreMats off, one chooser opens per loop pass,
                // bounded by times divided by the unit factor. Each chosen row is added at
                // quantity fact × Hold / Fact from its list columns.
                final int index = selected;
                for (int i = 1; i <= (double) times / fact; i++) {
                    final SearchDialog dialog = new SearchDialog(this);
                    TypedListItem info = new TypedListItem(11);
                    info.loadRows(null, dialog.dialog, AppHelper.getReadDb(), sql, false, AppPaths.getSearchField(), "Name", -1,
                            SettingsStore.isShowImagePOS);
                    dialog.showList(info, false);
                    info.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
                        @Override
                        public final void onItemChosen(GuidItem item) {
                            PosBillActivity.this.itemsAdapter.setOfferName(item.name);
                            // The list row carries quantity, factor and price as text, so they are
                            // converted back to numbers here.
                            double qty = ArbConvert.StrToDouble(item.qtyText) / ArbConvert.StrToDouble(item.factText);
                            PosBillActivity.this.addMaterialToBill(item.guid, fact * qty, ArbConvert.StrToDouble(item.priceText),
                                    ArbConvert.StrToInt(item.unityIdText), item.unityName, "", ArbConvert.StrToDouble(item.factText),
                                    "", "", true, false, index + 1, 0.0, 0.0);
                            if (SettingsActivity.isOffersShowUnity) {
                                PosBillActivity.this.handleItemAdded(null, item.guid, 1.0,
                                        PosBillActivity.this.itemsAdapter.selectedIndex);
                            }
                            PosBillActivity.this.itemsAdapter.selectItem(index);
                            dialog.dismissDialog();
                        }
                    };
                }
            }
            finally {
                cursor.close();
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc719", e);
        }
    }

    /**
     * Binds every totals field and kind button and attaches the original-bill click handlers. It
     * applies discount and extra permissions and makes the computed fields read-only. It must run
     * before shouldShowPrompt, buildBillTotals or the watchers touch these fields.
     */
    public final void initTotalsViews() {
        totalEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editTotal);
        totalFinalEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editTotalFinal);
        netEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editNet);
        discountEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editDiscount);
        extraEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editExtra);
        taxEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editTax);
        firstCashEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editFirstPaymentCash);
        firstBankEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editFirstPaymentBank);
        firstPointsEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editFirstPaymentPoints);
        vatEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editVAT);
        discTableEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editDiscTable);
        extraTableEdit = (ArbDBEditTotal) findViewById(com.Q_Link.smartpos.R.id.editExtraTable);
        taxKindButton = (Button) findViewById(com.Q_Link.smartpos.R.id.butTax);
        discountKindButton = (Button) findViewById(com.Q_Link.smartpos.R.id.butDiscount);
        extraKindButton = (Button) findViewById(com.Q_Link.smartpos.R.id.butExtra);
        discTableKindButton = (Button) findViewById(com.Q_Link.smartpos.R.id.butDiscTable);
        extraTableKindButton = (Button) findViewById(com.Q_Link.smartpos.R.id.butExtraTable);
        // allow_discount only enables the discount field and the table kind button; without
        // allow_modife_disc, the table and bill discount fields also become read-only and both
        // kind buttons are disabled.
        discountEdit.setEnabled(PosAppHelper.canView("allow_discount"));
        discTableKindButton.setEnabled(PosAppHelper.canView("allow_discount"));
        extraEdit.setEnabled(PosAppHelper.canView("allow_extra"));
        (originalBillsButton = (ArbDbButton) findViewById(com.Q_Link.smartpos.R.id.butOriginalBills)).setOnClickListener(new OriginalBillsClick());
        originalBillsButton.setOnLongClickListener(new OriginalBillsLongClick());
        // These four fields are written only by shouldShowPrompt.
        totalEdit.setReadOnly();
        netEdit.setReadOnly();
        totalFinalEdit.setReadOnly();
        vatEdit.setReadOnly();
        if (!PosAppHelper.canView("allow_modife_disc")) {
            discTableEdit.setReadOnly();
            discountEdit.setReadOnly();
            discTableKindButton.setEnabled(false);
            discountKindButton.setEnabled(false);
        }
        if (!PosAppHelper.canView("allow_modife_extra")) {
            extraTableEdit.setReadOnly();
            extraEdit.setReadOnly();
            extraTableKindButton.setEnabled(false);
            extraKindButton.setEnabled(false);
        }
    }

    /**
     * Opens the color picker for a material. It does nothing unless color fields are on, both
     * GUIDs are not all zeros, and no color load is pending.
     */
    @Override
    public final void onPairSelected(String guid, String colorGuid) {
        if (!settings.isFieldColor) {
            return;
        }
        if (guid.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        if (colorGuid.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        if (colorLoading) {
            return;
        }
        colorLoading = true;
        SearchDialog dialog = new SearchDialog(this);
        // Web Sql Not Operater Execute
        if (AppHelper.getSourceDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
            // On a non-MSSQL source the options load here on the calling thread and the busy flag
            // clears immediately; MSSQL posts ColorOptionsTask, which clears the flag when done.
            loadColorOptions(guid, dialog);
            colorLoading = false;
            return;
        }
        runOnUiThread(new ColorOptionsTask(this, guid, colorGuid, dialog));
    }

    /**
     * Turns scanned or typed text into a bill line, trying each lookup in turn and stopping at the
     * first hit. It returns true when a line was added or changed, and clears the field and calls
     * onTotalsChanged in that case. A miss selects the field text so the next scan replaces it.
     */
    public final boolean handleBarcodeInput(String barCode) {
        try {
            if (!canEditBill()) {
                showMes(com.Q_Link.smartpos.R.string.mes_you_have_power_modify);
                return false;
            }
            // A structured barcode yields code, color label and size; when findBarcodeInfo returns
            // an empty key, the raw text is used as the code with no color or size.
            SettingValue info = MaterialPrices.findBarcodeInfo(barCode);
            String code;
            String color;
            String size;
            if (!info.key.equals("")) {
                code = info.key;
                color = info.label;
                size = (String) info.value;
            }
            else {
                code = barCode;
                color = "";
                size = "";
            }
            String addWhere;
            // With negative stock prevented outside merge mode, lookups only match materials whose
            // Qty is above 0.
            if (SettingsActivity.isPreventNegativeStock() && !isMergeMode()) {
                addWhere = " and (Qty > 0) ";
            }
            else {
                addWhere = "";
            }
            String barcode = code.trim();
            if (!barcode.equals("")) {
                // First lookup is by barcode through AppContext; a match is added with its barcode
                // so addMaterialWithUnit can pick the unit that barcode belongs to.
                String selected = AppContext.findMaterialByBarcode(barcode, addWhere);
                if (!selected.equals("00000000-0000-0000-0000-000000000000")) {
                    double qty = getDefaultQty();
                    addMaterialWithUnit(selected, qty == 0.0 ? 1.0 : qty, 0.0, barcode, color, size, false);
                    barcodeEdit.setText("");
                    onTotalsChanged();
                    return true;
                }
                // The second lookup ignores case and matches Code, Name or LatinName among visible
                // POS materials; quotes are doubled before the text enters the SQL.
                String upper = escapeSql(barcode.toUpperCase());
                String valueGuid = AppHelper.getReadDb()
                        .getValueGuid("Materials", "GUID",
                        "(IsView = 1) and (IsViewPos = 1) and (UPPER(Code) = '" + upper
                        + "' or UPPER(Name) = '" + upper + "' or UPPER(LatinName) = '" + upper
                        + "')" + addWhere);
                if (!valueGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    double qty = getDefaultQty();
                    addMaterialWithUnit(valueGuid, qty == 0.0 ? 1.0 : qty, 0.0, "", color, size, false);
                    barcodeEdit.setText("");
                    onTotalsChanged();
                    return true;
                }
                // Last resort: the configured scale or property barcode layout.
                if (tryAddByCodeFields(barcode)) {
                    return true;
                }
                barcodeEdit.selectAll();
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc401", e);
        }
        return false;
    }

    /**
     * Parses barcodes built from a configured prefix, material code, quantity or price, and size
     * or color codes, then adds or updates a line. It returns false when no layout is configured,
     * the prefix differs, no code is parsed, or nothing matches. Errors are logged as Acc107.
     */
    public final boolean tryAddByCodeFields(String barCode) {
        try {
            if (SettingsActivity.barcodeCode == 0 && SettingsActivity.barcodeProprty == 0
                    && SettingsActivity.barcodeProprtyColor == 0) {
                return false;
            }
            if (!barCode.startsWith(SettingsActivity.barcodeBegin)) {
                return false;
            }
            // Field positions come from the prefix length: with a prefix of length 2 and a code
            // length of 5, the code starts at 3 and the quantity at 8.
            KeyValueItem parts = AppContext.parseScaleBarcode(barCode, (SettingsActivity.barcodeBegin.length() + 1),
                    SettingsActivity.barcodeCode, (SettingsActivity.barcodeBegin.length() + SettingsActivity.barcodeCode + 1), SettingsActivity.barcodeQty,
                    SettingsActivity.barcodeProprty, SettingsActivity.barcodeProprtyColor);
            if (parts.code.equals("")) {
                return false;
            }
            // Without size or color codes, the code names a material: the search-code hook first,
            // then Code itself.
            if (parts.sizeCode.equals("") && parts.colorCode.equals("")) {
                String code = parts.code;
                String searchCode = getSearchCode();
                String matGuid;
                if (!searchCode.equals("")) {
                    matGuid = AppHelper.getReadDb().getValueGuid("Materials", "GUID", "Code = '" + escapeSql(searchCode) + "'");
                }
                else {
                    matGuid = "00000000-0000-0000-0000-000000000000";
                }
                if (matGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    matGuid = AppHelper.getReadDb().getValueGuid("Materials", "GUID", "Code = '" + escapeSql(code) + "'");
                }
                // Parsing Code Succeed
                if (!matGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    // An embedded price is scaled by scalePriceDecimals: the text "1250" with 2
                    // decimals gives 12.5. Other decimal settings leave it whole.
                    double qty = !parts.qty.equals("") ? ArbConvert.StrToDouble(parts.qty) : 1.0;
                    double price;
                    if (!parts.price.equals("")) {
                        price = ArbConvert.StrToDouble(parts.price);
                        int decimals = SettingsStore.scalePriceDecimals;
                        if (decimals == 1) {
                            price /= 10.0;
                        }
                        else if (decimals == 2) {
                            price /= 100.0;
                        }
                        else if (decimals == 3) {
                            price /= 1000.0;
                        }
                    }
                    else {
                        price = 0.0;
                    }
                    addMaterialWithUnit(matGuid, qty, price, "", "", "", false);
                    barcodeEdit.setText("");
                    onTotalsChanged();
                    return true;
                }
                // When the code matches no material and barcodes apply to the selection, the
                // parsed values change the selected line instead.
                if (applyBarcodeToSelected) {
                    if (itemsAdapter.selectedIndex == -1) {
                        return false;
                    }
                    double qty = !parts.qty.equals("") ? ArbConvert.StrToDouble(parts.qty) : 1.0;
                    double price;
                    if (!parts.price.equals("")) {
                        price = ArbConvert.StrToDouble(parts.price);
                        int decimals = SettingsStore.scalePriceDecimals;
                        if (decimals == 1) {
                            price /= 10.0;
                        }
                        else if (decimals == 2) {
                            price /= 100.0;
                        }
                        else if (decimals == 3) {
                            price /= 1000.0;
                        }
                    }
                    else {
                        price = 0.0;
                    }
                    PosItemsAdapter adapter = itemsAdapter;
                    StockLine[] lines = adapter.items;
                    int selected = adapter.selectedIndex;
                    // minQuantity holds the unit price addMaterialToBill stored for the line.
                    double linePrice = lines[selected].minQuantity;
                    // A priced label with quantity 1 is converted to a quantity: price 12.5 on a
                    // line priced 5 sets quantity 2.5, as long as the adapter allows editing that
                    // line.
                    if (price != 0.0 && qty == 1.0 && linePrice != 0.0) {
                        double newQty = price / linePrice;
                        if (selected != -1) {
                            try {
                                if (adapter.canEdit(selected)) {
                                    StockLine[] current = adapter.items;
                                    int index = adapter.selectedIndex;
                                    current[index].quantity = newQty;
                                    current[index].applyDefaultAmount(adapter.vatCelsiusMode, adapter.amountRounding);
                                    adapter.notifyChanged();
                                }
                            }
                            catch (Exception e) {
                                ArbGlobal.addError("Acc728", e);
                            }
                        }
                    }
                    else if (price != 0.0) {
                        // A price with an explicit quantity, or on a line priced 0, replaces the
                        // line's price instead.
                        adapter.setPrice(price);
                    }
                    barcodeEdit.setText("");
                    onTotalsChanged();
                    return true;
                }
                return false;
            }
            // With size or color codes, the code is a material barcode; the codes are matched
            // against the PropertyItems of that material's size and color properties.
            String code = parts.code;
            String materialGuid = AppContext.findMaterialByBarcode(code, "");
            if (!materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                double defaultQty = getDefaultQty();
                double qty = defaultQty == 0.0 ? 1.0 : defaultQty;
                String sizeName;
                if (!parts.sizeCode.equals("")) {
                    String sql = "select PropertyItems." + AppHelper.getNameField()
                            + " as Name from PropertyItems  inner join Materials on Materials.SizeGUID = PropertyItems.ParentGUID  where Materials.GUID = '"
                            + escapeSql(materialGuid) + "'  and PropertyItems.Code = '" + escapeSql(parts.sizeCode) + "' ";
                    sizeName = AppHelper.getReadDb().getValueSQL(sql, "Name", "");
                }
                else {
                    sizeName = "";
                }
                String colorName;
                if (!parts.colorCode.equals("")) {
                    String sql = "select PropertyItems." + AppHelper.getNameField()
                            + " as Name from PropertyItems  inner join Materials on Materials.ColorGUID = PropertyItems.ParentGUID  where Materials.GUID = '"
                            + escapeSql(materialGuid) + "'  and PropertyItems.Code = '" + escapeSql(parts.colorCode) + "' ";
                    colorName = AppHelper.getReadDb().getValueSQL(sql, "Name", "");
                }
                else {
                    colorName = "";
                }
                // The line is added only when at least one of the size or color codes resolved to
                // a name.
                if (!sizeName.equals("") || !colorName.equals("")) {
                    addMaterialWithUnit(materialGuid, qty, 0.0, code, colorName, sizeName, false);
                    barcodeEdit.setText("");
                    onTotalsChanged();
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc107", e);
            return false;
        }
    }

    /**
     * Asks for a cancel reason for a material and writes the chosen note to the selected line. It
     * uses the visible NotesCancel entries for that material or its group, or else the generic
     * ones with neither set, and returns silently when none apply.
     */
    @Override
    public final void onSelectionChanged(String materialGuid) {
        try {
            // With no visible notes at all, no dialog opens.
            if (AppHelper.getReadDb().getCount("NotesCancel", "IsView = 1") == 0) {
                return;
            }
            String whereClause;
            if (AppHelper.getReadDb()
                    .getCount("NotesCancel",
                    "IsView = 1 and (MaterialGUID = '" + materialGuid
                    + "' or GroupGUID in (select GroupGUID from Materials where GUID = '" + materialGuid + "'))") > 0) {
                whereClause = "IsView = 1 and (MaterialGUID = '" + materialGuid
                        + "' or GroupGUID in (select GroupGUID from Materials where GUID = '" + materialGuid + "'))";
            }
            else {
                whereClause = "IsView = 1 and MaterialGUID = '00000000-0000-0000-0000-000000000000' and GroupGUID = '00000000-0000-0000-0000-000000000000' ";
            }
            if (AppHelper.getReadDb().getCount("NotesCancel", whereClause) == 0) {
                return;
            }
            // Notes list in Ord order; Code is left empty so the list shows only number and name.
            String sql = " select GUID, Number, '' as Code, " + AppHelper.getNameField() + " as Name, Color as Color from NotesCancel ";
            sql = sql + " where " + whereClause;
            sql = sql + " order by Ord ";
            final SearchDialog dialog = new SearchDialog(this);
            TypedListItem info = new TypedListItem(12);
            info.loadRows(null, dialog.dialog, AppHelper.getReadDb(), sql, true, AppPaths.getSearchField(), "Name", -1,
                    SettingsStore.isShowImagePOS);
            dialog.showList(info, false);
            info.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
                @Override
                public final void onItemChosen(GuidItem item) {
                    PosItemsAdapter adapter = PosBillActivity.this.itemsAdapter;
                    String notes = item.name;
                    if (adapter.selectedIndex != -1) {
                        try {
                            if (!notes.equals("") && adapter.canEdit(adapter.selectedIndex)) {
                                // lotNumber holds the note. addMaterialToBill only accumulates
                                // onto lines whose lotNumber is empty, so a noted line never
                                // merges with later scans.
                                adapter.items[adapter.selectedIndex].lotNumber = notes;
                                adapter.refreshTotals();
                                adapter.notifyChanged();
                            }
                        }
                        catch (Exception e) {
                            ArbGlobal.addError("Acc724", e);
                        }
                    }
                    dialog.dismissDialog();
                }
            };
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc828", e);
        }
    }

    /**
     * Sends a label and value pair to the LCD display; display errors are logged as Acc108 and
     * never reach the bill flow.
     */
    public final void setGuidTextCell(String text, String value) {
        try {
            LcdDisplayHelper.sendLcdText(text, value, "00000000-0000-0000-0000-000000000000");
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc108", e);
        }
    }

    /**
     * Size counterpart of onPairSelected, guarded by isFieldSize and sizeLoading.
     */
    @Override
    public final void onConfigurationAttempt(String guid, String sizeGuid) {
        if (!settings.isFieldSize) {
            return;
        }
        if (guid.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        if (sizeGuid.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        if (sizeLoading) {
            return;
        }
        sizeLoading = true;
        SearchDialog dialog = new SearchDialog(this);
        // Web Sql Not Operater Execute
        if (AppHelper.getSourceDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
            loadSizeOptions(guid, dialog);
            sizeLoading = false;
            return;
        }
        // On MSSQL, SizeOptionsTask runs the procedure on the UI thread and clears sizeLoading
        // afterwards.
        runOnUiThread(new SizeOptionsTask(this, guid, sizeGuid, dialog));
    }

    /**
     * Fills the original-bill picker: newest first, capped at showMaxSearch rows, non-merge
     * patterns only, and not recycled. It is further limited to return patterns and the branch,
     * the customer, and an optional GUID or number. Choosing a row stores it as originalBillGuid
     * and may take over its customer.
     */
    public final void showOriginalBills(final SearchDialog dialog, String cardGuid, String billNumber, boolean isFirst) throws SQLException {
        TypedListItem info = new TypedListItem(8);
        boolean isMssql = AppHelper.getMainDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL;
        // MSSQL caps rows with TOP here; other databases get LIMIT at the end.
        String sql = (isMssql ? " select " + " top " + Integer.toString(SettingsStore.showMaxSearch) : " select ")
                + "  Pos.Number,    Pos.Date,    Pos.DateTime,  ";
        if (AppHelper.getMainDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            sql += "  CONVERT(varchar, PosPatterns.Number) + '_' + CONVERT(varchar, Pos.Number) as Code,    PosPatterns.Name + '_' + CONVERT(varchar, Pos.Number) as Name,   PosPatterns.LatinName + '_' + CONVERT(varchar, Pos.Number) as LatinName, ";
        }
        else {
            sql += "  PosPatterns.Number + '_' + Pos.Number as Code,    PosPatterns.Name + '_' + Pos.Number as Name,   PosPatterns.LatinName + '_' + Pos.Number as LatinName, ";
        }
        sql += " Pos.GUID,  Pos.PosPatternsGUID as Extra0GUID,  Pos.CustomerGUID as Extra1GUID  from Pos  inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID  where PosPatterns.TypeMerge = 0 and Pos.IsRecycleBin = 0 "
                + " and ";

        // Those Belong to PosReturn
        String sqlReturn = " select GUID from PosPatterns  where PosReturnGUID = " + PosAppHelper.quoteGuid(patternGuid);
        // Collects the patterns whose PosReturnGUID is this pattern, as a comma-separated list of
        // quoted GUIDs in parentheses. With none, no pattern restriction is added.
        ArbDbCursor cursorReturn = AppHelper.getReadDb().rawQuery(sqlReturn);
        String returns;
        try {
            cursorReturn.moveToFirst();
            String patterns = "";
            while (!cursorReturn.isAfterLast()) {
                if (!patterns.equals("")) {
                    patterns = patterns + ", ";
                }
                patterns = patterns + PosAppHelper.quoteGuid(cursorReturn.getGuid("GUID"));
                cursorReturn.moveToNext();
            }
            if (patterns.equals("")) {
                returns = "";
            }
            else {
                returns = "(" + patterns + ")";
            }
        }
        finally {
            cursorReturn.close();
        }
        String filter = "(1=1)";
        if (!returns.equals("")) {
            filter = "(1=1)" + " and PosPatternsGUID in " + returns;
        }
        sql += SettingsStore.useBranch
                ? filter + " and PosPatternsGUID in (select GUID from PosPatterns where BranchGUID = '" + settings.branchGuid + "') "
                : filter;
        if (!cardGuid.equals("00000000-0000-0000-0000-000000000000")) {
            sql = sql + " and Pos.CustomerGUID = '" + cardGuid + "'";
        }
        // Search text that is a GUID matches the bill GUID; a positive integer matches the bill
        // number; anything else adds no condition.
        if (!billNumber.equals("") && ArbSQLGlobal.isValueGUID(billNumber)) {
            sql = sql + " and Pos.GUID = '" + billNumber + "'";
        }
        else if (!billNumber.equals("") && ArbConvert.StrToInt(billNumber) > 0) {
            sql = sql + " and Pos.Number = " + billNumber;
        }
        sql = sql + " order by Pos.DateTime DESC ";
        if (AppHelper.getMainDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
            sql = sql + " LIMIT " + Integer.toString(SettingsStore.showMaxSearch);
        }
        info.loadRows(null, dialog.dialog, AppHelper.getMainDb(), sql, false, "", AppHelper.getNameField(), -1,
                SettingsStore.isShowImagePOS);
        info.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
            @Override
            public final void onItemChosen(final GuidItem item) {
                try {
                    PosBillActivity.this.originalBillGuid = item.guid;
                    PosBillActivity.this.setOriginalBillText(item.name);
                    dialog.dismissDialog();
                    PosBillActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // The original bill's customer is only taken over when this bill has
                            // no customer yet.
                            if (ArbSQLGlobal.isValueGUID(item.extra1Guid)
                                    && PosBillActivity.this.getCustomerGuid().equals("00000000-0000-0000-0000-000000000000")) {
                                PosBillActivity.this.onCustomerSelected(item.extra1Guid);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    ArbGlobal.addError("Acc149", e);
                }
            }
        };
        // The first call shows the dialog; later searches swap the adapter in the existing list
        // view.
        if (isFirst) {
            dialog.showList(info, true);
        }
        else {
            ((ListView) dialog.dialog.findViewById(com.Q_Link.smartpos.R.id.listArbSearch)).setAdapter(info);
        }
    }

    public void onBillNumberChanged(int numberDay) {}

    /**
     * Main entry for adding a material by GUID. Without edit rights it only shows a message.
     * Without unit selection it adds directly; otherwise handleItemAdded gets the first chance to
     * open a unit dialog, and the item is added directly only when it declines.
     */
    public final void addItemByGuid(PosMenu menu, String materialGuid, double qty, boolean isChild) {
        if (!canEditBill()) {
            showMes(com.Q_Link.smartpos.R.string.mes_you_have_power_modify);
            return;
        }
        if (!settings.isUnity) {
            addMaterialWithUnit(materialGuid, qty, 0.0, "", "", "", isChild);
            return;
        }
        try {
            if (!handleItemAdded(menu, materialGuid, qty, -1)) {
                addMaterialWithUnit(materialGuid, qty, 0.0, "", "", "", isChild);
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc414", e);
        }
    }

    public void afterUpdate() {}

    /**
     * Runs every save check in order and stops at the first failure. Most failures show a message;
     * stock, zero-price, price and original-reference failures rely on the adapter or
     * isOriginalRefUnique. It ends with super.onPreSaveCheck(). Any exception counts as a failure
     * and is logged as Acc1127.
     */
    @Override
    public boolean onPreSaveCheck() {
        try {
            BillTotals info = buildBillTotals();
            ItemMetrics stats = itemsAdapter.computeTotals();
            double net = stats.total * getDefaultFactor();
            String customerGuid = getCustomerGuid();
            String numberRegister = getNumberRegister();
            int stateBill = getStateBill();
            int payType = getPayType();
            getNewBillNumberType();
            // The date check comes first, so a date out of range blocks the save before any item
            // checks.
            if (!checkDate(getCurrentDate())) {
                return false;
            }
            // An empty bill is rejected before the stock and price checks.
            if (stats.count == 0) {
                showMes(com.Q_Link.smartpos.R.string.no_material);
                return false;
            }
            if (!itemsAdapter.validateStock()) {
                return false;
            }
            if (SettingsActivity.isBanningSaleZeroPrice && itemsAdapter.hasZeroPriceRow()) {
                return false;
            }
            if (settings.isMandatoryNumberRegester && numberRegister.equals("")) {
                showMes(com.Q_Link.smartpos.R.string.meg_please_check_reference_number);
                return false;
            }
            if (!itemsAdapter.checkPrices(true)) {
                return false;
            }
            // 0=Cash, 1=Futures, 2=Bank, 3=Card, 4=Gift, 5=Paypal
            if (payType == 1) {
                // Pay type numbers follow the comment above. Futures need permission, are never
                // allowed in app type 14, and need a real customer other than the pattern default.
                if (!PosAppHelper.canView("allow_futures") || PosAppHelper.appType == 14) {
                    showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_futures);
                    return false;
                }
                if (customerGuid.equals("00000000-0000-0000-0000-000000000000") || customerGuid.equals(settings.defCustomerGuid)) {
                    showMes(com.Q_Link.smartpos.R.string.meg_check_customer);
                    return false;
                }
            }
            if (payType == 0 && !PosAppHelper.canView("allow_payment_cash")) {
                showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_cash);
                return false;
            }
            if (payType == 2 && !PosAppHelper.canView("allow_payment_bank")) {
                showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_bank);
                return false;
            }
            // Any pay type needs a customer other than the all-zero GUID.
            if (customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
                showMes(com.Q_Link.smartpos.R.string.meg_check_customer);
                return false;
            }
            if (!PosAppHelper.canView("hold_bill") && stateBill == 1) {
                showMes(com.Q_Link.smartpos.R.string.meg_you_permission_suspend_invoice);
                return false;
            }
            // The discount limit is checked against the line total converted by the currency
            // factor.
            if (!PosAppHelper.canApplyDiscount(net, info.disc, info.discRate, info.discTable, info.discTableRate)) {
                return false;
            }
            // Any negative total, tax, discount, extra or payment rejects the save with
            // mes_you_can_save_negative. A negative totalMats is accepted only when
            // AppHelper.isAllowedNegative allows it.
            if (!(info.totalFinal < 0.0) && !(info.total < 0.0) && !(info.tax < 0.0) && !(info.disc < 0.0) && !(info.extra < 0.0)
                    && !(info.payCash < 0.0) && !(info.payBank < 0.0) && !(info.payPoints < 0.0)) {
                double totalMats = info.totalMats;
                if (!(totalMats < 0.0) || AppHelper.isAllowedNegative(totalMats)) {
                    // Reference numbers must be unique per pattern and customer unless repeats are
                    // allowed.
                    if (!settings.isAllowRepeatNumberRegester && !isNumberRegisterUnique(recordGuid, customerGuid, numberRegister)) {
                        showMes(com.Q_Link.smartpos.R.string.mes_reference_number_already_exists);
                        return false;
                    }
                    if (settings.isValidationNumberRegester && !isOriginalRefUnique(recordGuid, customerGuid)) {
                        return false;
                    }
                    // With a limit of 1000, a net of 1200 or -1200 is rejected and 800 passes; a
                    // limit of 0 turns the check off.
                    double maxAmount = SettingsActivity.limitAmountAlert2;
                    if (maxAmount != 0.0) {
                        double billNet = info.net;
                        if (billNet > 0.0 && billNet > maxAmount) {
                            showMes(com.Q_Link.smartpos.R.string.mes_amount_exceeded_upper_limit);
                            return false;
                        }
                        if (billNet < 0.0 && billNet < maxAmount * -1.0) {
                            showMes(com.Q_Link.smartpos.R.string.mes_amount_exceeded_upper_limit);
                            return false;
                        }
                    }
                    if (itemsAdapter.getItemsCount() == 0) {
                        showMes(com.Q_Link.smartpos.R.string.no_material);
                        return false;
                    }
                    // Reads the on-screen net, which includes first payments but no rounding,
                    // unlike info.net.
                    if (netEdit.getDouble() < 0.0) {
                        showMes(com.Q_Link.smartpos.R.string.mes_you_can_save_negative);
                        return false;
                    }
                    if (payType == 1) {
                        if (!PosAppHelper.canView("allow_futures") || PosAppHelper.appType == 14) {
                            showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_futures);
                            return false;
                        }
                        if (customerGuid.equals("00000000-0000-0000-0000-000000000000") || customerGuid.equals(settings.defCustomerGuid)) {
                            showMes(com.Q_Link.smartpos.R.string.meg_check_customer);
                            return false;
                        }
                    }
                    if (payType == 0 && !PosAppHelper.canView("allow_payment_cash")) {
                        showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_cash);
                        return false;
                    }
                    if (payType == 2 && !PosAppHelper.canView("allow_payment_bank")) {
                        showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_bank);
                        return false;
                    }
                    // Card, gift and PayPal pay types each need their own permission.
                    if (payType == 3 && !PosAppHelper.canView("allow_payment_card")) {
                        showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_credit_card);
                        return false;
                    }
                    if (payType == 4 && !PosAppHelper.canView("allow_payment_gift")) {
                        showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_gift_card);
                        return false;
                    }
                    if (payType == 5 && !PosAppHelper.canView("allow_payment_paypal")) {
                        showMes(com.Q_Link.smartpos.R.string.meg_you_power_sell_paypal);
                        return false;
                    }
                    if (!isAdditionalSaveAllowed()) {
                        return false;
                    }
                    if (!isExtraSaveAllowed()) {
                        return false;
                    }
                    // The base class check runs only after every check here has passed.
                    return super.onPreSaveCheck();
                }
            }
            showMes(com.Q_Link.smartpos.R.string.mes_you_can_save_negative);
            return false;
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1127", e);
            return false;
        }
    }

    /**
     * Adds a plain line: refresh on, no offer index, no discount or extra.
     */
    public final void addMaterialToBillSimple(String materialGuid, double qty, double price, int unityId, String unityName,
            String barcode, double unitFact, String color, String size, boolean isChild) {
        addMaterialToBill(materialGuid, qty, price, unityId, unityName, barcode, unitFact, color, size, isChild, true, 0, 0.0, 0.0);
    }

    public void onCustomerSelected(String customerGuid) {}

    /**
     * Appends a line or adds to a matching one. In cancel mode it enforces the existing quantity
     * and negates the amount. It then reads the material's price, stock and tax, converts the
     * price to the bill currency, and applies offers and table adjustments. Finally it updates the
     * LCD and posts PostSaveTask to refresh the view and offer price, size and color pickers.
     */
    public final void addMaterialToBill(String materialGuid, double qty, double price, int unityId, String unityName,
            String barcode, double unitFact, String color, String size, boolean isChild, boolean refresh, int offerIndex,
            double discount, double extraValue) {
        try {
            int sign;
            String notes;
            // Example: with 3 already on the bill, cancelling 5 is refused and cancelling 2
            // proceeds with sign -1. A material not on the bill, or under a different unit or
            // price, is refused too.
            if (isCancelBill) {
                double cancelQty = itemsAdapter.sumQtyForMaterial(materialGuid, unityId, price, false);
                if (cancelQty == 0.0) {
                    showMesDialog(com.Q_Link.smartpos.R.string.mes_material_cannot_be_canceled);
                    return;
                }
                if (cancelQty < qty * 1.0) {
                    showMesDialog(com.Q_Link.smartpos.R.string.mes_material_cannot_be_canceled);
                    return;
                }
                sign = -1;
                notes = getLang(com.Q_Link.smartpos.R.string.cancelling_order);
            }
            else {
                notes = "";
                sign = 1;
            }
            // onFirstItemAdded fires when the adapter reports no items yet, before the new line is
            // written.
            if (itemsAdapter.getItemsCount() == 0) {
                onFirstItemAdded();
            }
            setChanged(true);
            boolean addNew = true;
            // Accumulation only applies outside child adds. It merges into the first line with the
            // same material, unit and offer index, no note, and matching color and size; an empty
            // color or size matches any.
            if (SettingsActivity.isAccumulationMaterial && !isChild) {
                for (int i = 0; i <= liveLastIndex; i++) {
                    // Example: the line holds 2, another scan of 1 gives 3; in cancel mode the
                    // same scan gives 1.
                    if (addNew && items[i].barcode.equals(materialGuid) && items[i].level == unityId && items[i].rowIndex == offerIndex
                            && items[i].lotNumber.equals("") && (items[i].batchNo.equals(color) || color.equals(""))
                            && (items[i].projectName.equals(size) || size.equals(""))) {
                        // If Cancel Sign is -1 it will subtract, else Add
                        items[i].quantity = qty * 1.0 * (double) sign + items[i].quantity;
                        items[i].applyDefaultAmount(settings.isCalVat, settings.isReadOnlyVat);
                        if (!isMergeMode()) {
                            items[i].applyDefaultAmount(settings.isCalVat, settings.isReadOnlyVat);
                        }
                        String description = items[i].unitName;
                        String quantityText = PosAppHelper.formatQty(items[i].quantity, false) + "*" + PosAppHelper.formatQty(items[i].minQuantity, false);
                        setGuidTextCell(description, quantityText);
                        // The merged row is redrawn on the UI thread through ReloadTask, with the
                        // caller's refresh flag.
                        runOnUiThread(new ReloadTask(this, i, refresh));
                        addNew = false;
                    }
                }
            }
            // A merge ends here, so no database read or new line happens.
            if (!addNew) {
                return;
            }
            String priceColumn = "Materials." + getPriceColumn();
            String sql = " select Materials.GroupGUID, Materials.GUID, Materials." + AppHelper.getNameField()
                    + " as Name, Materials.IncQty  ,  Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Warehouse  , "
                    + priceColumn
                    + " as Price, Materials.PriceGUID  , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID  , Coalesce(Taxes."
                    + AppHelper.getNameField()
                    + ", '') as TaxName  , Coalesce(Taxes.Price, 0) as TaxPrice  , Coalesce(Taxes.Type, 0) as TaxType  , Materials.CurrencyGUID, Materials.CurrencyVal  , Materials.Type as MatType, Materials.SizeGUID, Materials.ColorGUID, Materials.DefExtra  from Materials  left join Taxes on Taxes.GUID = TaxGUID  left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '"
                    + getDefaultGuid()
                    + "')  left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '"
                    + getDefaultGuid() + "')  where Materials.GUID = '" + materialGuid + "' ";
            ArbDbCursor cursor = null;
            try {
                double warehouseQty = getStockQuantity(materialGuid);
                // The stock hook's constant selects the source database, whose Warehouse column
                // sums StoresInventory and StoresPos for the default store; any other value uses
                // the read database.
                cursor = (warehouseQty == -9.999999E06 ? AppHelper.getSourceDb() : AppHelper.getReadDb()).rawQuery(sql);
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    return;
                }
                // With part currencies, the price is first converted from the material's currency.
                // It is then divided by the bill factor, rounded to the bill currency, formatted
                // and parsed back: 30 with a factor of 1.5 becomes 20.
                double linePrice = ArbConvert.StrToDouble(PosAppHelper.formatAmountWithSettings(AppHelper.roundCurrency((SettingsStore.isPartCurrency
                        ? AppHelper.convertCurrency(price, cursor.getGuid("CurrencyGUID"), cursor.getDouble("CurrencyVal")) : price)
                        / getDefaultFactor(), settings.currencyGuid), false));
                double defExtra = cursor.getDouble("DefExtra");
                // The index is advanced before the write, so liveLastIndex always points at the
                // newest line.
                liveLastIndex++;
                items[liveLastIndex] = new StockLine();
                items[liveLastIndex].status = liveLastIndex + 1;
                // Each line gets a fresh GUID in materialGuid, while barcode holds the material's
                // GUID. Lookups on the material therefore use barcode.
                items[liveLastIndex].materialGuid = ArbSQLGlobal.newGuid();
                items[liveLastIndex].barcode = cursor.getGuid("GUID");
                items[liveLastIndex].unitName = cursor.getStr("Name");
                StockLine line = items[liveLastIndex];
                line.quantity = (double) sign * (qty * 1.0);
                line.minQuantity = linePrice;
                line.conversionRate = unitFact;
                line.level = unityId;
                line.warehouseName = unityName;
                line.locationName = barcode;
                // Cancel-mode lines carry the cancelling-order text as their note, so they never
                // take part in accumulation.
                line.lotNumber = notes;
                line.reservedQuantity = cursor.getDouble("IncQty");
                items[liveLastIndex].stockMode = cursor.getInt("MatType");
                items[liveLastIndex].orderedQuantity = 0.0;
                items[liveLastIndex].maxQuantity = discount;
                items[liveLastIndex].receivedQuantity = extraValue;
                // The material's default extra is applied only when non-zero; a table extra in
                // rate mode below replaces it.
                if (defExtra != 0.0) {
                    items[liveLastIndex].issuedQuantity = defExtra;
                }
                if (settings.isCalVat) {
                    items[liveLastIndex].unitCost = cursor.getDouble("TaxPrice");
                    items[liveLastIndex].sign = cursor.getInt("TaxType");
                    items[liveLastIndex].warehouseGuid = cursor.getGuid("TaxGUID");
                    cursor.getStr("TaxName");
                    double value = cursor.getDouble("TaxPrice");
                    // Tax type 0 stores the tax price negated in amountOut; other types keep it
                    // positive.
                    if (cursor.getInt("TaxType") == 0) {
                        items[liveLastIndex].amountOut = value * -1.0;
                    }
                    else {
                        items[liveLastIndex].amountOut = value;
                    }
                }
                if (warehouseQty == -9.999999E06) {
                    items[liveLastIndex].minimumLimit = cursor.getDouble("Warehouse");
                }
                else {
                    items[liveLastIndex].minimumLimit = warehouseQty;
                }
                // rowIndex marks offer lines: selected + 1 from applyOffers, a negative key from
                // addGroupOffers, 0 for ordinary lines.
                items[liveLastIndex].rowIndex = offerIndex;
                // The discount offer writes onto the line just created at liveLastIndex, so this
                // call must come after the line is built.
                if (SettingsActivity.isOffersDiscountPos) {
                    applyDiscountOffer(items[liveLastIndex].barcode, cursor.getGuid("GroupGUID"));
                }
                // Calc Piece Discount Extra
                if (settings.isShowDiscTable && isDiscTableRate) {
                    // Table discount and extra reach a new line only in rate mode and only when
                    // non-zero; fixed amounts are spread by the watchers instead.
                    double value = discTableEdit.getDouble();
                    if (value != 0.0) {
                        items[liveLastIndex].openingQuantity = value;
                    }
                }
                if (settings.isShowExtraTable && isExtraTableRate) {
                    double value = extraTableEdit.getDouble();
                    if (value != 0.0) {
                        items[liveLastIndex].issuedQuantity = value;
                    }
                }
                // Default amounts are skipped in merge mode.
                if (!isMergeMode()) {
                    items[liveLastIndex].applyDefaultAmount(settings.isCalVat, settings.isReadOnlyVat);
                }
                // Cancel lines prompt for a reason right away.
                if (isCancelBill) {
                    onSelectionChanged(items[liveLastIndex].barcode);
                }
                // LCD
                String description = items[liveLastIndex].unitName;
                String quantityText = PosAppHelper.formatQty(items[liveLastIndex].quantity, false) + "*"
                        + PosAppHelper.formatQty(items[liveLastIndex].minQuantity, false);
                setGuidTextCell(description, quantityText);
                String priceGuid = cursor.getGuid("PriceGUID");
                String sizeGuid = cursor.getGuid("SizeGUID");
                String colorGuid = cursor.getGuid("ColorGUID");
                String guid = cursor.getGuid("GUID");
                // The material's price list, size and color GUIDs go to PostSaveTask on the UI
                // thread along with any color and size already known from the barcode.
                runOnUiThread(new PostSaveTask(this, priceGuid, guid, color, colorGuid, size, sizeGuid, refresh));
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc718", e);
        }
    }

    public void onCustomerNotFound(String phoneNumber) {}

    /**
     * Resolves the unit, factor, barcode and price a material is sold in, then calls
     * addMaterialToBillSimple. Unit slots 1 to 4 map to Unit2..Unit5 with their factors,
     * Price2..Price5 columns and Barcode2..Barcode5. A missing material still goes through with
     * unit 0, factor 1 and price 0. Errors are logged as Acc353.
     */
    public final void addMaterialWithUnit(String materialGuid, double qty, double price, String barcode, String color, String size,
            boolean isChild) {
        try {
            // The same price column name takes suffixes 2 to 5 for the other units' prices.
            String priceColumn = getPriceColumn();
            String sql = " select DefUnit, Barcode, Barcode2, Barcode3, Barcode4, Barcode5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, Unity, Unit2, Unit3, Unit4, Unit5, "
                    + ("" + priceColumn) + " as Price, " + (priceColumn + "2") + " as Price2, " + (priceColumn + "3")
                    + " as Price3, " + (priceColumn + "4") + " as Price4, " + (priceColumn + "5")
                    + " as Price5, PriceGUID, CurrencyGUID, CurrencyVal from Materials  where GUID = '" + materialGuid
                    + "' ";
            String actualBarcode;
            String actualUnity;
            int selectedUnity;
            double cellFact;
            double cellPrice;
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.getReadDb().rawQuery(sql);
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    actualUnity = "";
                    actualBarcode = "";
                    selectedUnity = 0;
                    cellFact = 1.0;
                    cellPrice = 0.0;
                }
                else {
                    double basePrice = cursor.getDouble("Price");
                    actualBarcode = cursor.getStr("Barcode");
                    actualUnity = cursor.getStr("Unity");
                    boolean branchPrices = SettingsStore.useBranchPrices;
                    cellPrice = branchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")
                            ? MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 0, basePrice) : basePrice;
                    String barcode2 = cursor.getStr("Barcode2");
                    String barcode3 = cursor.getStr("Barcode3");
                    String barcode4 = cursor.getStr("Barcode4");
                    String barcode5 = cursor.getStr("Barcode5");
                    if (barcode.equals("")) {
                        // With isUseUnityOneSales and no pattern unit, sales always use the first
                        // unit.
                        if (SettingsActivity.isUseUnityOneSales && settings.defUnit == -1) {
                            selectedUnity = 0;
                            cellFact = 1.0;
                        }
                        else {
                            ArbGlobal.addMes("addMaterial02");
                            // The material's own default unit is used unless the pattern names one
                            // whose unit name exists; pattern unit 0 always wins.
                            selectedUnity = cursor.getInt("DefUnit");
                            int defUnit = settings.defUnit;
                            if (defUnit != -1) {
                                if (defUnit == 1 && !cursor.getStr("Unit2").equals("")) {
                                    selectedUnity = settings.defUnit;
                                }
                                if (settings.defUnit == 2 && !cursor.getStr("Unit3").equals("")) {
                                    selectedUnity = settings.defUnit;
                                }
                                if (settings.defUnit == 3 && !cursor.getStr("Unit4").equals("")) {
                                    selectedUnity = settings.defUnit;
                                }
                                if (settings.defUnit == 4 && !cursor.getStr("Unit5").equals("")) {
                                    selectedUnity = settings.defUnit;
                                }
                                if (settings.defUnit == 0) {
                                    selectedUnity = settings.defUnit;
                                }
                            }
                            cellFact = 1.0;
                            // Unit slot 1 takes Unit2Fact, Unit2, Price2 and Barcode2. The branch
                            // price replaces the list price only when branch prices are on and the
                            // branch has a price list.
                            if (selectedUnity == 1) {
                                cellFact = cursor.getDouble("Unit2Fact");
                                actualUnity = cursor.getStr("Unit2");
                                cellPrice = cursor.getDouble("Price2");
                                if (SettingsStore.useBranchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                    cellPrice = MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 1, cellPrice);
                                }
                                actualBarcode = barcode2;
                            }
                            if (selectedUnity == 2) {
                                cellFact = cursor.getDouble("Unit3Fact");
                                actualUnity = cursor.getStr("Unit3");
                                double unitPrice = cursor.getDouble("Price3");
                                cellPrice = SettingsStore.useBranchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")
                                        ? MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 2, unitPrice) : unitPrice;
                                actualBarcode = barcode3;
                            }
                            if (selectedUnity == 3) {
                                cellFact = cursor.getDouble("Unit4Fact");
                                actualUnity = cursor.getStr("Unit4");
                                double unitPrice = cursor.getDouble("Price4");
                                cellPrice = SettingsStore.useBranchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")
                                        ? MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 3, unitPrice) : unitPrice;
                                actualBarcode = barcode4;
                            }
                            if (selectedUnity == 4) {
                                cellFact = cursor.getDouble("Unit5Fact");
                                actualUnity = cursor.getStr("Unit5");
                                double unitPrice = cursor.getDouble("Price5");
                                cellPrice = SettingsStore.useBranchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")
                                        ? MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 4, unitPrice) : unitPrice;
                                actualBarcode = barcode5;
                            }
                        }
                    }
                    else {
                        // A scanned barcode picks the unit whose barcode matches; when several
                        // match, the last match wins. No match keeps the first unit with factor 1.
                        selectedUnity = 0;
                        cellFact = 1.0;
                        if (barcode2.equals(barcode)) {
                            cellFact = cursor.getDouble("Unit2Fact");
                            actualUnity = cursor.getStr("Unit2");
                            cellPrice = cursor.getDouble("Price2");
                            if (SettingsStore.useBranchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                cellPrice = MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 1, cellPrice);
                            }
                            selectedUnity = 1;
                            actualBarcode = barcode2;
                        }
                        if (barcode3.equals(barcode)) {
                            cellFact = cursor.getDouble("Unit3Fact");
                            actualUnity = cursor.getStr("Unit3");
                            double unitPrice = cursor.getDouble("Price3");
                            cellPrice = SettingsStore.useBranchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")
                                    ? MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 2, unitPrice) : unitPrice;
                            selectedUnity = 2;
                            actualBarcode = barcode3;
                        }
                        if (barcode4.equals(barcode)) {
                            cellFact = cursor.getDouble("Unit4Fact");
                            actualUnity = cursor.getStr("Unit4");
                            double unitPrice = cursor.getDouble("Price4");
                            cellPrice = SettingsStore.useBranchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")
                                    ? MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 3, unitPrice) : unitPrice;
                            selectedUnity = 3;
                            actualBarcode = barcode4;
                        }
                        if (barcode5.equals(barcode)) {
                            cellFact = cursor.getDouble("Unit5Fact");
                            actualUnity = cursor.getStr("Unit5");
                            double unitPrice = cursor.getDouble("Price5");
                            cellPrice = SettingsStore.useBranchPrices && !PosAppHelper.branch.priceGuid.equals("00000000-0000-0000-0000-000000000000")
                                    ? MaterialPrices.getBranchPrice(materialGuid, getPriceIndex(), 4, unitPrice) : unitPrice;
                            selectedUnity = 4;
                            actualBarcode = barcode5;
                        }
                    }
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Price-embedded labels become quantities: price 15 with a unit price of 6 and
            // quantity 1 gives quantity 2.5 at price 6. A price of 0 takes the unit price, and any
            // other given price is kept.
            if (price != 0.0 && qty == 1.0 && cellPrice != 0.0) {
                qty = price / cellPrice;
                price = cellPrice;
            }
            else if (price == 0.0) {
                price = cellPrice;
            }
            addMaterialToBillSimple(materialGuid, qty, price, selectedUnity, actualUnity, actualBarcode, cellFact, color, size, isChild);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc353", e);
        }
    }

    /**
     * Opens the bill report in StylePrint. The Latin default and Latin-name flags each flip
     * isLatin, so with both set the choice is unchanged.
     */
    public final void openBillReport(boolean isLatin) {
        try {
            if (SettingsActivity.isPrintLatinDefault) {
                isLatin ^= true;
            }
            if (SettingsStore.isUseLatinName) {
                isLatin ^= true;
            }
            Intent intent = new Intent(this, StylePrint.class);
            intent.putExtra("typeReport", "Pos");
            intent.putExtra("fileReport", getReportFileName(isLatin));
            intent.putExtra("isLatin", isLatin);
            startActivity(intent);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc259", e);
        }
    }

    /**
     * Dispatches results by request code: 6 is a barcode scan to add, 10 a scan that must be a
     * GUID, 15 saves the bill report and 16 the order report. A cancelled scan shows
     * cancel_barcode; other codes and results are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String lang;
            // The scan text is shown in the field, then added; a field error is logged but does
            // not stop the add.
            if (requestCode == 6) {
                if (resultCode == Activity.RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT").trim();
                    try {
                        barcodeEdit.setText(contents);
                    }
                    catch (Exception e) {
                        ArbGlobal.addError("Acc294", e);
                    }
                    handleBarcodeInput(contents);
                    return;
                }
                if (resultCode != Activity.RESULT_CANCELED) {
                    return;
                }
                lang = getLang(com.Q_Link.smartpos.R.string.cancel_barcode);
            }
            else {
                // Codes 15 and 16 only act on RESULT_OK and write the report to the location
                // returned in data.
                if (requestCode != 10) {
                    String fileName;
                    boolean addTime;
                    if (requestCode == 15) {
                        if (resultCode != Activity.RESULT_OK) {
                            return;
                        }
                        fileName = getReportFileName(printLatin);
                        addTime = AppHelper.isAddTime();
                    }
                    else {
                        if (requestCode != 16 || resultCode != Activity.RESULT_OK) {
                            return;
                        }
                        boolean isLatin = printLatin;
                        boolean orderAddTime = AppHelper.isAddTime();
                        fileName = FileHelper.getOrderReportFile("Order", SettingsStore.getLanguage(isLatin), orderAddTime);
                        addTime = AppHelper.isAddTime();
                    }
                    FileHelper.saveReport(this, data, fileName, addTime);
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT").trim();
                    // Request 10 ignores scans that are not GUIDs.
                    if (ArbSQLGlobal.isValueGUID(contents)) {
                        onGuidScanned(contents);
                    }
                    return;
                }
                if (resultCode != Activity.RESULT_CANCELED) {
                    return;
                }
                lang = getLang(com.Q_Link.smartpos.R.string.cancel_barcode);
            }
            showMes(lang);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc347", e);
        }
    }

    /**
     * Inserts a new bill row under a fresh GUID with a number that is reserved right away. It then
     * saves the lines, verifies the bill with BillChecker.checkPos, runs afterSave with mode 0,
     * records the location, and shows a success message. Any failure is rethrown unchanged.
     */
    public final void insertBill(boolean callFromPayment, boolean fastSale, String billDate, String billDateTime,
            String deliveryDate, String customerGuid, String hostGuid, String tableGuid, int typeBill, int payType,
            String billNotes, int stateBill, String numberRegister, BillTotals info) throws SQLException {
        try {
            ItemMetrics stats = itemsAdapter.computeTotals();
            double net = getDefaultFactor() * stats.total;
            // Editor choice: the usersEdit user unless it is all zeros, and always the current
            // user when the pattern hides the editor.
            String userGuid = usersEdit.getGUID();
            if (userGuid.equals("00000000-0000-0000-0000-000000000000")) {
                userGuid = AppHelper.userGuid;
            }
            if (!settings.isShowEditor) {
                userGuid = AppHelper.userGuid;
            }
            setGuidTextCell(getLang(com.Q_Link.smartpos.R.string.total), PosAppHelper.formatAmountWithSettings(info.net, false));
            // savedGuid is the new row's GUID and is used for the lines, the check and afterSave.
            // recordGuid takes it only in the case below.
            savedGuid = ArbSQLGlobal.newGuid();
            String orderDate = billDate;
            // Preview and update are both true, so the number is reserved before the insert; index
            // becomes Number and count becomes NumberDay.
            ListItemInfo newNumber = getNewBillNumber(billDate, true, true);
            String notes;
            if (AppHelper.isOffline && !customerGuid.equals(settings.defCustomerGuid)) {
                notes = billNotes;
                if (billNotes.equals("")) {
                    notes = AppHelper.getReadDb().getValue("Customers", AppHelper.getNameField(), "GUID = '" + customerGuid + "'", "");
                }
            }
            else {
                notes = billNotes;
            }
            String sql = " insert into " + tableName
                    + "  (Number, NumberDay, GUID, CustomerGUID, AddressID, StateBill, HostGUID, TableGUID, Date, DateTime, DeliveryDate, QtyItems, TotalMats, Total, TotalFinal, TotalNet, PayCash, PayBank, PayPoints, Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius, Paid, Printer, TypeBill, PayType, Notes, PosPatternsGUID, IsExport, ExportGUID, WebGUID, CloseType, DeviceSave, UserCreateGUID, EditorGUID, SecurityID, ReferenceGUID, CurrencyGUID, CurrencyVal, NumberRegester, IsOffline, ModifiedDate, UserGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            ArbDbStatement statement = AppHelper.getMainDb().compileStatement(sql);
            statement.bindInt(1, newNumber.index);
            statement.bindInt(2, newNumber.count);
            statement.bindGuid(3, savedGuid);
            statement.bindGuid(4, customerGuid);
            statement.bindInt(5, addressId);
            statement.bindInt(6, stateBill);
            statement.bindGuid(7, hostGuid);
            statement.bindGuid(8, tableGuid);
            // Both dates come from the number request whenever changeNumber or server dates are
            // on; otherwise the values passed in are stored.
            statement.bindDate(9, !changeNumber && !SettingsStore.useServerDate() ? orderDate : newNumber.date);
            statement.bindDateTime(10, !changeNumber && !SettingsStore.useServerDate() ? billDateTime : newNumber.dateTime);
            statement.bindDateTime(11, deliveryDate);
            statement.bindDouble(12, info.qtyItems);
            statement.bindDouble(13, info.totalMats);
            statement.bindDouble(14, net);
            statement.bindDouble(15, info.totalFinal);
            statement.bindDouble(16, info.net);
            statement.bindDouble(17, info.payCash);
            statement.bindDouble(18, info.payBank);
            statement.bindDouble(19, info.payPoints);
            statement.bindDouble(20, info.disc);
            statement.bindDouble(21, info.discRate);
            statement.bindDouble(22, info.extra);
            statement.bindDouble(23, info.extraRate);
            statement.bindDouble(24, info.tax);
            statement.bindDouble(25, info.taxRate);
            statement.bindDouble(26, payType == 0 && paidAmount == 0.0 ? info.net : paidAmount);
            // New bills always start with zero Printer, IsExport and CloseType and all-zero export
            // and web GUIDs.
            statement.bindInt(27, 0);
            statement.bindInt(28, typeBill);
            statement.bindInt(29, payType);
            statement.bindStr(30, notes);
            statement.bindGuid(31, patternGuid);
            statement.bindInt(32, 0);
            statement.bindGuid(33, "00000000-0000-0000-0000-000000000000");
            statement.bindGuid(34, "00000000-0000-0000-0000-000000000000");
            statement.bindInt(35, 0);
            statement.bindInt(36, AppHelper.getDeviceId());
            statement.bindGuid(37, AppHelper.userGuid);
            statement.bindGuid(38, userGuid);
            statement.bindInt(39, securityLevel);
            statement.bindGuid(40, originalBillGuid);
            statement.bindGuid(41, settings.currencyGuid);
            // The bill stores its currency and the factor used, so the stored amounts can be
            // converted back.
            statement.bindDouble(42, getDefaultFactor());
            statement.bindStr(43, numberRegister);
            statement.bindBool(44, AppHelper.isOffline);
            statement.bindDateTime(45, AppHelper.getDateTimeNow());
            statement.bindGuid(46, AppHelper.userGuid);
            // Lines are saved under savedGuid only after the header row exists.
            statement.executeInsert();
            itemsAdapter.saveItems(savedGuid);
            if (!BillChecker.checkPos(savedGuid)) {
                throw new Exception(getLang(com.Q_Link.smartpos.R.string.meg_error_saving));
            }
            afterSave(newNumber.index, savedGuid, 0, info.net, stats.count);
            AppContext.screen.saveLocation(2, savedGuid);
            // A save started from payment keeps the screen on its current record, except in a fast
            // sale.
            if (!callFromPayment || fastSale) {
                recordGuid = savedGuid;
                recordId = newNumber.index;
            }
            showMes(com.Q_Link.smartpos.R.string.meg_added_successfully);
            // The day number goes to onBillNumberChanged.
            onBillNumberChanged(newNumber.count);
            updateViews();
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Opens the order report in StylePrint with the same double flip as openBillReport, using the
     * order default instead of the bill default.
     */
    public final void openOrderReport(boolean isLatin) {
        try {
            if (SettingsActivity.isPrintLatinOrderDef) {
                isLatin ^= true;
            }
            if (SettingsStore.isUseLatinName) {
                isLatin ^= true;
            }
            Intent intent = new Intent(this, StylePrint.class);
            intent.putExtra("typeReport", "Order");
            boolean addTime = AppHelper.isAddTime();
            intent.putExtra("fileReport", FileHelper.getOrderReportFile("Order", SettingsStore.getLanguage(isLatin), addTime));
            intent.putExtra("isLatin", isLatin);
            startActivity(intent);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc259", e);
        }
    }

    public void previewA4(View view) {}

    public void previewBill(View view) {}

    public void previewLatin(View view) {}

    public void previewOrder(View view) {}

    public void previewOrderA4(View view) {}

    public void previewOrderLatin(View view) {}

    public void previewWithout(View view) {}

    public void printingBill(View view) {}

    public void printingLatin(View view) {}

    public void printingOrderLatin(View view) {}

    public void printingWithout(View view) {}

    /**
     * The record search list comes from the main database with the class's name column; picking a
     * row goes to DismissCallback.
     */
    @Override
    public final DbRowAdapter createSearchAdapter(Dialog dialog, String sql) {
        TypedListItem info = new TypedListItem(16);
        info.loadRows(null, dialog, AppHelper.getMainDb(), sql, SettingsStore.isShowCode, "", nameColumn, -1, SettingsStore.isShowImagePOS);
        info.itemChosenListener = new DismissCallback(this);
        return info;
    }

    /**
     * Shows the customer's account balance, when balance printing is on and a balance view exists.
     * Without a customer or with the pattern default, the text is hidden. BalanceLoader runs as a
     * separate thread.
     */
    public final void loadCustomerBalance(String customerGuid, String accGuid) {
        if (!SettingsActivity.isPrintBalanceCust) {
            return;
        }
        if (balanceText == null) {
            return;
        }
        ArbGlobal.addMes("changeBalance");
        try {
            if (customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
                balanceText.setVisibility(View.INVISIBLE);
                return;
            }
            if (customerGuid.toUpperCase().equals(settings.defCustomerGuid.toUpperCase())) {
                balanceText.setVisibility(View.INVISIBLE);
                return;
            }
            // An empty or all-zero account GUID is looked up from the customer's AccountGUID.
            String accountGuid = accGuid.equals("00000000-0000-0000-0000-000000000000") || accGuid.equals("")
                    ? AppHelper.getReadDb().getValueGuid("Customers", "AccountGUID", "GUID = '" + customerGuid + "'") : accGuid;
            new BalanceLoader(this, accountGuid, customerGuid).start();
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc1132", e);
        }
    }

    /**
     * Applies a group offer. The group's sold quantity is compared with the offer threshold; the
     * matching offer line is added, updated or zeroed, and the previously selected line is
     * restored. Offer lines carry the negated offer number in rowIndex, so they never collide with
     * applyOffers' positive selected + 1.
     */
    public final void addGroupOffers(String groupGuid, final int index) {
        try {
            String sql;
            ArbDbCursor cursor;
            try {
                String offersSql = " Select OffersForm.Number, Materials.Code, Materials.Name, Materials.LatinName, Materials.Color, Materials.GUID, OffersForm.MaterialGUID, OffersForm.GroupGUID, OffersForm.Qty as QtMain, OffersFormItems.Qty as Hold, OffersFormItems.Price as Price,  OffersFormItems.Unity as UnityID,  case OffersFormItems.Unity     When 1 then Materials.Unit2     When 2 then Materials.Unit3     When 3 then Materials.Unit4     When 4 then Materials.Unit5     else Materials.Unity     end as UnityName,  case OffersFormItems.Unity     When 1 then Materials.Unit2Fact     When 2 then Materials.Unit3Fact     When 3 then Materials.Unit4Fact     When 4 then Materials.Unit5Fact     else 1     end as Fact   ,OffersForm.GUID as OffersFormGUID  From OffersForm  inner join OffersFormItems on OffersFormItems.ParentGUID = OffersForm.GUID  inner join Materials on OffersFormItems.MaterialGUID = Materials.GUID  where  (OffersForm.MaterialGUID = '00000000-0000-0000-0000-000000000000' and OffersForm.GroupGUID = '"
                        + groupGuid + "')";
                sql = offersSql + " and ('" + patternGuid
                        + "' in (select OffersFormSource.PatternGUID from OffersFormSource where OffersFormSource.ParentGUID = OffersForm.GUID) ) \t";
                cursor = AppHelper.getReadDb().rawQuery(sql);
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc717", e);
                return;
            }
            try {
                int countRow = cursor.getCountRow();
                if (countRow == 0) {
                    return;
                }
                cursor.moveToFirst();
                String offersFormGuid = cursor.getGuid("OffersFormGUID");
                // The quantity sold is measured per group and offer by the adapter; the first
                // row's OffersFormGUID identifies the offer.
                double sellQty = itemsAdapter.getOfferQty(groupGuid, offersFormGuid);
                int times = 1;
                int offerKey;
                if (!cursor.isAfterLast()) {
                    // Offer number 7 gives key -7 on every line the offer adds.
                    offerKey = cursor.getInt("Number") * -1;
                    double offerQty = cursor.getDouble("QtMain");
                    // Below the threshold, an existing offer line is selected and zeroed, then the
                    // original selection comes back; with no such line nothing changes.
                    if (sellQty < offerQty) {
                        // Remove the offer line when the quantity is no longer enough
                        for (int i = 0; i < itemsAdapter.itemCount; i++) {
                            PosItemsAdapter adapter = itemsAdapter;
                            if (adapter.items[i].rowIndex == offerKey) {
                                adapter.selectItem(i);
                                PosItemsAdapter current = itemsAdapter;
                                int selected = current.selectedIndex;
                                if (selected != -1) {
                                    try {
                                        current.items[selected].quantity = 0.0;
                                    }
                                    catch (Exception e) {
                                        ArbGlobal.addError("Acc723", e);
                                    }
                                }
                                itemsAdapter.selectItem(index);
                                return;
                            }
                        }
                        return;
                    }
                    // The offer repeats once per full QtMain: sold 7 with QtMain 3 gives 2.
                    times = (int) (sellQty / offerQty);
                    if (times == 0) {
                        times = 1;
                    }
                    int foundIndex = -1;
                    PosItemsAdapter adapter = itemsAdapter;
                    // The last line with this key is the one updated; its quantity is set to
                    // times.
                    for (int i = 0; i < adapter.itemCount; i++) {
                        if (adapter.items[i].rowIndex == offerKey) {
                            foundIndex = i;
                        }
                    }
                    if (foundIndex != -1) {
                        adapter.selectItem(foundIndex);
                        PosItemsAdapter current = itemsAdapter;
                        double newQty = times;
                        int selected = current.selectedIndex;
                        if (selected != -1) {
                            try {
                                current.items[selected].quantity = newQty;
                            }
                            catch (Exception e) {
                                ArbGlobal.addError("Acc723", e);
                            }
                        }
                        itemsAdapter.selectItem(index);
                        return;
                    }
                    // A single offer item is added at Hold / Fact × times, for example 1 / 1 × 2 =
                    // 2.
                    if (countRow == 1) {
                        double fact = cursor.getDouble("Fact");
                        cursor.getStr(AppHelper.getNameField());
                        String guid = cursor.getGuid("GUID");
                        double offerPrice = cursor.getDouble("Price");
                        double hold = cursor.getDouble("Hold");
                        addMaterialToBill(guid, hold / fact * (double) times, offerPrice, cursor.getInt("UnityID"),
                                cursor.getStr("UnityName"), "", fact, "", "", true, false, offerKey, 0.0, 0.0);
                        itemsAdapter.selectItem(index);
                        return;
                    }
                }
                else {
                    offerKey = -1;
                }
                // Let the user choose the offer items
                final double count = times;
                // With several items, the user picks one in a dialog. It is added at its Hold /
                // Fact times the repeat count, under the same negative key.
                final SearchDialog dialog = new SearchDialog(this);
                TypedListItem info = new TypedListItem(11);
                info.loadRows(null, dialog.dialog, AppHelper.getReadDb(), sql, false, AppPaths.getSearchField(), "Name", -1,
                        SettingsStore.isShowImagePOS);
                dialog.showList(info, false);
                final int key = offerKey;
                info.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
                    @Override
                    public final void onItemChosen(GuidItem item) {
                        try {
                            PosBillActivity.this.addMaterialToBill(item.guid,
                                    ArbConvert.StrToDouble(item.qtyText) / ArbConvert.StrToDouble(item.factText) * count,
                                    ArbConvert.StrToDouble(item.priceText), ArbConvert.StrToInt(item.unityIdText), item.unityName,
                                    "", ArbConvert.StrToDouble(item.factText), "", "", true, false, key, 0.0, 0.0);
                            dialog.dismissDialog();
                            PosBillActivity.this.itemsAdapter.selectItem(index);
                        }
                        catch (Exception e) {
                            ArbGlobal.addError("Acc717", e);
                        }
                    }
                };
            }
            finally {
                cursor.close();
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc717", e);
        }
    }

    /**
     * Leaving the screen refreshes the LCD and closes the shared customer display when it was
     * shown through showCutomerScreen. quitFinish always runs, even after a display error, and the
     * method always returns true.
     */
    @Override
    public final boolean quit() {
        try {
            LcdDisplayHelper.refreshLcd();
            try {
                // This dismisses only the display stored in AppContext.customerDisplay, and clears
                // that reference.
                if (SettingsStore.indexCustScreen == 1 && !loadCustomerScreen) {
                    CustomerDisplay screen = AppContext.customerDisplay;
                    if (screen != null) {
                        screen.dismiss();
                        AppContext.customerDisplay = null;
                    }
                }
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc285", e);
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc556", e);
        }
        quitFinish();
        return true;
    }

    public void onClear() {}

    public void onItemsLoaded(String parentGuid) {}

    public void onFirstItemAdded() {}

    /**
     * Writes the original bill's pattern name joined by "_" to its number into the button. MSSQL
     * needs CONVERT to join the number. The all-zero GUID resets the label.
     */
    public final void setOriginalBillNumber(String parentGuid) throws SQLException {
        if (parentGuid.equals("00000000-0000-0000-0000-000000000000")) {
            setOriginalBillText("");
            return;
        }
        String sql = (AppHelper.getMainDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL
                ? " select   PosPatterns.Name + '_' + CONVERT(varchar, Pos.Number) as Name,   PosPatterns.LatinName + '_' + CONVERT(varchar, Pos.Number) as LatinName "
                : " select   PosPatterns.Name + '_' + Pos.Number as Name,   PosPatterns.LatinName + '_' + Pos.Number as LatinName ")
                + " from Pos  inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID  where Pos.GUID = '" + parentGuid
                + "'";
        setOriginalBillText(AppHelper.getMainDb().getValueSQL(sql, AppHelper.getNameField(), ""));
    }

    /**
     * Runs once per screen. When customer screen index 1 is set, it shows a CustomerDisplay on
     * every presentation display and returns true if at least one was found. Later calls return
     * false.
     */
    public final boolean showCutomerScreen() {
        if (SettingsStore.indexCustScreen != 1) {
            return false;
        }
        if (!loadCustomerScreen) {
            return false;
        }
        // The flag is cleared before trying, so a failure is not retried on the next start.
        loadCustomerScreen = false;
        try {
            Display[] displays = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplays("android.hardware.display.category.PRESENTATION");
            boolean result = false;
            for (Display display : displays) {
                addMes("---------------------CutomerScreen");
                addMes(display.getName());
                addMes("-------------------------------");
                new CustomerDisplay(this, display).show();
                result = true;
            }
            return result;
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc283", e);
            return false;
        }
    }

    @Override
    public void startSetting() {
        try {
            lockOnStart = true; // First Lock Screen
            // These base-screen options are set before super.startSetting() so they are in place
            // while it runs: lock on start, no auto-save, search and navigation on.
            autoSave = false;
            closeAfterExtras = false;
            useSearch = true;
            useNavigation = true;
            super.startSetting();
            applyTitleStyle();
            try {
                LcdDisplayHelper.connectService();
                showCutomerScreen();
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc232", e);
            }
            // A requests-only setup hides add, modify, delete, save, print, number and all
            // navigation buttons.
            if (SettingsActivity.isUsePosRequestsOnly) {
                findViewById(com.Q_Link.smartpos.R.id.layoutAdd).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutModified).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutDelete).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutSave).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutPrint).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutNumber).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutNext).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutLast).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutPrior).setVisibility(View.GONE);
                findViewById(com.Q_Link.smartpos.R.id.layoutFirst).setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc232", e);
        }
    }

    /**
     * Builds the record search query. It shows bills under recordFilter, with an optional search
     * over customer name, phone and mobile, table and host names, and bill GUID or numbers. Held
     * and closed states sort first, then newest date and number. On an exception, whatever SQL was
     * built so far is returned and logged.
     */
    @Override
    public final String buildSearchSql(String search) {
        String sql = "";
        super.buildSearchSql(search);
        try {
            // The filter is qualified with Pos. because the joined tables would make the bare
            // column name ambiguous.
            String whereClause = getRecordFilter().replace("PosPatternsGUID", "Pos.PosPatternsGUID");
            String searchCon;
            // The search text has its quotes doubled for the LIKE and equality conditions; phone
            // and mobile must match exactly.
            if (!search.equals("")) {
                String text = escapeSql(search);
                searchCon = " ((Customers." + AppHelper.getNameField() + " LIKE '%" + text + "%') ";
                searchCon = searchCon + " or (Customers.Phone = '" + text + "') ";
                searchCon = searchCon + " or (Customers.Mobile = '" + text + "') ";
                searchCon = searchCon + " or (Tables." + AppHelper.getNameField() + " LIKE '%" + text + "%') ";
                searchCon = searchCon + " or (Hosts." + AppHelper.getNameField() + " LIKE '%" + text + "%') ";
                // A GUID search also matches the bill GUID; an integer also matches Number and
                // NumberDay.
                if (ArbSQLGlobal.isValueGUID(search)) {
                    searchCon = searchCon + " or (Pos.GUID = '" + search + "') ";
                }
                else if (ArbSQLGlobal.isValueInt(search)) {
                    searchCon = searchCon + " or (Pos.Number = " + search + ") ";
                    searchCon = searchCon + " or (Pos.NumberDay = " + search + ") ";
                }
                searchCon = searchCon + " ) ";
            }
            else {
                searchCon = "";
            }
            // The display name joins number, day number in parentheses, date, customer and table
            // or host, separated by the literal text '/n'. Each database type needs its own
            // concatenation syntax.
            sql = " select ";
            if (AppHelper.getMainDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                sql = " select  top " + Integer.toString(SettingsStore.showMaxSearch);
            }
            sql += " Pos.StateBill, Pos.TypeBill, Pos.Printer, ";
            sql += " Pos.Number as Number, Pos.GUID as GUID, '' as Code,  ";
            if (AppHelper.getMainDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                sql += "  CONVERT(varchar, Pos.Number) +  ' (' + CONVERT(varchar, Pos.NumberDay) + ')' + '/n' + SUBSTRING(CONVERT(varchar, Pos.Date), 1, 11) ";
                sql += " + '/n' + coalesce(Customers." + AppHelper.getNameField() + ", '') ";
                sql += " + '/n' + coalesce(Tables." + AppHelper.getNameField() + ", coalesce(Hosts." + AppHelper.getNameField() + ", '') ) ";
            }
            else if (AppHelper.getMainDb().typeSQL != ArbSQLClass.TypeSQL.MySQL && AppHelper.getMainDb().typeSQL != ArbSQLClass.TypeSQL.Web) {
                // Databases other than MSSQL, MySQL and Web build the display name with ||.
                sql += "(  Pos.Number || ' (' || Pos.NumberDay || ')' || '/n' || substr(Pos.Date, 1, 10) ";
                sql += " || '/n' || coalesce(Customers." + AppHelper.getNameField() + ", '') ";
                sql += " || '/n' || coalesce(Tables." + AppHelper.getNameField() + ", coalesce(Hosts." + AppHelper.getNameField() + ", '') ))";
            }
            else {
                sql += " CONCAT(  Pos.Number , ' (' , Pos.NumberDay , ')' , '/n' , substr(Pos.Date, 1, 10) ";
                sql += " , '/n' , coalesce(Customers." + AppHelper.getNameField() + ", '') ";
                sql += " , '/n' , coalesce(Tables." + AppHelper.getNameField() + ", coalesce(Hosts." + AppHelper.getNameField() + ", '')   )) ";
            }
            sql += "  as Name, ";
            sql += " Pos.Notes as Notes ";
            sql += " from Pos ";
            sql += " left join Tables on Tables.GUID = Pos.TableGUID";
            sql += " left join Hosts on Hosts.GUID = Pos.HostGUID";
            sql += " left join Customers on Customers.GUID = Pos.CustomerGUID";
            if (!searchCon.equals("")) {
                sql += " where " + searchCon;
                if (!whereClause.equals("")) {
                    sql += " and " + whereClause;
                }
            }
            else if (!whereClause.equals("")) {
                sql += " where " + whereClause;
            }
            sql += " order by Pos.StateBill, Pos.Date DESC, Pos.Number DESC";
            if (AppHelper.getMainDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                sql += " LIMIT " + Integer.toString(SettingsStore.showMaxSearch);
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc259", e);
            ArbGlobal.addMes(sql);
        }
        return sql;
    }

    @Override
    public final void onToolsLoaded() {}

    /**
     * Checks that the original bill is set and not already referenced by another non-recycled
     * bill, then lets the adapter compare its lines and customer. A missing original or a repeated
     * reference shows a dialog and returns false.
     */
    public final boolean isOriginalRefUnique(String billGuid, String customerGuid) throws SQLException {
        int message;
        if (originalBillGuid.equals("00000000-0000-0000-0000-000000000000")) {
            message = com.Q_Link.smartpos.R.string.meg_there_error_original_invoice;
        }
        else {
            // The bill being saved is excluded, so re-saving it does not count as a repeat.
            String where = "ReferenceGUID = '" + originalBillGuid + "' and (IsRecycleBin = 0) ";
            if (!billGuid.equals("00000000-0000-0000-0000-000000000000")) {
                where = where + " and GUID <> " + PosAppHelper.quoteGuid(billGuid);
            }
            if (AppHelper.getMainDb().getCount("Pos", where) <= 0) {
                String originalCustomer = AppHelper.getMainDb().getValueGuid("Pos", "CustomerGUID", "GUID = '" + originalBillGuid + "'");
                // The original bill's customer is looked up here for the adapter's comparison with
                // the current customer.
                return itemsAdapter.checkOriginal("PosItems", originalBillGuid, originalCustomer, customerGuid, isMergeMode());
            }
            message = com.Q_Link.smartpos.R.string.mes_repeater_original_invoice;
        }
        showMesDialog(message);
        return false;
    }

    /**
     * Updates the original-bill button on the UI thread; an empty name shows the default
     * original-invoice label.
     */
    public final void setOriginalBillText(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (!name.equals("")) {
                    PosBillActivity.this.originalBillsButton.setText(name);
                }
                else {
                    PosBillActivity.this.originalBillsButton.setText(PosBillActivity.this.getLang(com.Q_Link.smartpos.R.string.original_invoice));
                }
            }
        });
    }

    @Override
    public String getRecordFilter() {
        return recordFilter;
    }

    /**
     * Returns true for a blank register. Otherwise there must be no other non-recycled bill of
     * this pattern with the same register, for the same customer when one is given; the current
     * bill is excluded.
     */
    public final boolean isNumberRegisterUnique(String billGuid, String customerGuid, String numberRegister) throws SQLException {
        if (numberRegister.trim().equals("")) {
            return true;
        }
        String where = "NumberRegester = '" + escapeSql(numberRegister) + "' and (IsRecycleBin = 0) and (Pos.PosPatternsGUID = '"
                + patternGuid + "') ";
        if (!customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
            where = where + " and CustomerGuid = " + PosAppHelper.quoteGuid(customerGuid);
        }
        if (!billGuid.equals("00000000-0000-0000-0000-000000000000")) {
            where = where + " and GUID <> " + PosAppHelper.quoteGuid(billGuid);
        }
        return AppHelper.getMainDb().getCount("Pos", where) == 0;
    }

    public void onStateChanged(int state) {}

    /**
     * After a save, renumbers the bill when another bill in the numbering scope already has its
     * number. The new number is previewed without reserving, and the scope is built like the
     * filter in loadPatternSettings. Skipped for an all-zero GUID or a negative number; errors are
     * logged as Acc024.
     */
    public final void fixDuplicateNumber(int number, String guid) {
        try {
            if (guid.equals("00000000-0000-0000-0000-000000000000") || number < 0) {
                return;
            }
            String where = " GUID <> '" + guid + "' and Number = " + Integer.toString(number);
            // No pattern condition is added when numbering is consolidated without the type
            // option, so every bill counts.
            if (!SettingsStore.isConsolidateNumberPOS) {
                where = where + " and (PosPatternsGUID = '" + patternGuid + "') ";
            }
            else if (SettingsStore.isConsolidateTypePOS) {
                where = where + " and (PosPatternsGUID in (select GUID from PosPatterns where TypeMerge = " + settings.typeMerge + ")) ";
            }
            if (AppHelper.getMainDb().getCount(tableName, where) > 0) {
                ListItemInfo newNumber = getNewBillNumber(AppHelper.getDateNow(), true, false);
                String sql = " update " + tableName + " set  Number = " + Integer.toString(newNumber.index) + " where GUID = '" + guid + "'";
                AppHelper.getMainDb().execSQL(sql);
            }
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc024", e);
        }
    }

    /**
     * Enabling save switches both edit and tools modes to 1; disabling switches them to 2, which
     * loadBillItems uses to lock the adapter.
     */
    public final void setSaveEnabled(boolean isSave) {
        ArbGlobal.addMes("isSave: " + isSave);
        int mode = 1;
        if (isSave) {
            findViewById(com.Q_Link.smartpos.R.id.butSave).setEnabled(true);
        }
        else {
            findViewById(com.Q_Link.smartpos.R.id.butSave).setEnabled(false);
            mode = 2;
        }
        setEditMode(mode);
        setToolsMode(mode);
    }

    public void onTotalsChanged() {}

    public void onBillChanged(int value) {}

    public void onItemViewClick(View view, boolean isImage, boolean isDelete, boolean isProperty, boolean isBarcode, boolean isNewItem) {}

    /**
     * Opens the first-payment calculator. The bank amount is passed only when the pattern shows
     * first bank payment and the global bank calculator setting is on; otherwise it gets 0.
     */
    public final void showPayFirst(double amount, View view, boolean z, boolean z2, boolean z3, boolean z4) {
        boolean usePayBank;
        if (settings.isPayFirstBank && SettingsActivity.isShowCalculatorBank) {
            usePayBank = true;
        }
        else {
            usePayBank = false;
        }
        double bankAmount = usePayBank ? firstBankEdit.getDouble() : 0.0;
        new CalculatorDialog2(this, amount, view, z, z2, z3, z4, usePayBank, bankAmount);
    }

    /**
     * Resets all four access modes to 1 and refreshes the LCD before the base class decides.
     */
    @Override
    public final boolean checkCanModify() {
        addAccessMode = 1;
        modifyAccessMode = 1;
        deleteAccessMode = 1;
        printAccessMode = 1;
        LcdDisplayHelper.refreshLcd();
        return super.checkCanModify();
    }

    /**
     * Opens the return pattern in PosSales for pattern type 1 and in PosTouchBase otherwise. The
     * user needs view permission on that pattern's GUID.
     */
    public final void openReturnPattern() {
        try {
            if (!PosAppHelper.canView(settings.posReturnGuid)) {
                return;
            }
            Intent intent;
            if (AppHelper.getReadDb().getValueInt("PosPatterns", "Type", "GUID = '" + settings.posReturnGuid + "'", 0) == 1) {
                intent = new Intent(this, PosSales.class);
            }
            else {
                intent = new Intent(this, PosTouchBase.class);
            }
            intent.putExtra("PatternsGUID", settings.posReturnGuid);
            startActivity(intent);
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc721", e);
        }
    }

    /**
     * Color counterpart of loadSizeOptions: the proFieldColorAndroid procedure on MSSQL, otherwise
     * a join on ColorGUID, shown through DbLoadTask2.
     */
    public final void loadColorOptions(String materialGuid, SearchDialog dialog) {
        try {
            String sql = " select PropertyItems.GUID, PropertyItems.Code, PropertyItems.Number, PropertyItems.Name, PropertyItems.LatinName, PropertyItems.Color as Color from Property inner join PropertyItems on PropertyItems.ParentGUID = Property.GUID inner join Materials on Materials.ColorGUID = Property.GUID  where Materials.GUID = '"
                    + materialGuid + "'";
            String query = AppHelper.getSourceDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL
                    ? " execute proFieldColorAndroid '" + materialGuid + "', '" + recordGuid + "', ' 1 as Qty 1 as Color '" : sql;
            TypedListItem info = new TypedListItem(15);
            info.loadRows(null, dialog.dialog, AppHelper.getSourceDb(), query, false, "", "Name", -1, SettingsStore.isShowImagePOS);
            runOnUiThread(new DbLoadTask2(this, dialog, info));
        }
        catch (Exception e) {
            ArbGlobal.addError("Acc118", e);
        }
    }

    public void onGuidScanned(String guid) {}

    @Override
    public void onResume() {
        super.onResume();
        // The last resumed bill screen becomes AppContext.currentActivity.
        AppContext.currentActivity = this;
    }

    /**
     * Handles an incoming call number. It finds the first customer whose Phone or Mobile matches.
     * If that customer is already on the bill, nothing happens; otherwise a dialog shows the
     * number and any name. OK selects the customer or reports the number as not found, and both
     * buttons release callDialogOpen.
     */
    public final void showIncomingCallDialog(final String phoneNumber) throws SQLException {
        if (callDialogOpen) {
            return;
        }
        callDialogOpen = true;
        ArbDbCursor cursor = null;
        String customerGuid;
        String foundName;
        try {
            String phone = escapeSql(phoneNumber);
            String sql = "select GUID, Name, LatinName from Customers  where Phone = '" + phone + "' or Mobile = '" + phone + "'";
            cursor = AppHelper.getReadDb().rawQuery(sql);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                customerGuid = cursor.getGuid("GUID");
                foundName = cursor.getStr(AppHelper.getNameField());
            }
            else {
                foundName = "";
                customerGuid = "00000000-0000-0000-0000-000000000000";
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!customerGuid.equals("00000000-0000-0000-0000-000000000000") && customerGuid.toUpperCase().equals(getCustomerGuid().toUpperCase())) {
            callDialogOpen = false;
            return;
        }
        String lang = getLang(com.Q_Link.smartpos.R.string.mes_number_calling_would_like_search_it);
        // Example message: the prompt text, then the customer name when found, then the number,
        // one per line.
        String message = (!foundName.equals("") ? lang + "\n" + foundName : lang) + "\n" + phoneNumber;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        final String foundGuid = customerGuid;
        builder.setPositiveButton(getLang(com.Q_Link.smartpos.R.string.acc_ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                try {
                    PosBillActivity.this.callDialogOpen = false;
                    if (!foundGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        PosBillActivity.this.onCustomerSelected(foundGuid);
                    }
                    else {
                        PosBillActivity.this.onCustomerNotFound(phoneNumber);
                    }
                }
                catch (Exception e) {
                    ArbGlobal.addError("Acc351", e);
                }
            }
        });
        builder.setNegativeButton(getLang(com.Q_Link.smartpos.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                PosBillActivity.this.callDialogOpen = false;
            }
        });
        builder.create().show();
    }

    // Doubles single quotes so user text stays inside SQL string literals
    private static String escapeSql(String value) {
        // For example, it''s becomes the SQL literal text for it's.
        return value.replace("'", "''");
    }

    /**
     * The compiler infers T as RuntimeException at each call, so any Throwable can be thrown
     * without a checked-exception declaration. `throw rethrow(e)` lets callers end a block, and
     * the original exception passes through unwrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Posted to the UI thread by onConfigurationAttempt; clears sizeLoading once the options are
     * loaded so the next size request is accepted.
     */
    public static final class SizeOptionsTask implements Runnable {
        private final PosBillActivity activity;
        private final String guid;
        private final String sizeGuid;
        private final SearchDialog dialog;

        public SizeOptionsTask(PosBillActivity activity, String guid, String sizeGuid, SearchDialog dialog) {
            this.activity = activity;
            this.guid = guid;
            this.sizeGuid = sizeGuid;
            this.dialog = dialog;
        }

        @Override
        public final void run() {
            activity.loadSizeOptions(sizeGuid, dialog);
            activity.sizeLoading = false;
        }
    }

    /**
     * Posted by onPairSelected; clears colorLoading after loading the color options.
     */
    public static final class ColorOptionsTask implements Runnable {
        private final PosBillActivity activity;
        private final String guid;
        private final String colorGuid;
        private final SearchDialog dialog;

        public ColorOptionsTask(PosBillActivity activity, String guid, String colorGuid, SearchDialog dialog) {
            this.activity = activity;
            this.guid = guid;
            this.colorGuid = colorGuid;
            this.dialog = dialog;
        }

        @Override
        public final void run() {
            activity.loadColorOptions(colorGuid, dialog);
            activity.colorLoading = false;
        }
    }

    /**
     * Long press opens the original bill in its own screen type, PosSales for pattern type 1 and
     * PosTouchBase otherwise, with GUID and pattern extras. It needs view permission on that
     * pattern and always consumes the press.
     */
    public final class OriginalBillsLongClick implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            try {
                if (PosBillActivity.this.originalBillGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    return true;
                }
                String sql = " select Pos.PosPatternsGUID, PosPatterns.Type, Pos.CustomerGUID from Pos  inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID  where Pos.GUID = '"
                        + PosBillActivity.this.originalBillGuid + "' ";
                ArbDbCursor cursor = AppHelper.getMainDb().rawQuery(sql);
                try {
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        int patternType = cursor.getInt("Type");
                        String guid = cursor.getGuid("PosPatternsGUID");
                        if (PosAppHelper.canView(guid)) {
                            Intent intent;
                            if (patternType == 1) {
                                intent = new Intent(PosBillActivity.this, PosSales.class);
                            }
                            else {
                                intent = new Intent(PosBillActivity.this, PosTouchBase.class);
                            }
                            intent.putExtra("GUID", PosBillActivity.this.originalBillGuid);
                            intent.putExtra("PatternsGUID", guid);
                            PosBillActivity.this.startActivity(intent);
                        }
                    }
                }
                finally {
                    cursor.close();
                }
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc136", e);
            }
            return true;
        }
    }

    public final class OriginalBillsClick implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            PosBillActivity.this.clickOriginalBills(view);
        }
    }

    /**
     * Long press shows PrintMenu(3) at the pressed view and consumes the press.
     */
    public final class PrintMenuLongClick implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            new PrintMenu(3).show(PosBillActivity.this, view);
            return true;
        }
    }

    /**
     * Starts a camera scan with request code 6, which onActivityResult passes to
     * handleBarcodeInput.
     */
    public final class BarcodeButtonClick implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            AppHelper.scanBarcode(PosBillActivity.this, 6);
        }
    }

    public final class BarcodeKeyListener implements View.OnKeyListener {
        @Override
        public final boolean onKey(View view, int keyCode, KeyEvent event) {
            try {
                // Acts on key-down of the Enter key code, submitting the field's trimmed text and
                // consuming the key; other keys pass through.
                if (event.getAction() == 0 && keyCode == 66) {
                    String barCode = PosBillActivity.this.barcodeEdit.getStr().trim();
                    PosBillActivity.this.handleBarcodeInput(barCode);
                    return true;
                }
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc294", e);
            }
            return false;
        }
    }

    /**
     * Receives whole barcodes from the field and hands them straight to handleBarcodeInput.
     */
    public final class BarcodeSetListener implements ArbDBEditPos.OnSetBarcodeListener {
        @Override
        public final void onSetBarcode(String barcode) {
            try {
                PosBillActivity.this.handleBarcodeInput(barcode);
            }
            catch (Exception e) {
                ArbGlobal.addError("Acc294", e);
            }
        }
    }
}
