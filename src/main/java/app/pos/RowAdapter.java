/*
 * Grid adapter for open POS orders. The constructor queries the database once, fills items with
 * one LicenseInfo per order, marks orders newer than the previous load, and pads the array so it
 * splits into full rows of columns cells. getView turns each list position into one row of up to
 * five cells and binds cell k to items[row * columns + k] through bindCell. Clicks on a cell or
 * its details button store the index in selectedPosition and refresh the list, which repaints that
 * cell in stripeColor.
 */
package app.pos;

import acc.app.accapp.PosOrder;
import acc.app.accapp.SettingsActivity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.LicenseInfo;
import app.core.SettingsStore;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class RowAdapter extends BaseAdapter {
    public PosOrder activity;
    public int columns;
    /**
     * Orders in query order followed by null padding; its length is the order count plus columns,
     * which leaves room for the padding.
     */
    public LicenseInfo[] items;
    public int stripeColor;
    /**
     * Highest day number from the previous load, shared across adapter instances; while it is 0,
     * no order is marked as new.
     */
    public static int maxDayNumber;
    /**
     * Guid of the order whose details were last opened, shared by all instances.
     */
    public static String selectedGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Index into items of the highlighted cell, or -1 for none.
     */
    public int selectedPosition = -1;
    /**
     * Number of list rows, not orders; stays 0 when the query fails.
     */
    public int count = 0;
    public int rowLayoutRes;
    public int boxLayoutRes;
    public boolean hasNewOrder;

    /**
     * Views of one list row; only the first columns cells, at most five, are created.
     */
    public final class RowHolder {
        public CellHolder firstCell;
        public CellHolder secondCell;
        public CellHolder superCell;
        public CellHolder fourCell;
        public CellHolder fiveCell;
    }

    /**
     * Views of one grid cell: the order fields inflated from rowLayoutRes plus the two box
     * containers the cell sits in, which getView assigns after createCellHolder.
     */
    public final class CellHolder {
        public LinearLayout mainLayout;
        public TextView orderNumberTextView;
        public TextView orderDateTextView;
        public TextView orderTimeTextView;
        public TextView tableTextView;
        public TextView notesTextView;
        public Button detailsButton;
        public LinearLayout outerLayout;
        public LinearLayout innerLayout;
    }

    public RowAdapter(PosOrder posOrder_x) {
        // The default of 3 is replaced by the setting below; a zero or negative setting falls back
        // to one column.
        columns = 3;
        rowLayoutRes = R.layout.row_order;
        boxLayoutRes = R.layout.arb_box_db;
        hasNewOrder = false;

        columns = SettingsActivity.screenCountOrder;
        if (columns <= 0) columns = 1;

        selectedPosition = -1;
        activity = posOrder_x;

        // Index of the last filled entry, so it stays -1 when no rows are read.
        int i = -1;
        try {
            // The inner joins with the group by yield one row per order that has at least one item
            // with Printer = 0, however many such items it has.
            String sql = " select Pos.GUID, Pos.NumberDay, Pos.Date, Pos.DateTime, Coalesce(Tables." + AppHelper.getNameField() + ", '') as TableName, Pos.Notes from Pos ";
            sql += " inner join PosItems on PosItems.ParentGUID = Pos.GUID ";
            sql += " inner join Materials on Materials.GUID = PosItems.MaterialGUID ";
            sql += " left join Tables on Tables.GUID = TableGUID ";
            sql += " where (PosItems.Printer = 0) and (Pos.IsExport = 0) and (Pos.IsRecycleBin = 0) ";
            // Bills in state 0 are always listed; bills in state 2 are added only when
            // isShowClosePos is set.
            if (SettingsActivity.isShowClosePos)
                sql += " and (Pos.StateBill = " + Integer.toString(0) + " or Pos.StateBill = " + Integer.toString(2) + ")";
            else
                sql += " and (Pos.StateBill = " + Integer.toString(0) + ")";

            // When partDef differs from the GUID compared here, only orders containing a material
            // from the parts returned by getPartGuids are kept.
            if (!SettingsActivity.partDef.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and (Materials.PartGUID in (" + AppContext.getPartGuids(SettingsActivity.partDef, true) + ")) ";

            sql += " group by Pos.GUID, Pos.NumberDay, Pos.Date, Pos.DateTime, Tables." + AppHelper.getNameField() + ", Pos.Notes ";
            sql += " order by Pos.DateTime, Pos.NumberDay  ";

            stripeColor = AppHelper.getSelectColor();
            int highestNumberDay = 0;

            ArbDbCursor dbCursor = null;
            try {
                dbCursor = AppHelper.getDatabase().rawQuery(sql);
                // The extra columns slots hold the null padding added after the loop, which needs
                // at most columns - 1.
                items = new LicenseInfo[dbCursor.getCountRow() + columns];

                dbCursor.moveToFirst();
                while (!dbCursor.isAfterLast()) {
                    i++;
                    // LicenseInfo fields carry order data here: status is the day number, cardGuid
                    // the date text, name the time text, code the table name.
                    items[i] = new LicenseInfo(1);
                    items[i].guid = dbCursor.getGuid("GUID");
                    items[i].status = dbCursor.getInt("NumberDay");
                    items[i].cardGuid = PosAppHelper.toDateOnly(dbCursor.getDate("Date"));
                    items[i].name = PosAppHelper.extractTime(dbCursor.getDateTime("DateTime"));
                    items[i].code = dbCursor.getStr("TableName");
                    items[i].notes = dbCursor.getStr("Notes");

                    if (items[i].status > highestNumberDay) {
                        highestNumberDay = items[i].status;
                    }
                    // Example: if the previous load's highest day number was 12 and this query
                    // returns 11, 13 and 14, orders 13 and 14 are marked active and hasNewOrder is
                    // set; a load with maxDayNumber 0 marks none.
                    if (items[i].status > maxDayNumber && maxDayNumber != 0) {
                        items[i].active = true;
                        hasNewOrder = true;
                    }
                    dbCursor.moveToNext();
                }
                // The new highest is stored even when lower, so an empty result resets it to 0 and
                // the next load marks nothing as new.
                maxDayNumber = highestNumberDay;
            } catch (Throwable th) {
                // The cursor is closed on this failure path and on the normal path below; the
                // error goes on to the outer handler.
                if (dbCursor != null) dbCursor.close();
                throw th;
            }
            if (dbCursor != null) dbCursor.close();

        } catch (Exception e) {
            ArbGlobal.addError("Acc496", e);
            // With count 0 getView is never called, so the partly filled items array is never
            // read.
            count = 0;
            return;
        }

        try {
            // Pad the last row with empty cells
            i = i + 1;
            // count is the ceiling of orders / columns. Example: 7 orders in 3 columns gives 7 / 3
            // = 2, raised to 3 since 6 < 7, then items[7] and items[8] are set to null so every
            // row has three entries.
            count = i / columns;
            if (count * columns < i) count++;
            while (count * columns > i) {
                items[i] = null;
                i++;
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB027", e);
        }
    }
    /**
     * Inflates a fresh rowLayoutRes view for one cell, styles its views and hides the date.
     * outerLayout and innerLayout stay unset while bindCell uses innerLayout, so callers must
     * assign them first, as getView does.
     */
    public final CellHolder createCellHolder() {
        CellHolder cellHolder = new CellHolder();
        try {
            View inflate = activity.getLayoutInflater().inflate(rowLayoutRes, null);
            cellHolder.mainLayout = inflate.findViewById(R.id.linearLayout);
            cellHolder.orderNumberTextView = inflate.findViewById(R.id.textNumberDay);
            cellHolder.orderDateTextView = inflate.findViewById(R.id.textDate);
            cellHolder.orderTimeTextView = inflate.findViewById(R.id.textTime);
            cellHolder.tableTextView = inflate.findViewById(R.id.textTable);
            cellHolder.notesTextView = inflate.findViewById(R.id.textNotes);
            cellHolder.detailsButton = inflate.findViewById(R.id.butDetails);

            AppHelper.styleView(cellHolder.orderNumberTextView);
            AppHelper.styleView(cellHolder.orderDateTextView);
            AppHelper.styleView(cellHolder.orderTimeTextView);
            AppHelper.styleView(cellHolder.tableTextView);
            AppHelper.styleView(cellHolder.notesTextView);
            AppHelper.styleView(cellHolder.detailsButton);

            cellHolder.orderDateTextView.setVisibility(View.GONE);
        } catch (Exception e) {
            ArbGlobal.addError("Acc074", e);
        }

        return cellHolder;
    }
    /**
     * Selects the cell whose index is in the clicked view's tag; padding cells carry -1, so clicks
     * on them change nothing.
     */
    public final class ItemClickListener implements View.OnClickListener {
        public ItemClickListener() {
        }

        @Override
        public void onClick(View view) {
            try {
                try {
                    int i = ((Integer) view.getTag()).intValue();
                    if (i >= 0 && i < items.length) {
                        selectedPosition = i;
                        // The refresh makes getView call bindCell again, which repaints both the
                        // new and the old selection.
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Acc094", e);
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc094", e);
            }
        }
    }
    /**
     * Fills one cell from an order, or blanks it when licenseInfo is null for a padding entry.
     * itemIndex is the position in items and is stored as the tag the click listeners read back;
     * new listener objects are attached on every bind.
     */
    public final void bindCell(CellHolder cellHolder, LicenseInfo licenseInfo, int itemIndex) {
        try {
            if (licenseInfo != null) {
                cellHolder.orderNumberTextView.setText(AppHelper.getResString(R.string.no_daily) + ": " + Integer.toString(licenseInfo.status));
                cellHolder.orderDateTextView.setText(licenseInfo.cardGuid);
                cellHolder.orderTimeTextView.setText(licenseInfo.name);
                cellHolder.tableTextView.setText(licenseInfo.code);
                cellHolder.notesTextView.setText(licenseInfo.notes);
                cellHolder.detailsButton.setText(AppHelper.getResString(R.string.details));
                cellHolder.detailsButton.setTag(Integer.valueOf(itemIndex));
                cellHolder.detailsButton.setOnClickListener(new DetailsClickListener());
                cellHolder.mainLayout.setTag(Integer.valueOf(itemIndex));
                cellHolder.mainLayout.setOnClickListener(new ItemClickListener());
                cellHolder.mainLayout.setBackgroundResource(R.drawable.arb_db_but_more);
                // The selected cell gets stripeColor on its layouts and text views; others are
                // white, with the details button colored below.
                if (selectedPosition == itemIndex) {
                    cellHolder.mainLayout.setBackgroundColor(stripeColor);
                    cellHolder.innerLayout.setBackgroundColor(stripeColor);
                    cellHolder.orderNumberTextView.setBackgroundColor(stripeColor);
                    cellHolder.orderDateTextView.setBackgroundColor(stripeColor);
                    cellHolder.orderTimeTextView.setBackgroundColor(stripeColor);
                    cellHolder.tableTextView.setBackgroundColor(stripeColor);
                    cellHolder.notesTextView.setBackgroundColor(stripeColor);
                } else {
                    cellHolder.mainLayout.setBackgroundColor(Color.WHITE);
                    cellHolder.innerLayout.setBackgroundColor(Color.WHITE);
                    cellHolder.orderNumberTextView.setBackgroundColor(Color.WHITE);
                    cellHolder.orderDateTextView.setBackgroundColor(Color.WHITE);
                    cellHolder.orderTimeTextView.setBackgroundColor(Color.WHITE);
                    cellHolder.tableTextView.setBackgroundColor(Color.WHITE);
                    cellHolder.notesTextView.setBackgroundColor(Color.WHITE);

                    // A new order's button is pink; otherwise styleIndex picks it: 1 blue, 2 pink,
                    // 3 green, 4 violet, any other value the default drawable.
                    if (licenseInfo.active) {
                        cellHolder.detailsButton.setBackgroundResource(R.drawable.arb_db_button_pink);
                    } else if (SettingsStore.styleIndex == 1) {
                        cellHolder.detailsButton.setBackgroundResource(R.drawable.arb_db_button_blue);
                    } else if (SettingsStore.styleIndex != 2) {
                        if (SettingsStore.styleIndex == 3) {
                            cellHolder.detailsButton.setBackgroundResource(R.drawable.arb_db_button_green);
                        } else if (SettingsStore.styleIndex == 4) {
                            cellHolder.detailsButton.setBackgroundResource(R.drawable.arb_db_button_violet);
                        } else {
                            cellHolder.detailsButton.setBackgroundResource(arb.mhm.arbbarcode.R.drawable.arb_db_button);
                        }
                    } else {
                        cellHolder.detailsButton.setBackgroundResource(R.drawable.arb_db_button_pink);
                    }

                }
            } else {
                cellHolder.orderNumberTextView.setText("");
                cellHolder.orderDateTextView.setText("");
                cellHolder.orderTimeTextView.setText("");
                cellHolder.tableTextView.setText("");
                cellHolder.notesTextView.setText("");
                cellHolder.detailsButton.setText("");
                // Clearing the listener keeps a recycled cell from opening the order it last
                // showed.
                cellHolder.detailsButton.setOnClickListener(null);
                cellHolder.orderNumberTextView.setBackgroundColor(emptyColor);
                cellHolder.orderDateTextView.setBackgroundColor(emptyColor);
                cellHolder.orderTimeTextView.setBackgroundColor(emptyColor);
                cellHolder.tableTextView.setBackgroundColor(emptyColor);
                cellHolder.notesTextView.setBackgroundColor(emptyColor);
                cellHolder.detailsButton.setBackgroundColor(emptyColor);
                // Tag -1 makes ItemClickListener ignore clicks on this padding cell.
                cellHolder.mainLayout.setTag(-1);
                cellHolder.mainLayout.setOnClickListener(new ItemClickListener());
                cellHolder.mainLayout.setBackgroundColor(emptyColor);
                cellHolder.outerLayout.setBackgroundColor(emptyColor);
                cellHolder.innerLayout.setBackgroundColor(emptyColor);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc074", e);
        }
    }

    /**
     * ARGB color painted on every part of a padding cell.
     */
    public int emptyColor = 0xFFEEEEEE;
    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final Object getItem(int i) {
        // The item is just the row position; order data is read from items in getView.
        return Integer.valueOf(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        RowHolder rowHolder;
        View views;
        LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        // A row view is built only when the list has none to recycle; a recycled view already
        // carries its RowHolder in its tag.
        if (view == null) {
            RowHolder rowHolder2 = new RowHolder();

            View inflate = layoutInflater.inflate(this.boxLayoutRes, null);
            rowHolder2.firstCell = createCellHolder();
            rowHolder2.firstCell.outerLayout = inflate.findViewById(R.id.linearLayout1);
            rowHolder2.firstCell.innerLayout = inflate.findViewById(R.id.linearLayoutIn1);
            rowHolder2.firstCell.innerLayout.addView(rowHolder2.firstCell.mainLayout);

            // Containers 2 to 5 are made visible only for the columns in use, and no row has more
            // than five cells.
            if (this.columns >= 2) {
                rowHolder2.secondCell = createCellHolder();
                rowHolder2.secondCell.outerLayout = inflate.findViewById(R.id.linearLayout2);
                rowHolder2.secondCell.innerLayout = inflate.findViewById(R.id.linearLayoutIn2);
                rowHolder2.secondCell.innerLayout.addView(rowHolder2.secondCell.mainLayout);
                inflate.findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
            }
            if (this.columns >= 3) {
                rowHolder2.superCell = createCellHolder();
                rowHolder2.superCell.outerLayout = inflate.findViewById(R.id.linearLayout3);
                rowHolder2.superCell.innerLayout = inflate.findViewById(R.id.linearLayoutIn3);
                rowHolder2.superCell.innerLayout.addView(rowHolder2.superCell.mainLayout);
                inflate.findViewById(R.id.linearLayout3).setVisibility(View.VISIBLE);
            }
            if (this.columns >= 4) {
                rowHolder2.fourCell = createCellHolder();
                rowHolder2.fourCell.outerLayout = inflate.findViewById(R.id.linearLayout4);
                rowHolder2.fourCell.innerLayout = inflate.findViewById(R.id.linearLayoutIn4);
                rowHolder2.fourCell.innerLayout.addView(rowHolder2.fourCell.mainLayout);
                inflate.findViewById(R.id.linearLayout4).setVisibility(View.VISIBLE);
            }
            if (this.columns >= 5) {
                rowHolder2.fiveCell = createCellHolder();
                rowHolder2.fiveCell.outerLayout = inflate.findViewById(R.id.linearLayout5);
                rowHolder2.fiveCell.innerLayout = inflate.findViewById(R.id.linearLayoutIn5);
                rowHolder2.fiveCell.innerLayout.addView(rowHolder2.fiveCell.mainLayout);
                inflate.findViewById(R.id.linearLayout5).setVisibility(View.VISIBLE);
            }
            inflate.setTag(rowHolder2);

            views = inflate;
            rowHolder = rowHolder2;
        } else {
            rowHolder = (RowHolder) view.getTag();
            views = view;
        }
        // Row i covers items[i * columns] to items[i * columns + columns - 1]; with 3 columns, row
        // 2 binds items 6, 7 and 8. The constructor's padding keeps these indices inside the array
        // for every row below count.
        int firstIndex = i * this.columns;
        bindCell(rowHolder.firstCell, this.items[firstIndex], firstIndex);
        if (this.columns >= 2) {
            bindCell(rowHolder.secondCell, this.items[firstIndex + 1], firstIndex + 1);
        }
        if (this.columns >= 3) {
            bindCell(rowHolder.superCell, this.items[firstIndex + 2], firstIndex + 2);
        }
        if (this.columns >= 4) {
            bindCell(rowHolder.fourCell, this.items[firstIndex + 3], firstIndex + 3);
        }
        if (this.columns >= 5) {
            bindCell(rowHolder.fiveCell, this.items[firstIndex + 4], firstIndex + 4);
        }
        return views;
    }

    /**
     * Opens the details of the order at the tagged index and selects that cell. Only cells holding
     * an order get this listener, so items[i] is not null here.
     */
    public final class DetailsClickListener implements View.OnClickListener {
        public DetailsClickListener() {
        }

        @Override
        public void onClick(View view) {
            try {
                try {
                    int i = ((Integer) view.getTag()).intValue();
                    RowAdapter.selectedGuid = items[i].guid;

                    RowAdapter.this.activity.showOrderDetails(items[i].guid);

                    selectedPosition = i;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    ArbGlobal.addError("Acc094", e);
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc094", e);
            }
        }
    }
}
