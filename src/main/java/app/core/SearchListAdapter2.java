/*
 * Runs one search query when constructed, copies every result row into a GuidItem array, and then
 * serves those rows to an Android list as code/name row views. The constructor scans the SQL text
 * for column aliases to decide which optional columns to read. The showDate, showTime and
 * showColor flags it sets are read again by getView. getView inflates rows through dialog when it
 * is set and otherwise through host, stripes them white and altRowColor, and lets a row's own
 * color win. Failures in either place are logged through ArbGlobal.addError instead of being
 * thrown.
 */
package app.core;

import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;
import app.pos.PosAppHelper;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbBaseAdapter;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class SearchListAdapter2 extends ArbBaseAdapter
{
 public GuidItem[] items;
 public int rowCount = 0;
 public int altRowColor = 0;
 public BaseActivity host;
 public Dialog dialog;
 public boolean showDate=false;
 public boolean showTime=false;
 public boolean showColor=false;

 public SearchListAdapter2(Dialog dialog2,ArbDbSQL con,String sql)
 {

  altRowColor=AppHelper.getAltRowColor();
  // Detection is a case-sensitive substring test on the query text: "Code as Hold1" turns hasHold1
  // on, "Code AS Hold1" does not, and a match at index 0 would not count.
  boolean hasHold1=sql.indexOf("as Hold1")>0;
  boolean hasHold2=sql.indexOf("as Hold2")>0;
  boolean hasHold3=sql.indexOf("as Hold3")>0;
  boolean hasHold4=sql.indexOf("as Hold4")>0;
  boolean hasHold5=sql.indexOf("as Hold5")>0;
  boolean hasHold6=sql.indexOf("as Hold6")>0;
  showDate=sql.indexOf("as Date")>0;
  showTime=sql.indexOf("as Time")>0;
  showColor=sql.indexOf("as Color")>0;

  ArbDbCursor cr=null;
  host=null;
  dialog=dialog2;
  try
  {
   // outside MSSQL the result is capped unless the query already has a LIMIT
   if (con.typeSQL != ArbSQLClass.TypeSQL.MSSQL)
    if (sql.toUpperCase().indexOf("LIMIT") <= 0)
     sql = sql + " LIMIT " + Integer.toString(SettingsStore.showMaxSearch);
   cr=con.rawQuery(sql);
   try
   {
    // The array is sized from this count before iterating, and x advances once per row from 0, so
    // the cursor has to yield exactly rowCount rows.
    rowCount=cr.getCountRow();
    // On an empty result items stays null.
    if (rowCount<=0)
     return;
    items=new GuidItem[rowCount];
    int x=-1;
    for (cr.moveToFirst();!cr.isAfterLast();cr.moveToNext())
    {
        // GUID, Number, Code and Name are read for every row, so every query passed in has to
        // supply columns with these names.
        String GUID = cr.getGuid("GUID");
        int Number = cr.getInt("Number");
        String Code = cr.getStr("Code");
        String Name = cr.getStr("Name");
        x++;
        items[x]=new GuidItem();
        items[x].setValues(Number,Code,Name,GUID);
        if (hasHold1)
            items[x].hold1=cr.getStr("Hold1");
        if (hasHold2)
            items[x].hold2=cr.getStr("Hold2");
        if (hasHold3)
            items[x].hold3=cr.getStr("Hold3");
        if (hasHold4)
            items[x].hold4=cr.getStr("Hold4");
        if (hasHold5)
            items[x].hold5=cr.getStr("Hold5");
        if (hasHold6)
            items[x].hold6=cr.getStr("Hold6");
        if (showDate)
            items[x].dateText = PosAppHelper.toDateOnly(cr.getDateTime("Date"));
        if (showTime)
            items[x].timeText = PosAppHelper.extractTime(cr.getDateTime("Time"));
        if (showColor) {
            // A stored -1 means no color and is kept as -1 so getView falls back to striping; any
            // other value goes through ArbConvert.getColorHexTrans first.
            int d = cr.getInt("Color");
            if (d != -1)
                d = ArbConvert.getColorHexTrans(d);
            items[x].color = d;
        }
    }
   }
   finally
   {
    cr.close();
   }
  }
  catch(Exception ex)
  {
   // Any failure, including one while reading rows after finally has closed the cursor, empties
   // the list by zeroing rowCount even if items was partly filled.
   rowCount=0;
   ArbGlobal.addError("DB345", ex,sql);
   return;
  }
  if (rowCount<0)
   rowCount=0;
 }

 @Override
 public int getCount() {
  return rowCount;
 }

 @Override
 public Object getItem(int position) {
  // Returns the position itself, not the GuidItem at that position.
  return position;
 }

 @Override
 public long getItemId(int position) {
  return position;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
  ViewHolder holder = null;
  try
  {
   LayoutInflater li;
   if (dialog!=null)
    li=dialog.getLayoutInflater();
   else
    li=host.getLayoutInflater();
   if (convertView == null) {
    holder = new ViewHolder();
    convertView = li.inflate(
    (SettingsStore.isBigScreenSearch) ? R.layout.arb_db_list_search_big : R.layout.arb_db_list_search_small, null);
    holder.codeView = (TextView) convertView.findViewById(R.id.textArbCode);
    AppHelper.applyViewStyle(host,holder.codeView);
    holder.nameView = (TextView) convertView.findViewById(R.id.textArbName);
    AppHelper.applyViewStyle(host,holder.nameView);
    // Code column visibility is decided only when a view is first inflated, from the item at that
    // position; a recycled view keeps whatever was set then.
    if (items[position]==null || items[position].code.equals(""))
     holder.codeView.setVisibility(View.GONE);
    convertView.setTag(holder);
   } else {
    holder = (ViewHolder) convertView.getTag();
   }
    int d;
   // Position 0 gets white, position 1 altRowColor, position 2 white again.
   if (position % 2 == 0)
    d=Color.WHITE;
   else
    d=altRowColor;
   if (items[position] != null)
   {
    holder.codeView.setText(items[position].code);
    // rows without a name show their date or time instead
    if (showDate && items[position].name.equals("")) {
     holder.nameView.setText(items[position].dateText);
    }
    else
    if (showTime && items[position].name.equals("")) {
     holder.nameView.setText(items[position].timeText);
    }
    else {

     holder.nameView
      .setText(items[position].name);
    }
    // A row color replaces the stripe only when it is not -1.
    if (showColor)
    if (items[position].color!=-1)
     d=items[position].color;
   }
   else
   {
    holder.codeView.setText("");
    holder.nameView.setText("");
   }
   holder.codeView.setBackgroundColor(d);
   holder.nameView.setBackgroundColor(d);
   holder.codeView.setTextColor(Color.BLACK);
   holder.nameView.setTextColor(Color.BLACK);
  }
  catch(Exception ex)
  {
   ArbGlobal.addError("DB136", ex);
  }

  // When no host is set, AppHelper.activity is passed instead.
  BaseActivity h = host == null ? AppHelper.activity : host;
  // refreshSystem runs even when building the row threw, and convertView is returned as it stands.
  refreshSystem(h);
  return convertView;
 }

 public final class ViewHolder {
  public TextView codeView;
  public TextView nameView;
 }
}
