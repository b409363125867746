/*
 * Dialog that merges the open bill of one table into the open bill of another. The constructor
 * builds the dialog with two table pickers, the source preset to the given table, and tagged OK
 * and Cancel buttons. OK calls mergeTables, which checks the choice and finds each table's open
 * Pos bill on a background thread. In one transaction it moves the target bill's items into the
 * source bill and retires the target bill. On the UI thread it then starts SaveTransactionTask for
 * the source bill.
 */
package app.pos;

import acc.app.accapp.PosTouchBase;
import acc.app.acclib.TablesEdit;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class TableMergeDialog {
	public PosTouchBase owner;
	public ArabicAlignDialog dialog;
	public TablesEdit sourceTables,targetTables;
	
	public TableMergeDialog(PosTouchBase owner, String TableGuid) {
		try {
			this.owner =owner;
			
			if(dialog!=null && dialog.isShowing())return;
			
			dialog=new ArabicAlignDialog(this.owner,R.layout.merge_table,R.string.merging_tables);
			dialog.autoAlign();
			
			// The source picker starts on the table passed in; the target picker is left for the
			// user to choose.
			sourceTables=(TablesEdit) dialog.findViewById(R.id.editTables1);
			sourceTables.setup(this.owner);
			sourceTables.setGUID(TableGuid);
			
			targetTables=(TablesEdit) dialog.findViewById(R.id.editTables2);
			targetTables.setup(this.owner);
			
			Button buttonOk = (Button) dialog.findViewById(R.id.buttonOK);
	        // Tags 1 and 0 tell ButtonClickListener which button was pressed.
	        buttonOk.setTag(1);
	        buttonOk.setOnClickListener(new ButtonClickListener());
	        
	        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
	        buttonCancel.setTag(0);
	        buttonCancel.setOnClickListener(new ButtonClickListener());
			
	        // Touching outside does not close the dialog, so only the buttons or a successful
	        // merge close it.
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
			
		}
		catch (Exception e) {ArbGlobal.addError("Acc707", e);}	
	}
	
	/**
	 * Tag 1 starts the merge and leaves the dialog open until the merge succeeds; any other tag
	 * closes the dialog.
	 */
	public final class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				int tag = (Integer) v.getTag();
				if (tag == 1)mergeTables();
				else dialog.dismiss();
			}
			catch (Exception e) {ArbGlobal.addError("Acc769", e);}
		}
	}
	
	public void mergeTables(){
		// Picker values and the note are read on the calling thread before the worker starts, and
		// are final so the thread can capture them.
		final String sourceGuid=sourceTables.getGUID();
		final String targetGuid=targetTables.getGUID();
		final String note=AppHelper.getString(R.string.merging_tables)+": "+sourceTables.getText();
		// Indeterminate wait dialog; the worker's finally block dismisses it on every path,
		// including the early returns.
		final ProgressDialog progressDialog = ProgressDialog.show(owner, "", AppHelper.getString(R.string.print_please_wait), true);
		
		
		new Thread() {
			@Override
			public void run() {
				try{
					// Stops with a message when either picker holds the all-zero GUID or both
					// pickers hold the same table; no data has been changed at this point.
					if(sourceGuid.equals("00000000-0000-0000-0000-000000000000")||targetGuid.equals("00000000-0000-0000-0000-000000000000")||sourceGuid.equals(targetGuid)){
						AppHelper.ShowMessage(R.string.meg_check_table);
						return;}
					
					// An open bill here means a Pos row for the table with IsExport 0,
					// IsRecycleBin 0 and StateBill 0.
					String db="IsExport = 0 and IsRecycleBin = 0 and StateBill = " + Integer.toString(0);
					db +=" and TableGUID = '" + sourceGuid + "'";
					final String source = AppHelper.androidDb().getValueGuid("Pos", "GUID", db);
					db="IsExport = 0 and IsRecycleBin = 0 and StateBill = " + Integer.toString(0);
					db +=" and TableGUID = '" + targetGuid + "'";
					String target = AppHelper.androidDb().getValueGuid("Pos", "GUID",db);
					
					// If either table has no open bill, the merge stops with an error message
					// before any write.
					if(source.equals("00000000-0000-0000-0000-000000000000")||target.equals("00000000-0000-0000-0000-000000000000")){
						AppHelper.ShowMessage(R.string.meg_error_saving);
						return;}
					
					// The transaction starts once the merge is allowed, so a refusal leaves none open.
					AppHelper.androidDb().transactionBegin();
					// Moves every item of the target bill into the source bill; this step and the
					// bill update below commit together.
					AppHelper.androidDb().execSQL("update PosItems set ParentGUID = '" + source + "' where ParentGUID = '" + target + "'");
					
					// Zeroes every total, discount, extra, tax and payment of the target bill so
					// it adds nothing. It also sets StateBill 2, moves the bill to the recycle bin
					// and stamps it with the merge note, device, time and user.
					String sSql = " update Pos set "
							+ " TotalMats=0, "
							+ " Total=0, "
							+ " TotalFinal=0, "
							+ " TotalNet=0, "
							+ " Disc=0, "
							+ " DiscCelsius=0, "
							+ " Extra=0, "
							+ " ExtraCelsius=0, "
							+ " Tax=0, "
							+ " TaxCelsius=0, "
							+ " PayPoints=0, "
							+ " PayCash=0, "
							+ " PayBank=0, "
							+ " StateBill = ?,"
							+ " IsRecycleBin= ?, "
							+ " Notes = ?,"
							+ " DeviceSave = ?,"
							+ " ModifiedDate = ?,"
							+ " UserGUID = ? "
							+ " where GUID = ? ";		
					
					ArbDbStatement sttm=AppHelper.androidDb().compileStatement(sSql);	
					// Pre-increment binds the placeholders as 1 to 7 in SQL order; a new column
					// needs its bind inserted at the same position.
					int i=0;
					sttm.bindInt(++i,2);//StateBill
					sttm.bindBool(++i,true);//IsRecycleBin
					sttm.bindStr(++i, note);//Notes
					sttm.bindInt(++i,AppHelper.getDeviceNumber());//DeviceSave
					sttm.bindDateTime(++i, AppHelper.getDateTimeNow());//ModifiedDate
					sttm.bindGuid(++i,AppHelper.userGuid);//UserGUID
					
					sttm.bindGuid(++i,target);//Where
					sttm.executeUpdate();
					
					// Marks the transaction as successful only after both updates have run.
					AppHelper.androidDb().transactionSuccess();
					
					// The merged source bill is saved through SaveTransactionTask, started from
					// the UI thread behind a wait dialog.
					owner.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	try {
	                    		owner.showWaitDialog(null, R.string.save_please_wait,false);
	                    		new SaveTransactionTask(owner,source).start();
	                    	}
	                    	catch (Exception e) {ArbGlobal.addError("Acc815", e);}
	                    }
	                });
					// The merge dialog closes only after a successful commit.
					dialog.dismiss();
				}
				catch (Exception e) {	
					// Any exception rolls back the item move and the bill update together, then
					// logs the error.
					AppHelper.androidDb().transactionRollback();
					ArbGlobal.addError("Acc1164", e);
				}
				finally {progressDialog.dismiss();}
			}}.start();
	}
}
