/*
 * A ListView shows one delivery's contact fields as key/label rows. The constructor copies only
 * the entries whose label is not empty. Tapping a row that is not already selected acts on that
 * field's type: Mobile or Phone opens the messaging app, Address opens a map search, and Notes
 * copies the text to the clipboard. The row is then highlighted by redrawing the list. getView
 * binds each row and colours it by selection and parity.
 */
package app.pos;

import acc.app.accapp.MapDelivery;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.ContactField;
import app.core.SettingValue;

import arb.mhm.arbstandard.ArbBaseAdapter;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;
import arb.mhm.arbstandard.ArbSystem;

import com.Q_Link.smartpos.R;

public final class DeliveryListAdapter extends ArbBaseAdapter
{
    public int itemCount = 0;
    public int selectedPosition;
    public int backgroundColor = 0;
    public int selectedColor;
    public MapDelivery activity;
    public SettingValue[] items;
    
    public DeliveryListAdapter(MapDelivery activity, ListView listView, SettingValue[] list)
    {
    	selectedPosition = -1;
        selectedColor = -1;
    	try
    	{
    		// The counting pass sizes items before the copy pass fills it, so both passes must use
    		// the same empty-label test; labels "A", "", "B" give itemCount 2 and items [A, B].
    		int count = 0;
    		for (int i = 0; i < list.length; i++) {
    			if (!list[i].label.equals("")) count++;
    		}
        	selectedPosition = -1;
        	this.activity = activity;
        	backgroundColor = activity.getResources().getColor(R.color.arb_db_back_grid);
        	selectedColor = activity.getResources().getColor(R.color.arb_db_select_row);

        	itemCount = count;
    		this.items = new SettingValue[count];
            int index = -1;
            for (int i = 0; i < list.length; i++) {
            	if (!list[i].label.equals("")) {
                	index++;
                    items[index] = new SettingValue();
                    items[index].key = list[i].key;
                    items[index].label = list[i].label;
                    // Each source value must be a ContactField; any other type throws here, is
                    // logged as Acc417, and leaves items partly filled.
                    items[index].value = (ContactField)list[i].value;
            	}
            }
    	}
    	catch (Exception ex)
    	{
    		ArbGlobal.addError("Acc417", ex);
    	}

       	// The listener is attached even when the copy above failed.
       	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
       	{
        	@Override public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id)
        	{
        		// Tapping the row that is already selected does nothing, so the SMS, map or copy
        		// action does not repeat until another row has been selected.
        		if (selectedPosition != pos)
        		{
        			selectedPosition = pos;
        			// Field types are compared by identity against the ContactField constants; any
        			// other type only moves the highlight.
        			if (items[pos].value == ContactField.Mobile || items[pos].value == ContactField.Phone) {
        				// open the messaging app for the number
        				try
        				{
        					// A number that is blank after trimming starts no activity.
        					String phone = items[pos].label.trim();
        					if (!phone.equals(""))
        						activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("sms:" + phone)));
        				}
        				catch (Exception ex)
        				{
        					ArbGlobal.addError("Acc466", ex);
        				}
        			}
        			else if (items[pos].value == ContactField.Address) {
        				try
        				{
        					// The label is URL-encoded so that spaces and commas in the address
        					// stay inside the q parameter.
        					ArbInternet.openURL(activity, "http://maps.google.com/maps?q=loc:" + Uri.encode(items[pos].label));
        				}
        				catch (Exception ex)
        				{
        					ArbGlobal.addError("Acc466", ex);
        				}
        			}
        			else if (items[pos].value == ContactField.Notes) {
        				try
        				{
        					ArbSystem.copyToClipboard(activity, items[pos].label);
        				}
        				catch (Exception ex)
        				{
        					ArbGlobal.addError("Acc754", ex);
        				}
        			}
        			
        			try
        			{
        			    // Redrawing makes getView repaint the newly selected row in selectedColor
        			    // and the old one in its stripe colour.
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
        // This count stays 0 if the constructor failed before itemCount was set, so the list then
        // shows no rows.
        return itemCount;
    }

    @Override public Object getItem(int position) {
        // The position itself is returned, not the SettingValue, so callers must index items
        // themselves.
        return position;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();

            ViewHolder rowHolder;
            // A row layout is inflated only when the list has none to recycle; its TextViews are
            // cached in the view's tag for reuse.
            if (convertView == null) {
                rowHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.box_delivery, null);
                rowHolder.nameText = convertView.findViewById(arb.mhm.arbbarcode.R.id.textName); AppHelper.styleTextView(rowHolder.nameText);
                rowHolder.messageText = convertView.findViewById(R.id.textMessage); AppHelper.styleTextView(rowHolder.messageText);
                convertView.setTag(rowHolder);
            } else {
                rowHolder = (ViewHolder) convertView.getTag();
            }

            // A null entry shows as an empty row instead of keeping a recycled row's old text.
            if (items[position] != null) {
                rowHolder.nameText.setText(items[position].key);
                rowHolder.messageText.setText(items[position].label);
            } else {
                rowHolder.nameText.setText("");
                rowHolder.messageText.setText("");
            }

            int backColor;
            // For example, with row 3 selected, row 3 uses selectedColor, row 2 is white, and rows
            // 1 and 5 use the grid background.
            boolean evenRow = (position%2 == 0);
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

            // The text colour is set on every bind, so recycled rows never keep a different
            // colour.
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
        public TextView messageText;
        
        /**
         * The background is painted on both TextViews because the row colour is applied to its
         * children rather than to the row view.
         */
        public void setRowBackground(int color1)
        {
        	nameText.setBackgroundColor(color1);
        	messageText.setBackgroundColor(color1);
        }
    }

}
