/*
 * List adapter that builds an item array from parallel arrays and renders each item's label in one
 * recycled text row, colouring the row at selectedIndex blue. The constructor fixes count and
 * items once. setTextColor changes the colour of the other rows and redraws them. getItem and
 * getItemId both return the position, not the item.
 */
package app.core;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ChoiceAdapter extends BaseAdapter {
        public int count = 0;
        /**
         * -1 highlights no row, since positions start at 0.
         */
        public int selectedIndex = -1;
        public int textColor = Color.BLACK;
        public Item[] items;
        public BaseActivity activity;

        /**
         * Labels come from the resourcePrepare ids when that array is non-null, otherwise from
         * arrayPrepare, and the other arrays must be at least that long. For example, two resource
         * ids with null arrayValues and null arraySubLabel give values 0 and 1, and sub-labels
         * equal to the labels. If both label arrays are null, the exception is logged as DB061,
         * count stays 0 and items stays null. A parallel array that is too short leaves the later
         * entries null.
         */
        public ChoiceAdapter(BaseActivity a, int[] arrayValues, String[] arraySubLabel, int[] resourcePrepare, String[] arrayPrepare, String[] arrayExtraLabel) {
            try {
                activity = a;
                if (resourcePrepare != null) {
                    count = resourcePrepare.length;
                } else {
                    count = arrayPrepare.length;
                }
                items = new Item[count];
                for (int i = 0; i < count; i++) {
                    items[i] = new Item();
                    if (resourcePrepare != null) {
                        items[i].label = AppHelper.getResString(resourcePrepare[i]);
                    } else {
                        items[i].label = arrayPrepare[i];
                    }
                    if (arraySubLabel == null) {
                        items[i].subLabel = items[i].label;
                    } else {
                        items[i].subLabel = arraySubLabel[i];
                    }
                    if (arrayExtraLabel != null) {
                        items[i].extraLabel = arrayExtraLabel[i];
                    }
                    if (arrayValues != null) {
                        items[i].value = arrayValues[i];
                    } else {
                        items[i].value = i;
                    }

                }
            } catch (Exception ex) {
                ArbGlobal.addError("DB061", ex);
            }
        }

        public final void setTextColor(int color) {
            textColor = color;
            try {
                notifyDataSetChanged();
            } catch (Exception ex) {
                ArbGlobal.addError("DB060", ex);
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public final class ViewHolder {
            public TextView textView;
        }

        public final class Item {
            public int value = 0;
            public String label = "";
            public String subLabel = "";
            public String extraLabel = "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflation, lookup and styling happen only for new rows; recycled rows reuse the
                // holder stored in their tag.
                if (convertView == null) {

                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.arb_db_box_adapter, null);
                    holder.textView = convertView.findViewById(arb.mhm.arbbarcode.R.id.textName);
                    AppHelper.styleText(activity, holder.textView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Guards rows whose item was never built, showing them blank.
                if (position >= items.length || items[position] == null) {
                    holder.textView.setText("");
                } else {
                    holder.textView.setText(items[position].label);
                }

                if (selectedIndex == position) {
                    holder.textView.setTextColor(Color.BLUE);
                } else {
                    holder.textView.setTextColor(textColor);
                }
            } catch (Exception ex) {
                ArbGlobal.addError("DB367", ex);
            }
            return convertView;
        }
    }
