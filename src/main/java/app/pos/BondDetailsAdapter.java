/*
 * Shows the detail lines of a bond's journal entry in a ListView and writes them back to the
 * database. The constructor copies column and saving flags from BondSettings and calls loadItems,
 * which fills the shared lines array from EntryBondsItems, can fold VAT rows into their parent
 * lines, and appends any extra rows passed in. getView draws each entry of lines, and the remove
 * buttons toggle a row's GUID in the inherited rowNotes list. Every total, VAT pass and save skips
 * rows that indexOfGuid finds there. saveBondDetails and saveEntryItems delete the entry's stored
 * items and rebuild them as DocumentRecord arrays handed to ReportEngine.insertBondItems.
 */
package app.pos;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.BondSettings;
import app.core.ConfigData;
import app.core.DocumentRecord;
import app.core.ReportEngine;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Each ConfigData in lines is reused as a journal line: title holds the item GUID, notes the
 * account GUID, prefix and code the account code and name, price and discount the debit and
 * credit, tax the VAT amount, cost the VAT rate, image the notes text, groupGuid and barcode the
 * cost center GUID and name, unit, unitGuid and rate the currency, and quantityStep the account
 * type.
 */
public final class BondDetailsAdapter extends TransactionDetailsAdapter {

    /**
     * Table that loadItems reads detail rows from and that both save methods delete from by
     * ParentGUID before inserting the rebuilt items.
     */
    public String itemTable = "EntryBondsItems";
    /**
     * Picks the loadItems query when reloading from the database: true loads plain debit and
     * credit lines, false also joins the account's tax and merges VAT rows into the lines they
     * belong to.
     */
    public boolean bondMode = false;
    /**
     * Kept with its concrete type because the adapter needs its layout inflater, its onPrepare
     * callback after VAT changes and balanceInfo.entryFlag when saving.
     */
    public BondActivity activity;

    // --- Inner Classes ---

    public final class RowHolder {
        /**
         * One view per grid column, found once when a row view is inflated and reused whenever the
         * ListView recycles that view.
         */
        public TextView accountView, numberView, debitView, creditView, vatValueView, vatRateView, notesView, currencyView, costView;
        public ImageView removeImage;
        public LinearLayout removeLayout;

        /**
         * Paints every cell, including the remove area, with one color so a row shows as a single
         * band: red when marked removed, otherwise selected, alternating or grid color as chosen
         * in getView.
         */
        public final void setRowColor(int color) {
            removeLayout.setBackgroundColor(color);
            numberView.setBackgroundColor(color);
            accountView.setBackgroundColor(color);
            debitView.setBackgroundColor(color);
            creditView.setBackgroundColor(color);
            vatValueView.setBackgroundColor(color);
            vatRateView.setBackgroundColor(color);
            notesView.setBackgroundColor(color);
            currencyView.setBackgroundColor(color);
            costView.setBackgroundColor(color);
        }

        /**
         * Runs on every bind so each reused row view starts from black text; the remove image and
         * its layout are not text views and are left alone.
         */
        public final void setTextColorDefault() {
            int defaultColor = Color.BLACK;
            numberView.setTextColor(defaultColor);
            accountView.setTextColor(defaultColor);
            debitView.setTextColor(defaultColor);
            creditView.setTextColor(defaultColor);
            vatValueView.setTextColor(defaultColor);
            vatRateView.setTextColor(defaultColor);
            notesView.setTextColor(defaultColor);
            currencyView.setTextColor(defaultColor);
            costView.setTextColor(defaultColor);
        }
    }

    /**
     * One instance is attached to both the remove image and its layout of each bound row; the
     * clicked view's tag carries the row position set in getView.
     */
    public final class RemoveClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // The tag is the Integer stored by getView, unboxed here; a missing or non-Integer
                // tag throws and ends in the outer catch.
                int index = (int) v.getTag();
                if (index < 0) return;
                // Rows without an item GUID cannot be toggled, since the removed list is keyed by
                // GUID and an empty key would match nothing meaningful.
                if (lines[index] == null || lines[index].title.equals("")) return;

