/*
 * Lists the current user's visits dated AppHelper.getDateNow() from the secondary database, in
 * visit-number order. Each row can be selected and then opened to complete the visit. The
 * constructor runs one query joining visits to customers, accounts and optional addresses, then
 * fills the visits array and count and installs the ListView click handler. getCount and getView
 * only read what the constructor loaded. A first tap selects a row and redraws the list. A second
 * tap on the already selected row opens the customer information dialog with a NoteEditTarget
 * naming that row.
 */
package app.pos;

import acc.app.accapp.VisitedList;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * ListView adapter for the "Visited Customers" screen.
 *
 * <p>Displays the list of customers/accounts the user visited today.
 * Each row shows the customer name, address, and notes.
 * Confirmed visits are shown in blue.</p>
 */
public final class VisitedListAdapter extends BaseAdapter {

    /**
     * One loaded visit. customerGuid and notes feed the customer dialog on a second tap;
     * isConfirmed picks the text colour.
     */
    public static final class VisitItem {
        public String guid = "";
        public String accountName = "";
        public String customerGuid = "";
        public String addressName = "";
        public String notes = "";
        public boolean isConfirmed = false;
    }

    /**
     * Cached views of one inflated row, kept as the row view's tag so a recycled row needs no new
     * lookups; each setter applies one colour to all three cells.
     */
    public final class RowHolder {
        public TextView customerView;
        public TextView addressView;
        public TextView notesView;

        public void setRowBackground(int color) {
            customerView.setBackgroundColor(color);
            addressView.setBackgroundColor(color);
            notesView.setBackgroundColor(color);
        }

        public void setTextColor(int color) {
            customerView.setTextColor(color);
            addressView.setTextColor(color);
            notesView.setTextColor(color);
        }
    }

    /**
     * The visit whose notes the customer information dialog (TableSelector.updateNote) completes:
     * outer.adapter is this adapter and position the visit's row.
     */
    public final class NoteEditTarget implements TableSelector.NoteTarget {
        public final NoteEditTarget outer = this;
        public final VisitedListAdapter adapter = VisitedListAdapter.this;
        /**
         * Index into visits, fixed when the second tap creates the target.
         */
        public final int position;

        public NoteEditTarget(int position) {
            this.position = position;
        }
    }

    public VisitedList activity;
    /**
     * Position of the selected row, or -1 for none; both the click handler and getView compare
     * against it.
     */
    public int selectedScreen;
    public int selectedColor;
    public int alternateRowColor;
    public VisitItem[] visits;
    /**
     * Rows loaded; stays 0 if the query fails before the count is read, so the list then shows no
     * rows.
     */
    public int count = 0;

