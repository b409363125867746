/*
 * Feeds a ListView with indented tree rows. The constructor copies the caller's RowRecord
 * references, loads three icons and installs an item click listener, and getView draws each row
 * from its record. A record's count field is its depth. The row shows that depth by making the
 * level layouts above it INVISIBLE, so they keep their width as indentation, the one at that depth
 * VISIBLE with an icon, and the deeper ones GONE. selectedIndex is shared with the owning
 * activity, whose search also sets it, and refreshView redraws so the selected row is highlighted.
 */
package acc.db.arbdatabase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.RowRecord;
import app.core.SettingsStore;

public final class ArbDbTreeAdapter extends BaseAdapter
{
    /**
     * Holds the same record objects passed to the constructor; entries are null where the input
     * had nulls.
     */
    public RowRecord[] nodes;
    /**
     * Position of the highlighted row, or -1 for none. It is written by the click listener here
     * and by the activity's search.
     */
    public int selectedIndex;
    public BaseActivity activity;
    /**
     * Number of rows reported by getCount. It stays 0 when the constructor receives null records,
     * so the list shows nothing.
     */
    public int count = 0;

    /**
     * Caches a row's views on the inflated view's tag so recycled rows skip the findViewById
     * calls. Level layout N and icon N form the slot for depth N, from 0 to 9.
     */
    public final class ViewHolder
    {
        public TextView nameView;
        public ImageView icon0;
        public LinearLayout levelLayout0;
        public ImageView icon1;
        public LinearLayout levelLayout1;
        public ImageView icon2;
        public LinearLayout levelLayout2;
        public ImageView icon3;
        public LinearLayout levelLayout3;
        public ImageView icon4;
        public LinearLayout levelLayout4;
        public ImageView icon5;
        public LinearLayout levelLayout5;
        public ImageView icon6;
        public LinearLayout levelLayout6;
        public ImageView icon7;
        public LinearLayout levelLayout7;
        public ImageView icon8;
        public LinearLayout levelLayout8;
        public ImageView icon9;
        public LinearLayout levelLayout9;

        /**
         * The selection colors are applied to the name text view only, not to the whole row.
         */
        public final void applyTextColor(int color)
        {
            nameView.setTextColor(color);
        }

        public final void applyBackground(int color)
        {
            nameView.setBackgroundColor(color);
        }
    }

    public ListView listView;
    /**
     * Set by the activity after construction; it is checked for null before each call.
     */
    public OnNodeClickListener nodeClickListener;
    public Bitmap folderIcon;
    public Bitmap parentIcon;
    public Bitmap docIcon;
    /**
     * ARGB background used for the selected row; it is -1 until the constructor assigns the real
     * color.
     */
    public int highlightColor;

    public interface OnNodeClickListener
    {
        void onNodeSelect(RowRecord node);
    }

