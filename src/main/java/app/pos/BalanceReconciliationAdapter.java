/*
 * Loads every reconciliation record of one account into an in-memory array once, in the
 * constructor, and then serves that array to a ListView as a BaseAdapter. The query joins Accounts
 * and Users to get their codes and names and sorts by date, so row numbers follow date order.
 * getView inflates or reuses a row layout, fills it from the array, and colors it by whether the
 * record holds a debit, a credit or neither, and by selection and row parity. The constructor also
 * hands this adapter to a ListItemClickHandler on the list.
 */
package app.pos;

import acc.app.accapp.ReconciliationBalance;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.SettingsStore;

public final class BalanceReconciliationAdapter extends BaseAdapter
{
    
    /**
     * Position drawn in selectedColor; starting at -1 means no position matches, so no row is
     * highlighted until something sets it.
     */
    public int selectedIndex;
    /**
     * One entry per query result in date order; entries stay null if reading stops partway, and
     * getView draws those blank.
     */
    public BalanceRow[] rows;
    /**
     * Returned by getCount; it stays 0 when the query itself fails, so the list then shows
     * nothing.
     */
    public int rowCount = 0;
    public ReconciliationBalance activity;
    public int selectedColor = Color.WHITE;
    /**
     * Despite the name, it is used for odd positions (1, 3, 5…), which are the second, fourth and
     * later visible rows.
     */
    public int evenRowColor = 0;
    
