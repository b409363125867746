/*
 * Runs the screen for editing one bill: a header with discount, extra, tax and payment fields, an
 * entry row for one item, and a list of lines kept in a StockLine array that a BillItemsAdapter
 * displays. startSetting binds the views and wires the listeners. Choosing a material fills the
 * price and units, addItems checks the entry row, and addItemRow fills the next array slot; text
 * watchers keep the on-screen totals current through updateTotals. Saving goes through insertBill
 * or updateBill, which write the Bills row, rewrite the lines with saveItems, save and post any
 * entry bond, and then call AppHolder.processSavedBill and afterSave. Store, cost, currency and
 * exchange rate come from overridable getters, and the print and several click handlers are empty
 * hooks here.
 */
package app.pos;

import acc.app.accapp.Bills;
import acc.app.accapp.SettingsActivity;
import acc.app.accapp.StylePrint;
import acc.app.acclib.CalendarEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.ArbDbCalendarEdit;
import acc.db.arbdatabase.SearchEditText;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.BarcodeParser;
import app.core.BarcodeResult;
import app.core.BillPoster;
import app.core.BillSettings2;
import app.core.BillTotals;
import app.core.FileHelper;
import app.core.GuidItem;
import app.core.ItemMetrics;
import app.core.SettingsFlags;
import app.core.SettingsStore;
import app.core.StockLine;
import app.core.TariffSettings;

import java.sql.SQLException;

/**
 * Bill screen built on RemoteActions; recordGuid, recordId, tableName, notesEdit, securityLevel,
 * lockItems, extraCondition and calls such as setNewRecord, afterSave, afterDelete and
 * refreshButtons are inherited rather than defined here.
 */
