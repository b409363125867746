/*
 * Runs the point-of-sale sales screen: onCreate loads the pattern settings, builds the layout and
 * hides panels the app type or permissions exclude. startSetting binds the Pos table, the totals
 * fields and the listeners, then loads the items and any bill named in the intent. The keypad
 * builds a string in numberInput, which serves as item quantity or search code, or is moved into a
 * discount, tax or payment field by getZeroValue. Saving goes through the base clickSave, with
 * saveMode choosing normal, hold or closed, and ends in saveBillData's insertBill or updateBill
 * call. Printing saves inside a write-database transaction on a worker thread before it prints.
 * customerGuid, payType and the customers view tag carry the chosen customer into saving and
 * printing.
 */
package acc.app.accapp;

import acc.app.acclib.UsersEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.SearchDialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AccessLevel;
import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.BillTotals;
import app.core.ListItemInfo;
import app.core.PreviewLabels;
import app.core.SettingsStore;

import app.pos.AppContext;
import app.pos.FocusRequestThread2;
import app.pos.LcdDisplayHelper;
import app.pos.OptionLabels;
import app.pos.PosAppHelper;
import app.pos.PosMainMenu;

import java.sql.SQLException;

public class PosSales extends PosBillActivity {
	
	/**
	 * Shows the label for payType; a tap opens the pay-type dialog, but only when
	 * settings.isShowPayType is on.
	 */
	public TextView payTypeView;
	/**
	 * Passed to insertBill/updateBill and returned by getDefaultTypeMerge. 0 is a normal save, 1
	 * is hold bill, and 2 (closed) is set when printing on a pattern that closes bills after print.
	 */
	public int saveMode = 0;
	public TextView billNumberView;
	public TextView customersView;
	/**
	 * Index into OptionLabels.paymentMethods, matching the dialog tags 0 to 5. It is written to
	 * the bill as the pay type, and when a bill is loaded a value of 0 forces paidAmount to 0.
	 */
	public int payType = 0;
	/**
	 * Stays the all-zero GUID until loadCustomer finds a row; getCustomerGuid returns it and
	 * saveBillData writes it to the bill.
	 */
	public String customerGuid = "00000000-0000-0000-0000-000000000000";
	/**
	 * Keypad buffer. getDefaultQty reads it as a quantity and getSearchCode as a code, while
	 * getZeroValue and onTotalsChanged empty it.
	 */
	public ArbDBEditText numberInput;
	/**
	 * A new dialog is built on each click of payTypeView; PayTypeClickListener dismisses the
	 * current one.
	 */
	public ArabicAlignDialog payTypeDialog;
	/**
	 * Set when SettingsStore.showLabels is off. Bill number, customer and pay type then show bare
	 * values without their caption prefix, and the calculator and barcode panels are hidden.
	 */
	public boolean shortLabels = false;
	/**
	 * When true, getRecordFilter lists only held bills of this pattern and user. clickBill and
	 * clickOutstandingBills set it before showBillList.
	 */
	public boolean outstandingBillsMode = false;
	/**
	 * The reference number field (editNumberRegester); getNumberRegister reads it.
	 */
	public ArbDBEditText searchEdit;
	/**
	 * True while resetForm clears the total fields.
	 */
	public boolean skipTotalText = false;
	