                String guid = lines[index].title;
                try {
                    // Toggle the row between removed and kept
                    try {
                        // Toggles the row's GUID in rowNotes[0..lastSelectedRow], the list of rows
                        // marked removed. Restoring a row moves the last entry of the list into
                        // its slot and shrinks the list by one.
                        int selectedIndex = indexOfGuid(guid);
                        // Example: with rowNotes holding A, B, C and lastSelectedRow 2, restoring
                        // A writes C into slot 0 and lowers lastSelectedRow to 1, leaving C, B;
                        // the order of the list is not kept.
                        if (selectedIndex != -1) {
                            rowNotes[selectedIndex] = rowNotes[lastSelectedRow];
                            lastSelectedRow--;
                        } else {
                            // Marking a row appends its GUID right after the current last entry,
                            // so lastSelectedRow always indexes the final used slot and -1 means
                            // nothing is marked.
                            lastSelectedRow++;
                            rowNotes[lastSelectedRow] = guid;
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc534", e);
                    }

                    // The list is redrawn first so the red band appears or clears, then
                    // onDataChanged recomputes VAT for the rows still kept and lets the activity
                    // refresh.
                    notifyDataSetChanged();
                    onDataChanged();
                } catch (Exception e) {
                    ArbGlobal.addError("Acc008", e);
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc532", e);
            }
        }
    }

    // --- Public Methods ---

    public BondDetailsAdapter(BondActivity activity, ListView listView, ConfigData[] dataArray,
                              String groupCode, String userGuid, String typeId,
                              String costGuid, double country, BondSettings settings,
                              boolean isBondMode, boolean includeVat, boolean isLocal) throws SQLException {
        
        // When includeVat is true the highlight and the removed list start empty; the same flag
        // reaches loadItems as forceRecalc, so true reloads from the database while false rebuilds
        // from the lines already held.
        super();
        if (includeVat) {
            selectedIndex = -1;
            lastSelectedRow = -1;
        }

        // A true isLocal makes loadItems keep only the appended rows, whatever GUIDs are given.
        this.resetItems = isLocal;
        this.bondMode = isBondMode;

        // Initialize flags from settings
        this.debitEnabled = settings.debitEnabled;
        this.creditEnabled = settings.creditEnabled;
        this.currencyEnabled = settings.currencyEnabled;
        this.costEnabled = settings.costEnabled;
        this.accountsEnabled = settings.accountsEnabled;
        this.notesEnabled = settings.notesEnabled;
        this.vatValueEnabled = settings.vatValueEnabled;
        this.vatRateEnabled = settings.vatRateEnabled;
        this.defaultGuid = settings.defaultGuid;
        this.vatInclusive = settings.vatInclusive;
        this.noCounterEntry = settings.noCounterEntry;

        // Store references to super fields
        this.listView = listView;
        // The country value serves twice: as the divisor that brings line amounts into totals, and
        // in loadItems as the currency value that counts as the default currency.
        this.defaultRate = country;
        this.activity = activity;
        this.parentScreen = activity;

        // Colors
        this.gridColor = activity.getResources().getColor(R.color.arb_db_back_grid);
        this.selectedRowColor = activity.getResources().getColor(R.color.arb_db_select_row);
        
        if (settings.gridColor != -1 || settings.altRowColor != -1) {
            this.gridColor = settings.gridColor;
            this.altRowColor = settings.altRowColor;
        }

        this.typeId = typeId;

        // An offset of 0 means no rows from dataArray are appended here; costGuid is passed as the
        // currency GUID that loadItems treats as the default currency.
        loadItems(dataArray, 0, groupCode, userGuid, costGuid, country, includeVat);
        
        // Row taps are handled by ListItemClickListener, which receives this adapter.
        if (listView != null) {
            listView.setOnItemClickListener(new ListItemClickListener(this));
        }
    }

    /**
     * Recomputes the VAT amount of each kept row that has a VAT rate, then hands control to the
     * activity so its totals follow the change.
     */
    @Override
    public final void onDataChanged() {
        for (int i = 0; i < this.rowCount; i++) {
            if (indexOfGuid(lines[i].title) == -1) {
                // Recalculate VAT
                double price = lines[i].cost;
                // The debit is the VAT base unless it is zero, in which case the credit is used;
                // for example debit 0 and credit 115 give a base of 115.
                double total = (lines[i].price != 0) ? lines[i].price : lines[i].discount;
                
                // A zero rate leaves the row's tax as it was, so a VAT amount loaded from the
                // database survives when no rate could be matched to it.
                if (price != 0) {
                    boolean isCredit = true;
                    // A negative rate selects mode 0 of calcVatAmount and a positive one mode 1;
                    // loadItems stores the rate negated for tax type 0, so the sign carries the
                    // tax type.
                    if (price < 0) {
                        isCredit = false;
                        price *= -1;
                    }
                    if (total < 0) total *= -1;
                    
                    // A zero base gives zero VAT without calling the helper.
                    double vat = (total != 0 && price != 0) ? AppHelper.calcVatAmount(total, price, isCredit ? 1 : 0) : 0;
                    lines[i].tax = vat;
                }
            }
        }
        activity.onPrepare();
    }

    /**
     * Builds lines in one of three ways: only appended rows on a reset, a copy of the first
     * loadedCount existing rows when forceRecalc is false, or a fresh database load when it is
     * true. Every path then appends itemsData[0..offset) after the last filled slot, so itemsData
     * must hold at least offset elements.
     */
    public final void loadItems(ConfigData[] itemsData, int offset, String localGroupCode, String localUserGuid, String localTypeId, double localCountry, boolean forceRecalc) throws SQLException {
        // index tracks the last filled slot of lines; the final append loop continues from it with
        // ++index.
        int index = -1;
        
        // Nothing to load when both GUIDs are empty or the list is reset
        boolean forceReload = (localGroupCode.equals("00000000-0000-0000-0000-000000000000") && localUserGuid.equals("00000000-0000-0000-0000-000000000000")) || this.resetItems;
        
        // Only the offset slots are allocated, so the list holds nothing but the appended rows.
        if (forceReload) {
            this.rowCount = offset;
            this.lines = new ConfigData[offset];
        } else {
            if (!forceRecalc) {
                // Save old items
                final ConfigData[] oldItems = new ConfigData[this.loadedCount];
                for (int i = 0; i < this.loadedCount; i++) {
                    oldItems[i] = new ConfigData();
                    oldItems[i].title = lines[i].title;
                    oldItems[i].description = lines[i].description;
                    oldItems[i].categoryCode = lines[i].categoryCode;
                    oldItems[i].typeNumber = lines[i].typeNumber;
                    oldItems[i].prefix = lines[i].prefix;
                    oldItems[i].code = lines[i].code;
                    oldItems[i].notes = lines[i].notes;
                    oldItems[i].price = lines[i].price;
                    oldItems[i].discount = lines[i].discount;
                    oldItems[i].tax = lines[i].tax;
                    oldItems[i].cost = lines[i].cost;
                    oldItems[i].unit = lines[i].unit;
                    oldItems[i].unitGuid = lines[i].unitGuid;
                    oldItems[i].rate = lines[i].rate;
                    oldItems[i].groupGuid = lines[i].groupGuid;
                    oldItems[i].barcode = lines[i].barcode;
                    oldItems[i].parentGuid = lines[i].parentGuid;
                    oldItems[i].weight = lines[i].weight;
                    oldItems[i].sortIndex = lines[i].sortIndex;
                    oldItems[i].quantityStep = lines[i].quantityStep;
                    oldItems[i].image = lines[i].image;
                }

                // Example: loadedCount 5 and offset 2 give rowCount 7, with slots 0 to 4 rebuilt
                // from the copies and slots 5 and 6 filled by the append loop.
                this.rowCount = this.loadedCount + offset;
                this.lines = new ConfigData[this.rowCount];

                // Recreate existing items
                for (int i = 0; i < this.loadedCount; i++) {
                    index++;
                    this.lines[index] = new ConfigData();
                    this.lines[index].title = oldItems[i].title;
                    this.lines[index].description = oldItems[i].description;
                    this.lines[index].categoryCode = oldItems[i].categoryCode;
                    this.lines[index].typeNumber = oldItems[i].typeNumber;
                    this.lines[index].prefix = oldItems[i].prefix;
                    this.lines[index].code = oldItems[i].code;
                    this.lines[index].notes = oldItems[i].notes;
                    this.lines[index].price = oldItems[i].price;
                    this.lines[index].discount = oldItems[i].discount;
                    this.lines[index].tax = oldItems[i].tax;
                    this.lines[index].cost = oldItems[i].cost;
                    this.lines[index].unit = oldItems[i].unit;
                    this.lines[index].unitGuid = oldItems[i].unitGuid;
                    this.lines[index].rate = oldItems[i].rate;
                    this.lines[index].groupGuid = oldItems[i].groupGuid;
                    this.lines[index].barcode = oldItems[i].barcode;
                    this.lines[index].parentGuid = oldItems[i].parentGuid;
                    this.lines[index].weight = oldItems[i].weight;
                    this.lines[index].sortIndex = oldItems[i].sortIndex;
                    this.lines[index].quantityStep = oldItems[i].quantityStep;
                    this.lines[index].image = oldItems[i].image;
                }
            } else {
                if (this.bondMode) {
                    String entryGuid = "00000000-0000-0000-0000-000000000000";
                    String accountGuid = "00000000-0000-0000-0000-000000000000";

                    // Get entry and account GUID from bond
                    if (!localUserGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        String query = " select EntryGUID, AccountGUID from Bonds where GUID = '" + localUserGuid + "'";
                        ArbDbCursor cPersons = AppHelper.database().rawQuery(query);
                        try {
                            // If the bond row is missing, both GUIDs stay zero and the entry check
                            // below leaves only the appended rows.
                            cPersons.moveToFirst();
                            if (!cPersons.isAfterLast()) {
                                entryGuid = cPersons.getGuid("EntryGUID");
                                accountGuid = cPersons.getGuid("AccountGUID");
                            }
                        } finally {
                            cPersons.close();
                        }
                    } else {
                        entryGuid = localGroupCode;
                    }

                    if (!entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        // Load items
                        StringBuilder countStrOne = new StringBuilder();
                        // Inner joins drop items whose account or currency row is missing, while
                        // the left join with Coalesce lets items without a cost center load with
                        // empty cost code and name. The bond's own account is excluded, so only
                        // the opposite side of the entry is shown, ordered by item Number.
                        countStrOne.append(" select it.Number as Number, it.GUID as GUID, it.AccountGUID as AccountGUID, Accounts.Code as AccountCode, Accounts.");
                        countStrOne.append(AppHelper.getNameColumn());
                        countStrOne.append(" as AccountName, Accounts.Type as AccType, Currency.Code as CurrencyCode, Currency.");
                        countStrOne.append(AppHelper.getNameColumn());
                        countStrOne.append(" as CurrencyName, Coalesce(Cost.Code, '') as CostCode, Coalesce(Cost.");
                        countStrOne.append(AppHelper.getNameColumn());
                        countStrOne.append(", '') as CostName, it.Debit as Debit, it.Credit as Credit, it.CostGUID, it.CurrencyGUID, it.CurrencyVal, it.Notes as Notes from ");
                        countStrOne.append(itemTable);
                        countStrOne.append(" as it ");
                        countStrOne.append(" inner join Accounts on Accounts.GUID = AccountGUID ");
                        countStrOne.append(" inner join Currency on Currency.GUID = it.CurrencyGUID ");
                        countStrOne.append(" left join Cost on Cost.GUID = it.CostGUID ");
                        countStrOne.append(" where it.ParentGUID = '").append(entryGuid).append("' and it.AccountGUID <> '").append(accountGuid).append("'");
                        countStrOne.append(" order by it.Number ");
                        String countString = countStrOne.toString();
                        ArbDbCursor cItemsC = null;
                        try {
                            cItemsC = AppHelper.database().rawQuery(countString);
                            // The array is sized from the cursor's row count before reading, plus
                            // room for the appended rows.
                            this.loadedCount = cItemsC.getCountRow();
                            this.rowCount = this.loadedCount + offset;
                            this.lines = new ConfigData[this.rowCount];

                            cItemsC.moveToFirst();
                            index = -1;
                            while (!cItemsC.isAfterLast()) {
                                index++;
                                this.lines[index] = new ConfigData();
                                // typeNumber is the 1-based number shown in the first column, not
                                // the stored Number.
                                this.lines[index].typeNumber = index + 1;
                                this.lines[index].title = cItemsC.getGuid("GUID"); // EntryBondsItems GUID
                                this.lines[index].notes = cItemsC.getGuid("AccountGUID"); // Account GUID
                                this.lines[index].prefix = cItemsC.getStr("AccountCode");
                                this.lines[index].code = cItemsC.getStr("AccountName");
                                // Store Account Type in quantityStep
                                this.lines[index].quantityStep = cItemsC.getInt("AccType");
                                
                                // Stored Debit and Credit are divided by CurrencyVal to show
                                // amounts in the line's currency; for example Debit 150 at
                                // CurrencyVal 1.5 shows 100, and the save methods multiply by the
                                // rate again.
                                this.lines[index].price = cItemsC.getDouble("Debit") / cItemsC.getDouble("CurrencyVal"); // Adjusted by rate
                                this.lines[index].discount = cItemsC.getDouble("Credit") / cItemsC.getDouble("CurrencyVal");
                                this.lines[index].image = cItemsC.getStr("Notes"); // Store Notes
                                cItemsC.getStr("CostCode");
                                this.lines[index].groupGuid = cItemsC.getGuid("CostGUID");
                                this.lines[index].barcode = cItemsC.getStr("CostName");
                                
                                // Handle Currency logic
                                if (localTypeId.equals(cItemsC.getGuid("CurrencyGUID")) && cItemsC.getDouble("CurrencyVal") == localCountry) {
                                    this.lines[index].unit = "";
                                    this.lines[index].unitGuid = "00000000-0000-0000-0000-000000000000";
                                    this.lines[index].rate = 1.0;
                                } else if (!cItemsC.getGuid("CurrencyGUID").equals("00000000-0000-0000-0000-000000000000")) {
                                    this.lines[index].unit = cItemsC.getStr("CurrencyName");
                                    this.lines[index].unitGuid = cItemsC.getGuid("CurrencyGUID");
                                    this.lines[index].rate = cItemsC.getDouble("CurrencyVal");
                                } else {
                                    this.lines[index].unit = "";
                                    this.lines[index].unitGuid = "00000000-0000-0000-0000-000000000000";
                                    this.lines[index].rate = 1.0;
                                }
                                cItemsC.moveToNext();
                            }
                        } finally {
                            if (cItemsC != null) {
                                cItemsC.close();
                            }
                        }
                    } else {
                        // No entry to read from, so only the appended rows are allocated.
                        this.rowCount = offset;
                        this.lines = new ConfigData[offset];
                        index = -1;
                    }
                } else {
                    String entryGuid = "00000000-0000-0000-0000-000000000000";
                    String accountGuid = "00000000-0000-0000-0000-000000000000";

                    // Get entry and account GUID from bond
                    if (!localUserGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        String query = " select EntryGUID, AccountGUID from Bonds where GUID = '" + localUserGuid + "'";
                        ArbDbCursor cPersons = AppHelper.database().rawQuery(query);
                        try {
                            cPersons.moveToFirst();
                            if (!cPersons.isAfterLast()) {
                                entryGuid = cPersons.getGuid("EntryGUID");
                                accountGuid = cPersons.getGuid("AccountGUID");
                            }
                        } finally {
                            cPersons.close();
                        }
                    } else {
                        entryGuid = localGroupCode;
                    }

                    if (!entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        // Load items with their tax data
                        StringBuilder countStrOne = new StringBuilder();
                        // Same shape as the query above, with ParentVatGUID added to spot VAT rows
                        // and the account's tax GUID, price and type joined in; Coalesce turns a
                        // missing tax into price 0 and type 0.
                        countStrOne.append(" select it.Number as Number, it.GUID as GUID, it.ParentVatGUID, it.AccountGUID as AccountGUID, Accounts.Code as AccountCode, Accounts.");
                        countStrOne.append(AppHelper.getNameColumn());
                        countStrOne.append(" as AccountName, Currency.Code as CurrencyCode, Currency.");
                        countStrOne.append(AppHelper.getNameColumn());
                        countStrOne.append(" as CurrencyName, Coalesce(Cost.Code, '') as CostCode, Coalesce(Cost.");
                        countStrOne.append(AppHelper.getNameColumn());
                        countStrOne.append(", '') as CostName, it.Debit as Debit, it.Credit as Credit, it.CostGUID, it.CurrencyGUID, it.CurrencyVal, it.Notes as Notes  , Accounts.Type as AccType, Accounts.TaxGUID  , Coalesce(Taxes.Price, 0) as TaxPrice  , Coalesce(Taxes.Type, 0) as TaxType  from ");
                        countStrOne.append(itemTable);
                        countStrOne.append(" as it ");
                        countStrOne.append(" inner join Accounts on Accounts.GUID = it.AccountGUID ");
                        countStrOne.append(" inner join Currency on Currency.GUID = it.CurrencyGUID ");
                        countStrOne.append(" left join Taxes on Taxes.GUID = Accounts.TaxGUID ");
                        countStrOne.append(" left join Cost on Cost.GUID = it.CostGUID ");
                        countStrOne.append(" where it.ParentGUID = '").append(entryGuid).append("' and it.AccountGUID <> '").append(accountGuid).append("'");
                        countStrOne.append(" order by it.Number ");
                        String countString = countStrOne.toString();
                        ArbDbCursor cItemsC = null;
                        try {
                            cItemsC = AppHelper.database().rawQuery(countString);
                            // First pass counts only lines that are not VAT rows; for example 5
                            // rows of which 2 carry a ParentVatGUID give loadedCount 3.
                            cItemsC.moveToFirst();
                            int count = cItemsC.getCountRow();
                            while (!cItemsC.isAfterLast()) {
                                if (!cItemsC.getGuid("ParentVatGUID").equals("00000000-0000-0000-0000-000000000000")) {
                                    count--;
                                }
                                cItemsC.moveToNext();
                            }

                            ArbGlobal.addMes("countItems: " + count);
                            this.loadedCount = count;
                            this.rowCount = this.loadedCount + offset;
                            this.lines = new ConfigData[this.rowCount];

                            cItemsC.moveToFirst();
                            index = -1;
                            // Second pass fills lines with the non-VAT rows only, so their
                            // positions match the count from the first pass.
                            while (!cItemsC.isAfterLast()) {
                                if (!cItemsC.getGuid("ParentVatGUID").equals("00000000-0000-0000-0000-000000000000")) {
                                    cItemsC.moveToNext();
                                    continue;
                                }
                                index++;
                                this.lines[index] = new ConfigData();
                                this.lines[index].typeNumber = index + 1;
                                this.lines[index].title = cItemsC.getGuid("GUID");
                                this.lines[index].notes = cItemsC.getGuid("AccountGUID");
                                this.lines[index].prefix = cItemsC.getStr("AccountCode");
                                this.lines[index].code = cItemsC.getStr("AccountName");
                                // Store Account Type in quantityStep
                                this.lines[index].quantityStep = cItemsC.getInt("AccType");

                                this.lines[index].price = cItemsC.getDouble("Debit") / cItemsC.getDouble("CurrencyVal");
                                this.lines[index].discount = cItemsC.getDouble("Credit") / cItemsC.getDouble("CurrencyVal");
                                this.lines[index].image = cItemsC.getStr("Notes"); // Store Notes
                                cItemsC.getStr("CostCode");
                                this.lines[index].groupGuid = cItemsC.getGuid("CostGUID");
                                this.lines[index].barcode = cItemsC.getStr("CostName");

                                // Store Tax Data in lines object
                                this.lines[index].parentGuid = cItemsC.getGuid("TaxGUID");
                                this.lines[index].weight = cItemsC.getDouble("TaxPrice");
                                this.lines[index].sortIndex = cItemsC.getInt("TaxType");
                                
                                // Currency GUIDs are compared without regard to case here, so a
                                // default-currency item stored in different case is still shown
                                // without a currency.
                                if (localTypeId.toUpperCase().equals(cItemsC.getGuid("CurrencyGUID").toUpperCase()) && cItemsC.getDouble("CurrencyVal") == localCountry) {
                                    this.lines[index].unit = "";
                                    this.lines[index].unitGuid = "00000000-0000-0000-0000-000000000000";
                                    this.lines[index].rate = 1.0;
                                } else if (!cItemsC.getGuid("CurrencyGUID").equals("00000000-0000-0000-0000-000000000000")) {
                                    this.lines[index].unit = cItemsC.getStr("CurrencyName");
                                    this.lines[index].unitGuid = cItemsC.getGuid("CurrencyGUID");
                                    this.lines[index].rate = cItemsC.getDouble("CurrencyVal");
                                } else {
                                    this.lines[index].unit = "";
                                    this.lines[index].unitGuid = "00000000-0000-0000-0000-000000000000";
                                    this.lines[index].rate = 1.0;
                                }
                                cItemsC.moveToNext();
                            }

                            // Merge VAT rows into their parent lines
                            cItemsC.moveToFirst();
                            // Third pass folds each VAT row into the line whose item GUID equals
                            // its ParentVatGUID, compared without regard to case.
                            while (!cItemsC.isAfterLast()) {
                                String vatGuid = cItemsC.getGuid("ParentVatGUID");
                                if (!vatGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                    // Null slots are the not yet appended rows at the end of the
                                    // array.
                                    for (int i = 0; i < this.lines.length; i++) {
                                        if (this.lines[i] == null) continue;

                                        if (this.lines[i].title.toUpperCase().equals(vatGuid.toUpperCase())) {
                                            double price = this.lines[i].price;
                                            double discount = this.lines[i].discount;
                                            double priceC = cItemsC.getDouble("Debit") / cItemsC.getDouble("CurrencyVal");
                                            double discountC = cItemsC.getDouble("Credit") / cItemsC.getDouble("CurrencyVal");
                                            // For an account with a tax of type 0 the VAT is added
                                            // back into the line's matching side and stored
                                            // negated: debit 100 with a VAT debit of 15 becomes
                                            // debit 115 and tax -15. Otherwise the line keeps its
                                            // amounts and tax becomes 15. When the VAT row has
                                            // both sides, the credit side decides the tax.
                                            if (!this.lines[i].parentGuid.equals("00000000-0000-0000-0000-000000000000") && this.lines[i].sortIndex == 0) {
                                                if (price != 0 && priceC != 0) this.lines[i].price = price + priceC;
                                                if (discount != 0 && discountC != 0) this.lines[i].discount = discount + discountC;
                                                if (priceC != 0) this.lines[i].tax = priceC * (-1.0);
                                                if (discountC != 0) this.lines[i].tax = discountC * (-1.0);
                                            } else {
                                                if (priceC != 0) this.lines[i].tax = priceC;
                                                if (discountC != 0) this.lines[i].tax = discountC;
                                            }

                                            // With VAT-inclusive settings the VAT rate is
                                            // recovered for the line: the tax price, negated for
                                            // type 0, is kept in cost only if AppHelper.roundValue
                                            // of the line total with that rate matches the stored
                                            // VAT once both are scaled by 100; otherwise cost is
                                            // set to 0.
                                            if (this.vatInclusive) {
                                                double vatSum = this.lines[i].tax;
                                                // One of debit and credit is normally zero, so their
                                                // sum is the line's amount.
                                                double total = this.lines[i].price + this.lines[i].discount;
                                                // With no tax price, no VAT or a zero total, cost is
                                                // left as it was.
                                                if (this.lines[i].weight != 0 && vatSum != 0 && total != 0) {
                                                    double vatRate = this.lines[i].weight;
                                                    if (this.lines[i].sortIndex == 0) vatRate *= -1;
                                                    double vat = AppHelper.roundValue(total, vatRate);
                                                    if (!AppHelper.isNearZero((vat * 100) - (vatSum * 100))) {
                                                        vatRate = 0;
                                                    }
                                                    this.lines[i].cost = vatRate;
                                                }
                                            }
                                        }
                                    }
                                }
                                cItemsC.moveToNext();
                            }
                        } finally {
                            if (cItemsC != null) {
                                cItemsC.close();
                            }
                        }
                    } else {
                        this.rowCount = offset;
                        this.lines = new ConfigData[offset];
                        index = -1;
                    }
                }
            }
        }

        // The appended rows are the itemsData objects themselves, numbered after the loaded rows
        // and flagged isTaxable so getView formats them with formatNumberSimple.
        for (int i = 0; i < offset; i++) {
            this.lines[++index] = itemsData[i];
            this.lines[index].typeNumber = index + 1;
            this.lines[index].isTaxable = true;
        }
    }

    @Override
    public final int getCount() {
        return this.rowCount;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position rather than the row; callers read lines directly.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View txtView = convertView;
        try {
            RowHolder holder;
            LayoutInflater mInflater = activity.getLayoutInflater();
            
            if (convertView == null) {
                // Inflated without a parent, so layout parameters come only from the layout file.
                txtView = mInflater.inflate(R.layout.box_details_entry_bonds, null);
                holder = new RowHolder();
                
                holder.numberView = (TextView) txtView.findViewById(R.id.textNumber);
                AppHelper.styleView(holder.numberView);
                
                holder.accountView = (TextView) txtView.findViewById(R.id.textAccount);
                AppHelper.styleView(holder.accountView);
                
                holder.debitView = (TextView) txtView.findViewById(R.id.textDebit);
                AppHelper.styleView(holder.debitView);
                
                holder.creditView = (TextView) txtView.findViewById(R.id.textCredit);
                AppHelper.styleView(holder.creditView);
                
                holder.vatValueView = (TextView) txtView.findViewById(R.id.textVatValue);
                AppHelper.styleView(holder.vatValueView);
                
                holder.vatRateView = (TextView) txtView.findViewById(R.id.textVatRate);
                AppHelper.styleView(holder.vatRateView);
                
                holder.notesView = (TextView) txtView.findViewById(R.id.textNotes);
                AppHelper.styleView(holder.notesView);
                
                holder.currencyView = (TextView) txtView.findViewById(R.id.textCurrency);
                AppHelper.styleView(holder.currencyView);
                
                holder.costView = (TextView) txtView.findViewById(R.id.textCost);
                AppHelper.styleView(holder.costView);
                
            	holder.removeImage = (ImageView) txtView.findViewById(R.id.imageRemove);
                holder.removeLayout = (LinearLayout) txtView.findViewById(R.id.linearRemove);
                
                // Column visibility below is set only when a row view is first inflated; recycled
                // views keep the setup they were created with.
                holder.removeImage.setVisibility(View.VISIBLE);
                
                // Apply column visibility based on settings
                if (!debitEnabled) {
                    txtView.findViewById(R.id.layoutDebit).setVisibility(View.GONE);
                }
                if (!creditEnabled) {
                    txtView.findViewById(R.id.layoutCredit).setVisibility(View.GONE);
                }
                if (!vatValueEnabled) {
                    txtView.findViewById(R.id.layoutVatValue).setVisibility(View.GONE);
                }
                if (!vatRateEnabled) {
                    txtView.findViewById(R.id.layoutVatRate).setVisibility(View.GONE);
                }
                if (!currencyEnabled) {
                    txtView.findViewById(R.id.linearCurrency).setVisibility(View.GONE);
                }
                if (!costEnabled) {
                    txtView.findViewById(R.id.linearCost).setVisibility(View.GONE);
                }
                // The notes column is hidden by accountsEnabled, not by notesEnabled.
                if (!accountsEnabled) {
                    txtView.findViewById(R.id.layoutNotes).setVisibility(View.GONE);
                }
                
                // The holder rides on the view's tag so the recycled branch below can fetch it
                // without new lookups.
                txtView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            if (this.lines[position] != null) {
                holder.numberView.setText(Integer.toString(this.lines[position].typeNumber));
                holder.accountView.setText(this.lines[position].displayName());
                
                // Rows flagged isTaxable, such as those appended by loadItems, use
                // formatNumberSimple; all other rows go through formatAmountWithSettings.
                if (this.lines[position].isTaxable) {
                    holder.debitView.setText(PosAppHelper.formatNumberSimple(this.lines[position].price, false));
                    holder.creditView.setText(PosAppHelper.formatNumberSimple(this.lines[position].discount, false));
                    holder.vatValueView.setText(PosAppHelper.formatNumberSimple(this.lines[position].tax, false));
                    holder.vatRateView.setText(PosAppHelper.formatNumberSimple(this.lines[position].cost, false));
                } else {
                    holder.debitView.setText(PosAppHelper.formatAmountWithSettings(this.lines[position].price, false));
                    holder.creditView.setText(PosAppHelper.formatAmountWithSettings(this.lines[position].discount, false));
                    holder.vatValueView.setText(PosAppHelper.formatAmountWithSettings(this.lines[position].tax, false));
                    holder.vatRateView.setText(PosAppHelper.formatAmountWithSettings(this.lines[position].cost, false));
                }
                
                holder.notesView.setText(this.lines[position].image);
                holder.currencyView.setText(this.lines[position].unit);
                holder.costView.setText(this.lines[position].barcode);
                
                // Both remove targets get the current position as tag, because a recycled view may
                // have been bound to another row before.
                holder.removeLayout.setTag(Integer.valueOf(position));
                holder.removeLayout.setOnClickListener(new RemoveClickListener());
                holder.removeImage.setTag(Integer.valueOf(position));
                holder.removeImage.setOnClickListener(new RemoveClickListener());
            	
            } else {
            	// An unfilled slot is shown blank but still gets remove listeners, which then
            	// return early at the GUID check.
            	holder.numberView.setText("");
                holder.accountView.setText("");
                holder.debitView.setText("");
                holder.creditView.setText("");
                holder.vatValueView.setText("");
                holder.vatRateView.setText("");
                holder.currencyView.setText("");
                holder.costView.setText("");
                holder.notesView.setText("");
                holder.removeLayout.setTag(Integer.valueOf(position));
                holder.removeLayout.setOnClickListener(new RemoveClickListener());
                holder.removeImage.setTag(Integer.valueOf(position));
                holder.removeImage.setOnClickListener(new RemoveClickListener());
            }

            // Removed rows are red; otherwise the selected row uses selectedRowColor, even
            // positions altRowColor and odd positions gridColor, so position 2 when not selected
            // gets altRowColor.
            if (indexOfGuid(this.lines[position].title) != -1) {
                holder.setRowColor(Color.RED);
            } else {
            	int r = selectedIndex == position ? this.selectedRowColor : position % 2 == 0 ? this.altRowColor : this.gridColor;
                holder.setRowColor(r);
            }

            holder.setTextColorDefault();
        } catch (Exception e) {
            ArbGlobal.addError("Acc531", e);
        }
        return txtView;
    }

    /**
     * Counts rows not in the removed list; on an exception it logs and returns the count reached
     * so far.
     */
    public final int countUnselected() {
        int count = 0;
        try {
            for (int i = 0; i < this.rowCount; i++) {
                if (indexOfGuid(lines[i].title) == -1) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            ArbGlobal.addError("Acc687", e);
            return count;
        }
    }

    /**
     * Linear search of rowNotes up to lastSelectedRow with a case-sensitive match; returns the
     * slot or -1, and -1 right away when lastSelectedRow is -1.
     */
    public final int indexOfGuid(String guid) {
        int index = -1;
        try {
            for (int i = 0; i <= lastSelectedRow; i++) {
                if (rowNotes[i].equals(guid)) {
                    index = i;
                    break;
                }
            }
            return index;
        } catch (Exception e) {
            ArbGlobal.addError("Acc533", e);
            return index;
        }
    }

    /**
     * Writes the kept lines as the bond's journal entry: it looks up the bond's entry and account,
     * creates an entry GUID if needed, saves the header, deletes the old items, then builds an
     * item row, an optional VAT row and an optional counter row per line before inserting them
     * all.
     */
    public final void saveBondDetails(String additionalInfo, String entryNote, String mainNote,
                                String dataGuid, double dataYear, int dataMonth) throws SQLException {
        ArbGlobal.addMes("saveBondDetails: " + additionalInfo);
        
        // Fetch EntryGUID and AccountGUID from Bond
        String entryGuid = "00000000-0000-0000-0000-000000000000";
        String accountGuid = "00000000-0000-0000-0000-000000000000";
        String query = " select EntryGUID, AccountGUID from Bonds where GUID = '" + additionalInfo + "'";
        ArbDbCursor cPersons = AppHelper.database().rawQuery(query);
        
        try {
            cPersons.moveToFirst();
            if (!cPersons.isAfterLast()) {
                entryGuid = cPersons.getGuid("EntryGUID");
                accountGuid = cPersons.getGuid("AccountGUID");
            }
        } finally {
            cPersons.close();
        }

        // entryFlag is read from the activity's balance info and passed to the header save.
        boolean entryFlag = activity.balanceInfo.entryFlag;
        
        String guid = entryGuid;

        // If the bond's entry does not exist, create a new one
        if (AppHelper.database().getCount("EntryBonds", "GUID = '" + entryGuid + "'") == 0) {
            guid = ArbSQLGlobal.newGuid();
            String sql = " update Bonds set  EntryGUID = ?  where GUID = ?";
            ArbDbStatement statement = AppHelper.database().compileStatement(sql);
            statement.bindGuid(1, guid);
            statement.bindGuid(2, additionalInfo);
            statement.executeUpdate();
        }

        // Save Entry Header
        PosAppHelper pos = new PosAppHelper();
        pos.saveEntryBond(guid, entryNote, mainNote, dataGuid, dataYear, dataMonth, entryFlag, AppHelper.userGuid);
        
        // Delete old items
        query = "delete from " + itemTable + " where ParentGUID = '" + guid + "'";
        AppHelper.database().execSQL(query);
        
        // Prepare detailed report data
        DocumentRecord[] reportData = new DocumentRecord[rowCount * 10];
        
        // Default cost centers: the bond account's for counter rows and the VAT account's for VAT
        // rows, both replaced per line when notesEnabled is set.
        String costCode = PosAppHelper.getCostCenterGuid(accountGuid); // Cost center for Account
        String defCCName = PosAppHelper.getCostCenterGuid(this.defaultGuid); // Cost center for the VAT account
        
        // itemNumber is the index of the last written record, and it is passed as such to
        // insertBondItems; -1 means none.
        int itemNumber = -1;

        for (int i = 0; i < rowCount; i++) {
            if (indexOfGuid(this.lines[i].title) != -1) continue;
            // Growing whenever fewer than three free slots remain covers the item, VAT and counter
            // rows one line can write: length 3 with itemNumber 2 grows to 9.
            if (itemNumber + 3 >= reportData.length) reportData = Arrays.copyOf(reportData, reportData.length * 2 + 3);

            String rowGuid = this.lines[i].title;
            // Lines without an item GUID, such as appended ones, get a fresh GUID for their item
            // row.
            if (rowGuid.equals("00000000-0000-0000-0000-000000000000")) rowGuid = ArbSQLGlobal.newGuid();

            String currencyGuid = this.lines[i].unitGuid;
            double rate = this.lines[i].rate;

            // A line with no currency of its own is saved in the document currency, with dataYear
            // as its rate.
            if (currencyGuid.equals("00000000-0000-0000-0000-000000000000")) {
                currencyGuid = dataGuid;
                rate = dataYear;
            }

            String detailCostGuid = this.lines[i].groupGuid; // Cost center of the line
            if (notesEnabled) {
                costCode = detailCostGuid;
                defCCName = detailCostGuid;
            }

            double priceCredit = this.lines[i].price; // Debit
            double discountCredit = this.lines[i].discount; // Credit
            double vatValue = this.lines[i].tax;
            String notes = this.lines[i].image;

            double priceTotal, discountTotal;

            // Positive VAT is added to the counter entry, negative VAT is taken off the line itself
            if (vatValue > 0) {
                discountTotal = discountCredit != 0 ? discountCredit + vatValue : discountCredit;
                priceTotal = priceCredit != 0 ? priceCredit + vatValue : priceCredit;
            } else if (vatValue < 0) {
                priceTotal = priceCredit; discountTotal = discountCredit;

                if (discountCredit != 0) discountCredit += vatValue;
                if (priceCredit != 0) priceCredit += vatValue;
            } else {
                priceTotal = priceCredit; discountTotal = discountCredit;
            }

            // Account type 4, kept in quantityStep, spreads the line over the AccountItems of that
            // account in the secondary database, each taking its Rate as a percentage.
            if (this.lines[i].quantityStep == 4) { // Distribute over the account's sub-accounts
                StringBuilder sb = new StringBuilder();
                sb.append(" select Accounts.GUID, Accounts.Code, Accounts.").append(AppHelper.getNameColumn()).append(" as Name, AccountItems.Rate, Accounts.IsForceCostCenter, Accounts.CostGUID from AccountItems ");
                sb.append(" inner join Accounts on Accounts.GUID = AccountItems.AccountGUID ");
                sb.append(" where AccountItems.ParentGUID = ").append(PosAppHelper.quoteGuid(this.lines[i].notes));
                String sqlMaterials = sb.toString();

                ArbDbCursor c = AppHelper.secondaryDatabase().rawQuery(sqlMaterials);
                try {
                    c.moveToFirst();
                    c.getCountRow();

                    while (!c.isAfterLast()) {
                        // The capacity check repeats for each sub-account because one line can now
                        // write three records per sub-account.
                        if (itemNumber + 3 >= reportData.length) reportData = Arrays.copyOf(reportData, reportData.length * 2 + 3);
                        String groupGuidMat = c.getGuid("GUID");
                        c.getStr("Code");
                        String groupTitleMat = c.getStr("Name");

                        // Example: a debit of 100 and a sub-account Rate of 25 give 25; the
                        // VAT-adjusted totals for the counter row are split the same way.
                        double price = priceCredit * c.getDouble("Rate") / 100;
                        double discount = discountCredit * c.getDouble("Rate") / 100;
                        
                        double priceTotalMat = priceTotal * c.getDouble("Rate") / 100;
                        double discountTotalMat = discountTotal * c.getDouble("Rate") / 100;

                        String detailCostGuidMat = detailCostGuid;
                        // A sub-account that forces a cost center supplies its own CostGUID only
                        // when the line has none.
                        if (c.getBool("IsForceCostCenter")) {
                            if (detailCostGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                detailCostGuidMat = c.getGuid("CostGUID");
                            }
                        }
                        
                        // Save Item Row (Expanded)
                        itemNumber++;
                        reportData[itemNumber] = new DocumentRecord();
                        // Each spread item row gets a new GUID, since several rows come from one
                        // line and rowGuid would repeat.
                        reportData[itemNumber].parentId = ArbSQLGlobal.newGuid();
                        reportData[itemNumber].companyId = groupGuidMat;
                        reportData[itemNumber].code = groupTitleMat;
                        reportData[itemNumber].userId = accountGuid;
                        // Amounts are multiplied by the line's rate, reversing the division done
                        // in loadItems.
                        reportData[itemNumber].openingBalance = price * rate;
                        reportData[itemNumber].closingBalance = discount * rate;
                        reportData[itemNumber].accountId = detailCostGuidMat;
                        reportData[itemNumber].costCenterId = currencyGuid;
                        reportData[itemNumber].exchangeRate = rate;
                        reportData[itemNumber].reference = entryNote;
                        reportData[itemNumber].description = mainNote;
                        reportData[itemNumber].note = notes;
                        
                        // VAT row
                        if (vatValue != 0) {
                            double vatValueFC = vatValue;
                            if (vatValueFC < 0) vatValueFC *= -1;
                            double tmpCreditT = 0; double tmpDebitT = 0;
                            if (priceCredit != 0) tmpDebitT = vatValueFC;
                            else if (discountCredit != 0) tmpCreditT = vatValueFC;
                            
                            double tmpDebitTS = tmpDebitT * c.getDouble("Rate") / 100;
                            double tmpCreditTS = tmpCreditT * c.getDouble("Rate") / 100;
                            
                            itemNumber++;
                            reportData[itemNumber] = new DocumentRecord();
                            reportData[itemNumber].companyId = this.defaultGuid;
                            reportData[itemNumber].userId = accountGuid;
                            reportData[itemNumber].openingBalance = tmpDebitTS * rate;
                            reportData[itemNumber].closingBalance = tmpCreditTS * rate;
                            reportData[itemNumber].accountId = defCCName; // VAT Cost
                            reportData[itemNumber].costCenterId = currencyGuid;
                            reportData[itemNumber].exchangeRate = rate;
                            // sourceId ties the VAT row to the item row written just before it, so
                            // the VAT record must directly follow its item.
                            reportData[itemNumber].sourceId = reportData[itemNumber - 1].parentId; // Link to item
                            reportData[itemNumber].reference = entryNote;
                            reportData[itemNumber].description = mainNote;
                            reportData[itemNumber].note = AppHelper.getLocalizedString(R.string.account_vat) + ": " + reportData[itemNumber - 1].code;
                        }
                        
                        // The counter row swaps sides and accounts: the line's credit total
                        // becomes its opening, the debit total its closing, with the bond account
                        // against the sub-account.
                        if (!this.noCounterEntry) {
                            itemNumber++;
                            reportData[itemNumber] = new DocumentRecord();
                            reportData[itemNumber].companyId = accountGuid;
                            reportData[itemNumber].userId = groupGuidMat; // Counter account
                            reportData[itemNumber].openingBalance = discountTotalMat * rate;
                            reportData[itemNumber].closingBalance = priceTotalMat * rate;
                            reportData[itemNumber].accountId = costCode; // Cost Center of Account
                            
                            // The counter row takes the line's currency only if it equals the
                            // document currency; otherwise it is labeled with dataGuid and
                            // dataYear, while the amount is still multiplied by the line's rate.
                            if (currencyGuid.toUpperCase().equals(dataGuid.toUpperCase())) {
                                reportData[itemNumber].costCenterId = currencyGuid;
                                reportData[itemNumber].exchangeRate = rate;
                            } else {
                                reportData[itemNumber].costCenterId = dataGuid;
                                reportData[itemNumber].exchangeRate = dataYear;
                            }
                            
                            reportData[itemNumber].reference = entryNote;
                            reportData[itemNumber].description = mainNote;
                            reportData[itemNumber].note = notes;                           
                        }

                        c.moveToNext();
                    }
                } finally {
                    c.close();
                }

            } else {
                // Ordinary lines write one item row keyed by the line's item GUID against the
                // line's account.
                itemNumber++;
                reportData[itemNumber] = new DocumentRecord();
                reportData[itemNumber].parentId = rowGuid;
                reportData[itemNumber].companyId = this.lines[i].notes;
                reportData[itemNumber].code = this.lines[i].code;

                // The bond's account
                reportData[itemNumber].userId = accountGuid;

                reportData[itemNumber].openingBalance = priceCredit * rate;
                reportData[itemNumber].closingBalance = discountCredit * rate;
                
                reportData[itemNumber].accountId = detailCostGuid; // Cost center of the line
                reportData[itemNumber].costCenterId = currencyGuid;
                reportData[itemNumber].exchangeRate = rate;
                reportData[itemNumber].reference = entryNote;
                reportData[itemNumber].description = mainNote;
                reportData[itemNumber].note = notes;

                // --- VAT Logic ---
                if (vatValue != 0) {
                    double vatValueFC = vatValue;
                    if (vatValueFC < 0) vatValueFC *= -1;

                    double tmpDebit = 0;

                    // A debit line puts the VAT on the debit side; a credit line puts it on the
                    // credit side; a line with neither still writes a VAT row with both sides
                    // zero.
                    if (priceCredit != 0) {
                        tmpDebit = vatValueFC;
                        vatValueFC = 0;
                    }
                    else if (discountCredit == 0) {
                        vatValueFC = 0;
                    }

                    itemNumber++;
                    reportData[itemNumber] = new DocumentRecord();
                    reportData[itemNumber].parentId = ArbSQLGlobal.newGuid();
                    reportData[itemNumber].companyId = this.defaultGuid;
                    reportData[itemNumber].userId = accountGuid;
                    reportData[itemNumber].openingBalance = tmpDebit * rate;
                    reportData[itemNumber].closingBalance = vatValueFC * rate;
                    reportData[itemNumber].accountId = defCCName; // VAT Cost
                    reportData[itemNumber].costCenterId = currencyGuid;
                    reportData[itemNumber].exchangeRate = rate;
                    // Links the VAT row to the item row just written, through that row's parentId.
                    reportData[itemNumber].sourceId = reportData[itemNumber - 1].parentId;
                    reportData[itemNumber].reference = entryNote;
                    reportData[itemNumber].description = mainNote;
                    reportData[itemNumber].note = AppHelper.getLocalizedString(R.string.account_vat) + ": " + reportData[itemNumber - 1].code;
                }

                // Skipped when settings ask for no counter entry, leaving the item and VAT rows to
                // be balanced elsewhere.
                if (!this.noCounterEntry) {
                    itemNumber++;
                    reportData[itemNumber] = new DocumentRecord();
                    reportData[itemNumber].parentId = ArbSQLGlobal.newGuid();
                    reportData[itemNumber].companyId = accountGuid;
                    reportData[itemNumber].userId = this.lines[i].notes; // Counter account
                    // Debit and credit totals swap sides here, so that with the VAT split above
                    // the counter row balances the item and VAT rows together.
                    reportData[itemNumber].openingBalance = discountTotal * rate;
                    reportData[itemNumber].closingBalance = priceTotal * rate;
                    reportData[itemNumber].accountId = costCode; // Cost Center of Account

                    if (currencyGuid.toUpperCase().equals(dataGuid.toUpperCase())) {
                        reportData[itemNumber].costCenterId = currencyGuid;
                        reportData[itemNumber].exchangeRate = rate;
                    } else {
                        reportData[itemNumber].costCenterId = dataGuid;
                        reportData[itemNumber].exchangeRate = dataYear;
                    }

                    reportData[itemNumber].reference = entryNote;
                    reportData[itemNumber].description = mainNote;
                    reportData[itemNumber].note = notes;
                }
            }
        }
        
        // itemNumber is the last used index, not a count.
        ReportEngine repEngine = new ReportEngine(0);
        repEngine.insertBondItems(reportData, itemNumber, guid);
    }

    /**
     * Simpler save that writes one item row per kept line, with no VAT or counter rows, under
     * transactionGuid after deleting its previous items.
     */
    public final void saveEntryItems(String transactionGuid, String currencyGuid, double exchangeRate, String reference, String description) throws SQLException {
        String query = "delete from " + itemTable + " where ParentGUID = '" + transactionGuid + "'";
        AppHelper.database().execSQL(query);
        
        // At most one record is written per line, so three per line leaves spare room.
        DocumentRecord[] recordItems = new DocumentRecord[rowCount * 3];
        int index = -1;
        
        for (int i = 0; i < this.rowCount; i++) {
            if (indexOfGuid(this.lines[i].title) != -1) continue;

            index++;
            recordItems[index] = new DocumentRecord();
            recordItems[index].parentId = ArbSQLGlobal.newGuid();
            recordItems[index].companyId = this.lines[i].notes;
            
            // With exactly two rows, counting removed ones, each record names the other row's
            // account as its counterpart; otherwise no counterpart is set.
            if (this.rowCount == 2) {
                recordItems[index].userId = (i == 0) ? this.lines[1].notes : this.lines[0].notes;
            } else {
                recordItems[index].userId = "00000000-0000-0000-0000-000000000000";
            }

            // Lines without a currency use the document currency and exchangeRate; others use
            // their own currency and rate, both multiplying the shown amounts.
            if (this.lines[i].unitGuid.equals("00000000-0000-0000-0000-000000000000")) {
                recordItems[index].openingBalance = this.lines[i].price * exchangeRate;
                recordItems[index].closingBalance = this.lines[i].discount * exchangeRate;
                recordItems[index].costCenterId = currencyGuid;
                recordItems[index].exchangeRate = exchangeRate;
            } else {
                recordItems[index].openingBalance = this.lines[i].price * this.lines[i].rate;
                recordItems[index].closingBalance = this.lines[i].discount * this.lines[i].rate;
                recordItems[index].costCenterId = this.lines[i].unitGuid;
                recordItems[index].exchangeRate = this.lines[i].rate;
            }
            
            recordItems[index].note = this.lines[i].image;
            recordItems[index].accountId = this.lines[i].groupGuid;
            recordItems[index].reference = reference;
            recordItems[index].description = description;
        }
        
        ReportEngine repEngine = new ReportEngine(0);
        // index is the last filled record, or -1 when every row was removed.
        repEngine.insertBondItems(recordItems, index, transactionGuid);
    }

    /**
     * Sums kept debits converted by the inherited getRate(i) and divided by defaultRate; a debit
     * of 100 with getRate 2 and defaultRate 4 adds 50. On an exception it logs and returns the
     * partial sum.
     */
    public final double totalDebit() {
        double result = 0;
        try {
            for (int i = 0; i < this.rowCount; i++) {
                if (indexOfGuid(lines[i].title) == -1) {
                    result += lines[i].price * getRate(i) / this.defaultRate;
                }
            }
            return result;
        } catch (Exception e) {
            ArbGlobal.addError("Acc006", e);
            return result;
        }
    }

    /**
     * Same conversion as totalDebit applied to credits, also returning the partial sum if an
     * exception occurs.
     */
    public final double totalCredit() {
        double result = 0;
        try {
            for (int i = 0; i < this.rowCount; i++) {
                if (indexOfGuid(lines[i].title) == -1) {
                    result += lines[i].discount * getRate(i) / this.defaultRate;
                }
            }
            return result;
        } catch (Exception e) {
            ArbGlobal.addError("Acc012", e);
            return result;
        }
    }

    /**
     * Like onDataChanged but takes the base as the absolute difference of debit and credit, so
     * debit 0 and credit 80 give 80, and it does not call the activity afterwards.
     */
    public final void recalculateVat() {
        try {
            for (int i = 0; i < this.rowCount; i++) {
                if (indexOfGuid(lines[i].title) == -1) {
                    // Recalculate VAT
                    double price = lines[i].cost;
                    
                    // Rows with a zero rate keep their tax; the sign of the rate again picks the
                    // calcVatAmount mode.
                    if (price != 0) {
                        boolean isCredit = true;
                        if (price < 0) {
                            isCredit = false;
                            price *= -1;
                        }
                        double total = lines[i].price - lines[i].discount;
                        if (total < 0) total *= -1;
                        
                        double vat = (total != 0 && price != 0) ? AppHelper.calcVatAmount(total, price, isCredit ? 1 : 0) : 0;
                        lines[i].tax = vat;
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc012", e);
        }
    }
}
