/*
 * Feeds a ListView with the lines of one bill. setItems reads them from the bill's line table,
 * with their material, unit, cost, store and tax details, and can append caller-supplied lines
 * after them. getView binds each row, hides the columns the bill settings turn off, and colours
 * the row: red for lines in the removed-GUID list inherited from ItemsAdapter, the selection
 * colour for the selected line, and alternating colours otherwise. Taps toggle lines in that
 * removed list, select rows, or open the edit and price dialogs. Totals are recomputed by the host
 * activity through notifyChanged, while refreshTotals only redraws the list on the UI thread.
 */
package app.pos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.BillSettings2;
import app.core.StockLine;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

/**
 * The row array, item and row counts, removed-GUID list and colour fields live in ItemsAdapter;
 * this class fills them from the database and the caller, and reads them when drawing, validating
 * and counting.
 */
public final class BillItemsAdapter extends ItemsAdapter {

    /**
     * The same object as host in the superclass, typed as BillEditActivity so the currency GUID,
     * exchange rate, store GUID and totals can be reached from here.
     */
    public BillEditActivity activity;

    /**
     * Table read by setItems and cleared by deleteItems; it goes into the SQL text as is, and the
     * constructor keeps this default when given an empty name.
     */
    public String tableName = "BillItems";
    public boolean showQty = false;
    /**
     * Store quantities follow the lines: deleteItems logs the deleted lines for the store, and the
     * bill screen adds the saved lines to it.
     */
    public boolean updateStoreQty = false;