public class BillEditActivity extends RemoteActions {
    /**
     * Material picker of the entry row; a GUID set on it runs the onGuidSet listener installed in
     * startSetting, which loads price and units.
     */
    public MaterialsEdit editItemMaterial;
    /**
     * Quantity of the entry row; its tag is Integer 0 when the material is cleared, Integer 1
     * after a material is picked, and a Double unit factor once a unit is selected in the spinner.
     */
    public ArbDBEditText editItemQty;
    /**
     * Price of the entry row, filled by loadMaterialPrice or by the unit spinner listener;
     * startSetting makes it read-only when canChangePrice is false.
     */
    public ArbDBEditText editItemPrice;
    /**
     * Units of the chosen material; selecting one stores unityIndex and may replace the price with
     * that unit's price.
     */
    public Spinner spinnerItemUnity;
    public ArbDBEditText editItemNotes;
    public CostEdit editItemCost;
    public StoresEdit editItemStore;
    /**
     * Rebuilt by loadUnits for every newly chosen material and set to null by clearItemFields, so
     * code that reads it checks for null first.
     */
    public UnitsAdapter unitsAdapter;
    public ArbDBEditText editItemDisc;
    public ArbDBEditText editItemDiscRate;
    public ArbDBEditText editItemExtra;
    public ArbDBEditText editItemExtraRate;
    public ArbDBEditText editItemBonusQty;
    public ArbDBEditText editItemVat;
    public ArbDBEditText editItemVatRate;
    /**
     * Not assigned in this class, so setOriginalBillsLabel and startSetting check it for null
     * before use.
     */
    public ArbDbButton buttonOriginalBills;
    /**
     * Built by refreshItems; computeTotals on it feeds both updateTotals and getTotals, and
     * saveItems reads its items and itemCount when writing lines.
     */
    public BillItemsAdapter itemsAdapter;
    /**
     * Line slots, 1000 of them allocated in startSetting; slots 0 to indexDetails hold the lines
     * added in this session and are passed to the adapter with a count of indexDetails + 1.
     */
    public StockLine[] items;
    /**
     * Toggle buttons for the rate mode of tax, extra and discount fields; updateTotals labels each
     * one "%" in rate mode and "$" in amount mode.
     */
    public Button buttonTax;
    public Button buttonExtra;
    public Button buttonDiscount;
    public Button buttonDiscTable;
    public Button buttonExtraTable;
    /**
     * Computed totals (editTotal, editTotalFinal, netEdit, editVat) are made read-only in
     * startSetting; the discount, extra, tax and payment fields below are user inputs watched by
     * totalsWatcher.
     */
    public ArbDBEditTotal editTotal;
    public ArbDBEditTotal editTotalFinal;
    public ArbDBEditTotal netEdit;
    public ArbDBEditTotal editDiscount;
    public ArbDBEditTotal editExtra;
    public ArbDBEditTotal editTax;
    public ArbDBEditTotal editVat;
    /**
     * Bill-wide discount and extra applied to every line through the adapter, rather than
     * subtracted in the header totals; each has its own watcher.
     */
    public ArbDBEditTotal editDiscTable;
    public ArbDBEditTotal editExtraTable;
    public ArbDBEditTotal editPaymentCash;
    public ArbDBEditTotal editPaymentBank;
    public ArbDBEditTotal editPaymentPoints;
    public CalendarEdit dateEdit;
    public ArbDBEditText referenceEdit;
    /**
     * Bill pattern settings read throughout: which fields show, which accounts exist, default
     * rates, and the input/output direction (isInput).
     */
    public BillSettings2 settings = new BillSettings2();
    /** The same object as settings, the name BillEditActivity2 and OffersMaterials use. */
    public final BillSettings2 billSettings = settings;
    /**
     * Bill pattern GUID matched against OffersFormSource.PatternGUID in applyDiscountOffers.
     */
    public String patternGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Saved as Bills.ReferenceGUID; PatternLongPressListener opens the bill it points to when it
     * is set.
     */
    public String referenceGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Entry bond of the bill; when it is not the zero GUID, saving also writes the EntryBonds row
     * and posts it with BillPoster.
     */
    public String entryGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Offer discounts are looked up for a newly chosen material only when this and
     * SettingsActivity.isOffersDiscountBill are both true.
     */
    public boolean applyOffers = false;
    /**
     * Overrides the pattern's price column, but getPriceField uses it only for non-input bills and
     * only when it is non-empty.
     */
    public String priceField = "";
    /**
     * Cleared in startSetting when PosAppHelper.canChangePrice() is false; also passed to the
     * items adapter.
     */
    public boolean canChangePrice = true;
    /**
     * Passed to UnitsAdapter and BillItemsAdapter.
     */
    public String customerGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Stored as Bills.EditorGUID; reset to the current user on save unless settings.keepEditor is
     * set.
     */
    public String editorGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Stored as Bills.IsPosted; clearRecord sets it from settings.autoPost for a new bill.
     */
    public boolean isPosted = true;
    /**
     * Index of the last filled slot of items; -1 means none, so the next line goes to indexDetails
     * + 1. Reset by clearRecord, loadRecord, startSetting and refreshItems(true).
     */
    public int indexDetails = -1;
    /**
     * Rate-mode flags: true means the matching field holds a percentage, false an amount. They are
     * toggled by the click handlers, seeded by clearRecord and loadTotals, and read by
     * updateTotals and getTotals.
     */
    public boolean isDiscountRate = false;
    public boolean isExtraRate = false;
    public boolean isDiscTableRate = false;
    public boolean isExtraTableRate = false;
    public boolean isTaxRate = false;
    /**
     * Last material handled by onGuidSet; setting the same GUID again does not reload price,
     * quantity or units. Reset to zero after each added line and on clear.
     */
    public String lastMaterialGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Spinner position of the chosen unit, or -1 when no unit was selected; addItems reads the
     * unit number, name and factor at this position.
     */
    public int unityIndex = -1;
    /**
     * Guard flag for totalsWatcher, so that a text change raised while updateTotals is running
     * does not start a nested recalculation.
     */
    public boolean isTotalsChanging = false;
    /**
     * Attached in startSetting to the discount, extra, tax and payment fields; any edit to them
     * recalculates the displayed totals.
     */
    public final TextWatcher totalsWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(Editable editable) {
            // Re-entry stops here; the finally block clears the flag even when updateTotals
            // throws, so later edits still recalculate.
            if (BillEditActivity.this.isTotalsChanging) {
                return;
            }
            BillEditActivity.this.isTotalsChanging = true;
            try {
                BillEditActivity.this.updateTotals();
            } finally {
                BillEditActivity.this.isTotalsChanging = false;
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
    /**
     * Guard for discTableWatcher; refreshItems also raises it while it writes a loaded table
     * discount, so that load does not reapply the discount to the lines.
     */
    public boolean isDiscTableChanging = false;
    /**
     * On edits to the bill-wide discount, pushes the new value and the current rate mode to every
     * line through adapter.applyDiscount, then recalculates; does nothing unless
     * settings.useDiscTable.
     */
    public final TextWatcher discTableWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(Editable editable) {
            if (BillEditActivity.this.isDiscTableChanging) {
                return;
            }
            BillEditActivity.this.isDiscTableChanging = true;
            try {
                if (BillEditActivity.this.settings.useDiscTable) {
                    BillItemsAdapter adapter = BillEditActivity.this.itemsAdapter;
                    if (adapter != null) {
                        // The adapter may still be null before the first refreshItems, so only the
                        // totals recalculation runs in that case.
                        adapter.applyDiscount(BillEditActivity.this.editDiscTable.getDouble(), BillEditActivity.this.isDiscTableRate);
                    }
                    BillEditActivity.this.updateTotals();
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc1017", e);
            } finally {
                BillEditActivity.this.isDiscTableChanging = false;
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
    public boolean isExtraTableChanging = false;
    /**
     * Same as discTableWatcher, but for the bill-wide extra: it calls adapter.applyExtra and is
     * active only when settings.useExtraTable is set.
     */
    public final TextWatcher extraTableWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(Editable editable) {
            if (BillEditActivity.this.isExtraTableChanging) {
                return;
            }
            BillEditActivity.this.isExtraTableChanging = true;
            try {
                if (BillEditActivity.this.settings.useExtraTable) {
                    BillItemsAdapter adapter = BillEditActivity.this.itemsAdapter;
                    if (adapter != null) {
                        adapter.applyExtra(BillEditActivity.this.editExtraTable.getDouble(), BillEditActivity.this.isExtraTableRate);
                    }
                    BillEditActivity.this.updateTotals();
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc1017", e);
            } finally {
                BillEditActivity.this.isExtraTableChanging = false;
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
    /**
     * Language flag saved by showOpenFailed for the report import that onActivityResult finishes
     * with request code 15.
     */
    public boolean isLatinReport = false;

    /** The bill's print on the printer of the user for this language takes the A4 form (a page printer: size -1). */
    public final boolean isA4Form(boolean isForeign) {
        // Looks up the printer GUID for AppHelper.printerName and the language flag, then compares
        // the size of that printer record with -1.
        return AppHolder.printManager.loadPrinterRecord(AppHolder.printManager.getPrinterGuid(AppHelper.printerName, isForeign)).size == -1;
    }

    /**
     * isLatin is flipped when Latin is the default, so the flag picks the non-default language.
     * Example: with Latin as default, passing false opens the Latin report. The form is the one
     * the bill's print takes: the A4 form on a page printer (size -1 in loadPrinterRecord).
     */
    public final void openStylePrint(boolean isLatin) {
        try {
            // The form is chosen from the caller's flag before the Latin-default flip below, so
            // the printer lookup and the report language use different forms of the same flag.
            boolean isA4 = isA4Form(isLatin);
            if (SettingsStore.isUseLatinName) {
                isLatin ^= true;
            }
            Intent intent = new Intent(this, StylePrint.class);
            intent.putExtra("typeReport", "Bill");
            // The report file name depends on the bill type, the language index of the flipped
            // flag and the form, so each combination opens its own report.
            int langIndex = SettingsStore.getLangIndexFor(isLatin);
            intent.putExtra("fileReport", FileHelper.getBillReportName(settings.billType, langIndex, isA4));
            intent.putExtra("isLatin", isLatin);
            startActivity(intent);
        } catch (Exception e) {
            ArbGlobal.addError("Acc259", e);
        }
    }

    /**
     * Posts to the UI thread, so it can be called from a background load; an empty number shows
     * the localized "original invoice" text instead.
     */
    public final void setOriginalBillsLabel(String originalBillNumber) {
        if (this.buttonOriginalBills == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (!originalBillNumber.equals("")) {
                    BillEditActivity.this.buttonOriginalBills.setText(originalBillNumber);
                } else {
                    BillEditActivity.this.buttonOriginalBills.setText(BillEditActivity.this.getLang(R.string.original_invoice));
                }
            }
        });
    }

    /**
     * Fills the header fields from a Bills cursor; stored amounts are divided by getExchangeRate
     * to show them in the bill's currency. Example: Disc 50 with a rate of 2 shows 25. A non-zero
     * ...Celsius column switches that field to rate mode and shows the rate instead of the amount.
     */
    public final void loadTotals(ArbDbCursor cursor) {
        try {
            double disc = cursor.getDouble("Disc") / getExchangeRate();
            double discRate = cursor.getDouble("DiscCelsius");
            isDiscountRate = discRate != 0.0;
            if (isDiscountRate) {
                editDiscount.setText(PosAppHelper.formatAmountWithSettings(discRate, false));
            } else {
                editDiscount.setText(PosAppHelper.formatAmountWithSettings(disc, false));
            }
            double extra = cursor.getDouble("Extra") / getExchangeRate();
            double extraRate = cursor.getDouble("ExtraCelsius");
            isExtraRate = extraRate != 0.0;
            if (isExtraRate) {
                editExtra.setText(PosAppHelper.formatAmountWithSettings(extraRate, false));
            } else {
                editExtra.setText(PosAppHelper.formatAmountWithSettings(extra, false));
            }
            double tax = cursor.getDouble("Tax") / getExchangeRate();
            double taxRate = cursor.getDouble("TaxCelsius");
            isTaxRate = taxRate != 0.0;
            // A bill with neither tax amount nor tax rate takes the pattern's default tax mode, so
            // a later typed value is read the way a new bill would read it.
            if (tax == 0.0 && taxRate == 0.0) {
                isTaxRate = settings.isTaxRateDefault;
            }
            if (isTaxRate) {
                editTax.setText(PosAppHelper.formatAmountWithSettings(taxRate, false));
            } else {
                editTax.setText(PosAppHelper.formatAmountWithSettings(tax, false));
            }
            // Payments go through setPrice rather than formatted setText, so they are written in a
            // different way than the discount, extra and tax fields.
            editPaymentCash.setPrice(cursor.getDouble("PayCash") / getExchangeRate());
            editPaymentBank.setPrice(cursor.getDouble("PayBank") / getExchangeRate());
            editPaymentPoints.setPrice(cursor.getDouble("PayPoints") / getExchangeRate());
        } catch (Exception e) {
            ArbGlobal.addError("Acc498", e);
        }
    }

    /**
     * Enables or disables the save button and passes mode 1 (save allowed) or 2 (not allowed) to
     * both setEditMode and setButtonsMode.
     */
    public final void setSaveEnabled(boolean isSave) {
        ArbGlobal.addMes("isSave: " + isSave);
        int mode = 1;
        if (isSave) {
            findViewById(R.id.butSave).setEnabled(true);
        } else {
            findViewById(R.id.butSave).setEnabled(false);
            mode = 2;
        }
        setEditMode(mode);
        setButtonsMode(mode);
    }

    /**
     * Wires print, save, source and add-item buttons; the integrated-billing and entry-bond
     * buttons are looked up and wired only when withBillingButtons is true. Any failure is logged
     * and stops the remaining wiring.
     */
    public final void setupButtons(boolean withBillingButtons) {
        try {
            ArbDbButton buttonPrint = (ArbDbButton) findViewById(R.id.butPrint);
            buttonPrint.setOnClickListener(new PrintClickListener());
            // A long press on print opens the PrintMenu instead of printing.
            buttonPrint.setOnLongClickListener(new MenuLongClickListener());
            buttonPrint.setImage(this, R.drawable.but_print);
            ArbDbButton buttonSave = (ArbDbButton) findViewById(R.id.butSave);
            buttonSave.setOnClickListener(new SaveClickListener());
            buttonSave.setImage(this, R.drawable.but_save);
            ((ArbDbButton) findViewById(R.id.butSource00)).setOnClickListener(new Source00ClickListener());
            ((ArbDbButton) findViewById(R.id.butSource01)).setOnClickListener(new Source01ClickListener());
            ArbDbButton buttonAddItems = (ArbDbButton) findViewById(R.id.buttonAddItems);
            buttonAddItems.setOnClickListener(new AddItemsClickListener());
            buttonAddItems.setIcon(R.drawable.but_add);
            if (withBillingButtons) {
                ArbDbButton buttonIntegratedBilling = (ArbDbButton) findViewById(R.id.butIntegratedBilling);
                buttonIntegratedBilling.setOnClickListener(new IntegratedBillingClickListener());
                buttonIntegratedBilling.setOnLongClickListener(new BillLongPressListener());
                buttonIntegratedBilling.setIcon(R.drawable.but_merger);
                ArbDbButton buttonEntryBonds = (ArbDbButton) findViewById(R.id.butEntryBonds);
                buttonEntryBonds.setOnClickListener(new EntryBondsClickListener());
                buttonEntryBonds.setIcon(R.drawable.but_bond);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc266", e);
        }
    }

    public final void setupTotalsLayout() {
        // Each payment, discount, extra, tax and VAT group shows only when the pattern enables it
        // and its account GUID is set; the two table groups share the account of the header
        // discount or extra.
        boolean hasPayCash = settings.usePayCash && !settings.cashAccountGuid.equals("00000000-0000-0000-0000-000000000000");
        boolean hasPayBank = settings.usePayBank && !settings.bankAccountGuid.equals("00000000-0000-0000-0000-000000000000");
        boolean hasPayPoints = settings.usePayPoints && !settings.pointsAccGuid.equals("00000000-0000-0000-0000-000000000000");
        boolean hasDiscount = settings.useDiscount && !settings.discAccGuid.equals("00000000-0000-0000-0000-000000000000");
        boolean hasDiscTable = settings.useDiscTable && !settings.discAccGuid.equals("00000000-0000-0000-0000-000000000000");
        boolean hasExtra = settings.useExtra && !settings.extraAccGuid.equals("00000000-0000-0000-0000-000000000000");
        boolean hasExtraTable = settings.useExtraTable && !settings.extraAccGuid.equals("00000000-0000-0000-0000-000000000000");
        boolean hasTax = settings.useTax && !settings.taxAccGuid.equals("00000000-0000-0000-0000-000000000000");
        boolean hasVat = settings.showVat && !settings.vatAccGuid.equals("00000000-0000-0000-0000-000000000000");
        // Simple totals keep the payment groups but hide VAT, discount, extra, tax and both table
        // groups.
        if (settings.simpleTotals) {
            hasVat = false;
            hasDiscount = false;
            hasDiscTable = false;
            hasExtra = false;
            hasExtraTable = false;
            hasTax = false;
        }
        // Hidden groups are View.GONE, so they take no space in the layout.
        if (!hasDiscount) {
            findViewById(R.id.layoutDiscount).setVisibility(View.GONE);
        }
        if (!hasDiscTable) {
            findViewById(R.id.layoutDiscTable).setVisibility(View.GONE);
        }
        if (!hasExtraTable) {
            findViewById(R.id.layoutExtraTable).setVisibility(View.GONE);
        }
        if (!hasExtra) {
            findViewById(R.id.layoutExtra).setVisibility(View.GONE);
        }
        if (!hasTax) {
            findViewById(R.id.layoutTax).setVisibility(View.GONE);
        }
        if (!hasVat) {
            findViewById(R.id.layoutVAT).setVisibility(View.GONE);
        }
        if (!hasPayCash) {
            findViewById(R.id.layoutFirstPaymentCash).setVisibility(View.GONE);
        }
        if (!hasPayBank) {
            findViewById(R.id.layoutFirstPaymentBank).setVisibility(View.GONE);
        }
        if (!hasPayPoints) {
            findViewById(R.id.layoutFirstPaymentPoints).setVisibility(View.GONE);
        }
        // The bill-total row stays visible as long as any of discount, extra or tax is shown.
        if (!hasDiscount && !hasExtra && !hasTax) {
            findViewById(R.id.layoutBillTotal).setVisibility(View.GONE);
        }
        // The && chain binds tighter than ||, so the final total hides when no payment group
        // shows, or when SettingsActivity.isShowTotalNet is off regardless of payments.
        if (!hasPayCash && !hasPayBank && !hasPayPoints || !SettingsActivity.isShowTotalNet) {
            findViewById(R.id.layoutTotalFinal).setVisibility(View.GONE);
        }
        // One weight unit per visible group of total fields
        int weight = 4;
        // The base weight is set to 3, not decreased, so other groups still lower it. Example:
        // simple totals with payments shown give 3, then 2 with no table groups, then 1 with no
        // tax or VAT, and the minimum below raises it to 2.
        if (!hasDiscount && !hasExtra) {
            weight = 3;
        }
        if (!hasDiscTable && !hasExtraTable) {
            weight--;
        }
        if (!hasTax && !hasVat) {
            weight--;
        }
        if (!hasPayCash && !hasPayBank && !hasPayPoints) {
            weight--;
        }
        try {
            // Any weight of 1 or less is raised to 2.
            int layoutWeight = weight <= 1 ? 2 : weight;
            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_total_tax);
            // Width 0 lets the weight decide the width inside the parent LinearLayout; -1 is
            // MATCH_PARENT for the height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1);
            params.weight = layoutWeight;
            layout.setLayoutParams(params);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1137", e);
        }
    }

    /**
     * Reads the material's price from the column that getPriceField chooses; the material GUID is
     * concatenated into the SQL text.
     */
    public final void loadMaterialPrice(String materialGuid) throws SQLException {
        String sql = Strings.newBuilder(" select ").append(getPriceField())
                .append(" as Price , Materials.CurrencyGUID, Materials.CurrencyVal from Materials  where Materials.GUID = '")
                .append(materialGuid).append("' ").toString();
        ArbDbCursor cursor = null;
        double price;
        try {
            cursor = AppHelper.getReadDb().rawQuery(sql);
            cursor.moveToFirst();
            // No material row gives a price of 0 rather than an error, so the field is still
            // overwritten.
            if (!cursor.isAfterLast()) {
                price = cursor.getDouble("Price");
                // With per-material currencies on, the price is converted from the material's
                // currency and value before the bill's exchange rate is applied.
                if (SettingsStore.isPartCurrency) {
                    price = AppHelper.convertCurrency(price, cursor.getGuid("CurrencyGUID"), cursor.getDouble("CurrencyVal"));
                }
            } else {
                price = 0.0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Converts to the bill currency and rounds for that currency. Example: price 100 with
        // exchange rate 1 stays 100 before rounding.
        double roundedPrice = AppHelper.roundPrice(price / getExchangeRate(), getCurrencyGuid());
        editItemPrice.setPriceNone(roundedPrice);
    }

    @Override
    public void onRecordChanged(boolean isDeleted, boolean isChanged) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Deletion clears the screen only when SettingsStore.clearOnRemoteChange is
                    // set. A change reloads the record and list only when that flag is off. The
                    // buttons refresh in both cases.
                    if (isDeleted && SettingsStore.clearOnRemoteChange) {
                        BillEditActivity.this.clearRecord();
                    } else if (isChanged && !SettingsStore.clearOnRemoteChange) {
                        BillEditActivity.this.loadRecord(BillEditActivity.this.recordGuid);
                        BillEditActivity.this.refreshList();
                    }
                    BillEditActivity.this.refreshButtons();
                } catch (Exception e) {
                    ArbGlobal.addError("Acc944", e, Strings.newBuilder("currentGuid: ").append(BillEditActivity.this.recordGuid).toString());
                }
            }
        });
    }

    @Override
    public void onRecordDeleted(boolean isDeleted, boolean isChanged) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (isDeleted && SettingsStore.clearOnRemoteDelete) {
                    BillEditActivity.this.clearRecord();
                }
            }
        });
    }

    @Override
    public void clearRecord() {
        setNewRecord(true);
        try {
            entryGuid = "00000000-0000-0000-0000-000000000000";
            unityIndex = -1;
            referenceGuid = "00000000-0000-0000-0000-000000000000";
            // A new bill starts with the current user as editor.
            editorGuid = AppHelper.userGuid;
            indexDetails = -1;
            TextView notesView = notesEdit;
            if (notesView != null) {
                notesView.setText("");
            }
            editDiscount.setText("");
            editExtra.setText("");
            editTax.setText("");
            editPaymentCash.setText("");
            editPaymentBank.setText("");
            editPaymentPoints.setText("");
            editDiscTable.setText("");
            editExtraTable.setText("");
            if (settings.autoPost) {
                isPosted = true;
            } else {
                isPosted = false;
            }
            ArbDbCalendarEdit dateEdit = this.dateEdit;
            if (dateEdit != null) {
                dateEdit.reset();
            }
            isTaxRate = settings.isTaxRateDefault;
            isDiscountRate = settings.isDiscountRateDefault;
            isExtraRate = settings.isExtraRateDefault;
            // The table rate modes start from the same pattern defaults as the header discount and
            // extra.
            isDiscTableRate = isDiscountRate;
            isExtraTableRate = isExtraRate;
            // A non-zero default tax is written into the field and its key listener is removed, so
            // the user cannot type over it; only patterns with a tax account get this.
            if (!settings.taxAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                double taxDefault = settings.taxDefault;
                if (taxDefault != 0.0) {
                    editTax.setText(PosAppHelper.formatAmountWithSettings(taxDefault, false));
                    editTax.setKeyListener(null);
                }
            }
            if (!settings.discAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                double discDefault = settings.discDefault;
                if (discDefault != 0.0) {
                    View button;
                    // With table discounts on, the default goes to the table field, whose watcher
                    // applies it to lines. Otherwise it goes to the header discount. The matching
                    // mode button is disabled either way, so the default's mode cannot be toggled.
                    if (settings.useDiscTable) {
                        editDiscTable.setText(PosAppHelper.formatAmountWithSettings(discDefault, false));
                        editDiscTable.setKeyListener(null);
                        button = buttonDiscTable;
                    } else {
                        editDiscount.setText(PosAppHelper.formatAmountWithSettings(discDefault, false));
                        editDiscount.setKeyListener(null);
                        button = buttonDiscount;
                    }
                    button.setEnabled(false);
                }
            }
            if (!settings.extraAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                double extraDefault = settings.extraDefault;
                if (extraDefault != 0.0) {
                    View button;
                    // Same choice as the discount above, for the default extra.
                    if (settings.useExtraTable) {
                        editExtraTable.setText(PosAppHelper.formatAmountWithSettings(extraDefault, false));
                        editExtraTable.setKeyListener(null);
                        button = buttonExtraTable;
                    } else {
                        editExtra.setText(PosAppHelper.formatAmountWithSettings(extraDefault, false));
                        editExtra.setKeyListener(null);
                        button = buttonExtra;
                    }
                    button.setEnabled(false);
                }
            }
            this.lastMaterialGuid = "00000000-0000-0000-0000-000000000000";
            editItemMaterial.clear();
            editItemQty.setText("");
            editItemPrice.setText("");
            editItemNotes.setText("");
            editItemCost.clear();
            editItemStore.clear();
            editItemDisc.setText("");
            editItemDiscRate.setText("");
            editItemExtra.setText("");
            editItemExtraRate.setText("");
            editItemBonusQty.setText("");
            editItemVat.setText("");
            editItemVatRate.setText("");
            // Passing true resets indexDetails and builds a new adapter for the cleared record.
            refreshItems(true);
            setOriginalBillsLabel("");
        } catch (Exception e) {
            ArbGlobal.addError("Acc593", e);
        }
    }

    @Override
    public final void copyRecord() {
        showMes(Strings.newBuilder("indexDetails01: ").append(indexDetails).toString());
        super.copyRecord();
        showMes(Strings.newBuilder("indexDetails02: ").append(indexDetails).toString());
    }

    /**
     * Writes the entry bond for entryGuid through PosAppHelper.createEntryBond with the bill's
     * date, date-time, notes, currency, exchange rate and security level, under the current user.
     */
    public final void saveEntryBond() throws SQLException {
        ArbGlobal.addMes(Strings.newBuilder("entryHoldGUID: ").append(entryGuid).toString());
        String date = dateEdit.getDate();
        String dateTime = dateEdit.getDateTime();
        String notes = notesEdit.getStr();
        String currencyGuid = getCurrencyGuid();
        double exchangeRate = getExchangeRate();
        PosAppHelper.createEntryBond(entryGuid, date, dateTime, notes, AppHelper.userGuid, currencyGuid, exchangeRate, securityLevel);
    }

    @Override
    public void deleteRecord() throws SQLException {
        BillSettings2 billSettings = settings;
        if (billSettings.deletePermanently) {
            itemsAdapter.deleteItems(recordGuid, billSettings.isInput);
            super.deleteRecord();
        } else {
            String billGuid = recordGuid;
            // The entry bond GUID must be read before the bill is flagged, because it is stored on
            // the bill row.
            String billEntryGuid = AppHelper.getDb().getValueGuid(tableName, "EntryGUID", QueryBuilder.concat("GUID = '", billGuid, "'"));
            ArbDbStatement statement = AppHelper.getDb()
                    .compileStatement(" update Bills set  IsRecycleBin = ?,  DeviceSave = ?,  ModifiedDate = ?,  UserGUID = ?  where GUID = ? ");
            statement.bindBool(1, true);
            statement.bindInt(2, AppHelper.getDeviceId());
            statement.bindDateTime(3, AppHelper.getDateTimeNow());
            statement.bindGuid(4, AppHelper.userGuid);
            statement.bindGuid(5, billGuid);
            statement.executeUpdate();
            // Bills without an entry bond skip the second update.
            if (!billEntryGuid.equals("00000000-0000-0000-0000-000000000000")) {
                ArbDbStatement entryStatement = AppHelper.getDb()
                        .compileStatement(" update EntryBonds set  IsRecycleBin = ?,  ModifiedDate = ?,  UserGUID = ?  where GUID = ? ");
                entryStatement.bindBool(1, true);
                entryStatement.bindDateTime(2, AppHelper.getDateTimeNow());
                entryStatement.bindGuid(3, AppHelper.userGuid);
                entryStatement.bindGuid(4, billEntryGuid);
                entryStatement.executeUpdate();
            }
            // Lines are recycled with the bill's store and direction, which recycleItems receives
            // to handle store quantities.
            AppHelper.recycleItems("BillItems", recordGuid, getStoreGuid(), settings.isInput, false);
            afterDelete("");
        }
    }

    /**
     * Adds one line from explicit values. It reads the material's name, type, tax and the combined
     * quantity of both store tables for getStoreGuid, fills the next StockLine slot, refreshes the
     * list and selects the new row.
     */
    public final void addItemRow(String materialGuid, double qty, double price, int unity, String unityName, double unitFactor,
            double disc, double discRate, double extra, double extraRate, double vat, double vatRate, double bonusQty,
            String notes, String costGuid, String costName, String storeGuid, String storeName) {
        try {
            // Left joins plus Coalesce return a row even for a material with no tax or stock, with
            // 0 or empty values; Warehouse adds the StoresInventory and StoresPos quantities.
            String sql = " select Materials.GUID, Materials." + AppHelper.getNameField()
                    + " as Name  , Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Warehouse  , Materials.Type as MatType  , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID  , Coalesce(Taxes."
                    + AppHelper.getNameField()
                    + ", '') as TaxName  , Coalesce(Taxes.Price, 0) as TaxPrice  , Coalesce(Taxes.Type, 0) as TaxType  from Materials  left join Taxes on Taxes.GUID = TaxGUID  left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '"
                    + getStoreGuid()
                    + "')  left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '"
                    + getStoreGuid() + "')  where Materials.GUID = '" + materialGuid + "'";
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.getReadDb().rawQuery(sql);
                cursor.moveToFirst();
                // An unknown material adds nothing, but updateTotals still runs after the cursor
                // closes.
                if (!cursor.isAfterLast()) {
                    int index = indexDetails + 1;
                    indexDetails = index;
                    items[index] = new StockLine();
                    // status is the 1-based row number later saved as BillItems.Number;
                    // materialGuid gets a fresh GUID that identifies the line, not the material.
                    items[index].status = index + 1;
                    items[index].materialGuid = ArbSQLGlobal.newGuid();
                    StockLine line = items[indexDetails];
                    // The StockLine fields hold bill-line data under their own names: barcode
                    // holds the material GUID, unitName the material name, minQuantity the price,
                    // conversionRate the unit factor, level the unit, warehouseName the unit name,
                    // lotNumber the notes.
                    line.barcode = cursor.getGuid("GUID");
                    line.unitName = cursor.getStr("Name");
                    line.minQuantity = price;
                    line.quantity = qty;
                    line.conversionRate = unitFactor;
                    line.level = unity;
                    line.warehouseName = unityName;
                    line.lotNumber = notes;
                    // openingQuantity and issuedQuantity hold the discount and extra rates,
                    // maxQuantity and receivedQuantity their amounts, orderedQuantity the bonus
                    // quantity, parentGuid/remark the cost centre, ownerGuid/note the store,
                    // amountIn/amountOut the VAT amount and rate.
                    line.openingQuantity = discRate;
                    line.issuedQuantity = extraRate;
                    line.maxQuantity = disc;
                    line.receivedQuantity = extra;
                    line.orderedQuantity = bonusQty;
                    line.parentGuid = costGuid;
                    line.remark = costName;
                    line.ownerGuid = storeGuid;
                    line.note = storeName;
                    line.stockMode = cursor.getInt("MatType");
                    line.amountIn = vat;
                    line.amountOut = vatRate;
                    // With material tax on, the material's tax overrides the typed VAT rate in
                    // amountOut; warehouseGuid, unitCost and sign receive the tax GUID, price and
                    // type.
                    if (settings.useMaterialTax) {
                        line.warehouseGuid = cursor.getGuid("TaxGUID");
                        cursor.getStr("TaxName");
                        line.unitCost = cursor.getDouble("TaxPrice");
                        line.sign = cursor.getInt("TaxType");
                        double taxPrice = cursor.getDouble("TaxPrice");
                        // Tax type 0 is stored as a negative rate
                        if (cursor.getInt("TaxType") == 0) {
                            line.amountOut = taxPrice * -1.0;
                        } else {
                            line.amountOut = taxPrice;
                        }
                    }
                    // minimumLimit holds the store quantity read above.
                    line.minimumLimit = cursor.getDouble("Warehouse");
                    // The stock check runs only for output bills that are not returns.
                    if (!settings.isInput && !isReturnInvoice()) {
                        line.checkStock();
                    }
                    refreshItems(false);
                    BillItemsAdapter adapter = itemsAdapter;
                    String lineGuid = items[indexDetails].materialGuid;
                    try {
                        // Finds the new row by its line GUID in the adapter, which may hold lines
                        // in another order, then selects and scrolls to it; a failure here is
                        // logged and does not undo the line.
                        for (int i = 0; i < adapter.itemCount; i++) {
                            if (adapter.items[i].materialGuid.equals(lineGuid)) {
                                adapter.selectedIndex = i;
                                adapter.listView.setSelection(i);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc304", e);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            updateTotals();
        } catch (Exception e) {
            ArbGlobal.addError("Acc128", e);
        }
    }

    /**
     * Checks the entry row and adds it as a line. The order is permission, material, quantity and
     * notes length, and each failure returns before anything is added. Alerts for the first three
     * show only when showAlert is true, but the notes message always shows.
     */
    public final void addItems(boolean showAlert) {
        if (!canModify()) {
            if (showAlert) {
                showMes(R.string.mes_you_have_power_modify);
            }
            return;
        }
        try {
            double price = editItemPrice.getDouble();
            double discRate = editItemDiscRate.getDouble();
            double extraRate = editItemExtraRate.getDouble();
            double disc = editItemDisc.getDouble();
            double extra = editItemExtra.getDouble();
            double vat = editItemVat.getDouble();
            double vatRate = editItemVatRate.getDouble();
            double bonusQty = editItemBonusQty.getDouble();
            // With prices hidden, the line is stored with price 0 whatever the field holds.
            if (!settings.showPrice) {
                price = 0.0;
            }
            double qty = editItemQty.getDouble();
            int unity = 0;
            String unityName;
            double unitFactor;
            // With a selected unit, the unit number comes from units[unityIndex].decimals and the
            // factor and name from the units adapter. Without one, the factor is 1.0 and the name
            // empty.
            if (unityIndex != -1 && unitsAdapter != null) {
                try {
                    TariffSettings[] units = unitsAdapter.units;
                    if (units != null && unityIndex < units.length) {
                        unity = units[unityIndex].decimals;
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Acc033", e);
                }
                unitFactor = unitsAdapter.getUnitPrice(unityIndex);
                unityName = unitsAdapter.getName(unityIndex);
            } else {
                unitFactor = 1.0;
                unityName = "";
            }
            String notes = editItemNotes.getStr();
            String materialGuid = editItemMaterial.getGUID();
            String costGuid = editItemCost.getGUID();
            String storeGuid = editItemStore.getGUID();
            String costName = editItemCost.getStr();
            String storeName = editItemStore.getStr();
            if (materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                if (showAlert) {
                    showMes(R.string.meg_check_material);
                }
                return;
            }
            if (qty == 0.0) {
                if (showAlert) {
                    showMes(R.string.meg_check_qty);
                }
                return;
            }
            if (notes.length() > 100) {
                showMes(R.string.meg_note_larger_than_100_characters);
                return;
            }
            // A rate set in the bill's discount/extra table overrides the item rate
            double itemDiscRate = discRate;
            // The table rate replaces the item rate only in table rate mode and only when it is
            // non-zero.
            if (settings.useDiscTable && isDiscTableRate) {
                double tableRate = editDiscTable.getDouble();
                if (tableRate != 0.0) {
                    itemDiscRate = tableRate;
                }
            }
            double itemExtraRate = extraRate;
            if (settings.useExtraTable && isExtraTableRate) {
                double tableRate = editExtraTable.getDouble();
                if (tableRate != 0.0) {
                    itemExtraRate = tableRate;
                }
            }
            // A non-zero rate turns into an amount on qty × price, otherwise the typed amount is
            // used. Example: qty 3, price 10 and a 5% rate give a discount of 30 × 5 / 100 = 1.5.
            double amount = qty * price;
            addItemRow(materialGuid, qty, price, unity, unityName, unitFactor,
                    itemDiscRate != 0.0 ? amount * itemDiscRate / 100.0 : disc, itemDiscRate,
                    itemExtraRate != 0.0 ? amount * itemExtraRate / 100.0 : extra, itemExtraRate,
                    vat, vatRate, bonusQty, notes, costGuid, costName, storeGuid, storeName);
            // Clearing lastMaterialGuid lets the same material be picked again for the next line;
            // the units adapter and spinner are left as they are.
            lastMaterialGuid = "00000000-0000-0000-0000-000000000000";
            editItemMaterial.clear();
            editItemPrice.setText("");
            editItemQty.setText("");
            editItemNotes.setText("");
            editItemVat.setText("");
            editItemVatRate.setText("");
            editItemDisc.setText("");
            editItemDiscRate.setText("");
            editItemExtra.setText("");
            editItemExtraRate.setText("");
            editItemBonusQty.setText("");
            editItemCost.clear();
            editItemStore.clear();
            updateTotals();
        } catch (Exception e) {
            ArbGlobal.addError("Acc592", e);
        }
    }

    @Override
    public final void onCopyPrepared() {
        BillItemsAdapter adapter = itemsAdapter;
        try {
            for (int i = 0; i < adapter.itemCount; i++) {
                StockLine[] lines = adapter.items;
                if (lines[i] != null) {
                    lines[i].materialGuid = ArbSQLGlobal.newGuid();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc309", e);
        }
        updateTotals();
    }

    /**
     * Inserts a new Bills row and everything tied to it. It returns false without writing when an
     * output bill fails PosAppHelper.canApplyDiscount. Any exception is rethrown unchanged through
     * sneakyThrow.
     */
    public final boolean insertBill(boolean isCopy, boolean keepCurrent, String billGuid, String date, String dateTime,
            String billPatternGuid, int payType, String notes, String custAccGuid, String custGuid, String storeGuid,
            String costGuid, BillTotals totals, String currencyGuid, double currencyVal, String numberRegister,
            String numberWhere, boolean changeGuids) throws SQLException {
        try {
            BillSettings2 billSettings = settings;
            if (!billSettings.keepEditor) {
                editorGuid = AppHelper.userGuid;
            }
            if (!billSettings.isInput && !PosAppHelper.canApplyDiscount(totals.total, totals.disc, totals.discRate, totals.discTable, totals.discTableRate)) {
                return false;
            }
            // The bill number is one more than the highest number matching numberWhere. Example: a
            // maximum of 41 gives 42.
            int number = AppHelper.getMaxNumber("Bills", numberWhere) + 1;
            ArbDbStatement statement = AppHelper.getDb()
                    .compileStatement(" insert into Bills  (Number, GUID, Date, DateTime, DeliveryDate, BillsPatternsGUID, PayType, Notes, CustAccGUID, CustGUID, NumberRegester, StoreGUID, CostGUID, QtyItems, TotalMats, Total, TotalFinal, TotalNet, Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius, PayCash, PayBank, PayPoints, IsImport, Color, EntryGUID, ReferenceGUID, CurrencyGUID, CurrencyVal, DeviceSave, IsPosted, EditorGUID, SecurityID, IsOffline, ModifiedDate, UserGUID)  values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement.bindInt(1, number);
            statement.bindGuid(2, billGuid);
            statement.bindDate(3, date);
            statement.bindDateTime(4, dateTime);
            // DeliveryDate takes the same date as Date.
            statement.bindDate(5, date);
            statement.bindGuid(6, billPatternGuid);
            statement.bindInt(7, payType);
            statement.bindStr(8, notes);
            statement.bindGuid(9, custAccGuid);
            statement.bindGuid(10, custGuid);
            statement.bindStr(11, numberRegister);
            statement.bindGuid(12, storeGuid);
            statement.bindGuid(13, costGuid);
            statement.bindDouble(14, totals.qtyItems);
            statement.bindDouble(15, totals.totalMats);
            statement.bindDouble(16, totals.total);
            statement.bindDouble(17, totals.totalFinal);
            statement.bindDouble(18, totals.net);
            statement.bindDouble(19, totals.disc);
            statement.bindDouble(20, totals.discRate);
            statement.bindDouble(21, totals.extra);
            statement.bindDouble(22, totals.extraRate);
            statement.bindDouble(23, totals.tax);
            statement.bindDouble(24, totals.taxRate);
            statement.bindDouble(25, totals.payCash);
            statement.bindDouble(26, totals.payBank);
            statement.bindDouble(27, totals.payPoints);
            statement.bindInt(28, 0);
            statement.bindInt(29, currentColor);
            statement.bindGuid(30, entryGuid);
            statement.bindGuid(31, referenceGuid);
            statement.bindGuid(32, currencyGuid);
            statement.bindDouble(33, currencyVal);
            statement.bindInt(34, AppHelper.getDeviceId());
            statement.bindBool(35, isPosted);
            statement.bindGuid(36, editorGuid);
            statement.bindInt(37, securityLevel);
            statement.bindBool(38, AppHelper.isOffline);
            statement.bindDateTime(39, AppHelper.getDateTimeNow());
            statement.bindGuid(40, AppHelper.userGuid);
            statement.executeInsert();
            // Lines are written after the header row, then the entry bond is saved and posted by
            // BillPoster for this bill.
            saveItems(billGuid, changeGuids, settings.isInput);
            if (!entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
                saveEntryBond();
                BillPoster poster = new BillPoster(AppHelper.getDb());
                prepareEntryBond(poster);
                poster.post(billGuid);
            }
            // A copy leaves the screen on the source record unless keepCurrent is set; otherwise
            // the screen now points at the new bill and number.
            if (!isCopy || keepCurrent) {
                recordGuid = billGuid;
                recordId = number;
            }
            // A false result from AppHolder.processSavedBill becomes an exception with the
            // saving-error text, which reaches the caller after the rows were written.
            if (!AppHolder.processSavedBill(billGuid)) {
                throw new Exception(getLang(R.string.meg_error_saving));
            }
            int itemsCount = itemsAdapter.getItemsCount();
            // The mode 0 passed to afterSave marks an insert; updateBill passes 1.
            afterSave(number, billGuid, 0, totals.net, itemsCount);
            showMes(R.string.meg_added_successfully);
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Shows a message for the first line with a negative quantity, named by its unitName field
     * (which holds the material name), and returns true. Returns false when there is none or on
     * error.
     */
    public final boolean hasNegativeQty() {
        BillItemsAdapter adapter = itemsAdapter;
        try {
            for (int i = 0; i < adapter.itemCount; i++) {
                if (adapter.items[i].quantity < 0.0) {
                    AppHelper.showMessage(AppHelper.getLang(R.string.mes_invoice_cannot_saved_negative_qty) + " \""
                            + adapter.items[i].unitName + "\"");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            ArbGlobal.addError("Acc681", e);
        }
        return false;
    }

    /**
     * Clears only material, quantity, price and notes, and drops the units adapter and spinner
     * data.
     */
    public final void clearItemFields() {
        editItemMaterial.clear();
        editItemQty.setText("");
        editItemPrice.setText("");
        editItemNotes.setText("");
        unitsAdapter = null;
        spinnerItemUnity.setAdapter(null);
    }

    /**
     * Empty print hook; the preview and printing methods below all route here with their own flag
     * sets.
     */
    public void printBill(View view, boolean isLatin, boolean isPreview, boolean isA4, boolean withDetails) {}

    public void clickAddItems(View view) {
        addItems(true);
    }

    /**
     * Flips the table discount between rate and amount and reapplies the same typed value to every
     * line, so 10 means 10% or an amount of 10 after the click.
     */
    public void clickDiscTable(View view) {
        try {
            if (settings.useDiscTable) {
                isDiscTableRate = !isDiscTableRate;
                BillItemsAdapter adapter = itemsAdapter;
                if (adapter != null) {
                    adapter.applyDiscount(editDiscTable.getDouble(), isDiscTableRate);
                }
                updateTotals();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1016", e);
        }
    }

    /**
     * Flips only the reading of the header discount: the typed value stays and updateTotals reads
     * it as a percentage or as an amount.
     */
    public void clickDiscount(View view) {
        isDiscountRate ^= true;
        updateTotals();
    }

    public void clickEntryBonds(View view) {}

    public void clickExtra(View view) {
        isExtraRate ^= true;
        updateTotals();
    }

    public void clickExtraTable(View view) {
        try {
            if (settings.useExtraTable) {
                isExtraTableRate = !isExtraTableRate;
                BillItemsAdapter adapter = itemsAdapter;
                if (adapter != null) {
                    adapter.applyExtra(editExtraTable.getDouble(), isExtraTableRate);
                }
                updateTotals();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1012", e);
        }
    }

    public void clickIntegratedBilling(View view) {}

    public void clickOriginalBills(View view) {}

    public void clickPrint(View view) {}

    public void clickSource00(View view) {}

    public void clickSource01(View view) {}

    public void clickTax(View view) {
        isTaxRate ^= true;
        updateTotals();
    }

    @Override
    public void loadRecord(String guid) throws SQLException {
        super.loadRecord(guid);
        indexDetails = -1;
    }

    /**
     * Deletes the bond's lines first and then the bond row itself.
     */
    public final void deleteEntryBonds(String guidEntry) {
        String deleteItems = QueryBuilder.concat("delete from EntryBondsItems where ParentGUID = '", guidEntry, "'");
        AppHelper.getDb().execSQL(deleteItems);
        String deleteBond = "delete from EntryBonds where GUID = '" + guidEntry + "'";
        AppHelper.getDb().execSQL(deleteBond);
    }

    /**
     * Defaults for bill-wide cost, currency, exchange rate and store; getExchangeRate's 1.0 makes
     * every conversion in this class a no-op unless it is overridden.
     */
    public String getCostGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    public String getCurrencyGuid() {
        return AppHelper.defaultCurrency.guid;
    }

    public double getExchangeRate() {
        return 1.0;
    }

    /**
     * Lines belong to the current record, so the adapter receives recordGuid as their parent.
     */
    public String getParentGuid() {
        return recordGuid;
    }

    public String getStoreGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    public String getTableName() {
        return "BillItems";
    }

    /**
     * Builds the totals to save. Discount applies to the line total, extra to the result, tax to
     * that result, and amounts from rates are rounded. Example: total 200, 10% discount gives 20,
     * extra 5 gives 185, 15% tax gives 27.75 and a final of 212.75; payments of 100 leave a net of
     * 112.75.
     */
    public final BillTotals getTotals() {
        BillTotals totals = new BillTotals();
        ItemMetrics metrics = itemsAdapter.computeTotals();
        totals.qtyItems = metrics.qtyItems;
        totals.totalMats = metrics.totalMats;
        totals.total = metrics.total;
        totals.disc = 0.0;
        totals.discTable = 0.0;
        totals.extra = 0.0;
        totals.tax = 0.0;
        totals.discRate = 0.0;
        totals.discTableRate = 0.0;
        totals.extraRate = 0.0;
        totals.taxRate = 0.0;
        // The table discount is recorded either as a rate or as an amount, for the discount check
        // in saving, but it is not subtracted from the final total here.
        if (this.isDiscTableRate) {
            totals.discTableRate = editDiscTable.getDouble();
        } else {
            totals.discTable = editDiscTable.getDouble();
        }
        editExtraTable.getDouble();
        totals.totalFinal = totals.total;
        double disc;
        if (this.isDiscountRate) {
            totals.discRate = this.editDiscount.getDouble();
            totals.disc = totals.totalFinal * totals.discRate / 100.0;
            disc = PosAppHelper.roundAmount(totals.disc);
        } else {
            disc = this.editDiscount.getDouble();
        }
        totals.disc = disc;
        totals.totalFinal -= disc;
        double extra;
        if (this.isExtraRate) {
            totals.extraRate = this.editExtra.getDouble();
            totals.extra = totals.totalFinal * totals.extraRate / 100.0;
            extra = PosAppHelper.roundAmount(totals.extra);
        } else {
            extra = this.editExtra.getDouble();
        }
        totals.extra = extra;
        totals.totalFinal += extra;
        double tax;
        if (isTaxRate) {
            totals.taxRate = editTax.getDouble();
            totals.tax = totals.totalFinal * totals.taxRate / 100.0;
            tax = PosAppHelper.roundAmount(totals.tax);
        } else {
            tax = editTax.getDouble();
        }
        totals.tax = tax;
        totals.totalFinal += tax;
        totals.payCash = editPaymentCash.getDouble();
        totals.payBank = editPaymentBank.getDouble();
        totals.payPoints = editPaymentPoints.getDouble();
        totals.net = totals.totalFinal - (totals.payCash + totals.payBank + totals.payPoints);
        // With a foreign currency, money fields are scaled back by the exchange rate; rates and
        // qtyItems are not.
        if (getExchangeRate() != 1.0) {
            totals.disc = getExchangeRate() * totals.disc;
            totals.extra = getExchangeRate() * totals.extra;
            totals.tax = getExchangeRate() * totals.tax;
            totals.total = getExchangeRate() * totals.total;
            totals.payCash = getExchangeRate() * totals.payCash;
            totals.payBank = getExchangeRate() * totals.payBank;
            totals.payPoints = getExchangeRate() * totals.payPoints;
            totals.totalMats = getExchangeRate() * totals.totalMats;
            totals.totalFinal = getExchangeRate() * totals.totalFinal;
            totals.net = getExchangeRate() * totals.net;
        }
        return totals;
    }

    public final int getItemsCount() {
        return itemsAdapter.getItemsCount();
    }

    /**
     * Returns which of the five barcode columns, 0 to 4, equals the scanned code. It returns -1
     * for no match, an empty code, an unknown material or an error.
     */
    public final int getBarcodeIndex(String materialGuid, String barcode) {
        try {
            String sql = " select Barcode, Barcode2, Barcode3, Barcode4, Barcode5 from Materials  where GUID = '" + materialGuid
                    + "' ";
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.getReadDb().rawQuery(sql);
                cursor.moveToFirst();
                if (!cursor.isAfterLast() && !barcode.equals("")) {
                    String barcode1 = cursor.getStr("Barcode");
                    String barcode2 = cursor.getStr("Barcode2");
                    String barcode3 = cursor.getStr("Barcode3");
                    String barcode4 = cursor.getStr("Barcode4");
                    String barcode5 = cursor.getStr("Barcode5");
                    if (barcode1.equals(barcode)) {
                        return 0;
                    }
                    if (barcode2.equals(barcode)) {
                        return 1;
                    }
                    if (barcode3.equals(barcode)) {
                        return 2;
                    }
                    if (barcode4.equals(barcode)) {
                        return 3;
                    }
                    if (barcode5.equals(barcode)) {
                        return 4;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc353", e);
        }
        return -1;
    }

    /**
     * Saves the language flag, flipped when Latin is the default as in openStylePrint, asks for
     * storage access and opens a file picker whose result comes back to onActivityResult as
     * request 15.
     */
    public final void showOpenFailed(boolean isLatin) {
        isLatinReport = SettingsStore.isUseLatinName ? !isLatin : isLatin;
        FileHelper.ensureStorageAccess(this, getLang(R.string.open_failed));
        AppHelper.openFilePicker(this, 15);
    }

    /**
     * True only when quantity or stock value display is on and the bill is an output bill of type
     * 1; used as salesMode for the picker and the adapter.
     */
    public final boolean isSalesInvoice() {
        boolean result = false;
        if (SettingsStore.isShowQty || SettingsStore.showStockValue) {
            if (!settings.isInput && settings.billType == 1) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Request 6 is the barcode scan started by BarcodeClickListener; its SCAN_RESULT is
            // trimmed and looked up. Cancelled scans return without action.
            if (requestCode == 6) {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                scanBarcode(intent.getStringExtra("SCAN_RESULT").trim());
            } else if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
                int langIndex = SettingsStore.getLangIndexFor(isLatinReport);
                // isLatinReport != isUseLatinName undoes the flip from showOpenFailed, so the form
                // is chosen from the caller's flag, as openStylePrint does, while the language
                // index uses the flipped flag.
                boolean isA4 = isA4Form(isLatinReport != SettingsStore.isUseLatinName);
                FileHelper.importReport(this, intent, FileHelper.getBillReportName(settings.billType, langIndex, isA4), AppHelper.isTablet());
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc527", e);
        }
    }

    /**
     * True only for pattern kind 1 with bill type 2 or 3; return bills skip the stock check and
     * offer discounts.
     */
    public final boolean isReturnInvoice() {
        boolean result = false;
        if (settings.patternKind == 1) {
            int billType = settings.billType;
            if (billType == 2 || billType == 3) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The print wrappers pass (isLatin, isPreview, isA4, withDetails). The preview ones always
     * preview, and the printing ones preview only when SettingsActivity.isPrintPreview is set.
     */
    public void previewA4(View view) {
        printBill(view, false, true, true, true);
    }

    public void previewBill(View view) {
        printBill(view, false, true, false, true);
    }

    public void previewLatin(View view) {
        printBill(view, true, true, false, true);
    }

    public void previewWithout(View view) {
        printBill(view, false, true, false, false);
    }

    public void printingLatin(View view) {
        printBill(view, true, SettingsActivity.isPrintPreview, false, true);
    }

    public void printingWithout(View view) {
        printBill(view, false, SettingsActivity.isPrintPreview, false, false);
    }

    /**
     * Same flow as insertBill but updates the existing row and keeps its number. The editor, the
     * discount check, line rewriting, entry bond, post, processSavedBill and afterSave work in the
     * same way.
     */
    public final boolean updateBill(String billGuid, String date, String dateTime, String billPatternGuid, int payType,
            String notes, String custAccGuid, String custGuid, String storeGuid, String costGuid, BillTotals totals,
            String currencyGuid, double currencyVal, String numberRegister, boolean changeGuids) throws SQLException {
        try {
            BillSettings2 billSettings = settings;
            if (!billSettings.keepEditor) {
                editorGuid = AppHelper.userGuid;
            }
            if (!billSettings.isInput && !PosAppHelper.canApplyDiscount(totals.total, totals.disc, totals.discRate, totals.discTable, totals.discTableRate)) {
                return false;
            }
            ArbDbStatement statement = AppHelper.getDb()
                    .compileStatement(" update Bills set  Date = ?, DateTime = ?, DeliveryDate = ?, billsPatternsGUID = ?, PayType = ?, Notes = ?, CustAccGUID = ?, CustGUID = ?, NumberRegester = ?, StoreGUID = ?, CostGUID = ?, QtyItems = ?, TotalMats = ?, Total = ?, TotalFinal = ?, TotalNet = ?, Disc = ?, DiscCelsius = ?, Extra = ?, ExtraCelsius = ?, Tax = ?, TaxCelsius = ?, PayCash = ?, PayBank = ?, PayPoints = ?, Color = ?, ReferenceGUID = ?, EntryGUID = ?, CurrencyGUID = ?, CurrencyVal = ?, DeviceSave = ?, IsPosted = ?, EditorGUID = ?, SecurityID = ?, IsOffline = ?, ModifiedDate = ?, UserGUID = ?  where GUID = ? ");
            statement.bindDate(1, date);
            statement.bindDateTime(2, dateTime);
            statement.bindDate(3, date);
            statement.bindGuid(4, billPatternGuid);
            statement.bindInt(5, payType);
            statement.bindStr(6, notes);
            statement.bindGuid(7, custAccGuid);
            statement.bindGuid(8, custGuid);
            statement.bindStr(9, numberRegister);
            statement.bindGuid(10, storeGuid);
            statement.bindGuid(11, costGuid);
            statement.bindDouble(12, totals.qtyItems);
            statement.bindDouble(13, totals.totalMats);
            statement.bindDouble(14, totals.total);
            statement.bindDouble(15, totals.totalFinal);
            statement.bindDouble(16, totals.net);
            statement.bindDouble(17, totals.disc);
            statement.bindDouble(18, totals.discRate);
            statement.bindDouble(19, totals.extra);
            statement.bindDouble(20, totals.extraRate);
            statement.bindDouble(21, totals.tax);
            statement.bindDouble(22, totals.taxRate);
            statement.bindDouble(23, totals.payCash);
            statement.bindDouble(24, totals.payBank);
            statement.bindDouble(25, totals.payPoints);
            statement.bindInt(26, currentColor);
            statement.bindGuid(27, referenceGuid);
            statement.bindGuid(28, entryGuid);
            statement.bindGuid(29, currencyGuid);
            statement.bindDouble(30, currencyVal);
            statement.bindInt(31, AppHelper.getDeviceId());
            statement.bindBool(32, isPosted);
            statement.bindGuid(33, editorGuid);
            statement.bindInt(34, securityLevel);
            statement.bindBool(35, AppHelper.isOffline);
            statement.bindDateTime(36, AppHelper.getDateTimeNow());
            statement.bindGuid(37, AppHelper.userGuid);
            statement.bindGuid(38, billGuid);
            statement.executeUpdate();
            saveItems(billGuid, changeGuids, settings.isInput);
            // An entry bond GUID with no EntryBonds row yet gets a new bond. An existing bond only
            // has its date, notes, currency, rate, security and modification fields rewritten.
            // Both cases are posted afterwards.
            if (!entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
                if (AppHelper.getDb().getCount("EntryBonds", Strings.newBuilder("GUID = '").append(entryGuid).append("'").toString()) == 0) {
                    saveEntryBond();
                } else {
                    String bondGuid = entryGuid;
                    String billDate = dateEdit.getDate();
                    String billNotes = notesEdit.getStr();
                    ArbDbStatement entryStatement = AppHelper.getDb()
                            .compileStatement(" update EntryBonds set  Date = ?, Notes = ?, CurrencyGUID = ?, CurrencyVal = ?, SecurityID = ?, ModifiedDate = ?, UserGUID = ?  where GUID = ? ");
                    entryStatement.bindDate(1, billDate);
                    entryStatement.bindStr(2, billNotes);
                    entryStatement.bindGuid(3, getCurrencyGuid());
                    entryStatement.bindDouble(4, getExchangeRate());
                    entryStatement.bindInt(5, securityLevel);
                    entryStatement.bindDateTime(6, AppHelper.getDateTimeNow());
                    entryStatement.bindGuid(7, AppHelper.userGuid);
                    entryStatement.bindGuid(8, bondGuid);
                    entryStatement.executeUpdate();
                }
                BillPoster poster = new BillPoster(AppHelper.getDb());
                prepareEntryBond(poster);
                poster.post(billGuid);
            }
            if (!AppHolder.processSavedBill(billGuid)) {
                throw new Exception(getLang(R.string.meg_error_saving));
            }
            int itemsCount = itemsAdapter.getItemsCount();
            // afterSave receives the screen's recordId and recordGuid, not the billGuid parameter.
            afterSave(recordId, recordGuid, 1, totals.net, itemsCount);
            showMes(R.string.meg_update_successfully);
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the screen's override for non-input bills when one is set; otherwise the pattern's
     * price column.
     */
    public final String getPriceField() {
        if (!priceField.equals("") && !settings.isInput) {
            return priceField;
        }
        return settings.priceField;
    }

    /**
     * reset=false hands the existing adapter the first indexDetails + 1 slots; reset=true, or no
     * adapter yet, builds a new adapter for getParentGuid with indexDetails at -1. Either way the
     * adapter is attached to the list again.
     */
    public final void refreshItems(boolean reset) throws SQLException {
        ListView listView = (ListView) findViewById(R.id.listDetails);
        BillItemsAdapter adapter;
        if (!reset && (adapter = itemsAdapter) != null) {
            adapter.locked = lockItems;
            adapter.setItems(items, indexDetails + 1, getParentGuid(), false, customerGuid, getCostGuid(), getStoreGuid());
        } else {
            indexDetails = -1;
            itemsAdapter = new BillItemsAdapter(this, listView, items, getParentGuid(), getPriceField(), settings, getTableName(), customerGuid, canChangePrice, getCostGuid(), getStoreGuid(), lockItems, isReturnInvoice());
        }
        itemsAdapter.storeGuid = getStoreGuid();
        itemsAdapter.salesMode = isSalesInvoice();
        BillItemsAdapter listAdapter = itemsAdapter;
        BillSettings2 billSettings = settings;
        // Store quantities are changed on save only for auto-posted patterns; see saveItems.
        listAdapter.updateStoreQty = billSettings.autoPost;
        // Output bills allow line price edits only when the setting and the user permission both
        // allow them.
        if (!billSettings.isInput) {
            listAdapter.priceEditable = SettingsActivity.isChangePriceTotalAcc && PosAppHelper.canView("allow_price_change");
        }
        listView.setAdapter(itemsAdapter);
        // When the loaded lines report a table discount or extra, its mode and value are copied
        // into the header field. The guard flag stays up during the write, so the watcher does not
        // apply it to the lines again.
        if (settings.useDiscTable) {
            SettingsFlags discTableDefault = itemsAdapter.getDiscTableFlags();
            if (discTableDefault.found) {
                isDiscTableChanging = true;
                isDiscTableRate = discTableDefault.isRate;
                editDiscTable.setPrice(discTableDefault.value);
                isDiscTableChanging = false;
            }
        }
        if (settings.useExtraTable) {
            SettingsFlags extraTableDefault = itemsAdapter.getExtraTableFlags();
            if (extraTableDefault.found) {
                isExtraTableChanging = true;
                isExtraTableRate = extraTableDefault.isRate;
                this.editExtraTable.setPrice(extraTableDefault.value);
                isExtraTableChanging = false;
            }
        }
    }

    @Override
    public void startSetting() {
        try {
            numberColumn = "Number";
            dateField = "Date";
            sortField = "Date";
            hasDetails = true;
            hasDate = true;
            if (!PosAppHelper.canChangePrice()) {
                canChangePrice = false;
            }
            hasItems = true;
            items = new StockLine[1000];
            editItemMaterial = (MaterialsEdit) findViewById(R.id.editMaterialsItems);
            editItemMaterial.labelView = (TextView) findViewById(R.id.textMaterialsItems);
            if (settings.showPrice) {
                editItemMaterial.priceField = getPriceField();
            }
            editItemMaterial.salesMode = isSalesInvoice();
            MaterialsEdit materialsEdit = editItemMaterial;
            materialsEdit.defaultUnitIndex = settings.defaultUnitIndex;
            materialsEdit.init(this);
            // A group list limits the material picker to viewable materials in those groups.
            if (!settings.groupGuids.equals("00000000-0000-0000-0000-000000000000")) {
                editItemMaterial.extraWhere = "(IsView=1) and (GroupGUID in (" + AppContext.quoteGuids(settings.groupGuids) + "))";
            }
            editItemQty = (ArbDBEditText) findViewById(R.id.editQtyItems);
            editItemPrice = (ArbDBEditText) findViewById(R.id.editPriceItems);
            editItemNotes = (ArbDBEditText) findViewById(R.id.editNotesItems);
            editItemCost = (CostEdit) findViewById(R.id.editCostItems);
            editItemStore = (StoresEdit) findViewById(R.id.editStoreItems);
            editItemCost.init(this);
            editItemStore.init(this);
            editItemDisc = (ArbDBEditText) findViewById(R.id.editDiscItems);
            editItemDiscRate = (ArbDBEditText) findViewById(R.id.editDiscCelsiusItems);
            editItemExtra = (ArbDBEditText) findViewById(R.id.editExtraItems);
            editItemExtraRate = (ArbDBEditText) findViewById(R.id.editExtraCelsiusItems);
            editItemBonusQty = (ArbDBEditText) findViewById(R.id.editBonusQtyItems);
            editItemVat = (ArbDBEditText) findViewById(R.id.editVATItems);
            editItemVatRate = (ArbDBEditText) findViewById(R.id.editVATCelsiusItems);
            TextView textTotal = (TextView) findViewById(R.id.textTotal);
            editTotal = (ArbDBEditTotal) findViewById(R.id.editTotal);
            editTotalFinal = (ArbDBEditTotal) findViewById(R.id.editTotalFinal);
            netEdit = (ArbDBEditTotal) findViewById(R.id.editNet);
            editDiscount = (ArbDBEditTotal) findViewById(R.id.editDiscount);
            editExtra = (ArbDBEditTotal) findViewById(R.id.editExtra);
            editTax = (ArbDBEditTotal) findViewById(R.id.editTax);
            editVat = (ArbDBEditTotal) findViewById(R.id.editVAT);
            editDiscTable = (ArbDBEditTotal) findViewById(R.id.editDiscTable);
            editExtraTable = (ArbDBEditTotal) findViewById(R.id.editExtraTable);
            editPaymentCash = (ArbDBEditTotal) findViewById(R.id.editFirstPaymentCash);
            editPaymentBank = (ArbDBEditTotal) findViewById(R.id.editFirstPaymentBank);
            editPaymentPoints = (ArbDBEditTotal) findViewById(R.id.editFirstPaymentPoints);
            View originalBillsView = buttonOriginalBills;
            if (originalBillsView != null) {
                originalBillsView.setOnClickListener(new OriginalBillsClickListener());
                buttonOriginalBills.setOnLongClickListener(new PatternLongPressListener());
            }
            buttonTax = (Button) findViewById(R.id.butTax);
            buttonDiscount = (Button) findViewById(R.id.butDiscount);
            buttonExtra = (Button) findViewById(R.id.butExtra);
            buttonDiscTable = (Button) findViewById(R.id.butDiscTable);
            buttonExtraTable = (Button) findViewById(R.id.butExtraTable);
            spinnerItemUnity = (Spinner) findViewById(R.id.spinnerUnityItems);
            // A cleared material empties price and quantity and loads the units for the cleared
            // GUID. A new material applies offers, loads the price (here only when units are
            // hidden, since a selected unit sets the price otherwise), sets the default quantity
            // and loads the units.
            editItemMaterial.setOnSetGuid(new SearchEditText.OnGuidSetListener() {
                @Override
                public final void onGuidSet(GuidItem guidItem, String searchText) {
                    BillEditActivity activity = BillEditActivity.this;
                    String guid = guidItem.guid;
                    try {
                        boolean isEmpty = guid.equals("00000000-0000-0000-0000-000000000000");
                        if (isEmpty) {
                            activity.editItemPrice.setText("");
                            activity.editItemQty.setText("");
                            activity.editItemQty.setTag(Integer.valueOf(0));
                            activity.loadUnits(guid);
                        } else if (!activity.lastMaterialGuid.equals(guid)) {
                            activity.lastMaterialGuid = guid;
                            double defaultQty = SettingsActivity.numberAddQty;
                            if (SettingsActivity.isOffersDiscountBill && activity.applyOffers) {
                                activity.applyDiscountOffers(guid);
                            }
                            if (!activity.settings.showUnity) {
                                activity.loadMaterialPrice(guid);
                            }
                            activity.editItemQty.setQty(defaultQty);
                            activity.editItemQty.setTag(Integer.valueOf(1));
                            activity.loadUnits(guid);
                            try {
                                // Select the unit whose barcode was typed, else the default unit
                                if (activity.unitsAdapter != null && !searchText.equals("")) {
                                    for (int i = 0; i < activity.unitsAdapter.count; i++) {
                                        if (activity.unitsAdapter.units[i].unit.equals(searchText)) {
                                            activity.spinnerItemUnity.setSelection(i);
                                            // A unit matching the typed search text wins, and the
                                            // return skips the default unit below.
                                            return;
                                        }
                                    }
                                }
                                int defaultUnitIndex = activity.settings.defaultUnitIndex;
                                // The default unit is selected only when it is set and within the
                                // material's unit count.
                                if (defaultUnitIndex != -1 && defaultUnitIndex < activity.unitsAdapter.count) {
                                    activity.spinnerItemUnity.setSelection(defaultUnitIndex);
                                }
                            } catch (Exception e) {
                                ArbGlobal.addError("Acc491", e);
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc861", e);
                    }
                }
            });
            editItemMaterial.setOnGetStoreGUID(new MaterialsEdit.GetStoreGUID() {
                @Override
                public final String getStoreGuid() {
                    return BillEditActivity.this.getStoreGuid();
                }
            });
            spinnerItemUnity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Takes the unit's price from units[position].offset and its factor from
                    // getUnitPrice. The price field changes only when both are non-zero, so a unit
                    // without a price keeps the current one.
                    BillEditActivity activity = BillEditActivity.this;
                    try {
                        UnitsAdapter adapter = activity.unitsAdapter;
                        if (adapter != null) {
                            activity.unityIndex = position;
                            double unitPrice;
                            try {
                                TariffSettings[] units = adapter.units;
                                if (position < units.length) {
                                    unitPrice = units[position].offset;
                                } else {
                                    unitPrice = 0.0;
                                }
                            } catch (Exception e) {
                                ArbGlobal.addError("Acc030", e);
                                unitPrice = 0.0;
                            }
                            double unitFactor = activity.unitsAdapter.getUnitPrice(position);
                            // The quantity field's tag carries the unit factor of the chosen unit.
                            activity.editItemQty.setTag(Double.valueOf(unitFactor));
                            if (unitFactor != 0.0 && unitPrice != 0.0) {
                                if (SettingsStore.isPartCurrency) {
                                    UnitsAdapter currentUnits = activity.unitsAdapter;
                                    unitPrice = AppHelper.convertCurrency(unitPrice, currentUnits.currencyGuid, currentUnits.currencyValue);
                                }
                                // Same conversion and rounding as loadMaterialPrice, after any
                                // per-material currency conversion.
                                double roundedPrice = AppHelper.roundPrice(unitPrice / activity.getExchangeRate(), activity.getCurrencyGuid());
                                activity.editItemPrice.setText(PosAppHelper.formatAmountWithSettings(roundedPrice, false));
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc147", e);
                    }
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) {}
            });
            ((ImageView) findViewById(R.id.imageBarcodeItems)).setOnClickListener(new BarcodeClickListener());
            super.startSetting();
            indexDetails = -1;
            editDiscount.addTextChangedListener(totalsWatcher);
            editExtra.addTextChangedListener(totalsWatcher);
            editTax.addTextChangedListener(totalsWatcher);
            editPaymentCash.addTextChangedListener(totalsWatcher);
            editPaymentBank.addTextChangedListener(totalsWatcher);
            editPaymentPoints.addTextChangedListener(totalsWatcher);
            editDiscTable.addTextChangedListener(discTableWatcher);
            editExtraTable.addTextChangedListener(extraTableWatcher);
            editVat.setReadOnly();
            // Default levels below 2 always hide the unit spinner, whatever the pattern says.
            if (SettingsStore.getDefaultLevel() < 2) {
                settings.showUnity = false;
            }
            if (!settings.showUnity) {
                findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);
                findViewById(R.id.spinnerUnityItems).setVisibility(View.GONE);
                findViewById(R.id.textUnityItems).setVisibility(View.GONE);
            }
            if (!settings.showPrice) {
                findViewById(R.id.layoutPriceAdapter).setVisibility(View.GONE);
                findViewById(R.id.layoutTotalAdapter).setVisibility(View.GONE);
                findViewById(R.id.textPriceItems).setVisibility(View.GONE);
                findViewById(R.id.editPriceItems).setVisibility(View.GONE);
            }
            if (!settings.showNotes) {
                findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);
                findViewById(R.id.editNotesItems).setVisibility(View.GONE);
                findViewById(R.id.textNotesItems).setVisibility(View.GONE);
            }
            if (!settings.showVat) {
                findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);
                findViewById(R.id.textVATItems).setVisibility(View.GONE);
                findViewById(R.id.editVATItems).setVisibility(View.GONE);
            }
            if (!settings.showVatRate) {
                findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);
                findViewById(R.id.textVATCelsiusItems).setVisibility(View.GONE);
                findViewById(R.id.editVATCelsiusItems).setVisibility(View.GONE);
            }
            BillSettings2 billSettings = settings;
            // Material tax with hideItemVat hides the typed VAT fields, since addItemRow takes the
            // rate from the material then.
            if (billSettings.useMaterialTax && billSettings.hideItemVat) {
                findViewById(R.id.textVATItems).setVisibility(View.GONE);
                findViewById(R.id.editVATItems).setVisibility(View.GONE);
                findViewById(R.id.textVATCelsiusItems).setVisibility(View.GONE);
                findViewById(R.id.editVATCelsiusItems).setVisibility(View.GONE);
            }
            if (!settings.showDisc) {
                findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);
                findViewById(R.id.textDiscItems).setVisibility(View.GONE);
                findViewById(R.id.editDiscItems).setVisibility(View.GONE);
            }
            if (!settings.showCost) {
                findViewById(R.id.layoutCostAdapter).setVisibility(View.GONE);
                findViewById(R.id.textCostItems).setVisibility(View.GONE);
                findViewById(R.id.editCostItems).setVisibility(View.GONE);
            }
            if (!settings.showStore) {
                findViewById(R.id.layoutStoreAdapter).setVisibility(View.GONE);
                findViewById(R.id.textStoreItems).setVisibility(View.GONE);
                findViewById(R.id.editStoreItems).setVisibility(View.GONE);
            }
            if (!settings.showDiscRate) {
                findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);
                findViewById(R.id.textDiscCelsiusItems).setVisibility(View.GONE);
                findViewById(R.id.editDiscCelsiusItems).setVisibility(View.GONE);
            }
            ArbGlobal.addMes("startSetting:050");
            if (!settings.showExtra) {
                findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);
                findViewById(R.id.textExtraItems).setVisibility(View.GONE);
                findViewById(R.id.editExtraItems).setVisibility(View.GONE);
            }
            if (!settings.showExtraRate) {
                findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);
                findViewById(R.id.textExtraCelsiusItems).setVisibility(View.GONE);
                findViewById(R.id.editExtraCelsiusItems).setVisibility(View.GONE);
            }
            if (!settings.showBonusQty) {
                findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);
                findViewById(R.id.textBonusQtyItems).setVisibility(View.GONE);
                findViewById(R.id.editBonusQtyItems).setVisibility(View.GONE);
            }
            // Shows views that the layout hides by default.
            if (settings.showNumberRegister) {
                findViewById(R.id.editNumberRegester).setVisibility(View.VISIBLE);
            }
            if (settings.showOriginalBills && buttonOriginalBills != null) {
                findViewById(R.id.butOriginalBills).setVisibility(View.VISIBLE);
            }
            if (!canChangePrice) {
                editItemPrice.setReadOnly();
            }
            // The editor starts as the current user, as on a cleared record.
            editorGuid = AppHelper.userGuid;
            editDiscount.setEnabled(PosAppHelper.canView("allow_discount"));
            editExtra.setEnabled(PosAppHelper.canView("allow_extra"));
            editTotal.setReadOnly();
            netEdit.setReadOnly();
            editTotalFinal.setReadOnly();
            editVat.setReadOnly();
            // Without the discount permission, both the header and table discount fields become
            // read-only and their mode buttons are disabled; the extra permission below works the
            // same way.
            if (!PosAppHelper.canView("allow_modife_disc")) {
                editDiscTable.setReadOnly();
                editDiscount.setReadOnly();
                buttonDiscTable.setEnabled(false);
                buttonDiscount.setEnabled(false);
            }
            if (!PosAppHelper.canView("allow_modife_extra")) {
                editExtraTable.setReadOnly();
                editExtra.setReadOnly();
                buttonExtraTable.setEnabled(false);
                buttonExtra.setEnabled(false);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1025", e);
        }
    }

    @Override
    public String buildQuery(String search) {
        String sql = "";
        super.buildQuery(search);
        try {
            // IsRecycleBin is prefixed with Bills so the condition names the bill's column in this
            // joined query.
            String where = extraCondition.replace("IsRecycleBin", "Bills.IsRecycleBin");
            String searchFilter;
            if (!search.equals("")) {
                // Quotes are doubled before the search text is put into the SQL literals.
                String safeSearch = search.replace("'", "''");
                String nameFilter = " ((Customers." + AppHelper.getNameField() + " LIKE '%" + safeSearch + "%') ";
                String registerFilter = nameFilter + " or (Bills.NumberRegester = '" + safeSearch + "') ";
                StringBuilder builder;
                // MSSQL compares the number through CONVERT to varchar; the other dialects compare
                // Bills.Number directly with the quoted text.
                if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                    builder = new StringBuilder();
                    builder.append(registerFilter);
                    builder.append(" or (CONVERT(varchar, Bills.Number) = '");
                    builder.append(safeSearch);
                    builder.append("') ");
                } else {
                    builder = new StringBuilder();
                    builder.append(registerFilter);
                    builder.append(" or (Bills.Number = '");
                    builder.append(safeSearch);
                    builder.append("') ");
                }
                String numberFilter = builder.toString();
                // A search text in GUID form also matches Bills.GUID, and the closing parenthesis
                // ends the group of alternatives.
                searchFilter = (ArbSQLGlobal.isValueGUID(search) ? numberFilter + " or (Bills.GUID = '" + safeSearch + "') " : numberFilter) + " ) ";
            } else {
                searchFilter = "";
            }
            sql = " select ";
            ArbSQLClass.TypeSQL typeSQL = AppHelper.getDb().typeSQL;
            ArbSQLClass.TypeSQL msSql = ArbSQLClass.TypeSQL.MSSQL;
            // The row cap is TOP for MSSQL and LIMIT at the end for the other dialects.
            if (typeSQL == msSql) {
                sql = " select  top " + Integer.toString(SettingsStore.showMaxSearch);
            }
            // Columns are aliased to the shared list row shape: the number doubles as Name, the
            // customer name is Notes and the bill notes are Notes2.
            sql = sql + " Bills.Number as Number, Bills.GUID as GUID, '' as Code,  ";
            sql = sql + " Bills.Number as Name, ";
            sql = sql + " Bills.Date as Date, ";
            sql = sql + " Bills.Color as Color, ";
            sql = sql + " coalesce(Customers." + AppHelper.getNameField() + ", '') as Notes, ";
            sql = sql + " Bills.Notes as Notes2 ";
            sql = sql + " from Bills ";
            sql = sql + " left join Customers on Customers.GUID = Bills.CustGUID ";
            if (!searchFilter.equals("")) {
                sql = sql + " where " + searchFilter;
                if (!where.equals("")) {
                    sql = sql + " and " + where;
                }
            } else if (!where.equals("")) {
                sql = sql + " where " + where;
            }
            sql = sql + " order by Bills.Date DESC, Bills.Number DESC ";
            if (AppHelper.getDb().typeSQL != msSql) {
                sql = sql + " LIMIT " + Integer.toString(SettingsStore.showMaxSearch);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc259", e);
            ArbGlobal.addMes(sql);
        }
        return sql;
    }

    /**
     * Finds a type 1 offer that is open today (full date or a date range covering today), listed
     * for this bill pattern, and tied to the material, its group or its item list. It takes the
     * first row's discount into the item entry fields.
     */
    public final void applyDiscountOffers(String materialGuid) throws SQLException {
        String materialGroupGuid = AppHelper.getReadDb().getValueGuid("Materials", "GroupGUID", QueryBuilder.concat("GUID = '", materialGuid, "'"));
        String dateNow = AppHelper.getDateNow();
        StringBuilder queryOffers = new StringBuilder();
        queryOffers.append(" select     DiscOffer as DiscOffer,      IsDiscRate as IsDiscRate   from OffersForm    where Type = 1    and (IsFullDate = 1 or (FromDate <= '");
        queryOffers.append(dateNow);
        queryOffers.append("' and ToDate >= '");
        queryOffers.append(dateNow);
        queryOffers.append("'))   and ('");
        QueryBuilder.append(queryOffers, patternGuid,
                "' in (select OffersFormSource.PatternGUID from OffersFormSource where OffersFormSource.ParentGUID = OffersForm.GUID) )      and (     OffersForm.MaterialGUID = '",
                materialGuid, "'     or OffersForm.GroupGUID = '");
        String query = QueryBuilder.finish(queryOffers, materialGroupGuid, "'     or '", materialGuid,
                "' in (select OffersFormItems.MaterialGUID from OffersFormItems where OffersFormItems.ParentGUID = OffersForm.GUID)    )  ");
        ArbDbCursor cursor = AppHelper.getReadDb().rawQuery(query);
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                double discOffer = cursor.getDouble("DiscOffer");
                boolean isDiscRate = cursor.getBool("IsDiscRate");
                ArbGlobal.addMes("discOffer: " + discOffer);
                ArbGlobal.addMes("isDiscRate: " + isDiscRate);
                // A zero discount, return bills and input bills leave the fields unchanged. Rate
                // offers fill the rate field, amount offers the amount field.
                if (discOffer != 0.0 && !isReturnInvoice() && !settings.isInput) {
                    if (isDiscRate) {
                        editItemDiscRate.setPrice(discOffer);
                    } else {
                        editItemDisc.setPrice(discOffer);
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public final String getExtraOrder() {
        return extraCondition;
    }

    /**
     * Recalculates the displayed totals and returns whether the adapter reports any lines.
     * Example: total 100, 10% discount gives 90, extra 5 gives 95, 15% tax gives 14.25 and a final
     * of 109.25; with a rate of -15 the tax is -(95 - 95/1.15) ≈ -12.39.
     */
    public final boolean updateTotals() {
        try {
            if (isTaxRate) {
                buttonTax.setText("%");
            } else {
                buttonTax.setText("$");
            }
            if (isDiscountRate) {
                buttonDiscount.setText("%");
            } else {
                buttonDiscount.setText("$");
            }
            if (isExtraRate) {
                buttonExtra.setText("%");
            } else {
                buttonExtra.setText("$");
            }
            if (this.isDiscTableRate) {
                buttonDiscTable.setText("%");
            } else {
                buttonDiscTable.setText("$");
            }
            if (isExtraTableRate) {
                buttonExtraTable.setText("%");
            } else {
                buttonExtraTable.setText("$");
            }
            // Cash, bank and points are subtracted for the net shown on screen.
            double payments = editPaymentCash.getDouble() + editPaymentBank.getDouble() + editPaymentPoints.getDouble();
            ItemMetrics metrics = itemsAdapter.computeTotals();
            double total = metrics.total;
            editVat.setPrice(metrics.vat);
            editTotal.setPrice(total);
            double afterDisc = total - (isDiscountRate ? editDiscount.getDouble() * total / 100.0 : editDiscount.getDouble());
            double afterExtra = afterDisc + (isExtraRate ? editExtra.getDouble() * afterDisc / 100.0 : editExtra.getDouble());
            double tax;
            if (isTaxRate) {
                double taxRate = editTax.getDouble();
                // A negative rate means the tax is already included in the amount
                if (taxRate < 0.0) {
                    tax = (afterExtra - afterExtra / (taxRate * -1.0 / 100.0 + 1.0)) * -1.0;
                } else {
                    tax = taxRate * afterExtra / 100.0;
                }
            } else {
                tax = editTax.getDouble();
            }
            // Only a positive tax is added to the final and net totals; a zero or negative tax
            // leaves both at the after-extra value.
            if (tax > 0.0) {
                editTotalFinal.setPrice(afterExtra + tax);
            } else {
                editTotalFinal.setPrice(afterExtra);
            }
            double net = afterExtra - payments;
            double netTotal = tax > 0.0 ? net + tax : net;
            netEdit.setPrice(netTotal);
            return metrics.hasItems;
        } catch (Exception e) {
            ArbGlobal.addError("Acc1070", e);
            return false;
        }
    }

    /**
     * Builds a new units adapter for the material and selects its preferred position when that is
     * not 0 and within range, since 0 is already the spinner's first item.
     */
    public final void loadUnits(String materialGuid) {
        try {
            UnitsAdapter adapter = unitsAdapter = new UnitsAdapter(this, materialGuid, getPriceField(), customerGuid);
            spinnerItemUnity.setAdapter(adapter);
            UnitsAdapter currentUnits = unitsAdapter;
            int defaultIndex = currentUnits.selectedPosition;
            if (defaultIndex != 0 && defaultIndex < currentUnits.count) {
                spinnerItemUnity.setSelection(defaultIndex);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc350", e);
        }
    }

    public void longClickIntegratedBilling() {}

    /**
     * Rewrites the bill's lines. The adapter first deletes the stored ones, then every line not
     * marked deleted and with a non-zero quantity is inserted again. Amounts are scaled by the
     * exchange rate and quantities by the unit factor.
     */
    public void saveItems(String billGuid, boolean changeGuids, boolean isInput) throws SQLException {
        BillItemsAdapter adapter = itemsAdapter;
        double exchangeRate = getExchangeRate();
        String billCostGuid = getCostGuid();
        String billStoreGuid = getStoreGuid();
        adapter.deleteItems(billGuid, isInput);
        String query = Strings.appendBoth(new StringBuilder().append(" insert into "), adapter.tableName,
                "  (Number, GUID, MaterialGUID, Price, Qty, VAT, VATInclusive, VATExclusive, VatCelsius, VatGUID, Notes, Printer, Unity, Disc, DiscCelsius, Extra, ExtraCelsius, BonusQty, CostGUID, StoreGUID, TotalFinal, ParentGUID)  values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for (int i = 0; i < adapter.itemCount; i++) {
            if (adapter.findDeleted(adapter.items[i].materialGuid) == -1) {
                StockLine line = adapter.items[i];
                double vatInclusive = 0.0;
                if (line.quantity != 0.0) {
                    // Positive amountIn is stored as exclusive VAT and negative as inclusive VAT
                    // with its sign removed. Example: -5 gives VATInclusive 5 and VATExclusive 0.
                    double vatExclusive = line.amountIn > 0.0 ? line.amountIn : 0.0;
                    if (line.amountIn < 0.0) {
                        vatInclusive = -1.0 * line.amountIn;
                    }
                    // changeGuids gives each saved line a new GUID before it is written.
                    if (changeGuids) {
                        line.materialGuid = ArbSQLGlobal.newGuid();
                    }
                    ArbDbStatement insertStat = AppHelper.getDb().compileStatement(query);
                    insertStat.bindInt(1, adapter.items[i].status);
                    insertStat.bindGuid(2, adapter.items[i].materialGuid);
                    insertStat.bindGuid(3, adapter.items[i].barcode);
                    insertStat.bindDouble(4, adapter.items[i].minQuantity * exchangeRate);
                    // Quantity is stored in base units. Example: 2 with a factor of 12 is saved as
                    // 24; the bonus quantity is converted the same way.
                    insertStat.bindDouble(5, adapter.items[i].quantity * adapter.items[i].conversionRate);
                    insertStat.bindDouble(6, adapter.items[i].amountIn * exchangeRate);
                    insertStat.bindDouble(7, vatInclusive * exchangeRate);
                    insertStat.bindDouble(8, vatExclusive * exchangeRate);
                    insertStat.bindDouble(9, adapter.items[i].amountOut);
                    insertStat.bindGuid(10, adapter.items[i].warehouseGuid);
                    insertStat.bindStr(11, adapter.items[i].lotNumber);
                    insertStat.bindInt(12, adapter.items[i].groupIndex);
                    insertStat.bindInt(13, adapter.items[i].level);
                    insertStat.bindDouble(14, adapter.items[i].maxQuantity * exchangeRate);
                    insertStat.bindDouble(15, adapter.items[i].openingQuantity);
                    insertStat.bindDouble(16, adapter.items[i].receivedQuantity * exchangeRate);
                    insertStat.bindDouble(17, adapter.items[i].issuedQuantity);
                    insertStat.bindDouble(18, adapter.items[i].orderedQuantity * adapter.items[i].conversionRate);
                    // A line without its own cost centre or store falls back to the bill's values
                    // from getCostGuid and getStoreGuid.
                    if (adapter.items[i].parentGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        insertStat.bindStr(19, billCostGuid);
                    } else {
                        insertStat.bindStr(19, adapter.items[i].parentGuid);
                    }
                    if (adapter.items[i].ownerGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        insertStat.bindStr(20, billStoreGuid);
                    } else {
                        insertStat.bindStr(20, adapter.items[i].ownerGuid);
                    }
                    insertStat.bindDouble(21, adapter.items[i].costPrice * exchangeRate);
                    insertStat.bindGuid(22, billGuid);
                    insertStat.executeInsert();
                    if (adapter.updateStoreQty) {
                        // Input bills add to the store quantity, others subtract from it
                        int invoiceFactor = !isInput ? -1 : 1;
                        String storeGuid = !adapter.items[i].ownerGuid.equals("00000000-0000-0000-0000-000000000000") ? adapter.items[i].ownerGuid : billStoreGuid;
                        StockLine current = adapter.items[i];
                        // Example: 2 units with factor 12 on an output bill subtract 24 from the
                        // line's store, or the bill's store when the line has none.
                        AppHelper.addStoreQty(current.barcode, storeGuid, current.quantity * current.conversionRate * (double) invoiceFactor);
                    }
                }
            }
        }
    }

    /**
     * Parses the code with BarcodeParser and falls back to the raw code when no barcode is found.
     * It looks the code up in all five barcode columns, sets the material, selects the unit at the
     * same index as the matching column when the spinner has that many, and returns true. It
     * returns false when nothing is found.
     */
    public final boolean scanBarcode(String code) {
        try {
            BarcodeResult result = BarcodeParser.parse(code);
            String barcode = (!result.barcode.equals("") ? result.barcode : code).trim();
            if (!barcode.equals("")) {
                String safeBarcode = barcode.replace("'", "''");
                String materialGuid = AppHelper.getReadDb()
                        .getValueGuid("Materials", "GUID",
                        " Barcode = '" + safeBarcode + "' or Barcode2 = '" + safeBarcode + "' or Barcode3 = '" + safeBarcode + "' or Barcode4 = '"
                        + safeBarcode + "' or Barcode5 = '" + safeBarcode + "' ");
                if (!materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    editItemMaterial.setGUID(materialGuid);
                    int barcodeIndex = getBarcodeIndex(materialGuid, barcode);
                    if (barcodeIndex != -1 && spinnerItemUnity.getCount() > barcodeIndex) {
                        spinnerItemUnity.setSelection(barcodeIndex);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc497", e);
        }
        return false;
    }

    /**
     * Empty hook called before BillPoster.post in both insertBill and updateBill.
     */
    public void prepareEntryBond(BillPoster billPoster) {}

    /**
     * updateTotals, under the name the items adapter and OffersMaterials call.
     */
    public final void recalculateTotals() {
        updateTotals();
    }

    /**
     * The print form screen of PrintMenu's "printing_forms" rows: openStylePrint.
     */
    public final void openPrintPreview(boolean isLatin) {
        openStylePrint(isLatin);
    }

    /**
     * Whether the item lines may be changed: the list (a disabled one opens no line to edit), the
     * add button and the material of the item row are enabled or disabled.
     */
    public final void setItemsEditable(boolean editable) {
        try {
            findViewById(R.id.listDetails).setEnabled(editable);
            findViewById(R.id.buttonAddItems).setEnabled(editable);
            findViewById(R.id.editMaterialsItems).setEnabled(editable);
        } catch (Exception e) {
            ArbGlobal.addError("Bil004", e);
        }
    }

    /**
     * The stored lines of the bill being loaded (its header row in cursor): a new items list for
     * getParentGuid, built on the UI thread, so it is in place before the header fields are
     * filled.
     */
    public final void loadBillItems(ArbDbCursor cursor) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    BillEditActivity.this.refreshItems(true);
                } catch (Exception e) {
                    ArbGlobal.addError("Bil001", e);
                }
            }
        });
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original throwable is rethrown as is;
        // callers write throw sneakyThrow(...) so the compiler sees the method end.
        throw (T) thrown;
    }

    /**
     * Long press on the integrated billing button; returning true consumes the press so no click
     * follows.
     */
    public final class BillLongPressListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            BillEditActivity.this.longClickIntegratedBilling();
            return true;
        }
    }

    public final class MenuLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            // Opens the print menu for this bill anchored on the pressed view.
            new PrintMenu(1).bindBill(BillEditActivity.this, view);
            return true;
        }
    }

    public final class AddItemsClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            BillEditActivity.this.clickAddItems(view);
        }
    }

    /**
     * Long press on the original bills button opens the referenced bill in Bills with its pattern.
     * It does nothing when there is no reference or the user cannot view that pattern, and always
     * consumes the press.
     */
    public final class PatternLongPressListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            try {
                if (BillEditActivity.this.referenceGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    return true;
                }
                // The pattern GUID is read from the referenced bill so Bills opens it under its
                // own pattern.
                String billPatternGuid = AppHelper.getDb().getValueGuid("Bills", "BillsPatternsGUID", "GUID = '" + BillEditActivity.this.referenceGuid + "'");
                if (!PosAppHelper.canView(billPatternGuid)) {
                    return true;
                }
                Intent intent = new Intent(BillEditActivity.this, Bills.class);
                intent.putExtra("GUID", BillEditActivity.this.referenceGuid);
                intent.putExtra("PatternsGUID", billPatternGuid);
                BillEditActivity.this.startActivity(intent);
            } catch (Exception e) {
                ArbGlobal.addError("Acc136", e);
            }
            return true;
        }
    }

    public final class OriginalBillsClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            BillEditActivity.this.clickOriginalBills(view);
        }
    }

    public final class EntryBondsClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            BillEditActivity.this.clickEntryBonds(view);
        }
    }

    public final class IntegratedBillingClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            BillEditActivity.this.clickIntegratedBilling(view);
        }
    }

    public final class PrintClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            BillEditActivity.this.clickPrint(view);
        }
    }

    public final class Source01ClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            BillEditActivity.this.clickSource01(view);
        }
    }

    public final class Source00ClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            BillEditActivity.this.clickSource00(view);
        }
    }

    public final class SaveClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            BillEditActivity.this.clickSave(view);
        }
    }

    public final class BarcodeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Starts a scan with request code 6; onActivityResult passes the result to
            // scanBarcode.
            AppHelper.startBarcodeScan(BillEditActivity.this, 6);
        }
    }
}