    public BalanceReconciliationAdapter(ReconciliationBalance activity_param, ListView list_myList, String accountGUID) {
        try
        {
            selectedIndex = -1;
            activity = activity_param;
            selectedColor = AppHelper.getSelectedRowColor();
            evenRowColor = AppHelper.getAlternateRowColor();
            // Account and user names both come from the column that AppHelper.getNameColumn picks,
            // aliased so the cursor reads them by fixed names.
            String qu = " select BalanceReconciliation.GUID, BalanceReconciliation.Date, BalanceReconciliation.Debit, BalanceReconciliation.Credit, BalanceReconciliation.Notes, "
            + " BalanceReconciliation.AccountGUID, BalanceReconciliation.UserGUID, Accounts.Code as AccountCode, Users.Code as UserCode, "
            + "Accounts." + AppHelper.getNameColumn() + " as AccountName, "
            + "Users." + AppHelper.getNameColumn() + " as UserName from BalanceReconciliation ";
            // Inner joins drop any reconciliation record whose account or user row is not found.
            qu += " inner join Accounts on Accounts.GUID = BalanceReconciliation.AccountGUID ";
            qu += " inner join Users on Users.GUID = BalanceReconciliation.UserGUID ";
            // quotes are doubled so the value stays a single SQL literal
            qu += " where BalanceReconciliation.AccountGUID = '" + String.valueOf(accountGUID).replace("'", "''") + "'";
            qu += " order by BalanceReconciliation.Date";
            ArbDbCursor cur = null;
            try
            {
                cur = AppHelper.getDatabase().rawQuery(qu);
                // The array is sized from the cursor's row count before iterating, so the loop
                // relies on the cursor yielding exactly that many rows.
                rowCount = cur.getCountRow();
                rows = new BalanceRow[rowCount];
                cur.moveToFirst();
                int i = -1;
                while (! cur.isAfterLast())
                {
                    i++;
                    rows[i] = new BalanceRow();
                    // Display number is 1-based: the first record by date shows 1.
                    rows[i].number = i+1;                    
                    rows[i].guid = cur.getGuid("GUID");                    
                    // the account GUID is read but not kept
                    cur.getGuid("AccountGUID");
                    rows[i].accountCode = cur.getStr("AccountCode");
                    rows[i].accountName = cur.getStr("AccountName");
                    rows[i].date = cur.getDate("Date");
                    rows[i].debit = cur.getDouble("Debit");
                    rows[i].credit = cur.getDouble("Credit");
                    rows[i].notes = cur.getStr("Notes");
                    rows[i].userName = cur.getStr("UserName");
                    cur.moveToNext();
                }
                ArbGlobal.addMes("rowCount: " + Integer.toString(rowCount));
             } finally {
                 if (cur != null) cur.close();
             }
             
             // Reached only after the load succeeds; an exception in the query or loop jumps to
             // the catch and leaves the list without this click handler.
             list_myList.setOnItemClickListener(new ListItemClickHandler(this));

        }catch(Exception e){
            // Any failure is logged, and the adapter keeps whatever rows were filled before it.
            ArbGlobal.addError("Acc808", e);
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
        ViewHolder holder;
        try
        {
            LayoutInflater mInflater = activity.getLayoutInflater();
            // Standard view recycling: a new row view gets its TextViews looked up and styled once
            // and cached in the tag; a recycled one reuses that holder.
            if (view == null)
            {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.box_reconciliation_balance, null);
                AppHelper.applyTextStyle(holder.textNumber = (TextView) view.findViewById(R.id.textNumber));
                AppHelper.applyTextStyle(holder.textName = (TextView) view.findViewById(arb.mhm.arbbarcode.R.id.textName));                
                AppHelper.applyTextStyle(holder.textDate = (TextView) view.findViewById(R.id.textDate));
                AppHelper.applyTextStyle(holder.textDebit = (TextView) view.findViewById(R.id.textDebit));
                AppHelper.applyTextStyle(holder.textCredit = (TextView) view.findViewById(R.id.textCredit));        
                AppHelper.applyTextStyle(holder.textBalance = (TextView) view.findViewById(R.id.textBalance));       
                AppHelper.applyTextStyle(holder.textNotes = (TextView) view.findViewById(R.id.textNotes));                         
                AppHelper.applyTextStyle(holder.textUser = (TextView) view.findViewById(R.id.textUser));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // A null entry means loading stopped before this position; the else branch blanks the
            // recycled view so it does not keep a previous row's text.
            if (rows[position] != null)
            {
                holder.textNumber.setText(Integer.toString(rows[position].number));
                if (SettingsStore.isShowCode)
                {
                    holder.textName.setText(rows[position].accountCode + "- " + rows[position].accountName);
                } else {
                    holder.textName.setText(rows[position].accountName);
                }
                holder.textDate.setText(rows[position].date);
                holder.textDebit.setText(PosAppHelper.formatAmountWithSettings(rows[position].debit, false));
                holder.textCredit.setText(PosAppHelper.formatAmountWithSettings(rows[position].credit, false));
                // Balance is per record, not running: debit 100 and credit 30 show 70, and a
                // credit-only record of 50 shows -50.
                double balance = rows[position].debit - rows[position].credit;
                holder.textBalance.setText(PosAppHelper.formatAmountWithSettings(balance, false));                
                holder.textNotes.setText(rows[position].notes);
                holder.textUser.setText(rows[position].userName);
                
                // Debit wins: a record with both debit and credit nonzero is green, credit-only is
                // black, and both zero is red.
                if (rows[position].debit != 0)
                {
                    holder.setTextColors(Color.rgb(0, 150, 64));
                } else if (rows[position].credit != 0)
                {
                    holder.setTextColors(Color.BLACK);
                } else {
                    holder.setTextColors(Color.RED);
                }
                
                // Selection overrides striping; for example, position 3 unselected gets
                // evenRowColor and position 4 gets white.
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
                holder.textDate.setText("");
                holder.textDebit.setText("");
                holder.textCredit.setText("");
                holder.textBalance.setText("");
                holder.textNotes.setText("");
                holder.textUser.setText("");
                holder.setTextColors(Color.BLACK);
                holder.setBgColors(Color.WHITE);
            }
            
            return view;
        }catch(Exception e){
            ArbGlobal.addError("Acc980", e);
            // On error the view is returned as far as it got, which may be null if inflation
            // failed.
            return view;
        }
     
    }
    
    /**
     * Plain record of one query row; the defaults only show if a field is never assigned.
     */
    public static final class BalanceRow
    {
        public int number = 0;
        public String guid = "00000000-0000-0000-0000-000000000000";
        public String accountName = "";        
        public String accountCode = "";
        public String date = "";
        public double debit = 0;
        public double credit = 0;
        public String notes = "";
        public String userName = "";        
    }
	
    /**
     * Caches the eight TextViews of one row so getView skips findViewById on recycled views; both
     * setters cover all eight so the whole row changes together.
     */
    public final class ViewHolder 
    {
        public TextView textNumber;
        public TextView textName;
        public TextView textDate;
        public TextView textDebit;
        public TextView textCredit;
        public TextView textBalance;
        public TextView textNotes;
        public TextView textUser;
		
        public void setBgColors(int color)
        {
            textNumber.setBackgroundColor(color);
            textName.setBackgroundColor(color);
            textDate.setBackgroundColor(color);
            textDebit.setBackgroundColor(color);
            textCredit.setBackgroundColor(color);
            textBalance.setBackgroundColor(color);
            textNotes.setBackgroundColor(color);
            textUser.setBackgroundColor(color);
        }
	
        public void setTextColors(int color)
        {
            textNumber.setTextColor(color);
            textName.setTextColor(color);
            textDate.setTextColor(color);
            textDebit.setTextColor(color);
            textCredit.setTextColor(color);
            textBalance.setTextColor(color);
            textNotes.setTextColor(color);
            textUser.setTextColor(color);
        }
	
    }
}
