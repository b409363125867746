/*
 * Shows a customer's contact fields as a two-column list and acts on taps. The constructor copies
 * only entries with a non-empty label into a compact array and registers a click listener on the
 * given ListView. That listener selects the tapped row, starts a messaging, maps or clipboard
 * action depending on the field kind, then triggers a redraw. getView renders key and label for
 * each row and paints the selected row differently from the alternating others, so
 * selectedPosition is the state the listener and the rendering share.
 */
package app.pos;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;
import app.core.AppHelper;
import app.core.ContactField;
import app.core.SettingValue;

import arb.mhm.arbstandard.ArbBaseAdapter;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;
import arb.mhm.arbstandard.ArbSystem;

import com.Q_Link.smartpos.R;

public final class CustomerInfoAdapter extends ArbBaseAdapter {
    /**
     * Caches the two text views of one row so recycled rows skip the view lookups.
     */
    public final class ViewHolder {
        public TextView nameView;
        public TextView messageView;

        public void applyBackground(int color) {
            nameView.setBackgroundColor(color);
            messageView.setBackgroundColor(color);
        }
    }
    /**
     * Number of rows. It stays 0 if the constructor fails while counting; if it fails while
     * copying, some items entries remain null, and getView shows those as blank text.
     */
    public int count = 0;
    public BaseActivity context;
    public int gridColor = 0;
    public SettingValue[] items;
    /**
     * Row index currently highlighted, -1 for none; only the click listener changes it.
     */
    public int selectedPosition = -1;
    public int selectedColor = -1;

    public CustomerInfoAdapter(BaseActivity context, ListView infoGrid, SettingValue[] names) {
        try {
            // The first pass counts non-empty labels so the array can be sized exactly; a null
            // label throws and is logged. With labels "a", "", "b" the count is 2, and "b" becomes
            // row 1, not 2.
            int counter = 0;
            for (int i = 0; i < names.length; i++) {
                if (!names[i].label.equals("")) {
                    counter++;
                }
            }

            selectedPosition = -1;
            this.context = context;
            gridColor = context.getResources().getColor(R.color.arb_db_back_grid);
            selectedColor = context.getResources().getColor(R.color.arb_db_select_row);
            count = counter;
            items = new SettingValue[counter];
            int j = -1;
            for (int i = 0; i < names.length; i++) {
                if (!names[i].label.equals("")) {
                    j++;
                    items[j] = new SettingValue();
                    items[j].key = names[i].key;
                    items[j].label = names[i].label;
                    // The value must be a ContactField; anything else throws here and leaves the
                    // remaining entries unfilled.
                    items[j].value = (ContactField) names[i].value;
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc417", ex);
        }
        infoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap on the row that is already selected does nothing, so repeated taps do not
                // relaunch the action.
                if (selectedPosition != position) {
                    selectedPosition = position;
                    if (items[position].value == ContactField.Mobile || items[position].value == ContactField.Phone) {
                        String message = items[position].label;
                        try {
                            // Trimming catches labels made only of spaces, which passed the
                            // non-empty filter but would give an empty sms: address.
                            message = message.trim();
                            if (!message.equals("")) {
                                // An ACTION_VIEW intent with an sms: URI opens a messaging app
                                // addressed to the label's number.
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                sendIntent.setData(Uri.parse("sms:" + message));
                                context.startActivity(sendIntent);
                            }
                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc466", ex);
                        }
                    } else if (items[position].value == ContactField.Address) {
                        try {
                            // The address is URI-encoded so spaces and commas stay inside the q
                            // parameter.
                            String search = "http://maps.google.com/maps?q=loc:" + Uri.encode(items[position].label);
                            ArbInternet.openURL(context, search);
                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc466", ex);
                        }
                    } else if (items[position].value == ContactField.Notes) {
                        try {
                            ArbSystem.copyToClipboard(context, items[position].label);
                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc754", ex);
                        }
                    }
                    try {
                        // Redraw so getView moves the highlight to the newly selected row.
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc325", ex);
                    }
                }
            }
        });
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the SettingValue, so callers must index items
        // directly.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        try {
            LayoutInflater inflater = context.getLayoutInflater();
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.box_info_customer, null);
                holder.nameView = (TextView) convertView.findViewById(arb.mhm.arbbarcode.R.id.textName);
                AppHelper.styleTextView(holder.nameView);
                holder.messageView = (TextView) convertView.findViewById(R.id.textMessage);
                AppHelper.styleTextView(holder.messageView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (items[position] != null) {
                holder.nameView.setText(items[position].key);
                holder.messageView.setText(items[position].label);
            } else {
                holder.nameView.setText("");
                holder.messageView.setText("");
            }
            // The selected row takes the highlight colour. Other rows are white at even positions
            // and use the grid colour at odd ones, so row 3 gets the grid colour.
            if (selectedPosition == position) {
                holder.applyBackground(selectedColor);
            } else {
                if (position % 2 == 0) {
                    holder.applyBackground(Color.WHITE);
                } else {
                    holder.applyBackground(gridColor);
                }
            }
            // Text stays black whatever the row background.
            holder.nameView.setTextColor(Color.BLACK);
            holder.messageView.setTextColor(Color.BLACK);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc324", ex);
        }
        refreshSystem(context);
        return convertView;
    }
}
