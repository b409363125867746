/*
 * List adapter over the rows of the Translation table; each row shows a name, a value and a remove
 * control. reload reads every row, ordered by Number, into rows and rowCount, and getView binds
 * them to recycled RowHolder views. Tapping remove stores the row in selectedRow, draws it
 * highlighted and opens a confirmation dialog. Confirming deletes the row, nulls Localizer.renames
 * and reloads; closing the dialog either way clears the highlight. All redraws go through
 * refreshOnUi, so they run on the activity's UI thread.
 */
package app.pos;

import acc.app.accapp.SettingRename;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.SettingValue;
import app.currency.Localizer;

public final class TranslationAdapter extends BaseAdapter {
    /**
     * Row count from the last reload; getCount returns it, so it must match the length of rows.
     */
    public int rowCount = 0;
    public SettingValue[] rows;
    /**
     * Replaced by AppHelper.getHighlightColor in the constructor.
     */
    public int highlightColor = Color.WHITE;
    /**
     * Index of the row drawn with highlightColor; -1 means none. It is set when a delete starts
     * and reset when the confirmation dialog closes.
     */
    public int selectedRow = -1;

    public SettingRename activity;


    /**
     * Loads the rows during construction, so the adapter has data before the list first asks for
     * it.
     */
    public TranslationAdapter(SettingRename activity0) {
        activity = activity0;

        highlightColor = AppHelper.getHighlightColor();
        AppHelper.getDefaultColor();

        reload();
    }

    /**
     * Views of one list row, stored as the row view's tag so a recycled view skips the
     * findViewById lookups.
     */
    public final class RowHolder {
        public LinearLayout removeLayout;
        public ImageView removeIcon;
        public TextView nameView;
        public TextView valueView;

        public final void applyBackground(int color) {
            removeLayout.setBackgroundColor(color);
            nameView.setBackgroundColor(color);
            valueView.setBackgroundColor(color);
        }
    }

    /**
     * Reads the row index from the clicked view's tag, which getView sets. A negative index, a
     * null row, an empty key or the constant GUID key is ignored, so that row is never offered for
     * deletion.
     */
    public final class RowRemoveListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                int rowIndex = (int)v.getTag();

                if (rowIndex < 0 || rows[rowIndex] == null) {
                    return;
                }

                if( rows[rowIndex].key.equals("") || rows[rowIndex].key.equals("00000000-0000-0000-0000-000000000000")) {
                    return;
                }

                selectedRow = rowIndex;
                // The highlight is redrawn before the dialog opens, so the row being deleted stays
                // marked while the dialog is shown.
                refreshOnUi();

