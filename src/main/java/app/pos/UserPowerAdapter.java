/*
 * List adapter that edits five permission flags per key for one parent record. The constructor
 * matches each key against the saved UserPower rows and fills the shared items array. getView
 * binds each item into a recycled row, and the five toggle listeners each flip one flag of the
 * item at their tagged position and redraw the list. saveUserPowers writes every item back as new
 * rows. A flag of 1 shows the check_true image and is the default for keys with no saved row; a
 * toggle turns 1 into 0 and any other value into 1.
 */
package app.pos;

import acc.app.accapp.CardUsers;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class UserPowerAdapter extends BaseAdapter {
    /**
     * Set to keys.length in the constructor and returned by getCount, so the list shows one row
     * per key.
     */
    public int count = 0;
    /**
     * Background for odd positions; even positions are white.
     */
    public int alternateColor = 0;
    /**
     * When false, only the view column stays visible; the add, modified, delete and browse columns
     * are hidden as each row view is inflated.
     */
    public boolean allowEdit;
    /**
     * One entry per key, in the order given; entries stay null if the constructor fails before
     * reaching them.
     */
    public UserPowerItem[] items;
    public CardUsers screen;

    /**
     * names must have at least as many entries as keys, and so must notes unless it is null, in
     * which case every note is empty.
     */
    public UserPowerAdapter(CardUsers activity, String guid, String[] names, String[] keys, String[] notes, boolean showEdit) {
        this.allowEdit = showEdit;
        String str = "";
        try {
            this.alternateColor = AppHelper.getRowColor();
            this.count = keys.length;
            this.items = new UserPowerItem[this.count];
            this.screen = activity;
            int num2 = 0;
            String keyList = "";
            // Builds a quoted list for the IN filter; for example, keys A and B give 'A', 'B'.
            // With no keys the filter is left out, the loop below runs zero times, and items is
            // empty.
            for (int x = 0; x <= keys.length -1; x++) {
                if (keyList.equals(""))
                    keyList = "'" + keys[x] + "'";
                else
                    keyList = keyList + ", '" + keys[x] + "'";
            }
            str = " select * from UserPower " +
                    " where ParentGUID = '" + guid + "'";
            if (!keyList.equals(""))
                str += " and KeyName in (" + keyList + ")";
            ArbDbCursor dataRow = null;
            try {
                dataRow = AppHelper.getDb().rawQuery(str);
                for (int i = 0; i <= keys.length -1; i++) {
                    // num2 always equals i + 1, which gives 1-based row numbers.
                    num2++;
                    this.items[num2 -1] = new UserPowerItem();
                    this.items[num2 -1].rowNumber = num2;
                    this.items[num2 -1].name = names[i];
                    this.items[num2 -1].keyName = keys[i];
                    if(notes != null)
                        this.items[num2 -1].notes = notes[i];
                    else
                        this.items[num2 -1].notes = "";
                    // The cursor is rewound for each key, so every key scans the saved rows from
                    // the start; when two rows share a key, the first one in cursor order wins.
                    dataRow.moveToFirst();
                    // stays true until a saved power row for this key is found
                    boolean isFound = true;
                    while (!dataRow.isAfterLast()) {
                        // Once a match has been copied, the next pass ends the scan.
                        if (Boolean.valueOf(!isFound).booleanValue())
                            break;
                        if (dataRow.getGuid("KeyName").equals(keys[i])) {
                            this.items[num2 -1].DbGuid = dataRow.getGuid("GUID");
                            this.items[num2 -1].viewPower = dataRow.getInt("ViewID");
                            this.items[num2 -1].addPower = dataRow.getInt("AddID");
                            this.items[num2 -1].modifiedPower = dataRow.getInt("ModifiedID");
                            this.items[num2 -1].deletePower = dataRow.getInt("DeleteID");
                            this.items[num2 -1].browsePower = dataRow.getInt("BrowseID");
                            isFound = false;
                        }
                        dataRow.moveToNext();
                    }
                    // A key with no saved row gets a fresh GUID and every flag set to 1.
                    if (isFound) {
                        this.items[num2 -1].DbGuid = ArbSQLGlobal.newGuid();
                        this.items[num2 -1].viewPower = 1;
                        this.items[num2 -1].addPower = 1;
                        this.items[num2 -1].modifiedPower = 1;
                        this.items[num2 -1].deletePower = 1;
                        this.items[num2 -1].browsePower = 1;
                    }
                }
            } finally {
                if (dataRow != null) dataRow.close();
            }
        } catch (Exception e) {
            // The query text is logged with the error; items not yet built stay null, and getView
            // shows them as blank rows.
            ArbGlobal.addError("Acc867", e, str);
        }
    }

    /**
     * Per-key state; a flag of 1 is shown as check_true and any other value as check_false.
     */
    public static final class UserPowerItem {
        public String keyName = "";
        public String DbGuid;
        public int rowNumber = 0;
        public String name = "";
        public String notes = "";
        public int viewPower = 1;
        public int addPower = 1;
        public int modifiedPower = 1;
        public int deletePower = 1;
        public int browsePower = 1;
    }

    /**
     * Inserts one UserPower row per item under the given parent GUID and the current
     * AppHelper.userGuid, numbering rows from 1 in list order; each row gets a new GUID rather
     * than the item's DbGuid.
     */
    public void saveUserPowers(String guid) {
        int count2 = 0;
        // The all-zeros GUID writes nothing.
        if (guid.equals("00000000-0000-0000-0000-000000000000")) return;
        try {
            for (int x = 0; x <= getCount() -1; x++) {
                count2++;
                // Only inserts are issued, so rows already stored for this parent stay unless the
                // caller removes them first. No transaction is opened here, so an exception stops
                // the loop, keeps the rows already written, and is logged under Acc122.
                ArbDbStatement saveStatement = AppHelper.getDb().compileStatement(" insert into UserPower " +
                        " (Number, GUID, KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID, ParentGUID, UserGUID) values" +
                        " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                try {
                saveStatement.bindInt(1, count2);
                saveStatement.bindGuid(2, ArbSQLGlobal.newGuid());
                saveStatement.bindStr(3, this.items[x].keyName);
                saveStatement.bindInt(4, this.items[x].viewPower);
                saveStatement.bindInt(5, this.items[x].addPower);
                saveStatement.bindInt(6, this.items[x].modifiedPower);
                saveStatement.bindInt(7, this.items[x].deletePower);
                saveStatement.bindInt(8, this.items[x].browsePower);
                saveStatement.bindGuid(9, guid);
                saveStatement.bindGuid(10, AppHelper.userGuid);
                saveStatement.executeInsert();
                } finally {
                    // A statement is compiled for each item, so each one is closed after its
                    // execute, even a failing one.
                    saveStatement.close();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc122", e);
        }
    }

    @Override
    public int getCount() {
        return this.count;
    }

    /**
     * Returns the position boxed as an Integer, not the UserPowerItem; code that needs the item
     * reads items directly.
     */
    @Override
    public Object getItem(int index) {
        return Integer.valueOf(index);
    }

    /**
     * The position also serves as the row id.
     */
    @Override
    public long getItemId(int id) {
        return (long) id;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        RowHolder holder;
        try {
            LayoutInflater inflater = this.screen.getLayoutInflater();
            if (view == null) {
                holder = new RowHolder();
                view = inflater.inflate(R.layout.box_users_options, (ViewGroup) null);
                holder.numberView = (TextView) view.findViewById(R.id.textNumber);
                AppHelper.formatTextView(holder.numberView);
                holder.nameView = (TextView) view.findViewById(R.id.textName);
                AppHelper.formatTextView(holder.nameView);
                holder.notesView = (TextView) view.findViewById(R.id.textNotes);
                AppHelper.formatTextView(holder.notesView);
                holder.viewCheck = (ImageView) view.findViewById(R.id.imageView);
                holder.addCheck = (ImageView) view.findViewById(R.id.imageAdd);
                holder.modifiedCheck = (ImageView) view.findViewById(R.id.imageModified);
                holder.deleteCheck = (ImageView) view.findViewById(R.id.imageDelete);
                holder.browseCheck = (ImageView) view.findViewById(R.id.imageBrowse);
                holder.viewLayout = (LinearLayout) view.findViewById(R.id.layoutView);
                // Tags set here are overwritten at bind time below whenever the item exists.
                holder.viewLayout.setTag(Integer.valueOf(pos));
                holder.viewLayout.setOnClickListener(new ViewToggleListener());
                holder.addLayout = (LinearLayout) view.findViewById(R.id.layoutAdd);
                holder.addLayout.setTag(Integer.valueOf(pos));
                holder.addLayout.setOnClickListener(new AddToggleListener());
                holder.modifiedLayout = (LinearLayout) view.findViewById(R.id.layoutModified);
                holder.modifiedLayout.setTag(Integer.valueOf(pos));
                holder.modifiedLayout.setOnClickListener(new ModifiedToggleListener());
                holder.deleteLayout = (LinearLayout) view.findViewById(R.id.layoutDelete);
                holder.deleteLayout.setTag(Integer.valueOf(pos));
                holder.deleteLayout.setOnClickListener(new DeleteToggleListener());
                holder.browseLayout = (LinearLayout) view.findViewById(R.id.layoutBrowse);
                holder.browseLayout.setTag(Integer.valueOf(pos));
                holder.browseLayout.setOnClickListener(new BrowseToggleListener());
                view.setTag(holder);
                // Visibility is set only when the view is inflated, so a recycled row keeps the
                // state it was created with.
                if (!this.allowEdit) {
                    holder.addLayout.setVisibility(View.GONE);
                    holder.modifiedLayout.setVisibility(View.GONE);
                    holder.deleteLayout.setVisibility(View.GONE);
                    holder.browseLayout.setVisibility(View.GONE);
                }
            } else {
                holder = (RowHolder) view.getTag();
            }
            // A null item, left by a failed constructor, gets blank text but keeps whatever check
            // images and tags the recycled view already had.
            if (this.items[pos] != null) {
                holder.numberView.setText(Integer.toString(this.items[pos].rowNumber));
                holder.nameView.setText(this.items[pos].name);
                holder.notesView.setText(this.items[pos].notes);
                if (this.items[pos].viewPower == 1) {
                    holder.viewCheck.setImageResource(R.drawable.check_true);
                } else {
                    holder.viewCheck.setImageResource(R.drawable.check_false);
                }
                if (this.items[pos].addPower == 1) {
                    holder.addCheck.setImageResource(R.drawable.check_true);
                } else {
                    holder.addCheck.setImageResource(R.drawable.check_false);
                }
                if (this.items[pos].modifiedPower == 1) {
                    holder.modifiedCheck.setImageResource(R.drawable.check_true);
                } else {
                    holder.modifiedCheck.setImageResource(R.drawable.check_false);
                }
                if (this.items[pos].deletePower == 1) {
                    holder.deleteCheck.setImageResource(R.drawable.check_true);
                } else {
                    holder.deleteCheck.setImageResource(R.drawable.check_false);
                }
                if (this.items[pos].browsePower == 1) {
                    holder.browseCheck.setImageResource(R.drawable.check_true);
                } else {
                    holder.browseCheck.setImageResource(R.drawable.check_false);
                }
                // Tags must be reset on every bind because a recycled row still carries the
                // position of the item it showed before, and the listeners read the position from
                // the tag when clicked.
                holder.viewLayout.setTag(Integer.valueOf(pos));
                holder.viewLayout.setOnClickListener(new ViewToggleListener());
                holder.addLayout.setTag(Integer.valueOf(pos));
                holder.addLayout.setOnClickListener(new AddToggleListener());
                holder.modifiedLayout.setTag(Integer.valueOf(pos));
                holder.modifiedLayout.setOnClickListener(new ModifiedToggleListener());
                holder.deleteLayout.setTag(Integer.valueOf(pos));
                holder.deleteLayout.setOnClickListener(new DeleteToggleListener());
                holder.browseLayout.setTag(Integer.valueOf(pos));
                holder.browseLayout.setOnClickListener(new BrowseToggleListener());
            } else {
                holder.numberView.setText("");
                holder.nameView.setText("");
                holder.notesView.setText("");
            }
            // Colors alternate by position: pos 0 (row number 1) is white, and pos 1 (row number
            // 2) uses alternateColor.
            if (pos % 2 == 0) {
                holder.setRowBackground(Color.WHITE);
            } else {
                holder.setRowBackground(this.alternateColor);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc340", e);
        }
        return view;
    }

    /**
     * Each toggle listener marks the screen modified, reads the item position from the clicked
     * layout's tag, flips the flag, and calls notifyDataSetChanged so getView redraws the check
     * image; the four sibling listeners differ only in the flag and the log code.
     */
    public final class ViewToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                screen.setModified(true);
                int pos = ((Integer) view.getTag()).intValue();
                // For example, 1 becomes 0, while 0 or any other value becomes 1.
                items[pos].viewPower = items[pos].viewPower == 1 ? 0 : 1;
                notifyDataSetChanged();
            } catch (Exception e) {
                ArbGlobal.addError("Acc341", e);
            }
        }
    }

    public final class AddToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                screen.setModified(true);
                int pos = ((Integer) view.getTag()).intValue();
                items[pos].addPower = items[pos].addPower == 1 ? 0 : 1;
                notifyDataSetChanged();
            } catch (Exception e) {
                ArbGlobal.addError("Acc342", e);
            }
        }
    }

    public final class ModifiedToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                screen.setModified(true);
                int pos = ((Integer) view.getTag()).intValue();
                items[pos].modifiedPower = items[pos].modifiedPower == 1 ? 0 : 1;
                notifyDataSetChanged();
            } catch (Exception e) {
                ArbGlobal.addError("Acc343", e);
            }
        }
    }

    public final class DeleteToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                screen.setModified(true);
                int pos = ((Integer) view.getTag()).intValue();
                items[pos].deletePower = items[pos].deletePower == 1 ? 0 : 1;
                notifyDataSetChanged();
            } catch (Exception e) {
                ArbGlobal.addError("Acc344", e);
            }
        }
    }

    public final class BrowseToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                screen.setModified(true);
                int pos = ((Integer) view.getTag()).intValue();
                items[pos].browsePower = items[pos].browsePower == 1 ? 0 : 1;
                notifyDataSetChanged();
            } catch (Exception e) {
                ArbGlobal.addError("Acc344", e);
            }
        }
    }

    /**
     * Caches a row's views so getView looks them up only once per inflated view.
     */
    public final class RowHolder {
        public TextView notesView;
        public TextView numberView;
        public ImageView viewCheck;
        public ImageView addCheck;
        public ImageView modifiedCheck;
        public ImageView deleteCheck;
        public ImageView browseCheck;
        public TextView nameView;
        public LinearLayout viewLayout;
        public LinearLayout addLayout;
        public LinearLayout modifiedLayout;
        public LinearLayout deleteLayout;
        public LinearLayout browseLayout;

        /**
         * Colors the three text views and the five toggle layouts; the check images themselves are
         * not colored here.
         */
        public void setRowBackground(int rowColor) {
            this.numberView.setBackgroundColor(rowColor);
            this.nameView.setBackgroundColor(rowColor);
            this.notesView.setBackgroundColor(rowColor);
            this.viewLayout.setBackgroundColor(rowColor);
            this.addLayout.setBackgroundColor(rowColor);
            this.modifiedLayout.setBackgroundColor(rowColor);
            this.deleteLayout.setBackgroundColor(rowColor);
            this.browseLayout.setBackgroundColor(rowColor);
        }
    }
}
