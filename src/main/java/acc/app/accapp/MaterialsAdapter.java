/*
 * Loads posted bill items up to a date, summed per material and store in one chosen unit, into an
 * array of MaterialRow and shows them in a ListView with per-row colors. The constructor runs the
 * query, reads each store's manual count from InventoryStore, and wires the list's click listener;
 * getView renders from items while selectedPosition drives the highlight. Tapping a row selects
 * it, and tapping it again opens a settlement dialog whose OK button hands the book-minus-entered
 * difference to MaterialsCallback. findMaterial and select move the selection, and refresh redraws
 * on the UI thread.
 */
package acc.app.accapp;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.SettingsStore;
import app.pos.AppContext;
import app.pos.ItemSelectedListener;
import app.pos.PosAppHelper;
import app.pos.UnitsAdapter;

import acc.db.arbdatabase.ArbDBEditText;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/** Adapter for rendering material rows with store, quantity, and unit details. */
public final class MaterialsAdapter extends BaseAdapter {

    /** Callback for selected material actions. */
    public interface MaterialsCallback {
        /** Settles the book stock of row by qty (in the unit unit, of factor unitFact). */
        void settleInventory(double qty, MaterialRow row, int position, int unit, double unitFact, boolean refresh);
    }

    /** Data model for a material row. */
    public static final class MaterialRow {
        /**
         * 1-based display number, the row's index plus one.
         */
        public int number = 0;
        public String name = "";
        public String code = "";
        public String guid = "";
        public String groupName = "";
        public int unityId = 0;
        public String unity = "";
        public String storeGuid = "";
        public String storeName = "";
        public String barcode = "";
        public String barcode2 = "";
        public String barcode3 = "";
        public String barcode4 = "";
        public String barcode5 = "";
        /**
         * Signed book quantity in the unit chosen by the constructor's unity argument; storeQty is
         * the summed manual count for the same material and store, read with 0.0 as the fallback
         * value.
         */
        public double qty = 0;
        public double storeQty = 0;
        /**
         * Divisor the query picked for the chosen unit, 1 for the base unit; unityId holds that
         * same unity argument, so it is equal for every row.
         */
        public double unitFact = 0;
    }