    // <editor-fold defaultstate="collapsed" desc="Adapter Overrides">
    /**
     * Constructor
     */
    public BillItemsAdapter(
        BillEditActivity host, ListView listView, StockLine[] billItems, String parentGUID, String priceGUID, BillSettings2 billSettings, String tableName, String unityGUID
        , boolean editPrice, String costGUID, String storeGUID, boolean offline, boolean billCancelledRejected) throws SQLException {

        if (!tableName.equals(""))
            this.tableName = tableName;

        // When offline, setItems reads nothing from the database, so the list holds only the items
        // passed to it.
        this.locked = offline;
        this.defaultUnitGuid = unityGUID;

        // Settings
        this.unityEnabled = billSettings.showUnity;
        this.priceVisible = billSettings.showPrice;
        this.notesVisible = billSettings.showNotes;

        this.vatVisible = billSettings.showVat;
        this.vatCelsiusVisible = billSettings.showVatRate;
        this.showQty = billSettings.showQty;

        this.bonusVisible = billSettings.showBonusQty;

        this.discVisible = billSettings.showDisc;
        this.discCelsiusVisible = billSettings.showDiscRate;
        this.extraVisible = billSettings.showExtra;
        this.costVisible = billSettings.showCost;
        this.storeVisible = billSettings.showStore;
        this.extraCelsiusVisible = billSettings.showExtraRate;

        // With useMaterialTax on, setItems also loads each line's tax rate and type and may derive
        // a missing VAT rate from them.
        this.vatCelsiusMode = billSettings.useMaterialTax;

        // A cancelled or rejected bill skips the stock check, so getView draws every row's text
        // black.
        this.skipStockCheck = billCancelledRejected;
        this.priceColumn = priceGUID;

        // An editable total turns off the stock-check text colour in getView in the same way.
        this.totalEditable = billSettings.totalEditable;
        this.priceEditable = editPrice;

        this.listView = listView;
        // activity has to be set before the setItems call below, which reads the store GUID and,
        // through getUnitFactor, the exchange rate. That call passes 0 items, so billItems is not
        // appended there and only database lines load.
        this.activity = host;

        super.host = host;

        // Colors
        lastCostIndex = AppHelper.getRowColor();
        // lastCostIndex and storeIndex are the two alternating row colours: getView uses
        // storeIndex for even positions and lastCostIndex for odd ones. The settings' colours
        // replace both as soon as either is not -1; otherwise only lastCostIndex is set here, from
        // the app default.
        if (billSettings.rowColor != -1 || billSettings.alternateRowColor != -1) {
            lastCostIndex = billSettings.rowColor;
            storeIndex = billSettings.alternateRowColor;
        }

        this.selectedRowColor = AppHelper.getSelectedRowColor();
        // Text colour for appended lines that fail the stock check in getView.
        this.textColor = host.getResources().getColor(R.color.arb_db_mat_negative);

        // Nothing selected yet
        selectedIndex = -1;
        // lastItemIndex is the last used slot in guids; -1 means nothing is removed yet, so
        // the first removal goes to slot 0.
        lastItemIndex = -1;

        // Load items
        setItems(billItems, 0, parentGUID, true, unityGUID, costGUID, storeGUID);

        // Add handlers
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                // A first tap on a row only selects and redraws it; a tap on the row already
                // selected opens the edit dialog. A price-cell tap also sets selectedIndex, so a
                // later tap on that row goes straight to the edit dialog.
                try {
                    // First click, mark selection
                    if (selectedIndex != position) {
                        selectedIndex = position;
                        refreshTotals();

                    } else // Second click, edit field
                        showEditDialog();

                } catch (Exception e) {
                    ArbGlobal.addError("Acc041", e);
                }
            }
        });

    }

    /**
     * Returns the position as the item
     */
    @Override
    public final Object getItem(int position) {
        // Callers get the position as a boxed Integer, not the StockLine; rows are read from items
        // by index.
        return position;
    }

    /**
     * Returns the position as the item id
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Creates view for each record
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding is logged as Acc036, and the view is returned as far as it
        // was built.
        try {
            // Inflates new item view if converted view is null
            LayoutInflater inflater = activity.getLayoutInflater();

            ViewHolder holder;

            // Views are built and configured only when none is recycled. A recycled view keeps its
            // holder in the tag and the column visibility it got when built, so the visibility
            // flags are read only for newly built rows.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.box_details_bill, null);

                // This happens only once per row

                holder.numberText = convertView.findViewById(R.id.textNumberAdapter);
                AppHelper.applyTextStyle(holder.numberText);

                holder.materialText = convertView.findViewById(R.id.textMaterialAdapter);
                AppHelper.applyTextStyle(holder.materialText);

                holder.qtyText = convertView.findViewById(R.id.textQtyAdapter);
                AppHelper.applyTextStyle(holder.qtyText);

                holder.priceText = convertView.findViewById(R.id.textPriceAdapter);
                AppHelper.applyTextStyle(holder.priceText);

                holder.totalText = convertView.findViewById(R.id.textTotalAdapter);
                AppHelper.applyTextStyle(holder.totalText);

                holder.unitText = convertView.findViewById(R.id.textUnityAdapter);
                AppHelper.applyTextStyle(holder.unitText);

                holder.notesText = convertView.findViewById(R.id.textNotesAdapter);
                AppHelper.applyTextStyle(holder.notesText);

                holder.vatText = convertView.findViewById(R.id.textVATAdapter);
                AppHelper.applyTextStyle(holder.vatText);

                holder.vatCelsiusText = convertView.findViewById(R.id.textVATCelsiusAdapter);
                AppHelper.applyTextStyle(holder.vatCelsiusText);

                holder.discText = convertView.findViewById(R.id.textDiscAdapter);
                AppHelper.applyTextStyle(holder.discText);

                holder.costText = convertView.findViewById(R.id.textCostAdapter);
                AppHelper.applyTextStyle(holder.costText);

                holder.storeText = convertView.findViewById(R.id.textStoreAdapter);
                AppHelper.applyTextStyle(holder.storeText);

                holder.priceLayout = convertView.findViewById(R.id.layoutPriceAdapter);

                holder.discCelsiusText = convertView.findViewById(R.id.textDiscCelsiusAdapter);
                AppHelper.applyTextStyle(holder.discCelsiusText);

                holder.extraText = convertView.findViewById(R.id.textExtraAdapter);
                AppHelper.applyTextStyle(holder.extraText);

                holder.extraCelsiusText = convertView.findViewById(R.id.textExtraCelsiusAdapter);
                AppHelper.applyTextStyle(holder.extraCelsiusText);

                holder.bonusQtyText = convertView.findViewById(R.id.textBonusQtyAdapter);
                AppHelper.applyTextStyle(holder.bonusQtyText);

                holder.removeImage = convertView.findViewById(R.id.imageRemoveAdapter);

                // Settings
                if (!unityEnabled)
                    convertView.findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);

                // Hiding the price also hides the total, since the total is worked out from the
                // price.
                if (!priceVisible) {
                    convertView.findViewById(R.id.layoutPriceAdapter).setVisibility(View.GONE);
                    convertView.findViewById(R.id.layoutTotalAdapter).setVisibility(View.GONE);
                }

                if (!notesVisible)
                    convertView.findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);

                if (!vatVisible)
                    convertView.findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);

                if (!vatCelsiusVisible)
                    convertView.findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);

                if (!discVisible)
                    convertView.findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);

                if (!costVisible)
                    convertView.findViewById(R.id.layoutCostAdapter).setVisibility(View.GONE);

                if (!storeVisible)
                    convertView.findViewById(R.id.layoutStoreAdapter).setVisibility(View.GONE);

                if (!discCelsiusVisible)
                    convertView.findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);

                if (!extraVisible)
                    convertView.findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);

                if (!extraCelsiusVisible)
                    convertView.findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);

                if (!bonusVisible)
                    convertView.findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);

                holder.removeLayout = convertView.findViewById(R.id.linearRemoveAdapter);
                // The remove icon is shown whatever the settings.
                holder.removeImage.setVisibility(View.VISIBLE);

                // The holder is kept in the tag so a recycled view skips the lookups above.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Sets row values
            if (items[position] != null) {
                // Columns show the StockLine fields as setItems filled them: unitName is the
                // material name, minQuantity the price, amountIn and amountOut the VAT amount and
                // rate, maxQuantity and openingQuantity the discount and its rate,
                // receivedQuantity and issuedQuantity the extra and its rate, orderedQuantity the
                // bonus, warehouseName the unit, lotNumber the notes, remark and note the cost and
                // store names.
                holder.numberText.setText(Integer.toString(items[position].status));

                holder.materialText.setText(items[position].unitName);

                // setItems flags every appended line isDeleted, so appended and locked lines take
                // the plain formats (formatNumberSimple with true), while lines loaded from the
                // database take the settings-based amount formats.
                if (items[position].isDeleted || items[position].isLocked) {
                    holder.qtyText.setText(PosAppHelper.formatDecimalTrimmed(items[position].quantity));

                    holder.priceText.setText(PosAppHelper.formatNumberSimple(items[position].minQuantity, true));
                    // The total is computed here, not stored: a price of 2.5 and a quantity of 4
                    // show 10. For database lines the price has already been divided by the
                    // exchange rate.
                    holder.totalText.setText(PosAppHelper.formatNumberSimple(items[position].minQuantity * items[position].quantity, true));

                    holder.vatText.setText(PosAppHelper.formatNumberSimple(items[position].amountIn, true));
                    holder.vatCelsiusText.setText(PosAppHelper.formatNumberSimple(items[position].amountOut, true));

                    holder.discText.setText(PosAppHelper.formatNumberSimple(items[position].maxQuantity, true));
                    holder.discCelsiusText.setText(PosAppHelper.formatNumberSimple(items[position].openingQuantity, true));
                    holder.extraText.setText(PosAppHelper.formatNumberSimple(items[position].receivedQuantity, true));
                    holder.extraCelsiusText.setText(PosAppHelper.formatNumberSimple(items[position].issuedQuantity, true));

                    holder.bonusQtyText.setText(PosAppHelper.formatNumberSimple(items[position].orderedQuantity, true));
                } else {
                    holder.qtyText.setText(PosAppHelper.formatPriceWithFlag(items[position].quantity, false));

                    holder.priceText.setText(PosAppHelper.formatAmountWithSettings(items[position].minQuantity, false));
                    holder.totalText.setText(PosAppHelper.formatAmountWithSettings(items[position].minQuantity * items[position].quantity, false));

                    holder.vatText.setText(PosAppHelper.formatAmountWithSettings(items[position].amountIn, false));
                    holder.vatCelsiusText.setText(PosAppHelper.formatAmountWithSettings(items[position].amountOut, false));

                    holder.discText.setText(PosAppHelper.formatAmountWithSettings(items[position].maxQuantity, false));
                    holder.discCelsiusText.setText(PosAppHelper.formatAmountWithSettings(items[position].openingQuantity, false));
                    holder.extraText.setText(PosAppHelper.formatAmountWithSettings(items[position].receivedQuantity, false));
                    holder.extraCelsiusText.setText(PosAppHelper.formatAmountWithSettings(items[position].issuedQuantity, false));

                    holder.bonusQtyText.setText(PosAppHelper.formatAmountWithSettings(items[position].orderedQuantity, false));
                }

                holder.costText.setText(items[position].remark);
                holder.storeText.setText(items[position].note);

                holder.unitText.setText(items[position].warehouseName);
                holder.notesText.setText(items[position].lotNumber);

                // Each bind tags the remove cell, remove icon and price cell with the current
                // position and attaches new listeners, so a recycled view acts on the row it now
                // shows.
                holder.removeLayout.setTag(Integer.valueOf(position));
                holder.removeLayout.setOnClickListener(new RemoveClickListener());

                holder.removeImage.setTag(Integer.valueOf(position));
                holder.removeImage.setOnClickListener(new RemoveClickListener());

                holder.priceLayout.setTag(Integer.valueOf(position));
                holder.priceLayout.setOnClickListener(new SelectClickListener());

                // Set color for text
                if (totalEditable || skipStockCheck) {
                    holder.setRowTextColor(android.graphics.Color.BLACK);
                } else {
                    // Only appended lines (isDeleted) whose quantity check fails get the warning
                    // colour; loaded lines stay black.
                    if (items[position].isDeleted && !items[position].isQuantityAvailable())
                        holder.setRowTextColor(textColor);
                    else
                        holder.setRowTextColor(android.graphics.Color.BLACK);
                }
            } else {
                // A missing StockLine clears every cell so a recycled view shows no stale values;
                // the remove listeners are still attached.
                holder.numberText.setText("");
                holder.materialText.setText("");
                holder.qtyText.setText("");
                holder.priceText.setText("");
                holder.totalText.setText("");
                holder.unitText.setText("");
                holder.notesText.setText("");
                holder.vatText.setText("");
                holder.vatCelsiusText.setText("");
                holder.discText.setText("");
                holder.discCelsiusText.setText("");
                holder.extraText.setText("");
                holder.extraCelsiusText.setText("");
                holder.bonusQtyText.setText("");
                holder.costText.setText("");
                holder.storeText.setText("");

                holder.removeLayout.setTag(Integer.valueOf(position));
                holder.removeLayout.setOnClickListener(new RemoveClickListener());

                holder.removeImage.setTag(Integer.valueOf(position));
                holder.removeImage.setOnClickListener(new RemoveClickListener());
            }

            // Set color
            if (indexOfGuid(items[position].materialGuid) != -1) {
                // Lines whose GUID is in the removed list are red whatever the selection.
                // Otherwise the selected row gets the selection colour and the rest alternate:
                // unselected position 4 takes storeIndex, position 5 lastCostIndex.
                holder.setRowBackground(android.graphics.Color.RED);
            } else {
                // Return normal row color
                holder.setRowBackground(selectedIndex == position ? selectedRowColor : position % 2 == 0 ? storeIndex : lastCostIndex);
            }

        } catch (Exception e) {
            ArbGlobal.addError("Acc036", e);
        }

        return convertView;
    }

    @Override
    public final String getTitle() {
        // Answers getTitle with the host's currency GUID rather than a display text.
        return activity.getCurrencyGuid();
    }

    @Override
    public final double getUnitFactor() {
        // setItems divides the stored price, VAT, discount and extra amounts by this rate, and
        // calls it once per amount per row: a stored price of 30 at a rate of 1.5 loads as 20.
        return activity.getExchangeRate();
    }

    /**
     * Caches the cell views of one row so getView looks them up only when the view is built.
     */
    public final class ViewHolder {
        public TextView numberText;
        public TextView materialText;
        public TextView qtyText;
        public TextView priceText;
        public TextView totalText;
        public TextView unitText;
        public TextView notesText;

        public TextView vatText;
        public TextView vatCelsiusText;

        public TextView discText;
        public TextView costText;
        public TextView storeText;

        public LinearLayout priceLayout;

        public TextView discCelsiusText;
        public TextView extraText;
        public TextView extraCelsiusText;
        public TextView bonusQtyText;

        // Other stuff
        public LinearLayout removeLayout;
        public ImageView removeImage;

        /**
         * Paints the remove cell and every text cell; the price layout and the remove icon keep
         * their own background.
         */
        public final void setRowBackground(int color) {
            removeLayout.setBackgroundColor(color);
            numberText.setBackgroundColor(color);
            materialText.setBackgroundColor(color);
            qtyText.setBackgroundColor(color);

            priceText.setBackgroundColor(color);
            unitText.setBackgroundColor(color);
            totalText.setBackgroundColor(color);
            notesText.setBackgroundColor(color);

            vatText.setBackgroundColor(color);
            vatCelsiusText.setBackgroundColor(color);

            discText.setBackgroundColor(color);
            discCelsiusText.setBackgroundColor(color);
            extraText.setBackgroundColor(color);
            extraCelsiusText.setBackgroundColor(color);

            bonusQtyText.setBackgroundColor(color);
            costText.setBackgroundColor(color);
            storeText.setBackgroundColor(color);
        }

        /**
         * Colours the text of every text cell in the row; the remove icon is not affected.
         */
        public final void setRowTextColor(int color) {
            numberText.setTextColor(color);
            materialText.setTextColor(color);
            qtyText.setTextColor(color);

            priceText.setTextColor(color);
            unitText.setTextColor(color);
            totalText.setTextColor(color);
            notesText.setTextColor(color);

            vatText.setTextColor(color);
            vatCelsiusText.setTextColor(color);
            discText.setTextColor(color);
            discCelsiusText.setTextColor(color);

            extraText.setTextColor(color);
            extraCelsiusText.setTextColor(color);

            bonusQtyText.setTextColor(color);
            costText.setTextColor(color);
            storeText.setTextColor(color);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    /**
     * Number of rows
     */
    @Override
    public final int getCount() {
        // Counts removed rows too; getItemsCount gives the number of rows that will be kept.
        return itemCount;
    }

    /**
     * Refreshes the list view
     */
    @Override
    public final void refreshTotals() {
        // Only redraws the rows, and can be called from any thread because notifyDataSetChanged is
        // posted to the UI thread; totals are recomputed by notifyChanged, not here.
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        notifyDataSetChanged();

                    } catch (Exception e) {
                        ArbGlobal.addError("Acc345", e);
                    }
                }
            });

        } catch (Exception e) {
            ArbGlobal.addError("Acc218", e);
        }
    }

    /**
     * Forces complete recalculation
     */
    @Override
    public final void notifyChanged() {
        // Recalculation is handed to the host activity; this adapter computes no totals itself.
        activity.updateTotals();
    }

    /**
     * Recalculates after a row was edited
     */
    @Override
    public final void onRowUpdated() {

        notifyChanged();
    }

    /**
     * Checks the kept lines in order and stops at the first problem, showing a message with the
     * material name; removed lines are skipped, and an empty list passes.
     */
    public final boolean validateRows() {
        for (int index = 0; index < itemCount; index++) {

            if (indexOfGuid(items[index].materialGuid) != -1)
                continue;

            // A zero factor was already replaced by 1 when loading, so a loaded line fails here
            // only with a negative factor; appended lines are checked as given.
            if (items[index].conversionRate <= 0) {
                AppHelper.showMessage(AppHelper.getResString(R.string.mes_there_error_unit) + " " + items[index].unitName);
                return false;
            }
            // Negative price, discount or extra amounts are refused; zero is allowed.
            if (items[index].minQuantity < 0 || items[index].maxQuantity < 0 || items[index].receivedQuantity < 0) {
                AppHelper.showMessage(AppHelper.getResString(R.string.mes_there_error_material) + " " + items[index].unitName);
                return false;
            }
            // Cost price is checked only on lines with a positive quantity.
            if (items[index].quantity > 0) {
                if (items[index].costPrice < 0) {
                    AppHelper.showMessage(AppHelper.getResString(R.string.mes_there_error_material) + " " + items[index].unitName);
                    return false;
                }
            }
            // Notes may hold up to 100 characters; 101 fails.
            if (items[index].lotNumber.length() > 100) {
                AppHelper.showMessageRes(R.string.meg_note_larger_than_100_characters);
                return false;
            }

        }
        return true;
    }

    @Override
    public final int getItemsCount() {
        // Counts lines that will be kept: 5 lines, one removed and one at quantity 0, give 3.
        // Negative quantities still count. On an exception the count reached so far is returned
        // after logging as Acc680.
        int rows = 0;
        try {
            for (int row = 0; row < itemCount; row++) {
                //Do not count deleted items and rows with quantity = 0
                if (indexOfGuid(items[row].materialGuid) != -1)
                    continue;

                if (items[row].quantity == 0)
                    continue;

                rows += 1;
            }

        } catch (Exception e) {
            ArbGlobal.addError("Acc680", e);
        }

        return rows;
    }

    /**
     * Deletes every line of the given bill from tableName, and SQL errors reach the caller. If
     * logDelete throws, the delete is not run.
     */
    public final void deleteItems(String billDBGUID, boolean isDeleted) throws SQLException {
        // The deletion is logged before the rows are removed, and only when updateStoreQty is on.
        if (updateStoreQty)
            AppHelper.logDelete(tableName, billDBGUID, activity.getStoreGuid(), isDeleted, false);

        String sql = "delete from " + tableName + " where ParentGUID = '" + escapeLiteral(billDBGUID) + "'";
        AppHelper.getDb().execSQL(sql);
    }

    /**
     * Doubles single quotes so the value stays one SQL string literal: a'b becomes a''b. A null
     * value becomes the text null through String.valueOf.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Loads the database rows (or keeps the loaded ones) and appends the given items
     */
    public final void setItems(StockLine[] billItems, int totalItems, String parentGUID, boolean updateList, String defaultUnitGuid, String defaultCostGuid, String defaultStoreGuid) throws SQLException {
        // defaultUnitGuid is replaced on every call, while the cost and store defaults are only
        // used below to blank matching values.
        this.defaultUnitGuid = defaultUnitGuid;

        // currentIndex is the last filled slot, so database lines fill from slot 0 and appended
        // items follow them.
        int currentIndex = -1;

        // An unsaved bill (all-zero parent GUID) or a locked list reads nothing. The list then
        // holds only the given items, and rowCount keeps its previous value.
        if (parentGUID.equals("00000000-0000-0000-0000-000000000000") || locked) {
            itemCount = totalItems;
            this.items = new StockLine[totalItems];
        } else if (updateList) {

            // Gives one row per bill line in Number order. Warehouse sums the material's quantity
            // in StoresInventory and StoresPos for the host's store, 0 where neither has a row.
            // Unity 1 to 4 picks the second to fifth unit and its factor, and any other value
            // picks the base unit with factor 1. A missing cost, store or tax join yields the zero
            // GUID and an empty name.
            String sqlText = " select it.Number as Number "
                + " , Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Warehouse "
                + " , it.Printer, it.GUID as GUID, it.MaterialGUID as MaterialGUID, Materials."
                + AppHelper.getNameField() + " as MaterialName, it.Price as Price, it.Qty as Qty, it.VAT, it.VATCelsius, it.Notes as Notes "

                + " ,it.Unity as UnityID " + " ,case it.Unity " + "   When 1 then Materials.Unit2 " + "   When 2 then Materials.Unit3 "
                + "   When 3 then Materials.Unit4 " + "   When 4 then Materials.Unit5 " + "   else Materials.Unity " + " end as UnityName " + " ,case it.Unity "
                + "   When 1 then Materials.Unit2Fact " + "   When 2 then Materials.Unit3Fact " + "   When 3 then Materials.Unit4Fact " + "   When 4 then Materials.Unit5Fact "
                + "   else 1 " + " end as Fact " +

                // Cost
                " , Coalesce(Cost.GUID, '00000000-0000-0000-0000-000000000000') as CostGUID " + " , Coalesce(Cost."
                + AppHelper.getNameField() + ", '') as CostName " +

                // Stores
                " , Coalesce(Stores.GUID, '00000000-0000-0000-0000-000000000000') as StoreGUID " + " , Coalesce(Stores."
                + AppHelper.getNameField() + ", '') as StoreName " +

                // Tax
                " , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID " + " , Coalesce(Taxes."
                + AppHelper.getNameField() + ", '') as TaxName " + " , Coalesce(Taxes.Price, 0) as TaxPrice " +
                " , Coalesce(Taxes.Type, 0) as TaxType " +

                // Details
                " , it.Disc, it.DiscCelsius, it.Extra, it.ExtraCelsius, it.BonusQty " +

                " , it.VatGUID, Materials.Type as MatType " +

                // From & joins
                " from " + tableName + " as it " +

                " inner join Materials on Materials.GUID = it.MaterialGUID "
                + " left join Taxes on Taxes.GUID = TaxGUID "
                + " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '"
                + escapeLiteral(activity.getStoreGuid()) + "') "
                + " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + escapeLiteral(activity.getStoreGuid()) + "') " +

                // Cost Centers & Stores
                " left join Cost on Cost.GUID = it.CostGUID "
                + " left join Stores on Stores.GUID = it.StoreGUID " +

                // Filter
                "  where it.ParentGUID = '" + escapeLiteral(parentGUID) + "' " +

                " order by it.Number ";

            ArbDbCursor cursor = null;
            // The cursor is closed in finally even when reading a row throws; the exception still
            // reaches the caller, with items partly filled.
            try {
                cursor = AppHelper.getDb().rawQuery(sqlText);

                // itemCount reserves room for totalItems appended after the database rows. rowCount
                // is remembered so a later call with updateList false knows how many leading rows
                // came from the database.
                rowCount = cursor.getCountRow();
                itemCount = rowCount + totalItems;
                items = new StockLine[itemCount];

                // Load first record
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    currentIndex++;

                    items[currentIndex] = new StockLine();
                    // status is the 1-based row number shown in the first column. materialGuid
                    // below takes the bill line's own GUID, not the material's. The removed list,
                    // validateRows and getItemsCount all key on it, while the material GUID goes into
                    // barcode.
                    items[currentIndex].status = currentIndex + 1;
                    // Details
                    items[currentIndex].materialGuid = cursor.getGuid("GUID");

                    // Material
                    items[currentIndex].barcode = cursor.getGuid("MaterialGUID");

                    items[currentIndex].unitName = cursor.getStr("MaterialName");

                    // Unit
                    double fac = cursor.getDouble("Fact");
                    // A zero factor counts as 1, so the divisions below never divide by zero.
                    if (fac == 0)
                        fac = 1;

                    // Quantities are stored in the base unit and shown in the line's unit: a Qty
                    // of 24 with a factor of 12 loads as 2. BonusQty below is divided the same
                    // way.
                    items[currentIndex].quantity = cursor.getDouble("Qty") / fac;
                    // The factor is kept so validateRows can refuse one that is not above zero.
                    items[currentIndex].conversionRate = fac;

                    // Price
                    items[currentIndex].minQuantity = cursor.getDouble("Price")
                        / getUnitFactor();

                    // Group & Note
                    items[currentIndex].lotNumber = cursor.getStr("Notes");
                    items[currentIndex].groupIndex = cursor.getInt("Printer");

                    // Unity
                    items[currentIndex].level = cursor.getInt("UnityID");
                    // level keeps the raw Unity number and warehouseName the unit name the query
                    // resolved from it.
                    items[currentIndex].warehouseName = cursor.getStr("UnityName");
                    items[currentIndex].stockMode = cursor.getInt("MatType");

                    // Amounts (VAT, discount, extra) are divided by the exchange rate like the
                    // price, while the rate columns VATCelsius, DiscCelsius and ExtraCelsius are
                    // kept as stored.
                    items[currentIndex].amountIn = cursor.getDouble("VAT") / getUnitFactor();
                    items[currentIndex].amountOut = cursor.getDouble("VATCelsius");

                    // minimumLimit carries the Warehouse sum, the material's stock in the host's
                    // store.
                    items[currentIndex].minimumLimit = cursor.getDouble("Warehouse");

                    items[currentIndex].maxQuantity = cursor.getDouble("Disc")
                        / getUnitFactor();
                    items[currentIndex].openingQuantity = cursor.getDouble("DiscCelsius");
                    items[currentIndex].receivedQuantity = cursor.getDouble("Extra")
                        / getUnitFactor();
                    items[currentIndex].issuedQuantity = cursor.getDouble("ExtraCelsius");

                    items[currentIndex].orderedQuantity = cursor.getDouble("BonusQty") / fac;

                    // Cost & Store
                    items[currentIndex].parentGuid = cursor.getGuid("CostGUID");
                    items[currentIndex].remark = cursor.getStr("CostName");

                    items[currentIndex].ownerGuid = cursor.getGuid("StoreGUID");
                    items[currentIndex].note = cursor.getStr("StoreName");

                    // Clear values equal to the defaults
                    if (items[currentIndex].parentGuid.toUpperCase().equals(defaultCostGuid.toUpperCase())) {
                        // A cost equal to the bill's default, compared case-insensitively, is
                        // blanked so the column shows only lines that differ from it; the store
                        // below is handled the same way.
                        items[currentIndex].parentGuid = "00000000-0000-0000-0000-000000000000";
                        items[currentIndex].remark = "";
                    }

                    if (items[currentIndex].ownerGuid.toUpperCase().equals(defaultStoreGuid.toUpperCase())) {
                        items[currentIndex].ownerGuid = "00000000-0000-0000-0000-000000000000";
                        items[currentIndex].note = "";
                    }

                    // Tax to Celsius
                    if (vatCelsiusMode) {
                        // The tax rate and type are kept on every line in this mode, whether or
                        // not the VAT rate is derived below.
                        items[currentIndex].unitCost = cursor.getDouble("TaxPrice");
                        items[currentIndex].sign = cursor.getInt("TaxType");

                        double taxValue = cursor.getDouble("TaxPrice");
                        int taxType = cursor.getInt("TaxType");

                        // Copy GUID
                        items[currentIndex].warehouseGuid = cursor.getGuid("VatGUID");
                        // The tax name is read but not kept
                        cursor.getStr("TaxName");

                        // The line's own VAT GUID is used first; the joined tax GUID fills it only
                        // when that is the zero GUID.
                        if (items[currentIndex].warehouseGuid.equals("00000000-0000-0000-0000-000000000000"))
                            items[currentIndex].warehouseGuid = cursor.getGuid("TaxGUID");

                        // Derive value if vatCelsius is zero
                        // VAT = (qty * price - disc + extra) * rate
                        if (items[currentIndex].amountOut == 0 && taxValue != 0 && items[currentIndex].amountIn != 0) {
                            // Runs only when the stored VAT rate is 0 while both the tax rate and
                            // the VAT amount are non-zero.
                            items[currentIndex].amountOut = taxValue;

                            // A tax type of 0 turns the rate negative before the check below.
                            if (taxType == 0)
                                items[currentIndex].amountOut *= -1;

                            // Validate total
                            double baseTotal = AppHelper.percentOf(
                                (items[currentIndex].minQuantity * items[currentIndex].quantity)
                                    + items[currentIndex].receivedQuantity - items[currentIndex].maxQuantity,
                                        items[currentIndex].amountOut);

                            // The derived rate is kept only if applying it through
                            // AppHelper.percentOf to the net amount, price times quantity plus
                            // extra minus discount (10 × 3 + 2 − 1 = 31), gives back the stored
                            // VAT amount, compared after scaling both by 100; otherwise the rate
                            // is set back to 0.
                            if (!AppHelper.isZero((baseTotal * 100) - (items[currentIndex].amountIn * 100)))
                                items[currentIndex].amountOut = 0;
                        }
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }

        } else {
            // Keep the rows already loaded from the database
            StockLine[] loadedItems = new StockLine[rowCount];
            // Only the first rowCount rows, the ones from the last database read, are copied, so
            // items appended by an earlier call are dropped and replaced by the new billItems.
            // Only the fields listed here carry over; isDeleted, isLocked and costPrice, which
            // other methods read, are not copied.
            for (int index = 0; index < rowCount; index++) {
                loadedItems[index] = new StockLine();
                loadedItems[index].status = items[index].status;
                loadedItems[index].materialGuid = items[index].materialGuid;
                loadedItems[index].barcode = items[index].barcode;
                loadedItems[index].unitName = items[index].unitName;
                loadedItems[index].quantity = items[index].quantity;
                loadedItems[index].conversionRate = items[index].conversionRate;
                loadedItems[index].minQuantity = items[index].minQuantity;
                loadedItems[index].lotNumber = items[index].lotNumber;
                loadedItems[index].groupIndex = items[index].groupIndex;
                loadedItems[index].level = items[index].level;
                loadedItems[index].warehouseName = items[index].warehouseName;
                loadedItems[index].locationName = items[index].locationName;
                loadedItems[index].stockMode = items[index].stockMode;
                loadedItems[index].warehouseGuid = items[index].warehouseGuid;
                loadedItems[index].unitCost = items[index].unitCost;
                loadedItems[index].sign = items[index].sign;
                loadedItems[index].amountIn = items[index].amountIn;
                loadedItems[index].amountOut = items[index].amountOut;
                loadedItems[index].minimumLimit = items[index].minimumLimit;
                loadedItems[index].maxQuantity = items[index].maxQuantity;
                loadedItems[index].openingQuantity = items[index].openingQuantity;
                loadedItems[index].receivedQuantity = items[index].receivedQuantity;
                loadedItems[index].issuedQuantity = items[index].issuedQuantity;
                loadedItems[index].orderedQuantity = items[index].orderedQuantity;
                loadedItems[index].remark = items[index].remark;
                loadedItems[index].parentGuid = items[index].parentGuid;
                loadedItems[index].note = items[index].note;
                loadedItems[index].ownerGuid = items[index].ownerGuid;
            }

            // The array is rebuilt at rowCount + totalItems, the same layout a database read
            // gives.
            itemCount = rowCount + totalItems;
            items = new StockLine[itemCount];

            for (int index = 0; index < rowCount; index++) {
                currentIndex++;
                items[currentIndex] = new StockLine();
                items[currentIndex].status = loadedItems[index].status;
                items[currentIndex].materialGuid = loadedItems[index].materialGuid;
                items[currentIndex].barcode = loadedItems[index].barcode;
                items[currentIndex].unitName = loadedItems[index].unitName;
                items[currentIndex].quantity = loadedItems[index].quantity;
                items[currentIndex].conversionRate = loadedItems[index].conversionRate;
                items[currentIndex].minQuantity = loadedItems[index].minQuantity;
                items[currentIndex].lotNumber = loadedItems[index].lotNumber;
                items[currentIndex].groupIndex = loadedItems[index].groupIndex;
                items[currentIndex].level = loadedItems[index].level;
                items[currentIndex].warehouseName = loadedItems[index].warehouseName;
                items[currentIndex].locationName = loadedItems[index].locationName;
                items[currentIndex].stockMode = loadedItems[index].stockMode;
                items[currentIndex].warehouseGuid = loadedItems[index].warehouseGuid;
                items[currentIndex].unitCost = loadedItems[index].unitCost;
                items[currentIndex].sign = loadedItems[index].sign;
                items[currentIndex].amountIn = loadedItems[index].amountIn;
                items[currentIndex].amountOut = loadedItems[index].amountOut;
                items[currentIndex].minimumLimit = loadedItems[index].minimumLimit;
                items[currentIndex].maxQuantity = loadedItems[index].maxQuantity;
                items[currentIndex].openingQuantity = loadedItems[index].openingQuantity;
                items[currentIndex].receivedQuantity = loadedItems[index].receivedQuantity;
                items[currentIndex].issuedQuantity = loadedItems[index].issuedQuantity;
                items[currentIndex].orderedQuantity = loadedItems[index].orderedQuantity;
                items[currentIndex].remark = loadedItems[index].remark;
                items[currentIndex].parentGuid = loadedItems[index].parentGuid;
                items[currentIndex].note = loadedItems[index].note;
                items[currentIndex].ownerGuid = loadedItems[index].ownerGuid;
            }
        }

        // Append the given items
        for (int i = 0; i < totalItems; i++) {
            currentIndex++;
            // billItems must hold at least totalItems entries; with totalItems 0 it is never read.
            // The caller's StockLine objects are stored, not copied, so the status and isDeleted
            // set below change them for the caller too.
            items[currentIndex] = billItems[i];
            items[currentIndex].status = currentIndex + 1;
            // After 3 database lines the first appended item gets status 4; isDeleted makes
            // getView format it plainly and check its stock.
            items[currentIndex].isDeleted = true;
        }
    }

    /**
     * Sets the store GUID on every line, removed ones included, and leaves the store name in note
     * as it was; an exception is logged and leaves the later lines unchanged.
     */
    public final void setStoreGuid(String storeGuid) {
        try {
            for (int index = 0; index < itemCount; index++) {
                items[index].ownerGuid = storeGuid;
            }

        } catch (Exception e) {
            ArbGlobal.addError("Acc680", e);
        }
    }

    // </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="Listeners">
    /**
     * Listener for row removal
     */
    public final class RemoveClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                // The position comes from the tag getView set on this cell when it was last bound.
                int position = (Integer) view.getTag();

                // Lines with an empty or zero GUID are ignored, so they can never be removed.
                if (position >= 0)
                    if (items[position] != null)
                        if (!items[position].materialGuid.equals(""))
                            if (!items[position].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                String guid = items[position].materialGuid;
                                // Toggle the row in the removed list
                                try {
                                    // A line already in the removed list is restored by clearing
                                    // its slot; otherwise it is added.
                                    int removedIndex = indexOfGuid(guid);
                                    if (removedIndex != -1) {
                                        guids[removedIndex] = "00000000-0000-0000-0000-000000000000";
                                    } else {
                                        // lastItemIndex only grows, because clearing a slot does
                                        // not free it. Removing A, then B, restoring A and
                                        // removing A again puts A in slot 0 and B in slot 1,
                                        // clears slot 0, then puts A in slot 2. An index past the
                                        // end of guids throws and is logged as Acc221.
                                        guids[++lastItemIndex] = guid;
                                    }
                                } catch (Exception e) {
                                    ArbGlobal.addError("Acc221", e);
                                }
                                // Redraws so the row turns red or back, then asks the host to
                                // recompute totals; this happens even when the toggle failed.
                                refreshTotals();
                                notifyChanged();
                            }
            } catch (Exception e) {
                ArbGlobal.addError("Acc217", e);
            }
        }
    }

    /**
     * Price listener
     */
    public final class SelectClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                // Price taps do nothing unless the price is editable and a host is set.
                if (!priceEditable)
                    return;
                if (activity == null)
                    return;

                int position = (Integer) view.getTag();

                if (position >= 0)
                    if (items[position] != null)
                        if (!items[position].materialGuid.equals(""))
                            if (!items[position].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                // Unlike a row tap, a single tap on the price cell both selects
                                // the line and opens the price dialog.
                                selectedIndex = position;

                                refreshTotals();
                                showPriceDialog(activity, items[position]);
                            }
            } catch (Exception e) {
                ArbGlobal.addError("Acc219", e);
            }
        }
    }
    /// </editor-fold>

}
