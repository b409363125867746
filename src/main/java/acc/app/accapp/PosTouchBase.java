package acc.app.accapp;

import acc.app.acclib.CustomersEdit;
import acc.app.acclib.UsersEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.SearchDialog;
import acc.db.arbdatabase.SearchEditText;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.AppHolder;
import app.core.BillTotals;
import app.core.GuidItem;
import app.core.PreviewLabels;
import app.core.SettingsStore;

import app.pos.AppContext;
import app.pos.ClearPosNoteTask;
import app.pos.CustomerLocationSearch;
import app.pos.FocusTask;
import app.pos.IndexViewRestTask;
import app.pos.OrderPrintMenu;
import app.pos.ItemsListLoader;
import app.pos.PaginatedListLoader;
import app.pos.PosAppHelper;
import app.pos.PosCustomerCallback;
import app.pos.PosMainMenu;
import app.pos.PosMenuTask;
import app.pos.PosTouchRefresher;
import app.pos.RefreshTask;
import app.pos.TableMergeDialog;
import app.pos.lists.NamedTablesView;
import app.pos.lists.TablesView;
import app.pos.lists.TypedListItem;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * The touch (restaurant) POS bill screen, opened for a POS pattern whose Type is not 1: a grid of
 * tables (a table's colour tells its open bill), the groups and the item buttons of the chosen
 * group. A tapped table opens its open bill (or a new one for it), a tapped item goes on the bill,
 * Save keeps the table's bill open and Pay closes it with a payment type.
 */
public class PosTouchBase extends PosBillActivity {
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public ListView tablesList;
    public ListView groupsList;
    public ListView materialsList;
    public TablesView tablesAdapter;
    public ItemsListLoader groupsAdapter;
    public PaginatedListLoader materialsAdapter;

    /**
     * The code entry (a material code or barcode, Enter adds it).
     */
    public ArbDBEditText inputEdit;
    public boolean inputFocused = false;
    /**
     * The customer of the bill; customerSearch is the same field as a search box.
     */
    public CustomersEdit customerEdit;
    public SearchEditText customerSearch;
    public TextView customersView;
    public TextView tableView;

    /**
     * A note for the next line (a cancelling reason); ClearPosNoteTask clears it.
     */
    public String noteText = "";
    public String customerGuid = EMPTY_GUID;
    public boolean customerChanging = false;
    public String tableGuid = EMPTY_GUID;
    public String hostGuid = EMPTY_GUID;
    public String groupGuid = EMPTY_GUID;
    /**
     * 0 cash, 1 futures, 2 bank, 3 card, 4 gift, 5 PayPal (PaymentDialog tags).
     */
    public int payType = 0;
    /**
     * TypeBill: 0 internal, 1 external, 3 delivery (BillTypeDialog tags).
     */
    public int typeBill = 0;
    /**
     * StateBill the next save writes: 0 open (the table keeps its bill), 2 closed (paid).
     */
    public int stateBill = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_sales);
        try {
            AppContext.currentActivity = this;
            buildTouchPanels();
            loadPatternSettings();
            setLayoutColorAndLang();
            hideSystemUi();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7101", e);
        }
    }

    /**
     * The code and customer fields, the tables across the screen, and the groups and items lists
     * side by side, placed above the bill views of the POS layout.
     */
    public final void buildTouchPanels() {
        LinearLayout root = (LinearLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        tableView = new TextView(this);
        tableView.setOnLongClickListener(new TableLongClickListener());
        root.addView(tableView, 0);
        inputEdit = new ArbDBEditText(this, null);
        inputEdit.setSingleLine(true);
        inputEdit.setHint(getLang(R.string.search));
        inputEdit.setOnKeyListener(new InputKeyListener());
        root.addView(inputEdit, 1);
        customerEdit = new CustomersEdit(this, null);
        customerSearch = customerEdit;
        root.addView(customerEdit, 2);
        LinearLayout panels = new LinearLayout(this);
        panels.setOrientation(LinearLayout.HORIZONTAL);
        tablesList = new ListView(this);
        groupsList = new ListView(this);
        materialsList = new ListView(this);
        root.addView(tablesList, 3, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        panels.addView(groupsList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        panels.addView(materialsList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        root.addView(panels, 4, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
    }

    @Override
    public void startSetting() {
        try {
            isPosBill = true;
            tableName = "Pos";
            numberColumn = "Number";
            adapterMode = R.layout.box_details_touch;
            setSession(patternGuid, true, false);
            initTotalsViews();
            usersEdit = (UsersEdit) findViewById(R.id.editEditor);
            usersEdit.attach(this);
            balanceText = (TextView) findViewById(R.id.textBalanceTop);
            customerEdit.setup(this);
            customerEdit.onSetGuidListener = new SearchEditText.OnGuidSetListener() {
                @Override
                public void onGuidSet(GuidItem item, String guid) {
                    selectCustomer(guid);
                }
            };
            customersView = (TextView) findViewById(R.id.textCustomers);
            customersView.setOnClickListener(new CustomerClickListener());
            customersView.setOnLongClickListener(new CustomerLongClickListener());
            ArbDbButton butSave = (ArbDbButton) findViewById(R.id.butSave);
            butSave.setIcon(this, R.drawable.but_save);
            butSave.setOnClickListener(new SaveButtonListener());
            butSave.setOnLongClickListener(new OrderMenuLongClick());
            ArbDbButton butPrint = (ArbDbButton) findViewById(R.id.butPrint);
            butPrint.setIcon(this, R.drawable.but_print);
            butPrint.setOnClickListener(new PayButtonListener());
            butPrint.setOnLongClickListener(new PosBillActivity.PrintMenuLongClick());
            butPrint.setText(getLang(R.string.pay));
            findViewById(R.id.layoutPosCalc).setVisibility(View.GONE);
            // the keypad POS's own buttons (hold, bills, search, return, drawer...): PosSales' handlers;
            // and the lines' header, whose columns PosSales sets
            findViewById(R.id.layoutSalesButtons).setVisibility(View.GONE);
            findViewById(R.id.layoutTitleItems).setVisibility(View.GONE);
            if (!settings.isShowTable && !settings.isTable) {
                tablesList.setVisibility(View.GONE);
            }
            super.startSetting();
            // after the base, which gives the menu icon its close listener
            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setImageResource(R.drawable.arb_db_menu);
            imageMenu.setOnClickListener(new MenuClickListener());
            applyTotalsLayout();
            initBarcode();
            loadBillItems(true);
            openFromIntent();
            // Opened from the table map: the table's open bill, or a new bill on that table.
            String table = getIntent().getStringExtra("TableGUID");
            if (table != null)
                openTable(table);
            reloadData();
            loadGroups();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7102", e);
        }
    }

    // ---------------------------------------------------------------- lists

    /**
     * The tables coloured by their open bills (TablesView); a tap opens the table's bill, a long
     * tap offers to merge it with another table.
     */
    public final void reloadData() {
        try {
            if (tablesList.getVisibility() != View.VISIBLE) {
                return;
            }
            boolean named = SettingsActivity.indexViewRest == 1;
            String sql = " select GUID, Number, Code, " + AppHelper.getNameField() + " as Name from Tables where IsView = 1 order by "
                    + (named ? "Name" : "Number");
            tablesAdapter = named ? new NamedTablesView() : new TablesView();
            tablesAdapter.loadRows(this, null, AppHelper.getPosDb(), sql, false, "", "Name", -1, false);
            tablesAdapter.itemChosenListener = new TableChosenListener();
            tablesList.setAdapter(tablesAdapter);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7103", e);
        }
    }

    public final void loadGroups() {
        try {
            groupsAdapter = ItemsListLoader.posGroups(this);
            groupsList.setAdapter(groupsAdapter);
            if (!settings.defGroupGuid.equals(EMPTY_GUID)) {
                onCodeSelected(settings.defGroupGuid);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7104", e);
        }
    }

    /**
     * A group was tapped (its GUID is the row code): its items, with the pattern's price.
     */
    @Override
    public void onCodeSelected(String code) {
        try {
            groupGuid = code;
            final PaginatedListLoader loader = PaginatedListLoader.groupMaterials(this, code, getPriceColumn());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    materialsAdapter = loader;
                    materialsList.setAdapter(loader);
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc7105", e);
        }
    }

    @Override
    public void onGuidSelected(String guid) {
        onCodeSelected(guid);
    }

    /**
     * An item button, the code entry or the material search: a material code or GUID goes on the
     * bill.
     */
    @Override
    public void onTextEntered(String text, boolean isChild) {
        String guid = findMaterialGuid(text);
        if (guid.equals(EMPTY_GUID)) {
            showMes(R.string.not_found);
            return;
        }
        onInputEntered(guid, isChild);
        shouldShowPrompt();
    }

    // ---------------------------------------------------------------- tables

    /**
     * Opens the open bill of the table (not closed, not in the recycle bin) or starts a new bill
     * for it.
     */
    public final void openTable(String guid) {
        try {
            String where = "IsExport = 0 and IsRecycleBin = 0 and StateBill < 2 and TableGUID = '" + guid.replace("'", "''") + "'";
            String billGuid = AppHelper.getPosDb().getValueGuid("Pos", "GUID", where);
            if (!billGuid.equals(EMPTY_GUID)) {
                loadRecordByGuid(billGuid);
            } else {
                resetForm();
                tableGuid = guid;
            }
            showTable();
            runOnUiThread(new FocusTask(this));
        } catch (Exception e) {
            ArbGlobal.addError("Acc7106", e);
        }
    }

    public final void showTable() {
        try {
            final String name = tableGuid.equals(EMPTY_GUID) ? ""
                    : AppHelper.getPosDb().getValue("Tables", AppHelper.getNameField(), "GUID = '" + tableGuid + "'", "");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tableView.setText(name);
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc7107", e);
        }
    }

    // ---------------------------------------------------------------- bill

    /**
     * The bill guid (a merged table's bill) into the screen, inside the caller's transaction.
     */
    public final void applyOrder(String orderId) throws SQLException {
        loadRecordByGuid(orderId);
    }

    /**
     * Saves the bill on screen inside the caller's transaction.
     */
    public final boolean saveData(boolean notUpdate, boolean addNew) throws SQLException {
        return saveRecord(notUpdate, addNew);
    }

    /**
     * Reloads the bill on screen from the database (another device may have added to the table)
     * and then the tables on the UI thread. Runs on PosTouchRefresher.
     */
    public final void reload() {
        try {
            if (!recordGuid.equals(EMPTY_GUID)) {
                loadRecordByGuid(recordGuid);
            }
            runOnUiThread(new RefreshTask(this));
        } catch (Exception e) {
            ArbGlobal.addError("Acc7108", e);
        }
    }

    @Override
    public void loadRecordByGuid(String guid) throws SQLException {
        super.loadRecordByGuid(guid);
        liveLastIndex = -1;
        String sql = " select Number, NumberDay, GUID, CustomerGUID, HostGUID, TableGUID, TypeBill, PayType, StateBill, ReferenceGUID, Notes, "
                + " Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius, PayCash, PayBank, PayPoints, Paid, CurrencyVal, Printer, "
                + " SecurityID, IsRecycleBin, ModifiedDate, UserGUID from Pos where GUID = '" + guid.replace("'", "''") + "'";
        ArbDbCursor c = AppHelper.getPosDb().rawQuery(sql);
        try {
            c.moveToFirst();
            if (c.isAfterLast()) {
                return;
            }
            readCursorFields(c);
            customerGuid = c.getGuid("CustomerGUID");
            tableGuid = c.getGuid("TableGUID");
            hostGuid = c.getGuid("HostGUID");
            typeBill = c.getInt("TypeBill");
            payType = c.getInt("PayType");
            stateBill = c.getInt("StateBill");
            originalBillGuid = c.getGuid("ReferenceGUID");
            paidAmount = payType == 0 ? 0.0 : c.getDouble("Paid");
            if (settings.isOtherCurrency) {
                currencyRate = c.getDouble("CurrencyVal");
            }
            final double factor = getDefaultFactor();
            final double disc = c.getDouble("Disc") / factor;
            final double discRate = c.getDouble("DiscCelsius");
            final double extra = c.getDouble("Extra") / factor;
            final double extraRate = c.getDouble("ExtraCelsius");
            final double tax = c.getDouble("Tax") / factor;
            final double taxRate = c.getDouble("TaxCelsius");
            final double payCash = c.getDouble("PayCash") / factor;
            final double payBank = c.getDouble("PayBank") / factor;
            final double payPoints = c.getDouble("PayPoints") / factor;
            final boolean printed = c.getInt("Printer") > 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        isDiscountRate = discRate != 0;
                        discountEdit.setPrice(isDiscountRate ? discRate : disc);
                        isExtraRate = extraRate != 0;
                        extraEdit.setPrice(isExtraRate ? extraRate : extra);
                        isTaxRate = taxRate != 0;
                        taxEdit.setPrice(isTaxRate ? taxRate : tax);
                        firstCashEdit.setPrice(payCash);
                        firstBankEdit.setPrice(payBank);
                        firstPointsEdit.setPrice(payPoints);
                        selectCustomer(customerGuid);
                        if (!SettingsStore.canEditPrinted() && printed) {
                            setSaveEnabled(false);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc7109", e);
                    }
                }
            });
        } finally {
            c.close();
        }
        setOriginalBillNumber(originalBillGuid);
        loadCustomerBalance(customerGuid, "");
        loadBillItems(true);
        showTable();
    }

    @Override
    public void resetForm() {
        super.resetForm();
        try {
            liveLastIndex = -1;
            tableGuid = EMPTY_GUID;
            hostGuid = EMPTY_GUID;
            stateBill = 0;
            payType = settings.defPayType;
            typeBill = settings.defTypeBill;
            isDiscountRate = settings.isUseDiscRatio;
            isExtraRate = false;
            isTaxRate = settings.isUseTaxRatio;
            discountEdit.setText("");
            extraEdit.setText("");
            taxEdit.setText("");
            firstCashEdit.setText("");
            firstBankEdit.setText("");
            firstPointsEdit.setText("");
            if (settings.defTax != 0) {
                taxEdit.setPrice(settings.defTax);
            }
            if (settings.defDisc != 0) {
                discountEdit.setPrice(settings.defDisc);
            }
            if (settings.defExtra != 0) {
                extraEdit.setPrice(settings.defExtra);
            }
            selectCustomer(settings.defCustomerGuid);
            loadBillItems(true);
            shouldShowPrompt();
            showTable();
            reloadData();
            runOnUiThread(new ClearPosNoteTask(this));
        } catch (Exception e) {
            ArbGlobal.addError("Acc7110", e);
        }
    }

    public final void selectCustomer(String guid) {
        // The customer field calls back (onSetGuidListener) when it is set; that call is ignored.
        if (customerChanging) {
            return;
        }
        customerChanging = true;
        try {
            customerGuid = guid;
            customerEdit.setGUID(guid);
            String name = AppHelper.getReadDb().getValue("Customers", AppHelper.getNameField(), "GUID = '" + guid.replace("'", "''") + "'", "");
            if (customersView != null) {
                customersView.setText(name);
            }
            loadCustomerBalance(guid, "");
        } catch (Exception e) {
            ArbGlobal.addError("Acc7111", e);
        } finally {
            customerChanging = false;
        }
    }

    @Override
    public String getCustomerGuid() {
        return customerGuid;
    }

    @Override
    public int getPayType() {
        return payType;
    }

    @Override
    public int getStateBill() {
        return stateBill;
    }

    @Override
    public void onCustomerSelected(String guid) {
        selectCustomer(guid);
    }

    @Override
    public void onCustomerNotFound(String phoneNumber) {
        showCustomerSearch(phoneNumber);
    }

    /**
     * BillTypeDialog: the bill type chosen.
     */
    @Override
    public void onStateChanged(int state) {
        typeBill = state;
    }

    /**
     * PaymentDialog: the payment type chosen.
     */
    @Override
    public void onBillChanged(int value) {
        payType = value;
    }

    /**
     * The payment is done (PaymentDialog, CalculatorDialog2): the bill is closed with its payment
     * type, saved, printed (printAfterSave) and its table freed.
     */
    @Override
    public void onItemViewClick(View view, boolean isImage, boolean isDelete, boolean isProperty, boolean isBarcode, boolean isNewItem) {
        stateBill = 2;
        super.clickSave(view);
    }

    @Override
    public void clickSave(View view) {
        stateBill = 0;
        super.clickSave(view);
    }

    @Override
    public void onAfterAdd(boolean notUpdate, boolean addNew) {
        super.onAfterAdd(notUpdate, addNew);
        printAfterSave();
    }

    @Override
    public void onAfterModify(boolean notUpdate, boolean addNew) {
        super.onAfterModify(notUpdate, addNew);
        printAfterSave();
    }

    /**
     * After a save: the order's lines not printed yet go to their parts' printers (with printing
     * the order by part on), and a paid bill to the pattern's printer.
     */
    private void printAfterSave() {
        if (SettingsStore.isPrintOrders())
            runOnUiThread(new PosMenuTask(this, savedGuid));
        if (stateBill == 2)
            printingBill(null);
    }

    @Override
    public final boolean saveRecordDetails(boolean notUpdate, boolean addNew) throws SQLException {
        super.saveRecordDetails(notUpdate, addNew);
        return saveBill(false, notUpdate, addNew);
    }

    @Override
    public final boolean saveBaseRecord(boolean notUpdate, boolean addNew) throws SQLException {
        super.saveBaseRecord(notUpdate, addNew);
        return saveBill(true, notUpdate, addNew);
    }

    /**
     * Inserts or updates the bill with its table, customer, type, payment and state.
     */
    public final boolean saveBill(boolean isNew, boolean notUpdate, boolean addNew) throws SQLException {
        String date = AppHelper.getDateNow();
        String dateTime = AppHelper.getDateTimeNow();
        BillTotals totals = buildBillTotals();
        String notes = noteText;
        if (isNew) {
            insertBill(notUpdate, addNew, date, dateTime, dateTime, customerGuid, hostGuid, tableGuid, typeBill, payType, notes, stateBill,
                    getNumberRegister(), totals);
        } else {
            updateBill(date, dateTime, dateTime, customerGuid, hostGuid, tableGuid, typeBill, payType, notes, stateBill,
                    getNumberRegister(), totals);
        }
        return true;
    }

    /**
     * After the save, the tables are coloured again from the database.
     */
    @Override
    public void afterUpdate() {
        new PosTouchRefresher(this).start();
    }

    // ---------------------------------------------------------------- customer

    public final void showCustomerSearch(String text) {
        try {
            SearchDialog dialog = new SearchDialog(this);
            String sql = " select GUID, Number, Code, " + AppHelper.getNameField() + " as Name from Customers "
                    + " where (IsView = 1) and (IsViewPos = 1) ";
            if (!text.equals("")) {
                String value = text.replace("'", "''");
                sql = sql + " and (" + AppHelper.getNameField() + " LIKE '%" + value + "%' or Phone = '" + value + "' or Mobile = '" + value + "') ";
            }
            sql = sql + " order by " + AppHelper.getNameField();
            TypedListItem info = new TypedListItem(2);
            info.loadRows(null, dialog.dialog, AppHelper.getReadDb(), sql, SettingsStore.isShowCodeCust, "", "Name", -1, false);
            dialog.showList(info, true);
            info.itemChosenListener = new PosCustomerCallback(this, dialog);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7112", e);
        }
    }

    /**
     * Finds the customer at the device's location (CustomerLocationSearch).
     */
    public final void searchCustomerLocation() {
        try {
            AppHolder holder = new AppHolder();
            holder.callback = new CustomerLocationSearch(this);
            holder.fetchLocation(this);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7113", e);
        }
    }

    // ---------------------------------------------------------------- menu

    /**
     * PosMainMenu "change display format": tables by number or by name, kept in indexViewRest.
     */
    @Override
    public void changeDisplayFormat() {
        SettingsActivity.indexViewRest = SettingsActivity.indexViewRest == 1 ? 0 : 1;
        new IndexViewRestTask().start();
        reloadData();
    }

    public final class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                new PosMainMenu().show(PosTouchBase.this, v);
            } catch (Exception e) {
                ArbGlobal.addError("Acc7114", e);
            }
        }
    }

    public final class SaveButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            clickSave(v);
        }
    }

    /**
     * The print menu's rows (a long tap on pay): the bill as saved (the one just saved when the save
     * started a new one), on the pattern's printer or previewed, in the default language or the
     * other, as PosSales prints a stored bill.
     */
    private void printSavedBill(final View view, boolean otherLanguage, final boolean preview, final boolean skipTotals) {
        final String guid = recordGuid.equals(EMPTY_GUID) ? savedGuid : recordGuid;
        if (guid.equals(EMPTY_GUID)) {
            showMes(R.string.meg_no_details);
            return;
        }
        final boolean latin = SettingsActivity.isPrintLatinDefault ^ SettingsStore.isUseLatinName ^ otherLanguage;
        final PreviewLabels labels = new PreviewLabels(0);
        labels.title = settings.name;
        labels.caption = customersView.getText().toString();
        showProgress(view, R.string.print_please_wait, false);
        new Thread() {
            @Override
            public void run() {
                try {
                    printOrder(guid, settings.printerGuid, false, latin, AppHelper.userGuid, preview, skipTotals, settings.isPrintOrdersAuto, labels);
                } catch (Exception e) {
                    ArbGlobal.addError("Acc7117", e);
                } finally {
                    closeDialogWait(view);
                }
            }
        }.start();
    }

    @Override
    public void printingBill(View view) {
        printSavedBill(view, false, SettingsActivity.isPrintPreview, false);
    }

    @Override
    public void printingLatin(View view) {
        printSavedBill(view, true, SettingsActivity.isPrintPreview, false);
    }

    @Override
    public void printingWithout(View view) {
        printingBill(view);
    }

    @Override
    public void previewBill(View view) {
        printSavedBill(view, false, true, false);
    }

    @Override
    public void previewLatin(View view) {
        printSavedBill(view, true, true, false);
    }

    @Override
    public void previewA4(View view) {
        printSavedBill(view, false, true, true);
    }

    @Override
    public void previewWithout(View view) {
        previewBill(view);
    }

    /** A long tap on save (which sends the order): the order's print menu. */
    public final class OrderMenuLongClick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            new OrderPrintMenu().showMenu(PosTouchBase.this, v);
            return true;
        }
    }

    /**
     * The order's rows of the saved bill (or the one just saved), by part, on the part's printer or previewed; otherLanguage
     * takes the language that the order does not print in by default.
     */
    private void printOrderParts(boolean otherLanguage, boolean preview) {
        String guid = recordGuid.equals(EMPTY_GUID) ? savedGuid : recordGuid;
        if (guid.equals(EMPTY_GUID)) {
            showMes(R.string.meg_no_details);
            return;
        }
        AppContext.printManager.printPartsAsync(this, guid, this, SettingsActivity.isPrintLatinOrderDef ^ SettingsStore.isUseLatinName ^ otherLanguage, preview, true);
    }

    @Override
    public void printingOrderLatin(View view) {
        printOrderParts(true, false);
    }

    @Override
    public void previewOrder(View view) {
        printOrderParts(false, true);
    }

    @Override
    public void previewOrderLatin(View view) {
        printOrderParts(true, true);
    }

    /**
     * Pay: the payment types the pattern and the user may use.
     */
    public final class PayButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (!onPreSaveCheck()) {
                    return;
                }
                showPayment(netEdit.getDouble(), v, false, false, false, false, PosAppHelper.canView("allow_futures"), false);
            } catch (Exception e) {
                ArbGlobal.addError("Acc7115", e);
            }
        }
    }

    public final class CustomerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showCustomerSearch("");
        }
    }

    public final class CustomerLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            if (settings.isShowLocation) {
                searchCustomerLocation();
            }
            return true;
        }
    }

    public final class TableChosenListener implements acc.db.arbdatabase.SearchTableAdapter.ItemChosenListener {
        @Override
        public void onItemChosen(GuidItem item) {
            openTable(item.guid);
        }
    }

    /**
     * Enter in the code entry adds the material of the code.
     */
    public final class InputKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String text = inputEdit.getStr().trim();
                    inputEdit.setText("");
                    if (!text.equals("")) {
                        onTextEntered(text, false);
                    }
                    return true;
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc7116", e);
            }
            return false;
        }
    }

    /**
     * A long tap on the open table's name merges another table's bill into it.
     */
    public final class TableLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            if (!tableGuid.equals(EMPTY_GUID)) {
                new TableMergeDialog(PosTouchBase.this, tableGuid);
            }
            return true;
        }
    }
}