	public static final int ZERO_CODE = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.pos_sales);
	    try {
	    	final PosSales parent = this;
			AppContext.currentActivity = parent;
			if(!SettingsStore.showLabels)
				shortLabels = true;
			
			// Pattern settings load before the layout colours and change tracking are set up, and
			// before settings.isShowBarcode is read further down.
			loadPatternSettings();
			setLayoutColorAndLang();
			setTrackChanges(parent);
		    refreshView();
		    initBarcode();
		    if(shortLabels) {
		    	findViewById(R.id.layoutPosCalc).setVisibility(View.GONE);
		    	findViewById(R.id.textBarcodeMain).setVisibility(View.GONE);
		    }
		    reloadTitle();

			// The open-drawer panel stays only for app types 1 and 11, and only while
			// SettingsActivity.isShowOpenDrawer is on.
			if((PosAppHelper.appType != 1 && PosAppHelper.appType != 11) || !SettingsActivity.isShowOpenDrawer ){
				findViewById(R.id.layoutOpenStairs).setVisibility(View.GONE);
			}
			// Without the hold_bill permission, both the outstanding-bills and hold-bill buttons
			// are hidden.
			if( !PosAppHelper.canView("hold_bill") ){
				findViewById(R.id.layoutOutstandingBills).setVisibility(View.GONE);
				findViewById(R.id.layoutHoldBill).setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			// Setup errors are logged and not rethrown, so the title style and the barcode focus
			// thread below still run.
			ArbGlobal.addError("Acc277", e);
		}
	    applyTitleStyle();
	    
	    // In barcode mode, FocusRequestThread2 is started on this activity.
	    if(settings.isShowBarcode) {
		    FocusRequestThread2 focusThread = new FocusRequestThread2(this);
		    focusThread.start();
	    }

	}
	
	/**
	 * Opens PosMainMenu anchored at the tapped view, with its change-format option turned off.
	 */
	public final class MenuClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			try {
				PosMainMenu menu = new PosMainMenu();
				menu.showChangeFormat = false;
				menu.show(PosSales.this, v);
			} catch (Exception e) {
				ArbGlobal.addError("Acc955", e);
			}
		}
		
	}
	
	@Override
	public final void startSetting() {
		// Block is the level that hides buttons: it is compared with getDeleteLevel here and with
		// getSaveLevel near the end.
		AccessLevel deleteLevel = AccessLevel.Block;
		try {
			useTime = false;
			adapterMode = R.layout.box_details_sales;
			isPosBill = true;
			numberColumn = "Number";
			dateField = "Date";
			sortField = "Date";
			tableName = "Pos";

			// Opens the session for this activity's patternGuid.
			setSession(patternGuid, true, false);
			
			numberInput = (ArbDBEditText)findViewById(R.id.editNumberCal);

			// The totals edits used below exist only after initTotalsViews has run.
			initTotalsViews();
			
			// The totals cannot be typed into; a tap instead moves the keypad value into the field
			// through the click listeners below.
			totalEdit.setReadOnly();
			netEdit.setReadOnly();
			discountEdit.setReadOnly();
			extraEdit.setReadOnly();
			taxEdit.setReadOnly();
			firstCashEdit.setReadOnly();
			firstBankEdit.setReadOnly();
			firstPointsEdit.setReadOnly();
			
			discountEdit.setOnClickListener(new DiscountClickListener());
			extraEdit.setOnClickListener(new ExtraClickListener());
			taxEdit.setOnClickListener(new TaxClickListener());
			firstCashEdit.setOnClickListener(new PayCashClickListener());
			firstBankEdit.setOnClickListener(new PayBankClickListener());
			firstPointsEdit.setOnClickListener(new PayPointsClickListener());
			
			discTableEdit.addTextChangedListener(discTableWatcher);
			extraTableEdit.addTextChangedListener(extraTableWatcher);

			usersEdit = (UsersEdit)findViewById(R.id.editEditor);
			usersEdit.attach(this);
			
			balanceText = (TextView)findViewById(R.id.textBalanceTop);
			
			// This is the reference-number field; getNumberRegister and saveBillData read it.
			searchEdit = (ArbDBEditText)findViewById(R.id.editNumberRegester);
			searchEdit.setHint( getLang(R.string.reference_number) );
			
			findViewById(R.id.layoutPrintOrders).setVisibility(View.GONE);
			
			payTypeView = (TextView)findViewById(R.id.textPayType);
			payTypeView.setOnClickListener(new PayTypeOpener());
			billNumberView = (TextView)findViewById(R.id.textNumberBill);
			customersView = (TextView)findViewById(R.id.textCustomers);
			customersView.setOnClickListener(new CustomerSearchClickListener());
			// The long press that opens CardCustomers is attached only with the card_customers
			// permission.
			if( PosAppHelper.canView("card_customers") ){
				customersView.setOnLongClickListener(new CardCustomersLongClickListener());
			}

			ArbDbButton butPrint = (ArbDbButton)findViewById(R.id.butPrint);
			butPrint.setIcon(this, R.drawable.but_print);
			butPrint.setOnClickListener(new PrintClickListener());
			butPrint.setOnLongClickListener(new PosBillActivity.PrintMenuLongClick());

			ArbDbButton butSave = (ArbDbButton)findViewById(R.id.butSave);
			butSave.setIcon(this, R.drawable.but_save);
			butSave.setOnClickListener(new SaveClickListener());
			// Starts at pay type 0. resetForm and loadCustomer replace it later.
			setPayType(0);
			
			// Each optional detail column and each total panel is hidden when its setting is off.
			if(!settings.isUnity)
				findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);
	    	if(!settings.isBarcode)
	    		findViewById(R.id.layoutBarcodeAdapter).setVisibility(View.GONE);
	    	if(!settings.isFieldSize)
	    		findViewById(R.id.layoutSizeAdapter).setVisibility(View.GONE);
	    	if(!settings.isFieldColor)
	    		findViewById(R.id.layoutColorAdapter).setVisibility(View.GONE);
	    	if(!settings.isNotes)
	    		findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);
			if(getDeleteLevel() == deleteLevel)
				findViewById(R.id.layoutDeleteBill).setVisibility(View.GONE);
			if(!settings.isVat)
				findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);
			if(!settings.isVatRate)
				findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);
			if(!settings.isDiscValue)
				findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);
			if(!settings.isDiscRate)
				findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);
			if(!settings.isExtraValue)
				findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);
			if(!settings.isExtraRate)
				findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);
			if(!settings.isFieldBonusQty)
				findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);
	    	
	    	// The editor panel is shown only for app type 1.
	    	if(settings.isShowEditor && PosAppHelper.appType == 1)
	    		findViewById(R.id.layoutEditor).setVisibility(View.VISIBLE);
	    	
	    	if(settings.isShowNumberRegester && AppHelper.isFullVersion())
	    		findViewById(R.id.layoutNumberRegester).setVisibility(View.VISIBLE);
			if(settings.isShowSerachDetails && AppHelper.isFullVersion())
				findViewById(R.id.layoutDetailedSearch).setVisibility(View.VISIBLE);
			if(isMergeMode())
				findViewById(R.id.layoutOriginalBills).setVisibility(View.VISIBLE);
			// The return button is hidden when no return pattern is set (all-zero GUID) or in
			// merge mode.
			if(settings.posReturnGuid.equals("00000000-0000-0000-0000-000000000000") || isMergeMode())
				findViewById(R.id.layoutReturn).setVisibility(View.GONE);
			
			if(!SettingsActivity.isShowButtonSavePos)
				findViewById(R.id.layoutSave).setVisibility(View.GONE);
			
			// The base setup runs only after the fields and visibility above are in place. Then
			// follow the totals layout, the item list and any bill passed in the intent.
			super.startSetting();
			applyTotalsLayout();

			loadBillItems(true);
			openFromIntent();
			refreshView();
			
			// LCD errors are logged in their own try block, so a missing display does not stop the
			// menu setup below.
			try {
				LcdDisplayHelper.connectService();
				showCutomerScreen();
			} catch (Exception e) {
				ArbGlobal.addError("Acc232", e);
			}
			ImageView imageMenu = (ImageView)findViewById(R.id.imageMenu);
			imageMenu.setImageResource(R.drawable.arb_db_menu);
			imageMenu.setOnClickListener(new MenuClickListener());
			
			if(getSaveLevel() == deleteLevel)
				findViewById(R.id.layoutSave).setVisibility(View.GONE);
			
		} catch (Exception e) {
			ArbGlobal.addError("Acc278", e);
		}
	}
	
	@Override
	public void printingBill(View view) {
		super.printingBill(view);
		// Prints in the default script, saving first (saveFirst true). The preview flag comes from
		// SettingsActivity.isPrintPreview.
		printBill(view, SettingsActivity.isPrintLatinDefault, SettingsActivity.isPrintPreview, false, true);
	}

	@Override
	public void printingLatin(View view) {
		super.printingLatin(view);
		// Latin variants invert isPrintLatinDefault; printBill may invert it again when
		// SettingsStore.isUseLatinName is on.
		printBill(view, !SettingsActivity.isPrintLatinDefault, SettingsActivity.isPrintPreview, false, true);
	}
	
	@Override
	public void printingWithout(View view) {
		super.printingWithout(view);
		// Without variants pass saveFirst false, so the bill under recordGuid prints as it stands,
		// with no save.
		printBill(view, SettingsActivity.isPrintLatinDefault, SettingsActivity.isPrintPreview, false, false);
	}
	
	@Override
	public void previewBill(View view) {
		super.previewBill(view);
		printBill(view, SettingsActivity.isPrintLatinDefault, true, false, true);
	}

	@Override
	public void previewLatin(View view) {
		super.previewLatin(view);
		printBill(view, !SettingsActivity.isPrintLatinDefault, true, false, true);
	}
	
	@Override
	public void previewA4(View view) {
		super.previewA4(view);
		// A4 preview is the only call that passes skipTotals true.
		printBill(view, SettingsActivity.isPrintLatinDefault, true, true, true);
	}
	
	@Override
	public void previewWithout(View view) {
		super.previewWithout(view);
		printBill(view, SettingsActivity.isPrintLatinDefault, true, false, false);
	}

	/**
	 * With saveFirst off or a read-only bill, the bill under recordGuid simply prints on a worker
	 * thread. Otherwise the bill is validated, then saved in a transaction on a worker thread
	 * before printing. The latin flag ends up XOR isUseLatinName. For example, printingBill with
	 * isPrintLatinDefault true and isUseLatinName true prints non-Latin.
	 */
	public final void printBill(final View view, boolean latin, final boolean preview, final boolean skipTotals, final boolean saveFirst){
		if(SettingsStore.isUseLatinName) {
			latin = !latin;
		}
		if (!saveFirst || isReadOnlyBill()) {
			showProgress(view, R.string.print_please_wait, false);
			// Copied to a final local because the anonymous thread cannot capture the reassigned
			// parameter.
			final boolean latinCopy = latin;
			new Thread() {
				@Override
				public void run() {
					try {
						printOrder(recordGuid, settings.printerGuid, false, latinCopy, AppHelper.userGuid, preview, skipTotals, settings.isPrintOrdersAuto, buildPayParams(PosSales.this));
					} catch (Exception e) {
						ArbGlobal.addError("Acc1130", e);
					} finally {
						closeDialogWait(view);
					}
				}
			}.start();
		}
		else {
			if(!validateBill())
				return;

			try {
				if(settings.isCloseAfterPrint) {
					// A bill closed on print takes the current user as its editor.
					usersEdit.setGUID(AppHelper.userGuid);
				}
				showProgress(view, R.string.print_please_wait, false);
				final boolean latinCopy = latin;
				new Thread() {
					@Override
					public void run() {
						// confirmSave runs on the worker thread. A refusal closes the wait dialog
						// and prints nothing.
						if(!confirmSave(view)) {
							closeDialogWait(view);
							return;
						}
						// Taken before saveRecord, which leaves recordGuid as the saved bill's
						// GUID. A rollback uses it to reset the id of a bill that was never
						// stored.
						final boolean isNewRecord = recordGuid.equals("00000000-0000-0000-0000-000000000000");
						String printGuid = recordGuid;
						boolean canPrint = true;
						try {
							boolean saved = false;

							AppHelper.getWriteDb().transactionBegin();

							// An already-saved bill is not saved again and prints under its
							// existing recordGuid.
							if(!isAlreadySaved() && saveFirst) {
								saveMode = 0;
								if(settings.isCloseAfterPrint) {
									saveMode = 2;
								}
								if(saveRecord(false, false)) {
									printGuid = recordGuid;
									saved = true;
								}
								else
									canPrint = false;
							}
							else
								printGuid = recordGuid;
							
							// a freshly saved bill must pass the check before the transaction is committed
							if(canPrint && saved && !AppContext.verifySavedBill(printGuid, settings.isCloseAfterPrint))
								throw new Exception( getLang(R.string.meg_error_saving) );
							
							// Commit is reached only when neither the save nor the verification
							// threw.
							AppHelper.getWriteDb().transactionSuccess();

						} catch (Exception e) {
							// Any failure rolls back the whole transaction, blocks printing and
							// shows the save error.
							canPrint = false;
							ArbGlobal.addError("Acc605", e);

							AppHelper.getWriteDb().transactionRollback();
							AppHelper.resetDisplay(PosSales.this);
							if(isNewRecord) {
								resetRecordId();
							}
							showMesDialog(R.string.meg_error_saving);
						}
						finally {
							// Runs on both paths. The dialog closes before printOrder, and the
							// canPrint flag decides whether anything prints or the screen moves
							// on.
							closeDialogWait(view);
							// Printing runs after the wait dialog is closed. Afterwards the
							// printed bill stays open, unless closing after print or
							// newBillAfterPrint starts a fresh one.
							if(canPrint) {
								printOrder(printGuid, settings.printerGuid, false, latinCopy, AppHelper.userGuid, preview, skipTotals, settings.isPrintOrdersAuto, buildPayParams(PosSales.this));
								if(!settings.isCloseAfterPrint && !SettingsStore.isNewAfterPrint)
									openBill(printGuid);
								else
									startNewBill();
							}
						}
					}
				}.start();
			} catch (Exception e) {
				ArbGlobal.addError("Acc905", e);
			}
		}		
	}

	public final class PrintClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			clickPrint(v);
		}
	}
	
	/**
	 * isShowBillNumber picks between the bill number and the daily number. For example, with
	 * billNumber 57, dailyNumber 3, the setting off and long labels, the view reads the no_daily
	 * caption followed by ": 3".
	 */
	public final void showBillNumber(int billNumber, int dailyNumber) {
		try {
			if(SettingsStore.isShowBillNumber) {
				if(shortLabels)
					billNumberView.setText( Integer.toString(billNumber) );
				else	
					billNumberView.setText( getLang(R.string.bill) + ": " + Integer.toString(billNumber) );
			}
			else {
				if(shortLabels)
					billNumberView.setText( Integer.toString(dailyNumber) );
				else	
					billNumberView.setText( getLang(R.string.no_daily) + ": " + Integer.toString(dailyNumber) );
			}
		} catch (Exception e) {
			ArbGlobal.addError("Acc291", e);
		}
	}
	
	/**
	 * Looks up the customer by GUID. A found row sets customerGuid, the view tag (plain name, read
	 * by buildPayParams), the shown text and the pay type. When no row is found these stay as they
	 * were, but the balance is still loaded, using the all-zero account GUID.
	 */
	public final void loadCustomer(String guid) {
		try {
			String sel;
			sel = " select GUID, Code, " + AppHelper.getNameColumn() + " as Name, AccountGUID from Customers as cust " +
					" where GUID = '" + sqlText(guid) + "' ";
			String accountGuid = "00000000-0000-0000-0000-000000000000";
			ArbDbCursor c = null;
			try {
				c = AppHelper.getReadDb().rawQuery(sel);
				c.moveToFirst();
				if (!c.isAfterLast()) {
					accountGuid = c.getGuid("AccountGUID");
					customerGuid = c.getGuid("GUID");

					String name = c.getStr("Name");
					customersView.setTag(name);
					if(shortLabels)
						customersView.setText( name );
					else {
						if (SettingsStore.isShowCodeCust)
							name = c.getStr("Code") + "- " + name;
						customersView.setText(name);
					}
					// Only customerGuid is upper-cased, so this matches only when defCustomerGuid
					// is stored in upper case. The default customer gets pay type 0; any other
					// customer gets settings.defPayCust.
					if(customerGuid.toUpperCase().equals(settings.defCustomerGuid))
						setPayType(0);
					else
						setPayType(settings.defPayCust);
				}
			}
			finally {
				if(c != null) c.close();
			}
			loadCustomerBalance(guid, accountGuid);
		} catch (Exception e) {
			ArbGlobal.addError("Acc282", e);
		}
	}
	
	/**
	 * payType is assigned before the label lookup, so a failed lookup is logged but the value is
	 * kept.
	 */
	public final void setPayType(int value) {
		try {
			payType = value;
			if(shortLabels)
				payTypeView.setText( getLang(OptionLabels.paymentMethods[value]) );
			else
				payTypeView.setText( getLang(R.string.payment) + ": " + getLang(OptionLabels.paymentMethods[value]) );
		} catch (Exception e) {
			ArbGlobal.addError("Acc282", e);
		}
	}
	
	/**
	 * Lists customers with IsView and IsViewPos set whose account has TypeBalance 0 or 1 and is
	 * visible. With isMandatoryAccCurrency, the account must also allow any currency or use the
	 * pattern's currency. Only MSSQL limits rows, with TOP showMaxSearch. The user account filter
	 * is appended last.
	 */
	public final void showCustomerSearch(String initialFilter) {
		try {
			String select = "";
			if(AppHelper.getReadDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
				select = " select  top " + SettingsStore.showMaxSearch;
			else
				select = " select ";
			String sql = select + " GUID, Number, Code, " + AppHelper.getNameColumn() + " as Name from Customers";
			String where = " where (IsView = 1) and (IsViewPos = 1) ";
			
			if(settings.isMandatoryAccCurrency)
				where += " and (AccountGUID in (select GUID from Accounts where " +
					"(TypeBalance = 0 or TypeBalance = 1) and (IsView = 1) and (UseCurrencyID = 0 or UseCurrencyID = 1 or CurrencyGUID = '" + 
					sqlText(settings.currencyGuid) + "' ) )) ";
			else
				where += " and (AccountGUID in (select GUID from Accounts where " +
						"(TypeBalance = 0 or TypeBalance = 1) and (IsView = 1) )) ";
						
			sql = sql + where + PosAppHelper.getUserAccountFilter();
			
			SearchDialog dlg2 = new SearchDialog(this);
	        dlg2.showCode = SettingsStore.isShowCodeCust && SettingsStore.isShowCode;
	        dlg2.likeColumn = AppHelper.getNameColumn();
	        dlg2.codeColumn = AppHelper.getLatinNameColumn();
	        dlg2.nameColumn = "Phone";
	        dlg2.otherColumn = "Mobile";
	        dlg2.orderBy = AppHelper.getNameColumn();
	        // The code column is dropped unless customer names may repeat.
	        if(dlg2.showCode && !SettingsActivity.isAllowCustNameRepeat)
	        	dlg2.showCode = false;
			dlg2.open(AppHelper.getReadDb(), sql, PosAppHelper.canView("card_customers") );
			// A picked customer goes through onCustomerSelected, which loads it into the view.
			dlg2.resultListener = guid -> onCustomerSelected(guid);
			dlg2.listSource = new PosSalesCustomerPicker();
			// A non-empty filter, as passed by onCustomerNotFound, is typed into the search box.
			if(!initialFilter.equals(""))
				dlg2.searchBox.setText( initialFilter );
		} catch (Exception e) {
			ArbGlobal.addError("Acc467", e);
		}
	}
	
	@Override
	public final void loadRecordByGuid(String guid) throws SQLException {
		super.loadRecordByGuid(guid);
		recordLoaded = true;
		try {
			// Clears the customer display before the bill's fields load.
			LcdDisplayHelper.sendLcdText("-", "", "00000000-0000-0000-0000-000000000000");
		} catch (Exception e) {
			ArbGlobal.addError("Acc056", e);
		}
		liveLastIndex = -1;
		String sql,where;
		String fileds =
				"Number, NumberDay, GUID, Printer, EditorGUID, ReferenceGUID, NumberRegester, CustomerGUID, HostGUID, TableGUID, Date, PayType, " +
				"StateBill, WebGUID, Notes, Total,  PayCash, PayBank, PayPoints, Disc, DiscCelsius, Paid, Extra, ExtraCelsius, Tax, TaxCelsius, " +
				"SecurityID, IsRecycleBin, CurrencyVal, ModifiedDate, UserGUID";
		sql = " select " + fileds + " from " + tableName;
		where = " where GUID = '"+ sqlText(guid) + "'";
		sql += where;
		
		// When a row is found, the cursor is read inside the UI runnable below and closed there;
		// otherwise it is closed in this method.
		final ArbDbCursor c = AppHelper.getWriteDb().rawQuery(sql);
		c.moveToFirst();
		if (!c.isAfterLast())
		{
			readCursorFields(c);
			originalBillGuid = c.getGuid("ReferenceGUID");
			setOriginalBillNumber(originalBillGuid);
			// runOnUiThread runs the block at once when already on the UI thread and posts it
			// otherwise.
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					boolean isError = false;
					try {

						if(settings.isOtherCurrency)
							currencyRate = c.getDouble("CurrencyVal");
						else
							currencyRate = 1.0;
						showBillNumber( c.getInt("Number"), c.getInt("NumberDay") );

						// Stored amounts are divided by getDefaultFactor. If the factor were 100,
						// a stored Disc of 1500 would show as 15.
						double discVal = c.getDouble("Disc") / getDefaultFactor();
						double discValCelsius = c.getDouble("DiscCelsius");
						// A non-zero percentage column means the bill used a rate. For example,
						// DiscCelsius 10 shows 10 as a rate, while 0 shows the divided amount.
						isDiscountRate = discValCelsius != 0;
						if(isDiscountRate)
							discountEdit.setText( PosAppHelper.formatAmountWithSettings(discValCelsius, false) );
						else
							discountEdit.setText( PosAppHelper.formatAmountWithSettings(discVal, false) );
	
						discVal = c.getDouble("Extra") / getDefaultFactor();
						discValCelsius = c.getDouble("ExtraCelsius");
						isExtraRate = discValCelsius != 0;
						if(isExtraRate)
							extraEdit.setText( PosAppHelper.formatAmountWithSettings(discValCelsius, false) );
						else
							extraEdit.setText( PosAppHelper.formatAmountWithSettings(discVal, false) );
	
						discVal = c.getDouble("Tax") / getDefaultFactor();
						discValCelsius = c.getDouble("TaxCelsius");
						isTaxRate = discValCelsius != 0;
						// When both tax columns are zero, the mode falls back to
						// settings.isUseTaxRatio, as in a fresh bill.
						if(discVal == 0 && discValCelsius == 0)
							isTaxRate = settings.isUseTaxRatio;
						if(isTaxRate)
							taxEdit.setText( PosAppHelper.formatAmountWithSettings(discValCelsius, false) );
						else
							taxEdit.setText( PosAppHelper.formatAmountWithSettings(discVal, false) );
						
						firstCashEdit.setPrice( c.getDouble("PayCash") / getDefaultFactor() );
						firstBankEdit.setPrice( c.getDouble("PayBank") / getDefaultFactor() );
						firstPointsEdit.setPrice( c.getDouble("PayPoints") / getDefaultFactor() );
						loadCustomer( c.getGuid("CustomerGUID") );
						setPayType( c.getInt("PayType") );
						setGuidTextCell( getLang(R.string.bill_number), c.getStr("Number") );
						paidAmount = payType == 0 ? 0.0 : c.getDouble("Paid") / getDefaultFactor();
						usersEdit.setGUID( c.getGuid("EditorGUID") );

						searchEdit.setText( c.getStr("NumberRegester") );
						
						// A printed bill (Printer > 0) cannot be saved again unless
						// SettingsStore.canEditPrinted allows it.
						if(!SettingsStore.canEditPrinted() && c.getInt("Printer") > 0)
							setSaveEnabled(false);

					} catch( Exception ex ) {
						isError = true;
						ArbGlobal.addError("Acc1075", ex);
						showMesDialog( R.string.mes_there_error_with_transition, ex.getMessage());
					}
					finally {
						if (c != null)
							c.close();
						// A failed load replaces the half-filled screen with a new bill, in a
						// separate UI runnable.
						if(isError) {
							runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									startNewBill();
								}
							});
						}
					}
				}
			});
			loadBillItems(true);
			refreshState();
			refreshView();
		}
		else
			c.close();
	}
	
	public final class CardCustomersLongClickListener implements View.OnLongClickListener {
		@Override
		public final boolean onLongClick(View v) {
			try {
				AppContext.mainActivity.showActivityReconnect(CardCustomers.class);
			} catch (Exception e) {
				ArbGlobal.addError("DB388", e);
			}			
			// Returning true consumes the long press, so no click follows it.
			return true;
		}		
	}	
	
	public final class CustomerSearchClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			showCustomerSearch("");
		}
	}
	
	/**
	 * Moves the keypad value into the points field, emptying the keypad, then calls
	 * shouldShowPrompt. The bank, cash, tax, extra and discount listeners below do the same for
	 * their own fields.
	 */
	public final class PayPointsClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			try {
				double price = getZeroValue();
				firstPointsEdit.setPrice(price);
				shouldShowPrompt();
			} catch (Exception e) {
				ArbGlobal.addError("Acc281", e);
			}
		}
	}
	
	public final class PayBankClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			try {
				double price = getZeroValue();
				firstBankEdit.setPrice(price);
				shouldShowPrompt();
			} catch (Exception e) {
				ArbGlobal.addError("Acc281", e);
			}
		}
	}
	
	public final class PayCashClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			try {
				double price = getZeroValue();
				firstCashEdit.setPrice(price);
				shouldShowPrompt();
			} catch (Exception e) {
				ArbGlobal.addError("Acc281", e);
			}
		}
	}
	
	public final class TaxClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			try {
				double price = getZeroValue();
				taxEdit.setPrice(price);
				shouldShowPrompt();
			} catch (Exception e) {
				ArbGlobal.addError("Acc281", e);
			}
		}
	}
	
	public final class ExtraClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			try {
				double price = getZeroValue();
				extraEdit.setPrice(price);
				shouldShowPrompt();
			} catch (Exception e) {
				ArbGlobal.addError("Acc281", e);
			}
		}
	}
	
	public final class DiscountClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			try {
				double price = getZeroValue();
				discountEdit.setPrice(price);
				shouldShowPrompt();
			} catch (Exception e) {
				ArbGlobal.addError("Acc281", e);
			}
		}
	}
	
	/**
	 * Button tags 0 to 5 are the pay-type indices and -1 means cancel. The credit-card, gift-card
	 * and PayPal rows are hidden when the pattern has no account for them.
	 */
	public final class PayTypeOpener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			if(settings.isShowPayType)
				try {
					payTypeDialog = new ArabicAlignDialog(PosSales.this, R.layout.pay_type, R.string.payment);
					Button button = (Button) payTypeDialog.findViewById(R.id.butCash);
					button.setTag(0);
					button.setOnClickListener(new PayTypeClickListener());
					button = (Button) payTypeDialog.findViewById(R.id.butFutures);
					button.setTag(1);
					button.setOnClickListener(new PayTypeClickListener());
					button = (Button) payTypeDialog.findViewById(R.id.butBank);
					button.setTag(2);
					button.setOnClickListener(new PayTypeClickListener());
					button = (Button) payTypeDialog.findViewById(R.id.butCreditCard);
					button.setTag(3);
					button.setOnClickListener(new PayTypeClickListener());
					if(!settings.hasCardAcc)
						payTypeDialog.findViewById(R.id.layoutCreditCard).setVisibility(View.GONE);
					button = (Button) payTypeDialog.findViewById(R.id.butGiftCard);
					button.setTag(4);
					button.setOnClickListener(new PayTypeClickListener());
					if(!settings.hasGiftAcc)
						payTypeDialog.findViewById(R.id.layoutGiftCard).setVisibility(View.GONE);
					button = (Button) payTypeDialog.findViewById(R.id.butPaypal);
					button.setTag(5);
					button.setOnClickListener(new PayTypeClickListener());
					if(!settings.hasPaypalAcc)
						payTypeDialog.findViewById(R.id.layoutPaypal).setVisibility(View.GONE);

					button = (Button) payTypeDialog.findViewById(R.id.butCancel);
					button.setTag(-1);
					button.setOnClickListener(new PayTypeClickListener());
					payTypeDialog.setCanceledOnTouchOutside(true);
					payTypeDialog.show();
				} catch (Exception e) {
					ArbGlobal.addError("Acc725", e);
				}
		}
	}
	
	public final class PayTypeClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View v) {
			int type = (Integer) v.getTag();
			// Cancel (-1) only dismisses the dialog and keeps the current pay type.
			if(type != -1)
				setPayType(type);
			payTypeDialog.dismiss();
		}
	}
	
	public final class SaveClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			clickSave(v);
		}
	}	
	
	//----------------------------------------------------------------------------------------
	public void clickNext(View view) {
	}
	
	public void clickReturn(View view) {
		openReturnPattern();
	}
	
	public void clickScreenClear(View view){
		resetForm();
	}
	
	public void clickDeleteBill(View view){
		deleteBill();
	}
	
	/**
	 * Drops the last character: "12.5" becomes "12.", and a single character becomes empty.
	 */
	public void clickDeleteNum(View view) {
		try {
			String data = numberInput.getStr();
			if(data.length() == 1)
				data = "";
			else if(data.length() > 1)
				data = data.substring(0, data.length() - 1);

			numberInput.setText(data);
		} catch (Exception e) {
			ArbGlobal.addError("Acc293", e);
		}
	}
	
	public void clickBill(View view){
		outstandingBillsMode = false;
		showBillList();
	}
	
	public void clickOutstandingBills(View view){
		outstandingBillsMode = true;
		showBillList();
	}
	
	public void clickOpenStairs(View view) {
		AppContext.printManager.openCashDrawer(this, AppHelper.userGuid);
	}
	
	/**
	 * Calls the base clickSave directly, skipping the override below that would reset saveMode to
	 * 0.
	 */
	public void clickHoldBill(View view) {
		saveMode = 1;
		super.clickSave(view);
	}
	
	@Override
	public void clickSave(View view) {
		saveMode = 0;
		super.clickSave(view);
	}
	
	public void clickPrint(View view) {
		printBill(view, SettingsActivity.isPrintLatinDefault, SettingsActivity.isPrintPreview, false, true);
	}
	
	public void clickDetailedSearch(View view){
		new app.pos.MaterialSearchDialog(this, settings, originalBillGuid);
	}
	
	//Buttons events
	public void clickNumber1(View view){
		appendDigit("1");
	}
	
	public void clickNumber2(View view){
		appendDigit("2");
	}
	
	public void clickNumber3(View view){
		appendDigit("3");
	}
	
	public void clickNumber4(View view){
		appendDigit("4");
	}
	
	public void clickNumber5(View view){
		appendDigit("5");
	}
	
	public void clickNumber6(View view){
		appendDigit("6");
	}
	
	public void clickNumber7(View view){
		appendDigit("7");
	}
	
	public void clickNumber8(View view){
		appendDigit("8");
	}
	
	public void clickNumber9(View view){
		appendDigit("9");
	}
	
	public void clickNumber0(View view){
		appendDigit("0");
	}
	
	public void clickClear(View view){
		numberInput.setText("");
	}
	
	public void clickMinus(View view){
		appendDigit("-");
	}
	
	public void clickComma(View view){
		// Allows only one decimal point in the keypad value.
		if(numberInput.getStr().indexOf(".") < 0) {
			appendDigit(".");
		}
	}
	
	public void clickSearch(View view){
		// A material picked here goes through onTextEntered with isChild false.
		MaterialSearchDialog dlg = new MaterialSearchDialog(this, getPriceColumn(), getDefaultGuid(),
				settings.defGroupGuid, isMergeMode());
		dlg.listener = new MaterialSearchDialog.OnMaterialSelectedListener() {
			@Override
			public final void onSelected(String materialCode) {
				onTextEntered(materialCode, false);
			}
		};
	}
	
	@Override
	public final String getSearchCode() {
		String search = "";
		try {
			search = numberInput.getStr().trim();
		} catch (Exception e) {
			ArbGlobal.addError("Acc280", e);
		}
		
		return search;
	}
	
	/**
	 * "-" toggles a leading minus sign: "12" becomes "-12" and back to "12". A lone "0" is
	 * replaced by the next key, and a lone "." becomes "0.". So from "0", pressing "." gives "."
	 * and then "0.".
	 */
	public final void appendDigit(String digit){
		try {
			String curValue = numberInput.getStr();
			
			if(digit.equals("-")) {
				if(curValue.indexOf("-") == 0)
					curValue = curValue.substring(1, curValue.length());
				else
					curValue = "-" + curValue;
			}
			else {
				if(!curValue.equals("0"))
					curValue = curValue + digit;
				else
					curValue = digit;
				
				if(curValue.equals("00"))
					curValue = "0";
				else if(curValue.equals("."))
					curValue = "0.";
			}
			
			numberInput.setText(curValue);
		} catch (Exception e) {
			ArbGlobal.addError("Acc292", e);
		}
	}
	
	@Override
	public final String getCurrentDate() {
		AppHelper.getDateNow();
		return AppHelper.getDateNow();
	}

	@Override
	public final String getMaxDate() {
		return AppHelper.getDateNow();
	}
	
	/**
	 * Reads and empties the keypad, then returns the parsed value. For example, "12.5" returns
	 * 12.5 and leaves the field blank.
	 */
	@Override
	public final double getZeroValue() {
		double value = 0;
		try {
			String curValue = numberInput.getStr();
			numberInput.setText("");
			value = ArbConvert.StrToDouble(curValue);
		} catch (Exception e) {
			ArbGlobal.addError("Acc280", e);
		}
		return value;
	}
	
	@Override
	public final String getCustomerGuid() {
		return customerGuid;
	}
	
	@Override
	public final int getStateBill() {
		// saveMode doubles as the StateBill written with the bill.
		return saveMode;
	}

	@Override
	public final int getPayType() {
		return payType;
	}
	
	@Override
	public final String getNumberRegister() {
		return searchEdit.getStr();
	}

	@Override
	public final double getDefaultQty() {
		// Unlike getZeroValue, reading the quantity does not empty the keypad; onTotalsChanged
		// does that.
		return numberInput.getDouble();
	}
	
	@Override
	public final void resetForm() {
		paidAmount = 0.0;
		// Stays true while resetForm clears the fields, including during the base reset; the
		// finally block restores it even after an error.
		skipTotalText = true;
		super.resetForm();
		try {
			liveLastIndex = -1;
			// Rate or amount modes go back to the pattern defaults.
			isDiscountRate = settings.isUseDiscRatio;
			isExtraRate = false;
			isTaxRate = settings.isUseTaxRatio;
			isDiscTableRate = isDiscountRate;
			isExtraTableRate = settings.isUseExtraRatio;
			loadCustomer(settings.defCustomerGuid);
			setPayType(settings.defPayType);
			discountEdit.setText("");
			discTableEdit.setText("");
			extraTableEdit.setText("");
			extraEdit.setText("");
			taxEdit.setText("");
			totalEdit.setText("");
			netEdit.setText("");
			firstCashEdit.setText("");
			firstBankEdit.setText("");
			firstPointsEdit.setText("");
			
			// A non-zero default tax, discount or extra is filled in and locked: the key listener
			// is removed and, where there is one, its kind button is disabled.
			if(settings.defTax != 0) {
				taxEdit.setText( PosAppHelper.formatAmountWithSettings(settings.defTax, false) );
                taxEdit.setKeyListener(null);
				taxKindButton.setEnabled(false);
			}
			if(settings.defDisc != 0) {
				if( settings.isShowDiscTable ) {
					discTableEdit.setText( PosAppHelper.formatAmountWithSettings(settings.defDisc, false) );
                    discTableEdit.setKeyListener(null);
					discTableKindButton.setEnabled(false);
				}
				else {
					discountEdit.setText( PosAppHelper.formatAmountWithSettings(settings.defDisc, false) );
                    discountEdit.setKeyListener(null);
					discountKindButton.setEnabled(false);
				}
			}
			if(settings.defExtra != 0) {
				if( settings.isShowExtraTable ) {
					extraTableEdit.setText( PosAppHelper.formatAmountWithSettings(settings.defExtra, false) );
                    extraTableEdit.setKeyListener(null);
					extraTableKindButton.setEnabled(false);
				}
				else {
					extraEdit.setText( PosAppHelper.formatAmountWithSettings(settings.defExtra, false) );
                    extraEdit.setKeyListener(null);
				}
			}

			// The new number's index is shown as the bill number and its count as the daily
			// number. For example, index 120 and count 4 shows 120 or 4, depending on
			// isShowBillNumber.
			ListItemInfo billNumbers = getNewBillNumber(AppHelper.getDateNow(), true, true);
			showBillNumber(billNumbers.index, billNumbers.count);
			loadBillItems(true);
			shouldShowPrompt();
			refreshView();			
		} catch (Exception e) {
			ArbGlobal.addError("Acc279", e);
		}
		finally {
			skipTotalText = false;
		}
	}
	
	@Override
	public final boolean saveRecordDetails(boolean addNew, boolean multiUnit) throws SQLException {
		// Runs the base step, then saveBillData with isNewRecord false, so this path calls
		// updateBill. It returns true whatever the base returned.
		super.saveRecordDetails(addNew, multiUnit);
		saveBillData(addNew, multiUnit, false);
		return true;
	}
	
	@Override
	public final boolean saveBaseRecord(boolean addNew, boolean multiUnit) throws SQLException {
		// Runs the base step, then saveBillData with isNewRecord true, so this path calls
		// insertBill.
		super.saveBaseRecord(addNew, multiUnit);
		saveBillData(addNew, multiUnit, true);
		return true;
	}

	public final boolean saveBillData(boolean addNew, boolean multiUnit, boolean isNewRecord) throws SQLException {
		// Date and modified time are always "now", so an update also moves the bill to the current
		// date.
		String d = AppHelper.getDateNow();
		
		String Time = AppHelper.getDateTimeNow();
		String ModifiedDate = AppHelper.getDateTimeNow();
		
		String customerValue = customerGuid;
		// The currency and receipt GUIDs are all-zero, typCurrencyEx is 0 and typBill is empty on
		// both insert and update.
		String currencyGuid = "00000000-0000-0000-0000-000000000000";
		String recieptGuid = "00000000-0000-0000-0000-000000000000";
		String numberRegester = searchEdit.getStr();
		BillTotals totals = buildBillTotals();

		int payTheCustomer = payType;

		int typCurrencyEx = 0;
		String typBill = "";
		// addNew and multiUnit reach only insertBill; updateBill does not take them.
		if(isNewRecord)
			insertBill(addNew,
				multiUnit,
				d,
				Time,
				ModifiedDate,
				customerValue,
				currencyGuid,
				recieptGuid,
				typCurrencyEx,
				payTheCustomer,
				typBill,
				saveMode,
				numberRegester,
				totals);
		else
			updateBill(d,
				Time,
				ModifiedDate,
				customerValue,
				currencyGuid,
				recieptGuid,
				typCurrencyEx,
				payTheCustomer,
				typBill,
				saveMode,
				numberRegester,
				totals);
		return true;
	}
	
	/**
	 * A material chosen in the search dialog (its GUID) or given by its code goes on the bill.
	 */
	@Override
	public final void onTextEntered(String text, boolean isChild) {
		String guid = findMaterialGuid(text);
		// A code with no matching material (all-zero GUID) is ignored.
		if(!guid.equals("00000000-0000-0000-0000-000000000000"))
			onInputEntered(guid, isChild);
	}

	@Override
	public final void onTotalsChanged() {
		// Empties the keypad whenever the totals change.
		numberInput.setText("");
	}
	
	@Override
	public final String getRecordFilter() {
		// Outstanding mode lists this pattern's non-exported held bills (StateBill 1) of the
		// current user only. Otherwise the base recordFilter is used.
		if(outstandingBillsMode)
			return " (PosPatternsGUID = '" + sqlText(patternGuid) + "') and (IsExport = 0) " +
					" and (StateBill = " + Integer.toString(1) + ") " +
					" and (Pos.UserGUID = '" + sqlText(AppHelper.userGuid) + "') ";
		return recordFilter;
	}

	/**
	 * Doubles single quotes so a value can sit inside a SQL string literal: ab'c becomes ab''c.
	 * Null is returned as null.
	 */
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public final void onCustomerSelected(String customerGuid) {
		// Stored before loadCustomer runs, so the given GUID is kept even if no customer row
		// matches it.
		this.customerGuid = customerGuid;
		loadCustomer(customerGuid);
	}
	
	@Override
	public final void onCustomerNotFound(String filter) {
		showCustomerSearch(filter);
	}
	
	/**
	 * The caption comes from the customers view tag set by loadCustomer, and is empty when no
	 * customer was found.
	 */
	public static PreviewLabels buildPayParams(PosSales sales){
		PreviewLabels result = new PreviewLabels(0);
		// The title is the pattern settings name.
		result.title = sales.settings.name;
		Object tag = sales.customersView.getTag();
		result.caption = tag == null ? "" : tag.toString();
		return result;
	}
}