                confirmDelete(rows[rowIndex].key);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc217", ex);
            }
        }
    }

    public void confirmDelete(final String guid) {
        try
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

            alertDialogBuilder.setMessage(activity.getLang(R.string.mes_sure_delete_selected_record));
            // Not cancelable, so the dialog closes only through its two buttons.
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setPositiveButton(activity.getLang(R.string.acc_ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int id) {
                    try
                    {
                        // Single quotes in the GUID are doubled before it goes into the SQL text;
                        // after the delete, Localizer.renames is nulled and the rows are read
                        // again and redrawn.
                        AppHelper.getDb().execSQL("delete from Translation where GUID = '" + guid.replace("'", "''") + "'");
                        Localizer.renames = null;

                        reload();
                        refreshOnUi();
                    }
                    catch(Exception ex)
                    {
                        ArbGlobal.addError("DB029", ex);
                    }
                }
            });

            alertDialogBuilder.setNegativeButton(activity.getLang(R.string.acc_cancel), new DialogCancelListener());

            AlertDialog alertDialog = alertDialogBuilder.create();
            // AlertDialog buttons dismiss the dialog, so this runs after either OK or Cancel and
            // clears the highlight in both cases.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    selectedRow = -1;
                    refreshOnUi();
                }
            });
            alertDialog.show();
        }
        catch(Exception ex)
        {
            ArbGlobal.addError("DB029", ex);
        }
    }

    /**
     * Posts notifyDataSetChanged through runOnUiThread, so a redraw can be requested from any
     * thread. Errors inside the posted runnable are logged under Acc345, and errors while posting
     * it under Acc218.
     */
    public void refreshOnUi() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc345", ex);
                    }
                }
            });
        } catch (Exception ex) {
            ArbGlobal.addError("Acc218", ex);
        }
    }

    public void reload() {
        try {
            ArbDbCursor cur = null;

            try {
                String sql = " select * from " + "Translation" + " order by " + "Number" + " ";
                cur = AppHelper.getDb().rawQuery(sql);

                // The array is sized from the row count before it is filled. If reading fails part
                // way, rowCount is already set and the unfilled slots stay null, which getView
                // draws as blank rows. If the query itself throws, the previous rows stay in
                // place.
                rowCount = cur.getCountRow();
                rows = new SettingValue[rowCount];

                cur.moveToFirst();

                int index = -1;

                while (!cur.isAfterLast()) {
                    index++;

                    rows[index] = new SettingValue();
                    rows[index].key = cur.getGuid("GUID");
                    rows[index].label = cur.getStr("Name");
                    rows[index].value = cur.getStr("Value");

                    cur.moveToNext();
                }

                ArbGlobal.addMes("rowCount: " + Integer.toString(rowCount));
            } finally {
                if (cur != null)
                    cur.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc799", ex);
        }
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        try {

            LayoutInflater inflater = activity.getLayoutInflater();
            RowHolder holder;

            // A new row view is inflated only when there is none to recycle; otherwise the holder
            // comes from the view's tag.
            if (view == null) {
                holder = new RowHolder();
                view = inflater.inflate(R.layout.box_rename, null);

                holder.nameView = (TextView) view.findViewById(arb.mhm.arbbarcode.R.id.textName);
                AppHelper.applyFont(holder.nameView);

                holder.valueView = (TextView) view.findViewById(R.id.textValue);
                AppHelper.applyFont(holder.valueView);

                LinearLayout layoutName = (LinearLayout) view.findViewById(R.id.layoutName);
                LinearLayout layoutValue = (LinearLayout) view.findViewById(R.id.layoutValue);

                holder.removeIcon = (ImageView) view.findViewById(R.id.imageRemove);
                holder.removeLayout = (LinearLayout) view.findViewById(R.id.linearRemove);

                holder.removeIcon.setVisibility(View.VISIBLE);

                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            if (rows[index] != null) {
                holder.nameView.setText(rows[index].label);
                holder.valueView.setText((String)rows[index].value);

                // Both remove views get the row index as their tag and a new listener on every
                // bind, so a recycled view always points at its current row.
                holder.removeLayout.setTag(index);
                holder.removeLayout.setOnClickListener(new RowRemoveListener());

                holder.removeIcon.setTag(index);
                holder.removeIcon.setOnClickListener(new RowRemoveListener());

                holder.nameView.setTextColor(Color.BLACK);
                holder.valueView.setTextColor(Color.BLACK);

                // The selected row keeps highlightColor and returns early, skipping the white
                // reset below.
                if (selectedRow == index) {
                    holder.applyBackground(highlightColor);
                    return view;
                }
            }
            else {
                holder.nameView.setText("");
                holder.valueView.setText("");

                holder.nameView.setTextColor(Color.BLACK);
                holder.valueView.setTextColor(Color.BLACK);
            }

            // Every other row is reset to white, so a recycled view that was highlighted does not
            // keep that color.
            holder.applyBackground(Color.WHITE);
        } catch (Exception ex) {
            // Errors are logged under Acc976 and the view is returned as it stands.
            ArbGlobal.addError("Acc976", ex);
        }

        return view;
    }
}
