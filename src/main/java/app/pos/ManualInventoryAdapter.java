/*
 * Builds a manual stock-count list: the constructor queries stock records joined with their
 * materials and groups, optionally filtered by material, store and cost center, newest-modified
 * first and capped at five pages, and copies them into a row array. Each quantity is converted
 * into the unit the record was kept in. getView draws rows colored by quantity sign and selection.
 * Clicking a row selects it; clicking the already selected row opens a dialog for the counted
 * quantity, and OK passes the difference from the listed quantity to the activity's
 * addQtyDifference. The click listener and ManualButtonListener share dialog, editQty, rows and
 * selectedIndex.
 */
package app.pos;

import acc.app.accapp.ManualInventory;
import acc.db.arbdatabase.ArbDBEditText;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.SettingsStore;

public final class ManualInventoryAdapter extends BaseAdapter
{    
    /**
     * Kept so that a repeated click while the dialog is showing does not open a second one.
     */
    public ArabicAlignDialog dialog;
    public ArbDBEditText editMaterials;
    /**
     * Set each time a dialog is built; ManualButtonListener reads the entered quantity from it.
     */
    public ArbDBEditText editQty;
    public int rowCount = 0;
    public int selectedColor = Color.WHITE;
    public int evenRowColor = 0;
    /**
     * Highlighted row and also the row the quantity dialog edits; -1 until the first click.
     */
    public int selectedIndex;
    public ManualInventory activity;
    public ManualRow[] rows;
     