    public VisitedListAdapter(VisitedList activity, ListView listView) {
        super();
        String query = "";

        try {
            // Fallback colours that remain if an AppHelper call below throws; otherwise the app's
            // selected and alternate colours replace them.
            this.selectedColor = Color.WHITE;
            this.alternateRowColor = Color.TRANSPARENT;
            this.selectedScreen = -1;
            this.activity = activity;
            selectedColor = AppHelper.getSelectedColor();
            alternateRowColor = AppHelper.getAlternateColor();

            // The left join keeps customers that have no address row. Account and address names
            // both use the column from AppHelper.getNameColumn.
            query += " select VisitsList.GUID, Customers.GUID as CustomerGUID, Accounts.GUID as AccountGUID, " +
                    "Accounts.Code as AccountCode, Accounts." + AppHelper.getNameColumn() + " as AccountName, " +
                    "Addy." + AppHelper.getNameColumn() + " as AddyName, VisitsList.Notes, VisitsList.IsConform " +
                    "from VisitsList  inner join Customers on Customers.GUID = VisitsList.CustomerGUID " +
                    "inner join Accounts on Accounts.GUID = Customers.AccountGUID " +
                    "left join Addy on Addy.GUID = Customers.AddyGUID " +
                    "where VisitsList.UserGUID = '" + AppHelper.userGuid + "' and VisitsList.Date = '" + AppHelper.getDateNow() + "'";
            query += " order by VisitsList.Number ";

            // Load all visits from the database
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.getSecondaryDatabase().rawQuery(query);
                // The row count sizes the array before the loop, so the loop relies on the cursor
                // yielding exactly that many rows.
                count = cursor.getCountRow();
                visits = new VisitItem[count];
                cursor.moveToFirst();
                int i = -1;
                while (!cursor.isAfterLast()) {
                    i++;
                    visits[i] = new VisitItem();
                    visits[i].guid = cursor.getGuid("GUID");
                    visits[i].customerGuid = cursor.getGuid("CustomerGUID");
                    visits[i].accountName = cursor.getStr("AccountName");
                    visits[i].addressName = cursor.getStr("AddyName");
                    visits[i].notes = cursor.getStr("Notes");
                    visits[i].isConfirmed = cursor.getBool("IsConform");
                    cursor.moveToNext();
                }
                ArbGlobal.addMes("rowCount: " + Integer.toString(count));
            } finally {
                // The cursor closes even if reading a row throws; the exception then reaches the
                // outer catch.
                if (cursor != null)
                    cursor.close();
            }

            // Handle row click - select or open complete dialog
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A tap on a different row only moves the selection and redraws the list
                        // through AdapterRefresher on the UI thread.
                        if (VisitedListAdapter.this.selectedScreen != position) {
                            VisitedListAdapter.this.selectedScreen = position;
                            try {
                                VisitedListAdapter.this.activity.runOnUiThread(new AdapterRefresher(VisitedListAdapter.this));
                            } catch (Exception e1) {
                                ArbGlobal.addError("Acc218", e1);
                            }
                        } else {
                            // A tap on the already selected row opens the customer information
                            // dialog, titled for completing a visit and prefilled with that
                            // visit's notes; the target tells it which visit the notes belong to.
                            TableSelector dialog = new TableSelector();
                            dialog.noteTarget = new NoteEditTarget(position);
                            String title = VisitedListAdapter.this.activity.getLang(R.string.complete_visit);
                            VisitedList owner = VisitedListAdapter.this.activity;
                            VisitItem[] items = VisitedListAdapter.this.visits;
                            dialog.showCustomerInfo(owner, items[position].customerGuid, items[position].notes, title);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc706", e);
                    }
                }
            });
        } catch (Exception e2) {
            // Logs the error with the query text. The adapter keeps whatever count and visits were
            // set before the failure.
            ArbGlobal.addError("Acc1169", e2, query);
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as the item, not a VisitItem.
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gets the view for each row.
     * Inflates row views and reuses them through view holders.
     * Sets text and background color based on selection and alternation.
     */
    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            RowHolder holder;

            // Only a new row is inflated and looked up; a recycled row reuses the holder stored in
            // its tag.
            if (rowView == null) {
                holder = new RowHolder();
                rowView = inflater.inflate(R.layout.box_visited_list, null);
                LinearLayout boundsHelper = rowView.findViewById(R.id.layoutCustomer);
                AppHelper.styleText(holder.customerView = rowView.findViewById(R.id.textCustomer));
                boundsHelper = rowView.findViewById(R.id.layoutAddress);
                AppHelper.styleText(holder.addressView = rowView.findViewById(R.id.textAddress));
                boundsHelper = rowView.findViewById(R.id.layoutNotes);
                AppHelper.styleText(holder.notesView = rowView.findViewById(R.id.textNotes));
                rowView.setTag(holder);
            } else {
                holder = (RowHolder) rowView.getTag();
            }

            // Populate the row with visit data
            if (visits[position] != null) {
                holder.customerView.setText(visits[position].accountName);
                holder.addressView.setText(visits[position].addressName);
                holder.notesView.setText(visits[position].notes);
                // Confirmed visits show in blue, others in black
                holder.setTextColor(visits[position].isConfirmed ? Color.BLUE : Color.BLACK);
                // Background precedence is selected colour, then the alternate colour on odd
                // positions, then white. For example, unselected position 3 gets the alternate
                // colour and position 4 gets white.
                if (selectedScreen == position) {
                    holder.setRowBackground(selectedColor);
                    return rowView;
                }
                if (position % 2 != 0) {
                    holder.setRowBackground(alternateRowColor);
                    return rowView;
                }
            } else {
                // Blanks a slot the loading loop never filled, as happens when reading a row threw
                // after count and the array were set.
                holder.customerView.setText("");
                holder.addressView.setText("");
                holder.notesView.setText("");
                holder.setTextColor(Color.BLACK);
            }
            // Reached for even unselected rows and blank rows; a recycled view may still carry
            // another row's colour, so it is reset to white here.
            holder.setRowBackground(Color.WHITE);
        } catch (Exception e) {
            ArbGlobal.addError("Acc977", e);
        }
        return rowView;
    }
}
