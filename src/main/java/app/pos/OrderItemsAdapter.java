/*
 * Lists the lines of one order for a ListView. The constructor builds a single query joining
 * PosItems to Materials for the parent GUID, narrows and sorts it by the department settings,
 * loads every row into the items array, records the highest order number, and hooks a click
 * listener that moves the selection. getView then colours each row by its printed, excluded,
 * latest-order and selected state, while getPrintableGuids and getSelectedGuid hand GUIDs from the
 * loaded rows to callers. All loading happens in the constructor, so the adapter holds a snapshot
 * that is not reloaded.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;

import acc.db.arbdatabase.BaseActivity;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class OrderItemsAdapter extends BaseAdapter {
    /**
     * One entry per loaded row, sized from the cursor row count; stays null if the constructor
     * fails before allocation, in which case getView throws and logs.
     */
    public OrderItem[] items;
    public BaseActivity activity;
    public int itemCount=0;
    public int oddRowColor = 0;
    /**
     * Position of the selected row, -1 until a row is clicked; drives the row background and
     * getSelectedGuid.
     */
    public int selectedIndex = -1;
    public int selectedRowColor = -1;
    public String parentGuid;
    /**
     * Highest NumberOrder among the loaded rows, starting from 0; rows with this value are drawn
     * blue as the latest order.
     */
    public int maxNumberOrder = 0;

    public OrderItemsAdapter(BaseActivity activity, String parentGuid, ListView lv) {
        try {

            // Read Order
            this.parentGuid = parentGuid;
            oddRowColor = AppHelper.getOddRowColor();
            selectedRowColor = AppHelper.getSelectedRowColor();
            this.activity = activity;

            // Department Guids
            String departmentQuery = "";
            String query = " select PosItems.Number, PosItems.NumberOrder, PosItems.GUID, Materials.PartGUID, Materials." + AppHelper.getMaterialNameField() + " as MaterialName, PosItems.Price as Price, PosItems.Qty as Qty," +
            "PosItems.Notes as Notes, PosItems.Printer from PosItems ";
            query += " inner join Materials on Materials.GUID = PosItems.MaterialGUID ";
            query += " where (PosItems.ParentGUID = '" + parentGuid + "') ";
            // Computed once and reused, first as the IN list for the department filter and then,
            // per row, as the text searched to mark items excluded.
            String allDepartmentGuids = AppHolder.getPartGuids(SettingsActivity.partDef, true);
            if (!SettingsActivity.partDef.equals("00000000-0000-0000-0000-000000000000")) {
                // Only when a department is set and department printing is off: load just the
                // unprinted (Printer = 0) items whose material belongs to the department GUIDs.
                if (SettingsActivity.isPrintOrdersDepartments == false) {
                    // Load Only Department Items
                    departmentQuery = allDepartmentGuids;
                    query += " and (PosItems.Printer = 0) and (Materials.PartGUID in (" + departmentQuery + ")) ";
                }
            }

            // Department printing with a department set: unprinted rows sort before printed ones;
            // within each group the default department's items come first (the CASE gives them 0
            // and the rest 1), then the newest order number.
            if (!SettingsActivity.partDef.equals("00000000-0000-0000-0000-000000000000") && SettingsActivity.isPrintOrdersDepartments == true)
            {
                // Load all Department Items
                query += " order by PosItems.Printer, ";
                query += " Case Materials.PartGUID " +
                        "    When '" + SettingsActivity.partDef + "' then 0 "+
                        "    else 1 " +
                        " end  , PosItems.NumberOrder DESC ";
            } else if (SettingsActivity.isPrintOrdersDepartments == true) {
                // Department printing without a department: group by printer state, then by
                // PartGUID descending, newest order first.
                query += " order by PosItems.Printer, Materials.PartGUID DESC, PosItems.NumberOrder DESC ";

            } else {
                // Default: newest order number first, then by item Number.
                query += " order by PosItems.NumberOrder DESC, PosItems.Number ";
            }

            ArbGlobal.addMes(query);
            ArbDbCursor cur = null;
            try {
                cur = AppHelper.getDatabase().rawQuery(query);
                // The array length comes from the row count, so the loop assumes the cursor yields
                // exactly that many rows.
                itemCount = cur.getCountRow();
                items = new OrderItem[itemCount];

                int i = -1;
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    i++;
                    items[i] = new OrderItem();
                    // One-based display number that follows the sort order, not the stored Number
                    // column.
                    items[i].rowNumber = i + 1;
                    items[i].numberOrder = cur.getInt("NumberOrder");
                    items[i].guid = cur.getGuid("GUID");
                    items[i].name = cur.getStr("MaterialName");
                    items[i].qty = cur.getDouble("Qty");
                    items[i].price = cur.getDouble("Price");
                    items[i].notes = cur.getStr("Notes");
                    items[i].printer = cur.getInt("Printer");
                    String itemDebtNo = cur.getGuid("PartGUID");
                    // Exclusion is decided only in department printing mode; indexOf is a
                    // substring test on the department GUID text, so an item whose PartGUID does
                    // not appear in it gets excluded = true.
                    if (!allDepartmentGuids.equals("00000000-0000-0000-0000-000000000000") && SettingsActivity.isPrintOrdersDepartments == true) {
                        items[i].excluded = allDepartmentGuids.indexOf(itemDebtNo) < 0;
                    }

                    if (items[i].numberOrder > maxNumberOrder) {
                        maxNumberOrder = items[i].numberOrder;
                    }

                    cur.moveToNext();
                }
            } finally
            {
                // Closed even when reading fails, so the cursor is released before the outer catch
                // logs.
                if (cur != null)
                    cur.close();
            }


            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Clicking the already selected row does nothing; a new position is stored and
                    // the redraw is posted through AdapterRefreshTask on the UI thread.
                    if (selectedIndex != position) {
                        selectedIndex = position;
                        try {

                            activity.runOnUiThread(new AdapterRefreshTask(OrderItemsAdapter.this));
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc218", e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc1073", e);
        }
    }
    /**
     * Builds a comma-separated list of quoted GUIDs for rows that are neither excluded nor
     * printed, e.g. 'g1','g2' for two such rows, in a form that fits an SQL IN clause; returns an
     * empty string when no row qualifies or on error.
     */
    public String getPrintableGuids() {
        String result = "";
        try {

            for (int i = 0; i < itemCount; i++) {
                if (! items[i].excluded && items[i].printer == 0) {
                    if (!result.equals("")) {
                        result = result + ",";
                    }
                    result = result + "'" + items[i].guid + "'";
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc551", e);
        }
        return result;
    }
    /**
     * Returns the selected row's GUID, or the all-zero GUID when nothing is selected, only one row
     * is loaded, the selected row is excluded, or an exception is logged.
     */
    public String getSelectedGuid() {
        String result = "00000000-0000-0000-0000-000000000000";

        try {
            if (selectedIndex == -1) {
                return result;
            }

            // With a single loaded row the zero GUID is returned even if that row is selected.
            if (itemCount == 1) {
                return result;
            }

            if (items[selectedIndex].excluded) {
                return result;
            }

            result = items[selectedIndex].guid;



        } catch (Exception e) {
            ArbGlobal.addError("Acc551", e);
        }
        return result;
    }
    public int getCount() {
        return itemCount;
    }

    /**
     * Returns the position itself rather than the OrderItem.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses row views through an OrderRowHolder kept in the view tag, so each populated row must
     * set its text, colour and strike state explicitly to overwrite what a recycled view carried.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater mInflater = activity.getLayoutInflater();
            OrderRowHolder holder;

            if (convertView == null) {
                holder = new OrderRowHolder();
                convertView = mInflater.inflate(R.layout.box_details_order, null);
                holder.numberView = (TextView) convertView.findViewById(R.id.textNumber);
                AppHelper.setupTextView(holder.numberView);
                holder.nameView = (TextView) convertView.findViewById(R.id.textName);
                AppHelper.setupTextView(holder.nameView);
                holder.qtyView = (TextView) convertView.findViewById(R.id.textQty);
                AppHelper.setupTextView(holder.qtyView);
                holder.priceView = (TextView) convertView.findViewById(R.id.textPrice);
                AppHelper.setupTextView(holder.priceView);
                holder.totalView = (TextView) convertView.findViewById(R.id.textTotal);
                AppHelper.setupTextView(holder.totalView);
                holder.notesView = (TextView) convertView.findViewById(R.id.textNotes);
                AppHelper.setupTextView(holder.notesView);

                // Hide Total
                View totalView = convertView.findViewById(R.id.layoutTotal);
                // The total field is hidden in this layout yet is still filled below.
                totalView.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (OrderRowHolder) convertView.getTag();
            }

            if (items[position] != null) {
                holder.numberView.setText(Integer.toString(items[position].rowNumber));
                holder.nameView.setText(items[position].name);
                holder.qtyView.setText(PosAppHelper.formatPriceWithFlag(items[position].qty, false));
                holder.priceView.setText(PosAppHelper.formatAmountWithSettings(items[position].price, false));
                holder.totalView.setText(PosAppHelper.formatAmountWithSettings(items[position].price * items[position].qty, false));
                holder.notesView.setText(items[position].notes);

                // Colour precedence: printed (green, struck through) beats excluded (red, struck
                // through), which beats the latest order (blue), else black; the unstruck cases
                // clear strike flags left over from recycling.
                if (items[position].printer > 0) {
                    // Printed
                    holder.strikeThrough();
                    holder.setTextColorAll(0xFF009640);
                } else {
                    if (items[position].excluded) {
                        holder.strikeThrough();
                        holder.setTextColorAll(Color.RED);
                    } else {

                        if (items[position].numberOrder == maxNumberOrder)
                        {
                            // last order
                            holder.clearStrikeThrough();
                            holder.setTextColorAll(Color.BLUE);
                        } else {
                            holder.clearStrikeThrough();

                            // Regular
                            holder.setTextColorAll(Color.BLACK);
                        }
                    }
                }


            } else {
                // A null slot is shown blank; its colour and strike flags stay as the recycled
                // view had them.
                holder.numberView.setText("");
                holder.nameView.setText("");
                holder.qtyView.setText("");
                holder.priceView.setText("");
                holder.totalView.setText("");
                holder.notesView.setText("");
            }

            // Background
            if (selectedIndex == position) {
                holder.setRowBackground(selectedRowColor);
            } else if (position % 2 == 0) {
                holder.setRowBackground(Color.WHITE);
            } else {
                holder.setRowBackground(oddRowColor);
            }

        } catch (Exception e) {
            ArbGlobal.addError("Acc551", e);
        }
        return convertView;
    }

    /**
     * Plain record for one loaded PosItems row; excluded and printer decide whether it is
     * printable and how it is coloured.
     */
    public static final class OrderItem {
        public String guid = "";
        public int rowNumber = 0;
        public int numberOrder = 1;
        public String name = "";
        public double qty = 0;
        public double price = 0;
        public String notes = "";
        public boolean excluded = false;
        public int printer = 0;
    }

    /**
     * Inner view holder for the six text fields of a row; each helper applies one setting to all
     * six so they stay consistent.
     */
    public final class OrderRowHolder {
        public TextView numberView;
        public TextView    nameView;
        public TextView qtyView;
        public TextView priceView;
        public TextView totalView;
        public TextView notesView;

        public void setRowBackground(int color)
        {
            numberView.setBackgroundColor(color);
            nameView.setBackgroundColor(color);
            qtyView.setBackgroundColor(color);
            priceView.setBackgroundColor(color);
            totalView.setBackgroundColor(color);
            notesView.setBackgroundColor(color);
        }

        public void setTextColorAll(int color)
        {
            numberView.setTextColor(color);
            nameView.setTextColor(color);
            qtyView.setTextColor(color);
            priceView.setTextColor(color);
            totalView.setTextColor(color);
            notesView.setTextColor(color);
        }
        public void strikeThrough()
        {
            // Each view gets nameView's current paint flags combined with the strike-through flag.
            numberView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
            nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
            qtyView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
            priceView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
            totalView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
            notesView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
        }
        public void clearStrikeThrough()
        {
            // Setting 0 removes all paint flags, not only strike-through.
            numberView.setPaintFlags(0);
            nameView.setPaintFlags(0);
            qtyView.setPaintFlags(0);
            priceView.setPaintFlags(0);
            totalView.setPaintFlags(0);
            notesView.setPaintFlags(0);
        }
    }




}