    public ManualInventoryAdapter(ManualInventory activity_param, ListView list_myList, String materialsGUID, String storeGUID, String costCenterGUID)
    {
        // Declared outside the try so the catch can log the query text that failed.
        String qu = "";
        try
        {
            this.selectedIndex = -1;
            this.activity = activity_param;
            this.selectedColor = AppHelper.getSelectedRowColor();
            this.evenRowColor = AppHelper.getAlternateRowColor();
            
            qu = " select ";
            // Row cap is listPageSize times five: MSSQL needs TOP right after select, the other
            // branch appends LIMIT at the end; a page size of 20 gives 100 rows.
            if (AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                qu = " select  top " + Integer.toString(SettingsStore.listPageSize * 5);
            }
            qu += " Groups.GUID as GroupGUID, Groups." + AppHelper.getNameColumn() + " as GroupName, ";
            qu += " Materials.Code as MaterialCode, Materials.Guid as MaterialGUID, Materials." + AppHelper.getNameColumn() + " as MaterialName, ";
            // Qty is divided by the factor of the record's unit: Unity 1 to 4 pick Unit2Fact to
            // Unit5Fact, anything else divides by 1, so 24 with Unity 1 and Unit2Fact 12 shows 2.
            qu += " InventoryStore.Qty  / Case InventoryStore.Unity   " +
                   " When 1 then Materials.Unit2Fact   " +
                   " When 2 then Materials.Unit3Fact   " +
                   " When 3 then Materials.Unit4Fact   " +
                   " When 4 then Materials.Unit5Fact   " +
                   " else 1 " +
                   " end as Qty," +
                   "Case InventoryStore.Unity   " +
                   "When 1 then Materials.Unit2    " +
                   "When 2 then Materials.Unit3    " +
                   "When 3 then Materials.Unit4    " +
                   "When 4 then Materials.Unit5    " +
                   "else Materials.Unity  " +
                   "end as Unity" + " ";
            // The same factor is returned on its own so the OK handler can send it back with the
            // difference.
            qu += ",Case InventoryStore.Unity   " +
                   " When 1 then Materials.Unit2Fact   " +
                   " When 2 then Materials.Unit3Fact   " +
                   " When 3 then Materials.Unit4Fact   " +
                   " When 4 then Materials.Unit5Fact   " +
                   " else 1 " +
                   " end as UnitFact";
            // The raw unit index is kept alongside the unit name, again for addQtyDifference.
            qu += " , InventoryStore.Unity as UnityID " ;
            qu += " , InventoryStore.Size, InventoryStore.Color ";
            qu += " from InventoryStore ";
            qu += " inner join Materials on Materials.Guid = InventoryStore.MaterialGUID ";               
            qu += " inner join Groups on Groups.Guid = Materials.GroupGUID ";   
            // Always-true condition lets each optional filter below start with " and".
            qu += " where (1 = 1) ";            
            // A filter is added only when its argument differs from the constant GUID; the text
            // goes through AppContext.quoteGuids into an in-list, so one argument may name several
            // GUIDs, and a null argument throws here and leaves the list empty.
            if (! materialsGUID.equals("00000000-0000-0000-0000-000000000000"))
            {
                qu += " and (InventoryStore.MaterialGUID in (" + AppContext.quoteGuids(materialsGUID) + ")) ";
            }
            if (! storeGUID.equals("00000000-0000-0000-0000-000000000000"))
            {
                qu += " and (InventoryStore.StoreGUID in (" + AppContext.quoteGuids(storeGUID) + ")) ";
            }
            if (! costCenterGUID.equals("00000000-0000-0000-0000-000000000000"))
            {
                qu += " and (InventoryStore.CostGUID in (" + AppContext.quoteGuids(costCenterGUID) + ")) ";
            }
            // Newest changes come first, so the row cap keeps the most recently modified records.
            qu += " order by InventoryStore.ModifiedDate DESC ";
            
            if (AppHelper.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
            {
                qu += " LIMIT " + Integer.toString(SettingsStore.listPageSize * 5);
            }
            ArbDbCursor cur = null;
            try
            {
                cur = AppHelper.getDatabase().rawQuery(qu);
                // The array is sized from the cursor's count before iterating; the loop relies on
                // the cursor yielding exactly that many rows.
                rowCount = cur.getCountRow();
                rows = new ManualRow[rowCount];
                cur.moveToFirst();
                int i = -1;
                while (! cur.isAfterLast())
                {
                    i++;
                    rows[i] = new ManualRow();
                    // 1-based display number in query order.
                    rows[i].number = i+1;                    
                    // The material GUID, not the stock record's, identifies the row when a
                    // difference is saved.
                    rows[i].guid = cur.getGuid("MaterialGUID");
                    rows[i].code = cur.getStr("MaterialCode");
                    rows[i].name = cur.getStr("MaterialName");
                    // the group GUID is read but not kept
                    cur.getGuid("GroupGUID");
                    rows[i].groupName = cur.getStr("GroupName");
                    rows[i].qty = cur.getDouble("Qty");
                    rows[i].unity = cur.getStr("Unity");                    
                    rows[i].unitFact = cur.getDouble("UnitFact");
                    rows[i].unityId = cur.getInt("UnityID");
                    rows[i].size = cur.getStr("Size");
                    rows[i].color = cur.getStr("Color");
                    cur.moveToNext();
                }
                ArbGlobal.addMes("rowCount: " + Integer.toString(rowCount));
             } finally {
                 // The cursor is closed even if reading a column throws.
                 if (cur != null) cur.close();
             }
             
            list_myList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // First click on a row only moves the selection, and AdapterRefreshTask2
                        // is run on the UI thread so the highlight is redrawn.
                        if (selectedIndex != position)
                        {
                            selectedIndex = position;
                            try
                            {
                                activity.runOnUiThread(new AdapterRefreshTask2(ManualInventoryAdapter.this));
                            }catch(Exception e){
                                ArbGlobal.addError("Acc218", e);
                            }
                        } else {
                            // a second click on the selected row opens the quantity editor
                            try
                            {
                                // A new dialog is built only when none exists or the last one is
                                // closed.
                                if (dialog == null || ! dialog.isShowing())
                                {
                                    dialog = new ArabicAlignDialog(activity, R.layout.edit_manual_inventory, R.string.manual_inventory);
                                    dialog.autoAlign();
                                    editMaterials = (ArbDBEditText) dialog.findViewById(R.id.editMaterials);
                                    // Material name is shown read-only; only the quantity can be
                                    // changed.
                                    editMaterials.setText(rows[selectedIndex].name);
                                    editMaterials.setReadOnly();
                                    editQty = (ArbDBEditText) dialog.findViewById(R.id.editQty);
                                    // Prefilled with the listed quantity, so pressing OK without
                                    // editing stores a difference of 0.
                                    editQty.setText(PosAppHelper.formatDecimalTrimmed(rows[selectedIndex].qty));	
                                    Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);	
                                    // Tags 1 and 0 let the one listener class tell OK from Cancel.
                                    buttonOK.setTag(1);
                                    buttonOK.setOnClickListener(new ManualButtonListener());
                                    Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);	
                                    buttonCancel.setTag(0);	
                                    buttonCancel.setOnClickListener(new ManualButtonListener());
                                    // Touches outside do not close it, so it closes only through
                                    // its buttons.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                }
                            }catch(Exception e){
                                ArbGlobal.addError("Acc708", e);
                            }
                        }
                    }
                }
            );

        }catch(Exception e){
            // Failures anywhere in setup are logged with the query text; a failure before the
            // listener is set leaves rows unclickable.
            ArbGlobal.addError("Acc1167", e, qu);
        }
    }
    
    @Override
    public int getCount(){return rowCount;}
    @Override
    public Object getItem(int position){return position;}
    @Override
    public long getItemId(int position){return position;}
    @Override
    public View getView(int position, View view, ViewGroup parent) 
    {
        ManualViewHolder holder;
        try
        {
            LayoutInflater mInflater = activity.getLayoutInflater();
            // New row views are inflated, styled and cached in the tag; recycled ones reuse their
            // holder.
            if (view == null)
            {
                holder = new ManualViewHolder();
                view = mInflater.inflate(R.layout.box_manual_inventory, null);
                AppHelper.applyTextStyle(holder.textNumber = (TextView) view.findViewById(R.id.textNumber));
                AppHelper.applyTextStyle(holder.textName = (TextView) view.findViewById(arb.mhm.arbbarcode.R.id.textName));                
                AppHelper.applyTextStyle(holder.textGroup = (TextView) view.findViewById(R.id.textGroup));
                AppHelper.applyTextStyle(holder.textQty = (TextView) view.findViewById(R.id.textQty));
                AppHelper.applyTextStyle(holder.textUnity = (TextView) view.findViewById(R.id.textUnity));	
                AppHelper.applyTextStyle(holder.textSize = (TextView) view.findViewById(R.id.textSize));	
                AppHelper.applyTextStyle(holder.textColor = (TextView) view.findViewById(R.id.textColor));
                LinearLayout layoutName = (LinearLayout) view.findViewById(R.id.layoutName);
                LinearLayout layoutPrice = (LinearLayout) view.findViewById(R.id.layoutPrice);	
                LinearLayout layoutQty = (LinearLayout) view.findViewById(R.id.layoutQty);	                
                holder.layoutUnity = (LinearLayout) view.findViewById(R.id.layoutUnity);	
                holder.layoutSize = (LinearLayout) view.findViewById(R.id.layoutSize);	
                holder.layoutColor = (LinearLayout) view.findViewById(R.id.layoutColor);	
                // The unit column is always hidden, size and color only when their settings are
                // off; this happens only at inflation, so recycled views keep the visibility set
                // when they were first built.
                holder.layoutUnity.setVisibility(View.GONE);
                if (! SettingsStore.isPartSizeProperties)
                {
                    holder.layoutSize.setVisibility(View.GONE);
                }
                if (! SettingsStore.isPartColorProperties)
                {
                    holder.layoutColor.setVisibility(View.GONE);
                }
                view.setTag(holder);
            } else {
                holder = (ManualViewHolder) view.getTag();
            }
            // Null entries exist only when loading stopped partway; the else branch blanks a
            // recycled view so it shows no stale row.
            if (rows[position] != null)
            {
                holder.textNumber.setText(Integer.toString(rows[position].number));
                if (SettingsStore.isShowCode)
                {
                    holder.textName.setText(rows[position].code + "- " + rows[position].name);
                } else {
                    holder.textName.setText(rows[position].name);
                }
                holder.textGroup.setText(rows[position].groupName);
                holder.textQty.setText(PosAppHelper.formatPriceWithFlag(rows[position].qty, false));
                holder.textUnity.setText(rows[position].unity);
                holder.textSize.setText(rows[position].size);
                holder.textColor.setText(rows[position].color);
                // Quantity zero is green, positive black, negative red.
                if (rows[position].qty == 0)
                {
                    holder.setTextColors(Color.rgb(0, 150, 64));
                } else if (rows[position].qty > 0)
                {
                    holder.setTextColors(Color.BLACK);
                } else {
                    holder.setTextColors(Color.RED);
                }
                // Selection overrides striping: odd positions get evenRowColor, even positions
                // white.
                if (selectedIndex == position)
                {
                    holder.setBgColors(selectedColor);
                } else if ((position % 2) != 0) {
                    holder.setBgColors(evenRowColor);
                } else {
                    holder.setBgColors(Color.WHITE);
                }
            }else{
                holder.textNumber.setText("");
                holder.textName.setText("");               
                holder.textGroup.setText("");
                holder.textQty.setText("");
                holder.textUnity.setText("");
                holder.textSize.setText("");
                holder.textColor.setText("");
                holder.setTextColors(Color.BLACK);
                holder.setBgColors(Color.WHITE);
            }
            return view;
        }catch(Exception e){
            ArbGlobal.addError("Acc977", e);
            return view;
        }
     
    }
    
    /**
     * One listed stock record; guid is the material's, and unityId and unitFact are passed back
     * when a counted quantity is saved.
     */
    public static final class ManualRow
    {
        public int number = 0;
        public String name = "";
        public String code = "";
        public String guid = "";
        public String groupName = "";
        public int unityId = 0;
        public String unity = "";
        public double qty = 0;
        public double unitFact = 0;
        public String size = "";
        public String color = "";
    }
	
    /**
     * Caches one row's views; the setters color only the seven TextViews, not the layouts.
     */
    public final class ManualViewHolder 
    {
        public TextView textNumber;
        public TextView textName;        
        public TextView textGroup;
        public TextView textQty;
        public TextView textUnity;	
        public TextView textSize;	
        public TextView textColor;	
        public LinearLayout layoutUnity;
        public LinearLayout layoutSize;
        public LinearLayout layoutColor;
		
        public void setBgColors(int color)
        {
            textNumber.setBackgroundColor(color);
            textName.setBackgroundColor(color);            
            textGroup.setBackgroundColor(color);
            textQty.setBackgroundColor(color);
            textUnity.setBackgroundColor(color);	
            textSize.setBackgroundColor(color);	
            textColor.setBackgroundColor(color);	
        }
	
        public void setTextColors(int color)
        {
            textNumber.setTextColor(color);
            textName.setTextColor(color);            
            textGroup.setTextColor(color);
            textQty.setTextColor(color);
            textUnity.setTextColor(color);	
            textSize.setTextColor(color);	
            textColor.setTextColor(color);	
        }
	
    }
            
    /**
     * Handles both dialog buttons, reading the row at selectedIndex when clicked.
     */
    public final class ManualButtonListener implements View.OnClickListener
    {          
        @Override
        public void onClick(View view_param)
        {
            try
            {
                int tag = (Integer)view_param.getTag();
                // OK button: store the difference between the entered and the current quantity
                if (tag == 1)
                {
                    // Example: listed 10, entered 7 gives -3, sent with the store chosen in
                    // activity.storesEdit and the row's unit, size and color; the difference is in
                    // the displayed unit, which is why unityId and unitFact go with it.
                    double newQty = editQty.getDouble();		
                    double difference = newQty - rows[selectedIndex].qty;
                    activity.addQtyDifference(
                        activity.storesEdit.getGUID(), 
                        rows[selectedIndex].guid, 
                        difference, 
                        rows[selectedIndex].unityId, 
                        rows[selectedIndex].unitFact, 
                        rows[selectedIndex].size, 
                        rows[selectedIndex].color
                    );
                }
                // Both buttons close the dialog, but if addQtyDifference throws, this is skipped
                // and the dialog stays open.
                dialog.dismiss();
            }catch(Exception e){
                ArbGlobal.addError("Acc167", e);
            }
        }
    }
    
}
