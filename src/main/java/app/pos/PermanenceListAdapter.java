/*
 * Lists Permanences records joined to their Employees, from a given date onward, in a ListView
 * with number, name, date and time columns. The constructor loads every row into an array up
 * front, sets the count, preselects the last row and installs a click handler; getView only reads
 * that array. A tap on a different row moves the selection and posts AdapterNotifyTask to the UI
 * thread to redraw. A tap on the already selected row opens CardPermanences with that row's GUID.
 */
package app.pos;

import acc.app.accapp.CardPermanences;
import acc.app.accapp.EmployeePermanence;

import android.content.Intent;
import android.graphics.Color;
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

public final class PermanenceListAdapter extends BaseAdapter {
    /**
     * Filled once in the constructor, in query order; entries stay null if loading stopped
     * partway.
     */
    public PermanenceRow[] rows;

    public EmployeePermanence activity;

    /**
     * Index of the highlighted row, or -1 for none; shared by getView and the click handler.
     */
    public int selected = -1;
    public int backColor = 0;
    public int selectedColor = -1;

    /**
     * Number of rows reported to the ListView; set to 0 when loading fails, so getView is not
     * asked for any row.
     */
    public int count = 0;

    /**
     * Holds values already formatted as text for display.
     */
    public static final class PermanenceRow {
        public String number = "";
        public String guid = "";
        public String name = "";
        public String date = "";
        public String time = "";
    }

    public PermanenceListAdapter(EmployeePermanence parentActivity, ListView listView, String selectedDate) {
        this.activity = parentActivity;
        try {
            int record = -1;
            // Selects only records dated on or after selectedDate, oldest first by DateTime. The
            // employee name column comes from AppHelper.getNameColumn, and the date is quoted with
            // doubled single quotes.
            String query = " select Permanences.Number, Permanences.GUID, Permanences.Date, Permanences.DateTime, Employees." + AppHelper.getNameColumn()
                    + " as Name from Permanences  inner join Employees on Employees.GUID = EmployeeGUID  where Permanences.Date >= '" + quoteLiteral(selectedDate) + "' order by Permanences.DateTime ";
            backColor = AppHolder.appContext.getResources().getColor(R.color.arb_db_back_grid);
            selectedColor = AppHolder.appContext.getResources().getColor(R.color.arb_db_select_row);

            try (ArbDbCursor cur = AppHelper.database().rawQuery(query)) {
                this.count = cur.getCountRow();
                // The array is sized from the row count reported before iterating; record starts
                // at -1, so the first row lands at index 0.
                this.rows = new PermanenceRow[this.count];
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    record++;
                    this.rows[record] = new PermanenceRow();
                    this.rows[record].number = cur.getStr("Number");
                    this.rows[record].guid = cur.getGuid("GUID");
                    this.rows[record].name = cur.getStr("Name");
                    this.rows[record].date = PosAppHelper.toDateOnly(cur.getDate("Date"));
                    this.rows[record].time = PosAppHelper.extractTime(cur.getDateTime("DateTime"));
                    cur.moveToNext();
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc090", ex);
            this.count = 0;
        }

        // The last, newest row starts selected; with no rows this gives -1.
        selected = this.count - 1;
        // A first tap selects a row, a second tap on the same row opens its card.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int oldSelected = selected;
                if (oldSelected != position) {
                    selected = position;
                    try {
                        // notifyDataSetChanged is posted to the UI thread through
                        // AdapterNotifyTask, which logs its own failures.
                        activity.runOnUiThread(new AdapterNotifyTask(PermanenceListAdapter.this));
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc218", ex);
                    }
                } else if (selected != -1) {
                    try {
                        Intent intent = new Intent(activity, CardPermanences.class);
                        intent.putExtra("GUID", rows[selected].guid);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc090", ex);
                        // On failure count drops to 0, so the next redraw shows an empty list.
                        PermanenceListAdapter.this.count = 0;
                    }
                }
            }
        });
    }

    /**
     * Same escaping as for the date literal: each ' becomes ''.
     */
    private static String quoteLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Keeps the four cell views of an inflated row in the row's tag, so recycled rows skip
     * findViewById.
     */
    public final class RowHolder {
        public TextView numberView;
        public TextView nameView;
        public TextView dateView;
        public TextView timeView;

        public final void setRowColor(int color) {
            this.numberView.setBackgroundColor(color);
            this.nameView.setBackgroundColor(color);
            this.dateView.setBackgroundColor(color);
            this.timeView.setBackgroundColor(color);
        }
    }

    @Override
    public Object getItem(int position) {
        // Items are identified by position only; getView reads rows straight from the array.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            RowHolder holder;
            // Only a new view is inflated and styled; a recycled view reuses the holder stored in
            // its tag.
            if (convertView == null) {
                holder = new RowHolder();
                convertView = inflater.inflate(R.layout.box_permanence, null);
                holder.numberView = convertView.findViewById(R.id.textNum);
                holder.nameView = convertView.findViewById(arb.mhm.arbbarcode.R.id.textName);
                holder.dateView = convertView.findViewById(R.id.textDate);
                holder.timeView = convertView.findViewById(R.id.textTime);
                AppHelper.applyTextStyle(holder.numberView);
                AppHelper.applyTextStyle(holder.nameView);
                AppHelper.applyTextStyle(holder.dateView);
                AppHelper.applyTextStyle(holder.timeView);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            // A null entry gets blank cells, so a recycled view does not keep its old text.
            if (this.rows[position] != null) {
                holder.numberView.setText(this.rows[position].number);
                holder.nameView.setText(this.rows[position].name);
                holder.dateView.setText(this.rows[position].date);
                holder.timeView.setText(this.rows[position].time);
            } else {
                holder.numberView.setText("");
                holder.nameView.setText("");
                holder.dateView.setText("");
                holder.timeView.setText("");
            }

            // The selection colour wins over striping; otherwise even positions are white and odd
            // ones use backColor. For example, with row 3 selected, row 2 is white, row 3 has the
            // selection colour and row 5 uses backColor.
            if (selected == position) {
                holder.setRowColor(selectedColor);
            } else if (position % 2 == 0) {
                holder.setRowColor(Color.WHITE);
            } else {
                holder.setRowColor(backColor);
            }

            // Text is set to black whatever the row colour.
            holder.numberView.setTextColor(Color.BLACK);
            holder.nameView.setTextColor(Color.BLACK);
            holder.dateView.setTextColor(Color.BLACK);
            holder.timeView.setTextColor(Color.BLACK);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc308", ex);
        }

        return convertView;
    }
}
