/*
 * Base screen for financial bonds and accounting entries, with isEntry choosing between them.
 * Deleting is normally a soft delete through recycleBond, which flags the Bonds row and its linked
 * EntryBonds row, or only the EntryBonds row in entry mode. Printing and report-template import
 * both take the file name from getReportFileName, with the same Latin flip applied through
 * SettingsStore.isUseLatinName. getSearchSql builds the list query over Bonds left-joined to
 * Accounts, with the row cap written for MSSQL or for other engines.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;
import acc.app.accapp.StylePrint;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

import app.core.AppHelper;
import app.core.BondSettings;
import app.core.FileHelper;
import app.core.SettingsStore;

public class BondActivity extends ActivityHost {
	 public String guid = "00000000-0000-0000-0000-000000000000";
	 public BondSettings balanceInfo = new BondSettings();
	 /**
	  * When true, recycleBond touches only EntryBonds, and search skips the NumberRegester match.
	  */
	 public boolean isEntry = false;//سند مالي او قيد حسابي؟
	 /**
	  * Set by showOpenFailed and read in onActivityResult to name the file that the picked
	  * template is copied to.
	  */
	 public boolean isReversed = false;
	 
	 public final void updateBalance(String accountGuid)
	 {
		 updateBalanceLabel(accountGuid, "");
	 }
	 
	 /**
	  * Quick-save records use the base delete. Others are flagged into the recycle bin, and a
	  * blank record is opened only if recycleBond returns true.
	  */
	 @Override public void deleteRecord() throws SQLException {
		 if (balanceInfo.isQuickSave)//عند الحفظ المختصر
		 {
			 super.deleteRecord();
			 return;
		 }
	 	 if (recycleBond(currentGuid))
			 openRecord("");
	 }

	 public final void updateBalanceLabel(String accountGuid, String lableBalance)
	 {
		// Without the print-balance setting, nothing is loaded or logged.
		if (SettingsActivity.isPrintBalanceAcc == false)
			return;//يجب تحقق الرغبة
		ArbGlobal.addMes("changeBalance");
		try
		{
			// Quotes in the account GUID are doubled before it goes into the lookup filter.
			String customerGuid = AppHelper.getLookupDb().getValueGuid("Customers", "GUID", "AccountGUID = '" + accountGuid.replace("'", "''") + "'");
		    TextView textBalanceTop = (TextView) findViewById(R.id.textBalanceTop);
		    // An account equal to the zero GUID hides the label instead of loading a balance.
		    if (accountGuid.equals("00000000-0000-0000-0000-000000000000"))
		    	textBalanceTop.setVisibility(View.INVISIBLE);
		    else
		    {
		    	if (lableBalance.equals(""))
			    	lableBalance = getLang(R.string.current_balance);
		    	// The balance is filled in by AmountLoader as a separate thread; this method
		    	// returns without waiting for it.
		    	AmountLoader balanceLoader = new AmountLoader(this, accountGuid, customerGuid, textBalanceTop, lableBalance); 
		    	balanceLoader.start();
		    }
		}
		catch(Exception e)
		{
			ArbGlobal.addError("Acc1121", e);
		}
	 }
	
	/**
	 * Soft-deletes the bond by setting IsRecycleBin and recording the device, time and user. It
	 * returns true or throws SQLException from the statements.
	 */
	public boolean recycleBond(String bondGuid) throws SQLException
	{
		if (isEntry)
		{
			ArbDbStatement stmtUpdate = AppHelper.getDb().compileStatement(" update EntryBonds set " +
				       " IsRecycleBin = ?, " +
			           " DeviceSave = ?, " +
			           " ModifiedDate = ?, " +
			           " UserGUID = ? " +
			           " where GUID = ? ");
			stmtUpdate.bindBool(1, true);
			stmtUpdate.bindInt(2, AppHelper.getDeviceNumber());
			stmtUpdate.bindDateTime(3, AppHelper.getDateTimeNow());
			stmtUpdate.bindGuid(4, AppHelper.userGuid);
			stmtUpdate.bindGuid(5, bondGuid);
			stmtUpdate.executeUpdate();
			return true;
		}
		
		String sql = "GUID = '" + bondGuid.replace("'", "''") + "'";
		// The linked entry GUID is read before the bond row is changed. The second update then
		// flags that entry.
		String entryGuid = AppHelper.getDb().getValueGuid(tableName, "EntryGUID", sql);
		
		ArbDbStatement stmtUpdate = AppHelper.getDb().compileStatement(" update Bonds set " +
			       " IsRecycleBin = ?, " +
		           " DeviceSave = ?, " +
		           " ModifiedDate = ?, " +
		           " UserGUID = ? " +
		           " where GUID = ? ");
		stmtUpdate.bindBool(1, true);
		stmtUpdate.bindInt(2, AppHelper.getDeviceNumber());
		stmtUpdate.bindDateTime(3, AppHelper.getDateTimeNow());
		stmtUpdate.bindGuid(4, AppHelper.userGuid);
		stmtUpdate.bindGuid(5, bondGuid);
		stmtUpdate.executeUpdate();

		stmtUpdate = AppHelper.getDb().compileStatement(" update EntryBonds set " +
			       " IsRecycleBin = ?, " +
		           " ModifiedDate = ?, " +
		           " UserGUID = ? " +
		           " where GUID = ? ");
		stmtUpdate.bindBool(1, true);
		stmtUpdate.bindDateTime(2, AppHelper.getDateTimeNow());
		stmtUpdate.bindGuid(3, AppHelper.userGuid);
		stmtUpdate.bindGuid(4, entryGuid);
		stmtUpdate.executeUpdate();
		
		return true;
	}
	
	public String getReportFileName(boolean isLatin)
	{
		// Returns an empty name here, which printReport and onActivityResult use as the report
		// file name.
		return "";
	}
	
	
	public final void showOpenFailed(boolean isLatin)
	{
		// isReversed is the XOR of isLatin and the setting. For example, with the setting on and
		// isLatin true, it becomes false, matching the flip in printReport.
		if (SettingsStore.isUseLatinName)
			isReversed = !isLatin;
		else
			isReversed = isLatin;
		FileHelper.setErrorMessage(this, getLang(R.string.open_failed));
		// Request code 15 is the one handled in onActivityResult.
		AppHelper.openFilePicker(this, 15);
	}
	
	public void onPrepare()
	{
		
	}
	
    public void previewA4(View v)
    {
    	
    }

    public void previewBill(View v)
    {
    	
    }
    
	public final void printReport(boolean isLatin)
	{
		// Same flip as showOpenFailed, so printing and template import agree on the file for a
		// given button.
		if (SettingsStore.isUseLatinName)
			isLatin = !isLatin;
		 try
		 {
			 Intent newActivity = new Intent(this, StylePrint.class);
			 newActivity.putExtra("typeReport", "Bill");
			 newActivity.putExtra("fileReport", getReportFileName(isLatin));
			 newActivity.putExtra("isLatin", isLatin);
			 startActivity(newActivity);
		 }
		 catch(Exception e)
		 {
		    ArbGlobal.addError("Acc259", e);
		 }
	}

	public final void markPrinted(String bondId)
	{
		// Increments the row's print counter in whichever table tableName names. Quotes in the id
		// are doubled.
		String sql = " update "+ tableName + " set " +
				   " Printer = Printer + 1 " +
		 		   " where GUID = '" + bondId.replace("'", "''") + "'";
        AppHelper.getDb().execSQL(sql);
	}
	
    public void previewLatin(View v)
    {
    	
    }
    
    public void previewWithout(View v)
    {
    	
    }
    
    public void printingLatin(View v)
    {
    	
    }
    
    public void printingWithout(View v)
    {
    	
    }

  	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
  		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 15)
		{
			if (resultCode == RESULT_OK)
			{
			    try 
			    {
			    	// Copies the picked file into the reports folder under the name chosen from
			    	// isReversed.
			    	FileHelper.copyFromIntent(this, data, getReportFileName(isReversed), AppHelper.getReportsPath());
				} catch (Exception e) {
					ArbGlobal.addError("Acc527", e);
				}
			}
		}
  	}
    
    @Override
	 public void startSetting()
	 {
	    super.startSetting();
	    // Set after the base setup so it overrides whatever the base left.
	    isCustomSearch = true;
	 }
	
	

	@Override
	public final String getWhereSql()
		{
			return whereFilter;
		}
	
	@Override
	public String getSearchSql(String newText)
	{
		// The base result is ignored. The query is built from scratch below.
		super.getSearchSql(newText);
		String sql = "";
		try
		{
			// The filter column is qualified with the Bonds alias because the query joins
			// Accounts.
			String where2 = whereFilter.replace("IsRecycleBin", "Bonds.IsRecycleBin");
			String where1 = "";
			if (newText.equals("") == false)
			{
				String text = newText.replace("'", "''");
				// For the text 12 this becomes Notes LIKE '%12%' or NumberRegester = '12' or
				// Number = '12', all in one parenthesised group.
				where1 = " ((Bonds.Notes LIKE '%" + text + "%') ";
				if (isEntry == false)//سند مالي
					where1 += " or (Bonds.NumberRegester = '" + text + "') ";
				// On MSSQL the number is converted to varchar so it compares as text.
				if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
				    where1 += " or (CONVERT(varchar, Bonds.Number) = '" + text + "') ";
				else
				    where1 += " or (Bonds.Number = '" + text + "') ";
				where1 += ") ";
			}
			
			sql = " select ";
				if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
				   sql += " top " + Integer.toString(SettingsStore.showMaxSearch);
				sql += " Bonds.Number, Bonds.GUID, '' as Code, Bonds.Number as Name, Bonds.Date as Date, ";
				sql += " coalesce(Accounts." + AppHelper.getNameField() + ", '') as Notes, ";
			    sql += " Bonds.Notes as Notes2 from Bonds as Bonds ";
				sql += " left join Accounts on Accounts.GUID = Bonds.AccountGUID ";
				// The text filter and whereFilter are joined with AND when both exist. Either one
				// alone becomes the WHERE clause.
				if (where1.equals("") == false)
				{
					sql += " where " + where1;
					if (where2.equals("") == false)
						sql += " and " + where2;
				}
				else if (where2.equals("") == false)
					sql += " where " + where2;
				sql += " order by Bonds.Date DESC, Bonds.Number DESC";
			if (AppHelper.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
			    sql += " LIMIT " + Integer.toString(SettingsStore.showMaxSearch); 
		}
		catch(Exception e)
		{
			ArbGlobal.addError("Acc259", e);
			// On failure the partly built SQL is logged and still returned.
			ArbGlobal.addMes(sql);
		}
		return sql;
	}
}