    public ArbDbTreeAdapter(BaseActivity pActivity, RowRecord[] p_pRowRecs, ListView pListView)
    {
        // Set before the try, so these defaults hold even when the constructor returns early or
        // throws.
        selectedIndex = -1;
        highlightColor = -1;
        try
        {
            activity = pActivity;
            listView = pListView;

            // With null records the adapter keeps count 0, has no icons and installs no click
            // listener.
            if (p_pRowRecs == null)
                return;

            // The icons are decoded once here and shared by every row, rather than being decoded
            // in each getView call.
            folderIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.arb_db_folder);
            parentIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.arb_db_parent);
            docIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.arb_db_doc);

            // Opaque ARGB color: alpha FF, RGB 3399FF.
            highlightColor = 0xFF3399FF;

            count = p_pRowRecs.length;
            ArbGlobal.addMes("ArbDbTreeAdapter: " + Integer.toString(count));
            nodes = new RowRecord[count];
            // Only the first null index is logged; the copy loop below still runs over every
            // entry.
            for (int i = 0; i < p_pRowRecs.length; i++)
            {
                if (p_pRowRecs[i] == null)
                {
                    ArbGlobal.addMes("ArbDbTreeAdapter Null: " + Integer.toString(i));
                    break;
                }
            }

            // Copies references, not records. A null input slot leaves the matching nodes slot
            // null, which getView draws as a blank row.
            for (int cnt = 0; cnt < p_pRowRecs.length; cnt++)
            {
                if (p_pRowRecs[cnt] != null)
                {
                    nodes[cnt] = new RowRecord();
                    nodes[cnt] = p_pRowRecs[cnt];
                }
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The first tap on a row only selects it; a tap on the row that is already
                    // selected also fires nodeClickListener. selectedIndex is updated after this
                    // check, so a first tap never fires the listener.
                    if (selectedIndex == position)
                    {
                        RowRecord node = nodes[position];
                        if (nodeClickListener != null)
                            nodeClickListener.onNodeSelect(node);
                    }

                    selectedIndex = position;
                    refreshView();
                }
            });
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("DB176", ex);
        }
    }

    /**
     * Makes the list redraw its visible rows through getView, which recolors the row that matches
     * selectedIndex.
     */
    public void refreshView()
    {
        try
        {
            notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("DB180", ex);
        }
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the boxed position, not the record; code that needs the record reads nodes
        // directly.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        try
        {
            LayoutInflater layoutInflater = activity.getLayoutInflater();

            final ViewHolder holder;
            // A new row is inflated only when the list offers no recycled view; otherwise the
            // cached holder is taken from the tag.
            if (convertView == null)
            {
                holder = new ViewHolder();

                convertView = layoutInflater.inflate(R.layout.arb_db_box_tree, null);

                holder.nameView = (TextView) convertView.findViewById(arb.mhm.arbbarcode.R.id.textName);
                // Left alignment is forced only when right-to-left language handling is off;
                // otherwise the gravity from the layout stays.
                if (!activity.isUseRightAutoLang)
                    holder.nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                AppHelper.applyTextStyle(activity, holder.nameView);

                holder.levelLayout0 = (LinearLayout) convertView.findViewById(R.id.layout00);
                holder.levelLayout1 = (LinearLayout) convertView.findViewById(R.id.layout01);
                holder.levelLayout2 = (LinearLayout) convertView.findViewById(R.id.layout02);
                holder.levelLayout3 = (LinearLayout) convertView.findViewById(R.id.layout03);
                holder.levelLayout4 = (LinearLayout) convertView.findViewById(R.id.layout04);
                holder.levelLayout5 = (LinearLayout) convertView.findViewById(R.id.layout05);
                holder.levelLayout6 = (LinearLayout) convertView.findViewById(R.id.layout06);
                holder.levelLayout7 = (LinearLayout) convertView.findViewById(R.id.layout07);
                holder.levelLayout8 = (LinearLayout) convertView.findViewById(R.id.layout08);
                holder.levelLayout9 = (LinearLayout) convertView.findViewById(R.id.layout09);

                holder.icon0 = (ImageView) convertView.findViewById(R.id.image00);
                holder.icon1 = (ImageView) convertView.findViewById(R.id.image01);
                holder.icon2 = (ImageView) convertView.findViewById(R.id.image02);
                holder.icon3 = (ImageView) convertView.findViewById(R.id.image03);
                holder.icon4 = (ImageView) convertView.findViewById(R.id.image04);
                holder.icon5 = (ImageView) convertView.findViewById(R.id.image05);
                holder.icon6 = (ImageView) convertView.findViewById(R.id.image06);
                holder.icon7 = (ImageView) convertView.findViewById(R.id.image07);
                holder.icon8 = (ImageView) convertView.findViewById(R.id.image08);
                holder.icon9 = (ImageView) convertView.findViewById(R.id.image09);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so each branch below sets every slot's visibility; any slot left
            // untouched would keep the state of the row the view last showed.
            if (nodes[position] != null)
            {
                // With isShowCode on, a record with code "A1" and name "Cash" shows as "A1- Cash".
                if (SettingsStore.isShowCode)
                    holder.nameView.setText(nodes[position].code + "- " + nodes[position].name);
                else
                    holder.nameView.setText(nodes[position].name);

                // Depth 0 always uses the folder icon, whatever flag holds; deeper rows use
                // parentIcon when flag is set and docIcon otherwise. A negative count matches no
                // branch here or in the slot 9 check, so every slot keeps the visibility it had on
                // the recycled view.
                if (nodes[position].count == 0)
                {
                    holder.icon0.setImageBitmap(folderIcon);

                    holder.levelLayout0.setVisibility(View.VISIBLE);
                    holder.levelLayout1.setVisibility(View.GONE);
                    holder.levelLayout2.setVisibility(View.GONE);
                    holder.levelLayout3.setVisibility(View.GONE);
                    holder.levelLayout4.setVisibility(View.GONE);
                    holder.levelLayout5.setVisibility(View.GONE);
                    holder.levelLayout6.setVisibility(View.GONE);
                    holder.levelLayout7.setVisibility(View.GONE);
                    holder.levelLayout8.setVisibility(View.GONE);
                }
                else if (nodes[position].count == 1)
                {
                    holder.icon1.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.VISIBLE);
                    holder.levelLayout2.setVisibility(View.GONE);
                    holder.levelLayout3.setVisibility(View.GONE);
                    holder.levelLayout4.setVisibility(View.GONE);
                    holder.levelLayout5.setVisibility(View.GONE);
                    holder.levelLayout6.setVisibility(View.GONE);
                    holder.levelLayout7.setVisibility(View.GONE);
                    holder.levelLayout8.setVisibility(View.GONE);
                }
                else if (nodes[position].count == 2)
                {
                    holder.icon2.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.icon0.setImageBitmap(folderIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.INVISIBLE);
                    holder.levelLayout2.setVisibility(View.VISIBLE);
                    holder.levelLayout3.setVisibility(View.GONE);
                    holder.levelLayout4.setVisibility(View.GONE);
                    holder.levelLayout5.setVisibility(View.GONE);
                    holder.levelLayout6.setVisibility(View.GONE);
                    holder.levelLayout7.setVisibility(View.GONE);
                    holder.levelLayout8.setVisibility(View.GONE);
                }
                else if (nodes[position].count == 3)
                {
                    // Example for depth 3: slots 0 to 2 are INVISIBLE, so they still take space
                    // and indent the row by three slots; slot 3 is VISIBLE with the icon; slots 4
                    // to 8 are GONE; and slot 9 is hidden by the check after this chain.
                    holder.icon3.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.INVISIBLE);
                    holder.levelLayout2.setVisibility(View.INVISIBLE);
                    holder.levelLayout3.setVisibility(View.VISIBLE);
                    holder.levelLayout4.setVisibility(View.GONE);
                    holder.levelLayout5.setVisibility(View.GONE);
                    holder.levelLayout6.setVisibility(View.GONE);
                    holder.levelLayout7.setVisibility(View.GONE);
                    holder.levelLayout8.setVisibility(View.GONE);
                }
                else if (nodes[position].count == 4)
                {
                    holder.icon4.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.INVISIBLE);
                    holder.levelLayout2.setVisibility(View.INVISIBLE);
                    holder.levelLayout3.setVisibility(View.INVISIBLE);
                    holder.levelLayout4.setVisibility(View.VISIBLE);
                    holder.levelLayout5.setVisibility(View.GONE);
                    holder.levelLayout6.setVisibility(View.GONE);
                    holder.levelLayout7.setVisibility(View.GONE);
                    holder.levelLayout8.setVisibility(View.GONE);
                }
                else if (nodes[position].count == 5)
                {
                    holder.icon5.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.INVISIBLE);
                    holder.levelLayout2.setVisibility(View.INVISIBLE);
                    holder.levelLayout3.setVisibility(View.INVISIBLE);
                    holder.levelLayout4.setVisibility(View.INVISIBLE);
                    holder.levelLayout5.setVisibility(View.VISIBLE);
                    holder.levelLayout6.setVisibility(View.GONE);
                    holder.levelLayout7.setVisibility(View.GONE);
                    holder.levelLayout8.setVisibility(View.GONE);
                }
                else if (nodes[position].count == 6)
                {
                    holder.icon6.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.INVISIBLE);
                    holder.levelLayout2.setVisibility(View.INVISIBLE);
                    holder.levelLayout3.setVisibility(View.INVISIBLE);
                    holder.levelLayout4.setVisibility(View.INVISIBLE);
                    holder.levelLayout5.setVisibility(View.INVISIBLE);
                    holder.levelLayout6.setVisibility(View.VISIBLE);
                    holder.levelLayout7.setVisibility(View.GONE);
                    holder.levelLayout8.setVisibility(View.GONE);
                }
                else if (nodes[position].count == 7)
                {
                    holder.icon7.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.INVISIBLE);
                    holder.levelLayout2.setVisibility(View.INVISIBLE);
                    holder.levelLayout3.setVisibility(View.INVISIBLE);
                    holder.levelLayout4.setVisibility(View.INVISIBLE);
                    holder.levelLayout5.setVisibility(View.INVISIBLE);
                    holder.levelLayout6.setVisibility(View.INVISIBLE);
                    holder.levelLayout7.setVisibility(View.VISIBLE);
                    holder.levelLayout8.setVisibility(View.GONE);
                }
                else if (nodes[position].count == 8)
                {
                    holder.icon8.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.INVISIBLE);
                    holder.levelLayout2.setVisibility(View.INVISIBLE);
                    holder.levelLayout3.setVisibility(View.INVISIBLE);
                    holder.levelLayout4.setVisibility(View.INVISIBLE);
                    holder.levelLayout5.setVisibility(View.INVISIBLE);
                    holder.levelLayout6.setVisibility(View.INVISIBLE);
                    holder.levelLayout7.setVisibility(View.INVISIBLE);
                    holder.levelLayout8.setVisibility(View.VISIBLE);
                }
                else if (nodes[position].count >= 9)
                {
                    // Every depth of 9 or more is drawn in slot 9, so all deeper levels share the
                    // same indentation.
                    holder.icon9.setImageBitmap(nodes[position].flag ? parentIcon : docIcon);

                    holder.levelLayout0.setVisibility(View.INVISIBLE);
                    holder.levelLayout1.setVisibility(View.INVISIBLE);
                    holder.levelLayout2.setVisibility(View.INVISIBLE);
                    holder.levelLayout3.setVisibility(View.INVISIBLE);
                    holder.levelLayout4.setVisibility(View.INVISIBLE);
                    holder.levelLayout5.setVisibility(View.INVISIBLE);
                    holder.levelLayout6.setVisibility(View.INVISIBLE);
                    holder.levelLayout7.setVisibility(View.INVISIBLE);
                    holder.levelLayout8.setVisibility(View.INVISIBLE);
                    holder.levelLayout9.setVisibility(View.VISIBLE);
                }

                // Deepest level layout is hidden only for levels 0 to 8
                if (nodes[position].count >= 0 && nodes[position].count < 9)
                    holder.levelLayout9.setVisibility(View.GONE);
            }
            else
            {
                // A null record gets all ten slots INVISIBLE and empty text, so it shows as a
                // blank row with the full indent width.
                holder.levelLayout0.setVisibility(View.INVISIBLE);
                holder.levelLayout1.setVisibility(View.INVISIBLE);
                holder.levelLayout2.setVisibility(View.INVISIBLE);
                holder.levelLayout3.setVisibility(View.INVISIBLE);
                holder.levelLayout4.setVisibility(View.INVISIBLE);
                holder.levelLayout5.setVisibility(View.INVISIBLE);
                holder.levelLayout6.setVisibility(View.INVISIBLE);
                holder.levelLayout7.setVisibility(View.INVISIBLE);
                holder.levelLayout8.setVisibility(View.INVISIBLE);
                holder.levelLayout9.setVisibility(View.INVISIBLE);
                holder.nameView.setText("");
            }

            // Both colors are set in each case, so a recycled view does not carry the highlight of
            // the row it showed before.
            if (selectedIndex == position)
            {
                holder.applyBackground(highlightColor);
                holder.applyTextColor(Color.WHITE);
            }
            else
            {
                holder.applyBackground(Color.WHITE);
                holder.applyTextColor(Color.BLACK);
            }
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("DB179", ex);
        }

        // When an exception was logged, the view is still returned, possibly only partly filled.
        return convertView;
    }
}
