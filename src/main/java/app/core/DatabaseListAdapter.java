/*
 * List adapter over the saved database connections. The constructor loads every visible row of the
 * local db table into DatabaseEntry objects, wires row clicks and sets the action button's enabled
 * state. A first tap selects a row and repaints the list; a second tap on the selected row asks
 * the DatabaseDialog callback to open it. Each row's edit and remove areas carry the row position
 * as a tag, which EditClickListener and DeleteClickListener read back. Deleting only hides a row
 * by setting IsView to 0, then asks the callback to refresh.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbBaseAdapter;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class DatabaseListAdapter extends ArbBaseAdapter
{

    /**
     * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
     */
    public final class ViewHolder {

        /**
         * Paints one background colour on both text cells and both icon areas, so the whole row is
         * highlighted evenly.
         */
        public final void setRowColor(int i) {
            this.numberView.setBackgroundColor(i);
            this.nameView.setBackgroundColor(i);
            this.modifiedLayout.setBackgroundColor(i);
            this.removeLayout.setBackgroundColor(i);
        }

        public TextView nameView;
        public TextView numberView;
        public LinearLayout modifiedLayout;
        public LinearLayout removeLayout;
        public ImageView modifiedImage;
        public ImageView removeImage;
    }

    /**
     * Fields get defaults before the query, so if loading throws, count stays 0 and the list is
     * empty; the starting selection comes from AppSettings.indexSelectDB.
     */
    public DatabaseListAdapter(AppActivity appActivity, ListView listView, DatabaseDialog databaseSelectDialog, Button button) {
        // i is the last filled slot; starting at -1 puts the first row at slot 0 and makes count i
        // + 1 after the loop.
        int i = -1;
        this.count         = 0;
        this.selectedIndex = -1;
        this.backColor     = 0;
        this.selectedColor = -1;
        try {
            this.callback      = databaseSelectDialog;
            this.actionButton  = button;
            this.selectedIndex = AppSettings.indexSelectDB;
            this.activity      = appActivity;
            this.backColor     = this.activity.getResources().getColor(R.color.arb_db_back_grid);
            this.selectedColor = this.activity.getResources().getColor(R.color.arb_db_select_row);
            ArbDbCursor arbSQLiteCursor = null;
            try {
                // Only rows with IsView=1 are read, ordered by Number, so rows hidden by
                // confirmDelete stay in the table but are left out of this list.
                arbSQLiteCursor = AppHelper.localDatabase.rawQuery(" select Number, GUID, Text, Server, Database, Username, Password, Date, Type, Port from db where (IsView=1) order by Number");
                // count takes the cursor's row count here; if a row then fails to read, count
                // keeps that value and the unfilled slots stay null, which getView shows as blank
                // rows.
                this.entries = new DatabaseEntry[this.count = arbSQLiteCursor.getCountRow()];
                arbSQLiteCursor.moveToFirst();
                while (!arbSQLiteCursor.isAfterLast()) {
                    i++;
                    this.entries[i] = new DatabaseEntry();
                    // rowNumber is the 1-based position shown in the list, e.g. the third row read
                    // shows 3 whatever its stored Number is.
                    this.entries[i].rowNumber = i + 1;
                    this.entries[i].guid = arbSQLiteCursor.getStr("GUID");
                    this.entries[i].title = arbSQLiteCursor.getStr("Text");
                    this.entries[i].server = arbSQLiteCursor.getStr("Server");
                    this.entries[i].databaseName = arbSQLiteCursor.getStr("Database");
                    this.entries[i].username = arbSQLiteCursor.getStr("Username");
                    this.entries[i].password = arbSQLiteCursor.getStr("Password");
                    // Stored type codes map 1 to MySQL, 2 to MSSQL, 3 to Web and 4 to ClientSQL;
                    // any other value, including 0, falls back to SQLite2.
                    int typeCode = arbSQLiteCursor.getInt("Type");
                    ArbSQLClass.TypeSQL sqlType;
                    if(typeCode == 3) {
                        sqlType = ArbSQLClass.TypeSQL.Web;
                    } else if(typeCode == 2) {
                        sqlType = ArbSQLClass.TypeSQL.MSSQL;
                    } else if(typeCode == 1) {
                        sqlType = ArbSQLClass.TypeSQL.MySQL;
                    } else if(typeCode == 4) {
                        sqlType = ArbSQLClass.TypeSQL.ClientSQL;
                    } else {
                        sqlType = ArbSQLClass.TypeSQL.SQLite2;
                    }
                    this.entries[i].sqlType = sqlType;
                    // Converts the stored 1-based Number to a 0-based index, e.g. Number 5 gives
                    // index 4.
                    this.entries[i].index = arbSQLiteCursor.getInt("Number") - 1;
                    this.entries[i].port = arbSQLiteCursor.getInt("Port");
                    arbSQLiteCursor.moveToNext();
                }
            } finally {
                // Closes the cursor even when reading a row throws; the exception then reaches the
                // outer catch and is logged.
                if(arbSQLiteCursor != null) {
                    arbSQLiteCursor.close();
                }
            }
            this.count = i + 1;
        } catch(Exception e) {
            ArbGlobal.addError("DB163", e);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                try {
                    if(DatabaseListAdapter.this.selectedIndex != i) {
                        DatabaseListAdapter.this.selectedIndex = i;
                        try {
                            DatabaseListAdapter.this.notifyDataSetChanged();
                        } catch(Exception e) {
                            ArbGlobal.addError("DB166", e);
                        }
                        updateButtonState();
                    } else {
                        DatabaseListAdapter.this.callback.openSelected();
                    }
                } catch(Exception e) {
                    ArbGlobal.addError("DB281", e);
                }
            }
        });
        // With exactly one entry it is preselected, so a single tap on it opens it at once.
        if(this.count == 1) {
            this.selectedIndex = 0;
        }
        updateButtonState();
    }

    /**
     * Disables the button when nothing is selected or the list is empty; otherwise enables it only
     * when the selected entry's type is not SQLite2, e.g. a MySQL entry enables it. An
     * out-of-range selectedIndex throws and is logged, leaving the button unchanged.
     */
    public final void updateButtonState() {
        try {
            if(this.selectedIndex == -1 || this.count == 0) {
                this.actionButton.setEnabled(false);
            } else {
                this.actionButton.setEnabled(entries[selectedIndex].sqlType != ArbSQLClass.TypeSQL.SQLite2);
            }
        } catch(Exception e) {
            ArbGlobal.addError("DB395", e);
        }
    }

    /**
     * Shows a confirmation that back or outside taps cannot dismiss; OK hides entry i by its GUID
     * and asks the callback to reload the list, while Cancel only closes the dialog.
     */
    public final void confirmDelete(final int i) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.activity);
            builder.setMessage(arb.mhm.arbbarcode.R.string.arb_meg_delete_record);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.acc_ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int j) {
                    try {
                        // The row stays in the db table with IsView 0, and the constructor's query
                        // filters it out on the next load.
                        String sql = "update db set IsView = 0 where GUID = '" + DatabaseListAdapter.this.entries[i].guid + "' ";
                        AppHelper.localDatabase.execSQL(sql);
                        DatabaseListAdapter.this.callback.refreshList(false, false);
                    } catch(Exception e) {
                        ArbGlobal.addError("DB236", e);
                    } finally {
                        // In finally so the dialog closes even when the update or the refresh
                        // fails.
                        dialogInterface.cancel();
                    }
                }
            });
            builder.setNegativeButton(R.string.acc_cancel, new DismissDialogListener());
            builder.create().show();
        } catch(Exception e) {
            ArbGlobal.addError("DB046", e);
        }
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final Object getItem(int i) {
        // Returns the boxed position, not the DatabaseEntry at that position.
        return i;
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        try {
            ViewHolder viewHolder;
            LayoutInflater layoutInflater = this.activity.getLayoutInflater();
            // Inflates only when there is no view to recycle; on reuse the ViewHolder stored as
            // the tag supplies the child views.
            if(view == null) {
                viewHolder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.arb_db_box_database_management, null);
                viewHolder.numberView = (TextView) view.findViewById(R.id.textNumber);
                AppHelper.applyFont(this.activity, viewHolder.numberView);
                viewHolder.nameView = (TextView) view.findViewById(arb.mhm.arbbarcode.R.id.textName);
                AppHelper.applyFont(this.activity, viewHolder.nameView);
                viewHolder.modifiedLayout = (LinearLayout) view.findViewById(R.id.linearModified);
                viewHolder.removeLayout = (LinearLayout) view.findViewById(R.id.linearRemove);
                viewHolder.modifiedImage = (ImageView) view.findViewById(R.id.imageModified);
                viewHolder.removeImage = (ImageView) view.findViewById(R.id.imageRemove);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            if(this.entries[i] != null) {
                viewHolder.numberView.setText(Integer.toString(this.entries[i].rowNumber));
                viewHolder.nameView.setText(this.entries[i].title);
                viewHolder.modifiedImage.setVisibility(View.VISIBLE);
                viewHolder.removeImage.setVisibility(View.VISIBLE);
                // The position is set again on every bind because a recycled view still carries
                // the tag of the row it showed before, and the shared listeners read this tag to
                // know which entry was clicked.
                viewHolder.modifiedLayout.setTag(Integer.valueOf(i));
                viewHolder.modifiedLayout.setOnClickListener(new EditClickListener());
                viewHolder.removeLayout.setTag(Integer.valueOf(i));
                viewHolder.removeLayout.setOnClickListener(new DeleteClickListener());
            } else {
                // Clears the texts so a recycled row does not keep another entry's data.
                viewHolder.numberView.setText("");
                viewHolder.nameView.setText("");
            }
            if(this.selectedIndex == i) {
                viewHolder.setRowColor(this.selectedColor);
            } else if(i % 2 == 0) {
                viewHolder.setRowColor(Color.WHITE);
            } else {
                viewHolder.setRowColor(this.backColor);
            }
            viewHolder.numberView.setTextColor(Color.BLACK);
            viewHolder.nameView.setTextColor(Color.BLACK);
        } catch(Exception e) {
            ArbGlobal.addError("DB283", e);
        }
        // Falls back to AppHelper.activity when no activity was stored, before calling
        // refreshSystem.
        AppActivity appActivity = this.activity;
        if(appActivity == null) {
            appActivity = AppHelper.activity;
        }
        refreshSystem(appActivity);
        return view;
    }

    /**
     * Opens the details of the entry whose position is tagged on the clicked view.
     */
    public final class EditClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view) {
            try {
                // The tag set in getView gives the entry position; negative positions and null
                // entries are ignored.
                int i = (Integer)view.getTag();
                if(i >= 0 && entries[i] != null) {
                    try {
                        DatabaseListAdapter.this.callback.showDatabaseInfo(i);
                    } catch(Exception e) {
                        ArbGlobal.addError("DB047", e);
                    }
                }
            } catch(Exception e) {
                ArbGlobal.addError("DB168", e);
            }
        }
    }

    /**
     * Starts the delete confirmation for the entry tagged on the clicked view, skipping negative
     * positions and null entries.
     */
    public final class DeleteClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view) {
            try {
                int i = (Integer)view.getTag();
                if(i >= 0 && entries[i] != null) {
                    confirmDelete(i);
                }
            } catch(Exception e) {
                ArbGlobal.addError("DB167", e);
            }
        }
    }

    /**
     * Rows reported to the list, set from the cursor's row count and then from the number of rows
     * read.
     */
    public int count;

    public int backColor;

    /**
     * Position of the highlighted row, or -1 for none.
     */
    public int selectedIndex;

    public int selectedColor;

    /**
     * Receives the open, show-details and refresh requests from this adapter.
     */
    public DatabaseDialog callback;

    /**
     * Enabled or disabled by updateButtonState from the selected entry's type.
     */
    public Button actionButton;

    public AppActivity activity;

    /**
     * Entries by list position, filled by the constructor; slots may be null if loading stopped
     * early.
     */
    public DatabaseEntry[] entries;

    /**
     * One saved connection; the constructor gives empty strings, zero numbers and SQLite2, so a
     * fresh entry has no null fields.
     */
    public static final class DatabaseEntry
    {
        public String guid;
        public String title;
        public String server;
        public String databaseName;
        public String username;
        public String password;
        public int port;
        public int rowNumber;
        public int index;
        public ArbSQLClass.TypeSQL sqlType;

        public DatabaseEntry() {
            this.guid     = "";
            this.rowNumber = 0;
            this.index    = 0;
            this.title    = "";
            this.server   = "";
            this.databaseName = "";
            this.username = "";
            this.password = "";
            this.port     = 0;
            this.sqlType  = ArbSQLClass.TypeSQL.SQLite2;
            this.databaseName = "";
            this.title = "";
        }
    }
}