    /** Handles the settlement dialog's OK and Cancel buttons. */
    public final class ButtonClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                // tag=1 => OK, tag=0 => Cancel
                int tag = (Integer) view.getTag();
                if (tag == 1) {
                    // unit
                    int unit = unitSpinner.getSelectedItemPosition();
                    // getUnitPrice is read as the factor of the selected unit; a spinner with no
                    // selection or a zero factor falls back to the row's own unit and factor from
                    // the query.
                    double unitFact = unitAdapter.getUnitPrice(unit);
                    if (unit < 0 || unitFact == 0) {
                        unit = items[selectedPosition].unityId;
                        unitFact = items[selectedPosition].unitFact;
                    }
                    // qty
                    double qty = qtyEdit.getDouble() - balanceEdit.getDouble();
                    // Row and position are captured before the callback runs, and the callback is
                    // asked to refresh through its last argument.
                    MaterialRow row = items[selectedPosition];
                    int position = selectedPosition;
                    try {
                        MaterialsCallback callback = MaterialsAdapter.this.callback;
                        // With no callback set, OK only closes the dialog.
                        if (callback != null) {
                            callback.settleInventory(qty, row, position, unit, unitFact, true);
                        }
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc002", ex);
                    }
                }
                // Reached for both OK and Cancel, including when the callback throws, since that
                // failure is caught and logged just above.
                dialog.dismiss();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc167", ex);
            }
        }
    }

    /** Cached row views. */
    public final class RowHolder {
        /**
         * Looked up once per inflated view and kept in its tag, so recycled rows skip
         * findViewById.
         */
        public TextView numberView;
        public TextView nameView;
        public TextView groupView;
        public TextView qtyView;
        public TextView manualView;
        public TextView unityView;
        public TextView storeView;
        public LinearLayout manualLayout;

        /** Sets the row background color. */
        public final void setRowBackground(int color) {
            // Every column gets the same color, so the whole row reads as one band.
            numberView.setBackgroundColor(color);
            nameView.setBackgroundColor(color);
            groupView.setBackgroundColor(color);
            qtyView.setBackgroundColor(color);
            manualView.setBackgroundColor(color);
            unityView.setBackgroundColor(color);
            storeView.setBackgroundColor(color);
        }

        /** Sets the row text color. */
        public final void setRowTextColor(int color) {
            numberView.setTextColor(color);
            nameView.setTextColor(color);
            groupView.setTextColor(color);
            qtyView.setTextColor(color);
            manualView.setTextColor(color);
            unityView.setTextColor(color);
            storeView.setTextColor(color);
        }
    }

    /** Host activity. */
    public ListMaterials activity;
    /**
     * One entry per query row; an entry stays null if loading failed part way, and both getView
     * and the report handle null entries.
     */
    public MaterialRow[] items;
    public ListView listView;

    /** Loads stored materials for the given filters. */
    public MaterialsAdapter(ListMaterials activity, ListView listView, String groupGuid, String storeGuid, String unity, String date) {
        // These defaults stay in place if AppHelper throws before the real colors are read; the
        // constructor logs its failures instead of throwing, so a half-built adapter still reaches
        // the caller.
        this.selectedColor = -1;
        this.alternateColor = 0;
        String sql = "";
        try {
        // -1 means no row is selected.
        selectedPosition = -1;
        this.listView = listView;
        this.activity = activity;
        this.selectedColor = AppHelper.getSelectedRowColor();
        this.alternateColor = AppHelper.getAlternateRowColor();

        sql = " select ";
        sql = " select ";
        // AppHelper.getNameColumn supplies which name column is read for groups, materials and
        // stores.
        sql += " Groups.GUID as GroupGUID, Groups." + AppHelper.getNameColumn() + " as GroupName, ";
        sql += " Materials.Code as MaterialCode, Materials.Guid as MaterialGUID, Materials." + AppHelper.getNameColumn() + " as MaterialName, ";
        sql += " Materials.Barcode, Materials.Barcode2, Materials.Barcode3, Materials.Barcode4, Materials.Barcode5, ";
        // Each bill line contributes (Qty + BonusQty), negated when its pattern's IsInput is 0,
        // then divided by the factor of the requested unit; e.g. unity 1 with Unit2Fact 12, an
        // input of 30 and an output of 6 give (30 - 6) / 12 = 2.
        sql += " sum( ";
        sql += " (BillItems.Qty + BillItems.BonusQty) *  ";
        sql += " Case BillsPatterns.IsInput ";
        sql += "   When 0 then -1 ";
        sql += "   else 1 ";
        sql += " end  / ";
        sql += " Case " + unity + " ";
        sql += "   When 1 then Materials.Unit2Fact ";
        sql += "   When 2 then Materials.Unit3Fact ";
        sql += "   When 3 then Materials.Unit4Fact ";
        sql += "   When 4 then Materials.Unit5Fact ";
        sql += "   else 1 ";
        sql += " end ";
        sql += " ) as Qty,";
        // The unit name and factor use the same mapping as the division above, so Qty, Unity and
        // UnitFact describe one unit: 1 to 4 pick Unit2 to Unit5, and any other value picks the
        // base unit with factor 1.
        sql += "Case " + unity + " ";
        sql += "   When 1 then Materials.Unit2 ";
        sql += "   When 2 then Materials.Unit3 ";
        sql += "   When 3 then Materials.Unit4 ";
        sql += "   When 4 then Materials.Unit5 ";
        sql += "   else Materials.Unity ";
        sql += " end as Unity ";

        sql += ",Case " + unity + " ";
        sql += "   When 1 then Materials.Unit2Fact ";
        sql += "   When 2 then Materials.Unit3Fact ";
        sql += "   When 3 then Materials.Unit4Fact ";
        sql += "   When 4 then Materials.Unit5Fact ";
        sql += "   else 1 ";
        sql += " end as UnitFact ";

        sql += " , Coalesce(Stores.GUID, '00000000-0000-0000-0000-000000000000') as StoreGUID ";
        sql += " , Coalesce(Stores." + AppHelper.getNameColumn() + ", '') as StoreName ";
        // The unity argument is echoed back as a column, so each row records the unit index it was
        // computed for.
        sql += " , " + unity + " as UnityID ";

        sql += " from BillItems ";
        sql += " inner join Bills on Bills.Guid = BillItems.ParentGUID ";
        sql += " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
        sql += " inner join Materials on Materials.Guid = BillItems.MaterialGUID ";
        sql += " inner join Groups on Groups.Guid = Materials.GroupGUID ";
        sql += " inner join Stores on Stores.Guid = BillItems.StoreGUID ";
        // Only posted, non-recycled bills dated on or before date count, and only materials with
        // Type 0 and IsView 1.
        sql += " where (Bills.Date <= '" + date + "') ";
        sql += " and (Materials.Type = 0) ";
        sql += " and (Materials.IsView = 1 and Bills.IsRecycleBin = 0) ";
        sql += " and (Bills.IsPosted = 1) ";
        // Each filter is added only when its argument differs from the GUID literal, and the
        // argument goes through AppContext.quoteGuids into an IN list.
        if (!groupGuid.equals("00000000-0000-0000-0000-000000000000"))
            sql += " and (Materials.GroupGUID in (" + AppContext.quoteGuids(groupGuid) + ")) ";
        if (!storeGuid.equals("00000000-0000-0000-0000-000000000000"))
            sql += " and (BillItems.StoreGUID in (" + AppContext.quoteGuids(storeGuid) + ")) ";

        // Grouping by material and BillItems.StoreGUID yields one row per material per store, so
        // the same material can appear several times; the other columns are grouped so they can be
        // selected.
        sql += " group by Materials.Guid, Materials.Code, BillItems.StoreGUID, Materials." + AppHelper.getNameColumn() + " ";
        sql += " , Materials.Barcode, Materials.Barcode2, Materials.Barcode3, Materials.Barcode4, Materials.Barcode5 ";
        sql += " , Groups.GUID, Groups." + AppHelper.getNameColumn() + " ";
        sql += " , Materials.DefUnit, Materials.Unity, Materials.Unit2, Materials.Unit3, Materials.Unit4, Materials.Unit5";
        sql += ", Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact";
        sql += ", Stores.GUID, Stores." + AppHelper.getNameColumn() + " ";
        sql += " order by Materials.Code ";

        ArbDbCursor cursor = null;

        try {
            cursor = AppHelper.getDatabase().rawQuery(sql);
            // The row count sizes items up front and is what getCount reports.
            rowCount = cursor.getCountRow();
            items = new MaterialRow[rowCount];
            int i = -1;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                i++;
                items[i] = new MaterialRow();
                items[i].number = i + 1;
                items[i].guid = cursor.getGuid("MaterialGUID");
                items[i].code = cursor.getStr("MaterialCode");
                items[i].name = cursor.getStr("MaterialName");
                cursor.getGuid("GroupGUID");
                items[i].groupName = cursor.getStr("GroupName");
                items[i].qty = cursor.getDouble("Qty");
                items[i].unity = cursor.getStr("Unity");
                items[i].storeGuid = cursor.getGuid("StoreGUID");
                items[i].storeName = cursor.getStr("StoreName");
                items[i].unitFact = cursor.getDouble("UnitFact");
                items[i].unityId = cursor.getInt("UnityID");
                items[i].barcode = cursor.getStr("Barcode");
                items[i].barcode2 = cursor.getStr("Barcode2");
                items[i].barcode3 = cursor.getStr("Barcode3");
                items[i].barcode4 = cursor.getStr("Barcode4");
                items[i].barcode5 = cursor.getStr("Barcode5");
                // the manual count is read whether its column shows or not: the settlement uses it
                sql = " select sum(Qty) as Qty from InventoryStore ";
                sql += " where MaterialGUID = '" + items[i].guid + "' and (StoreGUID = '" + items[i].storeGuid + "')";
                // Summed over every InventoryStore entry for this material and store.
                items[i].storeQty = AppHelper.getDatabase().getDoubleSQL(sql, "Qty", 0.0);
                cursor.moveToNext();
            }
            ArbGlobal.addMes("rowCount: " + Integer.toString(rowCount));
        } finally {
            // Closed even when reading a row throws; the exception still reaches the outer catch,
            // so the click listener below is then not attached.
            if (cursor != null)
                cursor.close();
        }

        // A first tap on a row selects it; a tap on the row already selected opens the settlement
        // dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (MaterialsAdapter.this.selectedPosition != position) {
                    MaterialsAdapter.this.selectedPosition = position;
                    MaterialsAdapter.this.refresh();
                } else {
                    // Settlement needs both store-pattern settings; if either one equals the GUID
                    // literal, a message is shown and no dialog opens.
                    if (SettingsActivity.patternsStoreIn.equals("00000000-0000-0000-0000-000000000000") || SettingsActivity.patternsStoreOut.equals("00000000-0000-0000-0000-000000000000")) {
                        AppHelper.showMessage(R.string.mes_please_check_the_settings);
                        return;
                    }

                    if (PosAppHelper.appType != 7) {
                        try {
                            // A new dialog is built only when none is showing, so repeated taps on
                            // the selected row do not stack dialogs; its views replace the fields
                            // the button listener reads.
                            if (dialog == null || !dialog.isShowing()) {
                                dialog = new ArabicAlignDialog(MaterialsAdapter.this.activity, R.layout.edit_list_materials, R.string.inventory_settlement);
                                dialog.autoAlign();

                                materialsEdit = (ArbDBEditText) dialog.findViewById(R.id.editMaterials);
                                materialsEdit.setText(items[selectedPosition].name);
                                materialsEdit.setReadOnly();

                                unitSpinner = (Spinner) dialog.findViewById(R.id.spinnerUnity);
                                String materialGuid = items[selectedPosition].guid;
                                try {
                                    // A failure while building the unit list is logged and the
                                    // dialog still opens.
                                    unitAdapter = new UnitsAdapter(activity, materialGuid, "PriceNull", "00000000-0000-0000-0000-000000000000");
                                    unitSpinner.setAdapter(unitAdapter);
                                    int unitPosition = unitAdapter.selectedPosition;
                                    if (unitPosition != 0) {
                                        unitSpinner.setSelection(unitPosition);
                                    }
                                } catch (Exception ex) {
                                    ArbGlobal.addError("Acc416", ex);
                                }
                                // Applied after the adapter's own preferred position, so the row's
                                // unit index is where the spinner ends up.
                                unitSpinner.setSelection(items[selectedPosition].unityId);

                                qtyEdit = (ArbDBEditText) dialog.findViewById(R.id.editQty);
                                // The book quantity is shown read-only; the user types the counted
                                // amount into balanceEdit, which OK subtracts from it.
                                qtyEdit.setText(PosAppHelper.formatDecimalTrimmed(items[selectedPosition].qty));
                                qtyEdit.setReadOnly();

                                balanceEdit = (ArbDBEditText) dialog.findViewById(R.id.editBalance);
                                balanceEdit.setText("");
                                balanceEdit.setTag(1);

                                unitSpinner.setOnItemSelectedListener(new ItemSelectedListener(MaterialsAdapter.this));

                                Button okButton = (Button) dialog.findViewById(R.id.buttonOK);
                                okButton.setTag(1);
                                okButton.setOnClickListener(new ButtonClickListener());

                                Button cancelButton = (Button) dialog.findViewById(R.id.buttonCancel);
                                cancelButton.setTag(0);
                                cancelButton.setOnClickListener(new ButtonClickListener());

                                // A touch outside the dialog does not dismiss it.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc708", ex);
                        }
                    }
                }
            }
        });
    } catch (Exception ex) {
        // Logged with the SQL text built so far, so a failing query can be inspected.
        ArbGlobal.addError("Acc1166", ex, sql);
    }
    }

    /** Refreshes the list UI. */
    public final void refresh() {
        // notifyDataSetChanged is posted through runOnUiThread, so refresh may be called from any
        // thread; errors inside the posted task are logged there.
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        MaterialsAdapter.this.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc345", ex);
                    }
                }
            });
        } catch (Exception ex) {
            ArbGlobal.addError("Acc218", ex);
        }
    }

    /** Selects a row by position. */
    public final void select(int pos) {
        try {
            // Stores the position before redrawing so getView highlights it, then scrolls the list
            // to it.
            this.selectedPosition = pos;
            this.refresh();
            this.listView.setSelection(pos);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc706", ex);
        }
    }

    /** Searches for a material by text in current rows. */
    public final boolean findMaterial(String searchText) {
        try {
            // Six passes in falling priority, each over all rows, stop at the first hit: exact
            // code, code containing the text, exact name, name containing it, the same ignoring
            // case, then an exact match on any of the five barcodes. A code match on a later row
            // therefore wins over a name match on an earlier one.
            for (int i = 0; i < this.rowCount; i++) {
                if (this.items[i].code.equals(searchText)) {
                    this.select(i);
                    return true;
                }
            }
            for (int i = 0; i < this.rowCount; i++) {
                // With an empty searchText the first pass picks a row whose code is empty;
                // otherwise this pass picks row 0, since indexOf of an empty string is 0.
                if (this.items[i].code.indexOf(searchText) >= 0) {
                    this.select(i);
                    return true;
                }
            }
            for (int i = 0; i < this.rowCount; i++) {
                if (this.items[i].name.equals(searchText)) {
                    this.select(i);
                    return true;
                }
            }
            for (int i = 0; i < this.rowCount; i++) {
                if (this.items[i].name.indexOf(searchText) >= 0) {
                    this.select(i);
                    return true;
                }
            }
            for (int i = 0; i < this.rowCount; i++) {
                if (this.items[i].name.toUpperCase().indexOf(searchText.toUpperCase()) >= 0) {
                    this.select(i);
                    return true;
                }
            }
            for (int i = 0; i < this.rowCount; i++) {
                if (this.items[i].barcode.equals(searchText) || this.items[i].barcode2.equals(searchText) || this.items[i].barcode3.equals(searchText) || this.items[i].barcode4.equals(searchText) || this.items[i].barcode5.equals(searchText)) {
                    this.select(i);
                    return true;
                }
            }
            // No match clears the selection and redraws. When there are rows, a null searchText
            // throws in the second pass, which is logged and returns false with the selection left
            // as it was.
            this.selectedPosition = -1;
            this.refresh();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc705", ex);
        }
        return false;
    }

    @Override
    public final int getCount() {
        // rowCount, not items.length, bounds the list; both come from the same query count.
        return this.rowCount;
    }

    @Override
    public final Object getItem(int pos) {
        // Returns the position itself rather than the MaterialRow.
        return pos;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();

            RowHolder row;
            // A fresh view is inflated only when no recycled one is offered, and its holder goes
            // into the view tag.
            if (convertView == null) {
                row = new RowHolder();
                convertView = inflater.inflate(R.layout.box_list_materials, null);
                row.numberView = (TextView) convertView.findViewById(R.id.textNumber);
                AppHelper.applyStyle(row.numberView);
                row.nameView = (TextView) convertView.findViewById(arb.mhm.arbbarcode.R.id.textName);
                AppHelper.applyStyle(row.nameView);
                row.groupView = (TextView) convertView.findViewById(R.id.textGroup);
                AppHelper.applyStyle(row.groupView);
                row.qtyView = (TextView) convertView.findViewById(R.id.textQty);
                AppHelper.applyStyle(row.qtyView);
                row.manualView = (TextView) convertView.findViewById(R.id.textManual);
                AppHelper.applyStyle(row.manualView);
                row.unityView = (TextView) convertView.findViewById(R.id.textUnity);
                AppHelper.applyStyle(row.unityView);
                row.storeView = (TextView) convertView.findViewById(R.id.textStore);
                AppHelper.applyStyle(row.storeView);

                LinearLayout layoutName = (LinearLayout) convertView.findViewById(R.id.layoutName);
                LinearLayout layoutPrice = (LinearLayout) convertView.findViewById(R.id.layoutPrice);
                LinearLayout layoutQty = (LinearLayout) convertView.findViewById(R.id.layoutQty);
                row.manualLayout = (LinearLayout) convertView.findViewById(R.id.layoutManual);
                LinearLayout layoutUnity = (LinearLayout) convertView.findViewById(R.id.layoutUnity);
                LinearLayout layoutStore = (LinearLayout) convertView.findViewById(R.id.layoutStore);
                
                // The visibility of the manual-count column is set only at inflation, from the
                // setting at that moment.
                if (!SettingsActivity.isShowManualInventory) {
                    row.manualLayout.setVisibility(View.GONE);
                }
                
                convertView.setTag(row);
            } else
                row = (RowHolder) convertView.getTag();

            // A null entry is drawn as a blank white row.
            if (items[pos] != null) {
                row.numberView.setText(Integer.toString(items[pos].number));
                if (SettingsStore.isShowCode) {
                    row.nameView.setText(items[pos].code + "- " + items[pos].name);
                } else {
                    row.nameView.setText(items[pos].name);
                }
                row.groupView.setText(items[pos].groupName);
                row.qtyView.setText(PosAppHelper.formatPriceWithFlag(items[pos].qty, false));
                row.manualView.setText(PosAppHelper.formatPriceWithFlag(items[pos].storeQty, false));
                row.unityView.setText(items[pos].unity);
                row.storeView.setText(items[pos].storeName);
                // With the manual column shown, the color compares book to manual count: qty 5 and
                // storeQty 8 give -3, which is blue; 8 and 5 give 3, which is red; equal values
                // are black.
                if (SettingsActivity.isShowManualInventory) {
                    if (items[pos].qty - items[pos].storeQty < 0) {
                        row.setRowTextColor(Color.BLUE);
                    } else if (items[pos].qty - items[pos].storeQty > 0) {
                        row.setRowTextColor(Color.RED);
                    } else {
                        row.setRowTextColor(Color.BLACK);
                    }
                } else {
                    // Otherwise only the sign of the book quantity counts: negative is red,
                    // positive is black.
                    if (items[pos].qty == 0) {
                        // dark green
                        row.setRowTextColor(-16738752);
                    } else if (items[pos].qty > 0) {
                        row.setRowTextColor(Color.BLACK);
                    } else {
                        row.setRowTextColor(Color.RED);
                    }
                }

                // Selection takes precedence over striping; odd positions get the alternate color
                // and even ones white.
                if (this.selectedPosition == pos) {
                    row.setRowBackground(this.selectedColor);
                } else if (pos % 2 != 0) {
                    row.setRowBackground(this.alternateColor);
                } else {
                    row.setRowBackground(Color.WHITE);
                }
            } else {
                row.numberView.setText("");
                row.nameView.setText("");
                row.groupView.setText("");
                row.qtyView.setText("");
                row.manualView.setText("");
                row.unityView.setText("");
                row.storeView.setText("");
                row.setRowTextColor(Color.BLACK);
                row.setRowBackground(Color.WHITE);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc977", ex);
        }
        return convertView;
    }

    /**
     * Set from the query in the constructor; it stays 0 when the constructor failed before
     * counting.
     */
    public int rowCount = 0;
    public int selectedPosition;
    public int selectedColor;
    public int alternateColor;
    /**
     * Receives each confirmed settlement; the adapter only reads it.
     */
    public MaterialsCallback callback;
    /**
     * The settlement dialog and the views below are replaced each time a new dialog is built, and
     * ButtonClickListener reads them.
     */
    public ArabicAlignDialog dialog;
    public ArbDBEditText materialsEdit;
    public Spinner unitSpinner;
    public ArbDBEditText qtyEdit;
    public ArbDBEditText balanceEdit;

    /**
     * Maps the unit spinner's positions to factors through getUnitPrice when OK is pressed.
     */
    public UnitsAdapter unitAdapter;
}
