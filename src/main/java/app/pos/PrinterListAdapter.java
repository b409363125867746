/*
 * A ListView shows printer statuses, one row per non-null entry. Each row shows the printer key as
 * the name, the language text for its value as the message, and a check icon for its enabled flag.
 * The constructor copies the statuses into TextState items. A tap on a different row only moves
 * the highlight by redrawing. getView reuses cached row views and colours rows by selection and
 * parity, the same way other list adapters here do.
 */
package app.pos;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppActivity;
import app.core.AppHelper;
import app.core.TextState;
import app.printer.BasePrinter;

import arb.mhm.arbstandard.ArbBaseAdapter;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class PrinterListAdapter extends ArbBaseAdapter
{
    public int itemCount = 0;
    public int selectedPosition;
    public int backgroundColor = 0;
    public int selectedColor;
    public AppActivity activity;
    public TextState[] items;
    
    public PrinterListAdapter(AppActivity activity, ListView listView, BasePrinter.PrinterStatus[] list)
    {
    	selectedPosition = -1;
        selectedColor = -1;
    	try
    	{
    		// Returning here leaves the constructor entirely, so no click listener is attached and
    		// activity stays null; with a count of 0 the list asks getView for no rows.
    		if (list == null) {
    			itemCount = 0;
    			return;
    		}

    		int count = 0;
    		// Null entries are skipped and later entries move up, so [A, null, B] gives two rows,
    		// with B at position 1.
    		for (int i = 0; i < list.length; i++) {
    			if (list[i] != null) count++;
    		}

        	selectedPosition = -1;
        	this.activity = activity;
        	backgroundColor = activity.getResources().getColor(R.color.arb_db_back_grid);
        	selectedColor = activity.getResources().getColor(R.color.arb_db_select_row);

        	itemCount = count;
            items = new TextState[count];

            int index = -1;
            for (int i = 0; i < list.length; i++) {
            	if (list[i] != null) {
                	index++;
                    items[index] = new TextState();
                    items[index].text = list[i].key;
                    items[index].enabled = list[i].enabled;
                    // The hint shown as the row message is the language string looked up for the
                    // status value through the main activity.
                    items[index].hint = AppHolder.mainActivity.getLang(list[i].value);
            	}
            }
    	}
    	catch (Exception ex)
    	{
    		ArbGlobal.addError("Acc417", ex);
    	}

       	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
       	{
        	@Override public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id)
        	{
        		// Selection changes only the highlight here; no printer action is taken.
        		if (selectedPosition != pos)
        		{
        			selectedPosition = pos;
        			try
        			{
        			    notifyDataSetChanged();
        			}
        			catch (Exception ex)
        			{
        				ArbGlobal.addError("Acc325", ex);
        			}
        		}
        	}
       	});
    }

    @Override public int getCount() {
        return itemCount;
    }

    @Override public Object getItem(int position) {
        return position;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();

            ViewHolder rowHolder;
            if (convertView == null) {
                rowHolder = new ViewHolder();

                // The status text is hidden and the icon shown only when a row is first inflated;
                // recycled rows keep that setup.
                convertView = inflater.inflate(R.layout.box_printer, null);
                rowHolder.nameText = convertView.findViewById(R.id.textServer); AppHelper.styleTextView(rowHolder.nameText);
                rowHolder.statusText = convertView.findViewById(R.id.textConnect); AppHelper.styleTextView(rowHolder.statusText);
                rowHolder.iconImage = convertView.findViewById(R.id.imageConnect);
                rowHolder.layoutConnect = convertView.findViewById(R.id.layoutConnect);
                rowHolder.messageText = convertView.findViewById(R.id.textMessage); AppHelper.styleTextView(rowHolder.messageText);

                rowHolder.statusText.setVisibility(View.GONE);
                rowHolder.iconImage.setVisibility(View.VISIBLE);

                convertView.setTag(rowHolder);
            } else {
                rowHolder = (ViewHolder) convertView.getTag();
            }

            if (items[position] != null) {
                rowHolder.nameText.setText(items[position].text);
                rowHolder.messageText.setText(items[position].hint);
                
                // The check_true and check_false images follow the enabled flag and are set on
                // every bind, so recycled rows are updated.
                if (items[position].enabled)
                     rowHolder.iconImage.setImageResource(R.drawable.check_true);
                else rowHolder.iconImage.setImageResource(R.drawable.check_false);
            } else {
                rowHolder.nameText.setText("");
                rowHolder.messageText.setText("");
            }

            int backColor;
            boolean evenRow = (position%2 == 0);
            // For example, with row 0 selected, row 0 uses selectedColor, row 2 is white, and row
            // 1 uses the grid background.
            if (selectedPosition == position) {
                backColor = selectedColor;
                rowHolder.setRowBackground(backColor);
            } else if (evenRow) {
                backColor = Color.WHITE;
                rowHolder.setRowBackground(backColor);
            } else {
                backColor = backgroundColor;
                rowHolder.setRowBackground(backColor);
            }

            rowHolder.nameText.setTextColor(Color.BLACK);
            rowHolder.messageText.setTextColor(Color.BLACK);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc324", ex);
        }

        refreshSystem(activity);

        return convertView;
    }

    public final class ViewHolder
    {
        public TextView nameText;
        public TextView statusText;
        public TextView messageText;
        public LinearLayout layoutConnect;
        public ImageView iconImage;
        
        /**
         * layoutConnect is painted too, so the icon area matches the name and message colours.
         */
        public void setRowBackground(int color1)
        {
        	nameText.setBackgroundColor(color1);
        	layoutConnect.setBackgroundColor(color1);
        	messageText.setBackgroundColor(color1);
        }
    }
}
