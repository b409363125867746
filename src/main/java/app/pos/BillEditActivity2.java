/*
 * Extends the bill editor with header fields for account, customer, store, cost center, payment
 * type, currency and its rate, and connects them to save, load, print, post and delete.
 * startSetting binds the views and attaches listeners. loadingFlag is shared by those listeners so
 * that field changes made while a record loads, or inside another listener, do not trigger account
 * reassignment. When saving, the print, post and entry actions run checkCanModify on the calling
 * thread, then checkBeforeSave and saveRecord inside a database transaction on a new thread, and
 * reload the record on success. loadRecordByGuid reads the bill row on the calling thread and
 * fills the controls inside runOnUiThread, where it also closes the cursor. changePosView hides
 * header rows step by step and stores the step index in settings.
 */
package app.pos;

import acc.app.accapp.EntryBonds;
import acc.app.accapp.PosSales;
import acc.app.accapp.PosTouchBase;
import acc.app.accapp.SettingsActivity;
import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.CurrencySpinner;
import acc.app.acclib.CustomersEdit;
import acc.app.acclib.PaymentSpinner;
import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.SearchDialog;
import acc.db.arbdatabase.SearchEditText;
import acc.db.arbdatabase.SearchTableAdapter;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.BillPoster;
import app.core.BillTotals;
import app.core.EventSpinner;
import app.core.GuidItem;
import app.core.PreviewLabels;
import app.core.SettingsStore;
import app.pos.lists.TypedListItem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;
import java.util.Objects;

public class BillEditActivity2 extends BillEditActivity {
	//============================================================== Variable
	public AccountsEdit accountsEdit;
	/**
	 * Customer field; its OnGuidSetListener reloads the balance label and price level, and for
	 * payment type 1 moves the account to the customer's account.
	 */
	public CustomersEdit customersEdit;
	public StoresEdit storesEdit2;
	public CostEdit costEdit2;
	public PaymentSpinner paymentSpinner;
	public CurrencySpinner currencySpinner;
	/**
	 * Rate field, read as tie by saveBillRecords and by getExchangeRate; both turn a 0 into 1, but
	 * checkCanModify rejects a 0 before any save.
	 */
	public ArbDBEditTotal totalEdit3;
	/**
	 * Reentrancy guard: while true, the payment listener returns early and the customer listener
	 * skips account reassignment. It is held during listener wiring in startSetting and while
	 * loadRecordByGuid fills the controls. Both listeners also hold it around their own setGUID
	 * calls.
	 */
	public boolean loadingFlag = false;
	//============================================================== Spinner
	public int currencyIndex = -1;

	//============================================================== Overrides
	@Override
	public final boolean saveBaseRecord(boolean isDeleteEnteries, boolean isFastOperation) throws SQLException {
		// The base save runs first; the bill header is written only if it succeeds, with
		// addUpdateGuidAfterSave true so a new GUID is created and insertBill is used.
		if(!super.saveBaseRecord(isDeleteEnteries, isFastOperation)) {
			return false;
		}
		return saveBillRecords(isDeleteEnteries, isFastOperation, true);
	}

	/**
	 * Static so the print threads can build the labels from BillEditActivity2.this: the title is
	 * the pattern name and the caption is the customer name; a null activity throws
	 * NullPointerException.
	 */
	public static PreviewLabels createPrintParams(BillEditActivity2 activity) {
		Objects.requireNonNull(activity);
		PreviewLabels labels = new PreviewLabels(0);
		labels.title = activity.billSettings.name;
		labels.caption = activity.customersEdit.getName();
		return labels;
	}

	/**
	 * Returns at once unless isPrintBalanceCust is set. An all-zero customer GUID hides the
	 * balance label. Otherwise an empty or all-zero acc3 is replaced by the customer's AccountGUID
	 * from Customers, and BalanceTextLoader is started with the account, the customer and the
	 * label. Errors are logged, not thrown.
	 */
	public final void loadCustomerBalance(String guid, String acc3) {
		if (!SettingsActivity.isPrintBalanceCust) return;

		try {
			final TextView textView = findViewById(R.id.textBalanceTop);
			// resetForm passes the all-zero GUID here so that the label is hidden.
			if (guid.equals("00000000-0000-0000-0000-000000000000")) {
				textView.setVisibility(View.INVISIBLE);
				return;
			}

			if (acc3.equals("00000000-0000-0000-0000-000000000000") || acc3.equals("")) {
				acc3 = AppHelper.lookupDb().getValueGuid("Customers", "AccountGUID", "GUID = '" + guid + "'");
			}

			// The loader gets the label view itself, so it is the loader that writes and shows the
			// balance text.
			new BalanceTextLoader(this, acc3, guid, textView).start();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc1119", ex);
		}
	}

	/**
	 * Hides the entry-bonds button when entryGuid is the all-zero GUID or the user lacks the
	 * entry_bonds view right. Otherwise it shows the button labelled with that entry's Number from
	 * EntryBonds, passing -1 as the fallback value to the lookup.
	 */
	public final void refreshEntryBondsButton() {
		try {
			if (entryGuid.equals("00000000-0000-0000-0000-000000000000") || (!PosAppHelper.canView("entry_bonds"))) {
				findViewById(R.id.butEntryBonds).setVisibility(View.GONE);
			} else {
				int number = AppHelper.db().getValueInt("EntryBonds", "Number", "GUID = '" + entryGuid + "'", -1);
				ArbDbButton but = findViewById(R.id.butEntryBonds);
				but.setText(getLang(R.string.entry_bonds) + ": " + Integer.toString(number));
				but.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ArbGlobal.addError("Acc475", ex);
		}
	}

	/**
	 * An original bill must be set, no other bill outside the recycle bin may already reference it
	 * (the bill being edited is excluded by GUID), and the items must pass checkOriginal
	 * against the original's customer. The first failure shows a message and returns false.
	 */
	public final boolean checkOriginalInvoice(String guid, String billCustomerGuid) throws SQLException {
		String query;
		if (referenceGuid.equals("00000000-0000-0000-0000-000000000000")) {
			showMesDialog(R.string.meg_there_error_original_invoice);
			return false;
		}

		// Only live bills count; for a new bill (all-zero guid) no GUID exclusion is added,
		// because the bill is not stored yet.
		query = "ReferenceGUID = '" + referenceGuid + "' and (IsRecycleBin = 0) ";
		if (!guid.equals("00000000-0000-0000-0000-000000000000"))
			query += " and GUID <> " + PosAppHelper.quoteGuid(guid);
		if (AppHelper.db().getCount("Bills", query) > 0) {
			showMesDialog(R.string.mes_repeater_original_invoice);
			return false;
		}

		String originalCustGuid = AppHelper.db().getValueGuid("Bills", "CustGUID", "GUID = '" + referenceGuid + "'");
		// The final answer comes from itemsAdapter.checkOriginal, which gets the original's
		// customer, this bill's customer and whether this is a return invoice.
		return itemsAdapter.checkOriginal("BillItems", referenceGuid, originalCustGuid, billCustomerGuid, isReturnInvoice());
	}

	/**
	 * Returns true when the reference is blank, or when no other live bill has the same
	 * NumberRegester. The search is limited to the same customer when one is set, and the bill
	 * being edited is excluded by GUID. Example: reference A1 for customer C on a new bill passes
	 * unless another non-recycled bill of C already has A1; with no customer, any bill with A1
	 * blocks it.
	 */
	public final boolean checkReferenceUnique(String guid, String custGuid, String ref) throws SQLException {
		if (ref.trim().equals("")) return true;

		String query;
		// quotes in the typed reference number are doubled so they stay inside the SQL literal
		query = "Bills.IsRecycleBin = 0 and NumberRegester = '" + ref.replace("'", "''") + "'";
		if (!custGuid.equals("00000000-0000-0000-0000-000000000000"))
			query += " and CustGUID = " + PosAppHelper.quoteGuid(custGuid);

		if (!guid.equals("00000000-0000-0000-0000-000000000000"))
			query += " and GUID <> " + PosAppHelper.quoteGuid(guid);

		if (AppHelper.db().getCount("Bills", query) != 0) return false;
		return true;
	}

	/**
	 * Bill types 1 and 3 in this mode gate the payment-right checks in checkCanModify and the
	 * stock check in checkBeforeSave. The same two types select the TypeBalance 0 or 1 customer
	 * filter in startSetting.
	 */
	public final boolean isCreditMode() {
		return billSettings.billType == 1 || billSettings.billType == 3;
	}

	/**
	 * Collects the header values from the form and writes the bill: insertBill under a fresh GUID
	 * when addUpdateGuidAfterSave is true, otherwise updateBill on recordGuid. Both paths set
	 * savedGuid. The card image save is posted with runOnUiThread and is not waited for here.
	 */
	public final boolean saveBillRecords(boolean isDeleteEnteries, boolean isFastOperation, boolean addUpdateGuidAfterSave) throws SQLException {
		String strDate, strDateTime, notes, accountGuid, custGuid, storesGuid, costGuid, currencyGUID, refGuid;
		int payType;
		BillTotals totals;
		double tie;

		strDate = dateEdit.getDate();
		strDateTime = dateEdit.getDateTime();
		totals = this.getTotals();
		refGuid = referenceEdit.getStr();
		accountGuid = accountsEdit.getGUID();
		custGuid = customersEdit.getGUID();
		storesGuid = storesEdit2.getGUID();
		costGuid = costEdit2.getGUID();
		payType = paymentSpinner.getNumber();
		currencyGUID = currencySpinner.getGUID();
		// A 0 in the rate field is stored as 1, the same rule getExchangeRate applies.
		tie = totalEdit3.getDouble();
		if (tie == 0) {
			tie = 1;
		}
		notes = notesEdit.getStr();

		if (addUpdateGuidAfterSave) {
			// insert bill
			savedGuid = recordGuid = ArbSQLGlobal.newGuid();

			runOnUiThread(new Runnable() {
				public void run() {
					if (hasImage) {
						saveCardImage(recordGuid);
					}
				}
			});
			return insertBill(isDeleteEnteries, isFastOperation, recordGuid, strDate, strDateTime, patternGuid, payType, notes, accountGuid, custGuid, storesGuid, costGuid, totals, currencyGUID, tie, refGuid, altColumnZero, false);
		} else {
			// update bill
			runOnUiThread(new Runnable() {
				public void run() {
					if (hasImage) {
						saveCardImage(recordGuid);
					}
				}
			});
			savedGuid = recordGuid;
			return updateBill(recordGuid, strDate, strDateTime, patternGuid, payType, notes, accountGuid, custGuid, storesGuid, costGuid, totals, currencyGUID, tie, refGuid, false);
		}
	}

	/**
	 * Builds the list for the original-bill picker: live bills of pattern type 1 whose IsInput is
	 * the opposite of this pattern's, newest first, capped at showMaxSearch. A customer filter
	 * applies when one is set. Choosing a row stores its GUID as referenceGuid, shows its name as
	 * the label, and fills an empty customer field from the row's customer.
	 */
	public final void loadOriginalBills(final SearchDialog searchDialog, final String customerGuid, String txt, boolean isFirstTime) {
		String query;
		TypedListItem searchAdapter;
		searchAdapter = new TypedListItem(8);
		query = " select ";
		// MSSQL takes the cap as TOP right after select; other engines get LIMIT at the end of the
		// query, added further down.
		if (AppHelper.db().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
			query += " top " + Integer.toString(SettingsStore.showMaxSearch);
		}
		query += "  Bills.Number,    Bills.Date,    Bills.DateTime,  ";
		// The Code, Name and LatinName expressions differ by engine; each one joins the pattern
		// part, an underscore and the bill number, with explicit CONVERT on MSSQL.
		if (AppHelper.db().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
			query += "  CONVERT(varchar, BillsPatterns.Number) + '_' + CONVERT(varchar, Bills.Number) as Code,    BillsPatterns.Name + '_' + CONVERT(varchar, Bills.Number) as Name,   BillsPatterns.LatinName + '_' + CONVERT(varchar, Bills.Number) as LatinName, ";
		} else  {
			query += "  BillsPatterns.Number + '_' + Bills.Number as Code,    BillsPatterns.Name + '_' + Bills.Number as Name,   BillsPatterns.LatinName + '_' + Bills.Number as LatinName, ";
		}
		// The Extra0GUID and Extra1GUID aliases carry the pattern and customer GUIDs into the
		// chosen GuidItem; onItemChosen reads extra1Guid.
		query += "  Bills.GUID,   Bills.BillsPatternsGUID as Extra0GUID,   BillsPatterns.IsInput,   Bills.CustGUID as Extra1GUID  " +
				"from Bills  " +
				"inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID  " +
				"where BillsPatterns.Type = 1 and Bills.IsRecycleBin = 0 ";

		// Originals come from the opposite direction: an input pattern lists non-input bills, and
		// a non-input pattern lists input bills.
		query += " and IsInput = " + PosAppHelper.boolToFlag(!billSettings.isInput);

		if (!customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
			query += " and Bills.CustGUID = '" + customerGuid + "'";
		}

		// Search text that is a GUID filters by bill GUID. Otherwise text that converts to a
		// positive integer filters by number, so 42 adds Bills.Number = 42. Any other text adds no
		// filter.
		if (!txt.equals("") && ArbSQLGlobal.isValueGUID(txt)) {
			query += " and Bills.GUID = '" + txt + "'";
		} else if (!txt.equals("") && ArbConvert.StrToInt(txt) > 0) {
			query += " and Bills.Number = " + txt;
		}

		query += " order by Bills.DateTime DESC ";

		if (AppHelper.db().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
			query += " LIMIT " + Integer.toString(SettingsStore.showMaxSearch);
		}
		searchAdapter.loadRows(null, searchDialog.dialog, AppHelper.db(), query, false, "", AppHelper.nameColumn(), -1, SettingsStore.isShowImagePOS);
		searchAdapter.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
			@Override
			public void onItemChosen(final GuidItem item) {
				try {
					referenceGuid = item.guid;
					setOriginalBillsLabel(item.name);
					searchDialog.dismissDialog();

					runOnUiThread(new Runnable() {
						public void run() {
							// The customer is filled only when the field is empty, so a customer
							// already chosen stays even if the original belongs to someone else.
							if (ArbSQLGlobal.isValueGUID(item.extra1Guid) && customersEdit.isEmpty()) {
								customersEdit.setGUID(item.extra1Guid);
							}
						}
					});
				} catch (Exception ex) {
					ArbGlobal.addError("Acc149", ex);
				}
			}
		};

		// The first call opens the dialog; later calls from the search listener only swap the
		// adapter on the list already shown.
		if (isFirstTime) {
			searchDialog.showList(searchAdapter, true);
		} else {
			ListView list = searchDialog.dialog.findViewById(R.id.listArbSearch);
			list.setAdapter(searchAdapter);
		}
	}

	@Override
	public final void resetForm() {
		// After the base reset, this restores the defaults: no price level, a hidden balance, no
		// customer, no entry, the pattern's default payment type and cost center, and an empty
		// reference.
		super.resetForm();
		try {
			setHoldValue("");
			loadCustomerBalance("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000");

			customersEdit.clear();

			entryGuid = "00000000-0000-0000-0000-000000000000";
			paymentSpinner.setNumber(this.billSettings.defaultPayType);

			costEdit2.setGUID(billSettings.defaultCostGuid);

			referenceEdit.setText("");
			editTax.setHint("");
			// A nonzero pattern tax default is written into the tax field, and removing its key
			// listener stops the user from typing over it.
			double aqlamZakah = this.billSettings.taxDefault;
			if (aqlamZakah != 0) {
				editTax.setText(PosAppHelper.formatAmountWithSettings(aqlamZakah, false));
				editTax.setKeyListener(null);
			}

			setColor(16777215);

			// Hides the merged-billing button and, with both arguments false, makes the items
			// editable again.
			setIntegratedBillingVisible(false, false);
			currencySpinner.selectDefault();

			updateTotals();

			refreshEntryBondsButton();

			refreshButtons();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc407", ex);
		}
	}

	/**
	 * No-op when the value is unchanged. Otherwise priceField is stored and the item editor's
	 * price field follows getPriceField, except that 0 and Last clear it.
	 */
	public final void setHoldValue(String txt) {
		if (priceField.equals(txt)) {
			return;
		}
		try {
			priceField = txt;
			String priceLevel = getPriceField();
			if (priceLevel.equals("0") || priceLevel.equals("Last")) editItemMaterial.priceField = "";
			else editItemMaterial.priceField = priceLevel;
		} catch (Exception ex) {
			ArbGlobal.addError("Acc407", ex);
		}
	}

	/**
	 * Items are editable only when the button is hidden and isPosted is false. Called with (true,
	 * any), it shows the button and locks the items; (false, true) hides it and locks them;
	 * (false, false) hides it and unlocks them. loadRecordByGuid passes its lock decision as
	 * isPosted.
	 */
	public final void setIntegratedBillingVisible(boolean isVisible, boolean isPosted) {
		boolean isEnabled = !isPosted;
		if (isVisible) {
			isEnabled = false;
			findViewById(R.id.butIntegratedBilling).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.butIntegratedBilling).setVisibility(View.GONE);
		}
		setItemsEditable(isEnabled);
	}

	/**
	 * Moves SettingsActivity.indexViewBill by changeView (-1, 0 or 1) and hides header groups
	 * cumulatively, one more per step, from notes and stores down to customers and date. With
	 * currency views on there are steps 0 to 4, and the currency and rate group is the second to
	 * go. With them off there are steps 0 to 3, and that group is always hidden.
	 */
	public final void changePosView(int changeView) {
		if(SettingsStore.showCurrencyViews) {
			try {
				// A step past either end returns with nothing changed. Example: at step 4, +1
				// returns at once, while -1 goes to 3 and shows customers and date again.
				if((changeView == 1 && SettingsActivity.indexViewBill >= 4) || (changeView == -1 && SettingsActivity.indexViewBill == 0)) {
					return;
				}
				if(changeView == 1) {
					SettingsActivity.indexViewBill++;
				}
				if(changeView == -1) {
					SettingsActivity.indexViewBill--;
				}
				if(SettingsActivity.indexViewBill > 0) {
					findViewById(R.id.textBillNotes).setVisibility(View.GONE);
					findViewById(R.id.layoutBillNotes).setVisibility(View.GONE);
					findViewById(R.id.layoutStores).setVisibility(View.GONE);
					findViewById(R.id.textStores).setVisibility(View.GONE);
				} else {
					findViewById(R.id.textBillNotes).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutBillNotes).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutStores).setVisibility(View.VISIBLE);
					findViewById(R.id.textStores).setVisibility(View.VISIBLE);
				}
				if(SettingsActivity.indexViewBill > 1) {
					findViewById(R.id.spinnerCurrency).setVisibility(View.GONE);
					findViewById(R.id.textCurrency).setVisibility(View.GONE);
					findViewById(R.id.editTie).setVisibility(View.GONE);
					findViewById(R.id.textTie).setVisibility(View.GONE);
				} else {
					findViewById(R.id.spinnerCurrency).setVisibility(View.VISIBLE);
					findViewById(R.id.textCurrency).setVisibility(View.VISIBLE);
					findViewById(R.id.editTie).setVisibility(View.VISIBLE);
					findViewById(R.id.textTie).setVisibility(View.VISIBLE);
				}
				if(SettingsActivity.indexViewBill > 2) {
					findViewById(R.id.textPayment).setVisibility(View.GONE);
					findViewById(R.id.spinnerPayment).setVisibility(View.GONE);
					findViewById(R.id.textAccounts).setVisibility(View.GONE);
					findViewById(R.id.editAccounts).setVisibility(View.GONE);
				} else {
					findViewById(R.id.textPayment).setVisibility(View.VISIBLE);
					findViewById(R.id.spinnerPayment).setVisibility(View.VISIBLE);
					findViewById(R.id.textAccounts).setVisibility(View.VISIBLE);
					findViewById(R.id.editAccounts).setVisibility(View.VISIBLE);
				}
				if(SettingsActivity.indexViewBill > 3) {
					findViewById(R.id.textCustomers).setVisibility(View.GONE);
					findViewById(R.id.layoutCustomers).setVisibility(View.GONE);
					findViewById(R.id.textDate).setVisibility(View.GONE);
					findViewById(R.id.layoutDate).setVisibility(View.GONE);
				} else {
					findViewById(R.id.textCustomers).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutCustomers).setVisibility(View.VISIBLE);
					findViewById(R.id.textDate).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutDate).setVisibility(View.VISIBLE);
				}
				// The up control is disabled at step 0 and the down control at the last step,
				// matching the bounds checked above.
				findViewById(R.id.imagePosUpView).setEnabled(SettingsActivity.indexViewBill != 0);
				findViewById(R.id.imagePosDownView).setEnabled(SettingsActivity.indexViewBill != 4);
				// Step 0 only reapplies the stored index; only real moves are written to settings.
				if (changeView != 0) {
					SettingsStore.setInt("indexViewBill", SettingsActivity.indexViewBill);
				}
			} catch (Exception ex) {
				ArbGlobal.addError("Acc463", ex);
			}
		} else {
			try {
				// Same scheme without currency views: the last step is 3, and each group moves up
				// one step because the currency group is not in the sequence.
				if((changeView == 1 && SettingsActivity.indexViewBill >= 3) || (changeView == -1 && SettingsActivity.indexViewBill == 0)) {
					return;
				}
				if(changeView == 1) {
					SettingsActivity.indexViewBill++;
				}
				if(changeView == -1) {
					SettingsActivity.indexViewBill--;
				}
				if(SettingsActivity.indexViewBill > 0) {
					findViewById(R.id.textBillNotes).setVisibility(View.GONE);
					findViewById(R.id.layoutBillNotes).setVisibility(View.GONE);
					findViewById(R.id.layoutStores).setVisibility(View.GONE);
					findViewById(R.id.textStores).setVisibility(View.GONE);
				} else {
					findViewById(R.id.textBillNotes).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutBillNotes).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutStores).setVisibility(View.VISIBLE);
					findViewById(R.id.textStores).setVisibility(View.VISIBLE);
				}
				if(SettingsActivity.indexViewBill > 1) {
					findViewById(R.id.textPayment).setVisibility(View.GONE);
					findViewById(R.id.spinnerPayment).setVisibility(View.GONE);
					findViewById(R.id.textAccounts).setVisibility(View.GONE);
					findViewById(R.id.editAccounts).setVisibility(View.GONE);
				} else {
					findViewById(R.id.textPayment).setVisibility(View.VISIBLE);
					findViewById(R.id.spinnerPayment).setVisibility(View.VISIBLE);
					findViewById(R.id.textAccounts).setVisibility(View.VISIBLE);
					findViewById(R.id.editAccounts).setVisibility(View.VISIBLE);
				}
				if(SettingsActivity.indexViewBill > 2) {
					findViewById(R.id.textCustomers).setVisibility(View.GONE);
					findViewById(R.id.layoutCustomers).setVisibility(View.GONE);
					findViewById(R.id.textDate).setVisibility(View.GONE);
					findViewById(R.id.layoutDate).setVisibility(View.GONE);
				} else {
					findViewById(R.id.textCustomers).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutCustomers).setVisibility(View.VISIBLE);
					findViewById(R.id.textDate).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutDate).setVisibility(View.VISIBLE);
				}
				findViewById(R.id.spinnerCurrency).setVisibility(View.GONE);
				findViewById(R.id.textCurrency).setVisibility(View.GONE);
				findViewById(R.id.editTie).setVisibility(View.GONE);
				findViewById(R.id.textTie).setVisibility(View.GONE);
				findViewById(R.id.imagePosUpView).setEnabled(SettingsActivity.indexViewBill != 0);
				findViewById(R.id.imagePosDownView).setEnabled(SettingsActivity.indexViewBill != 3);
				if (changeView != 0) {
					SettingsStore.setInt("indexViewBill", SettingsActivity.indexViewBill);
				}
			} catch (Exception ex) {
				ArbGlobal.addError("Acc463", ex);
			}
		}
	}

	//================================ Buttons
	@Override
	public void clickOriginalBills(View v) {
		try {
			// The customer is read once when the dialog opens, so changing the customer while it
			// is open does not change the filter; each search text is trimmed and reloads the
			// list.
			final String customerGuid = customersEdit.getGUID();
			final SearchDialog searchDialog = new SearchDialog(this);
			searchDialog.searchEnabled = true;
			searchDialog.textListener = new SearchDialog.SearchTextListener() {
				@Override
				public void onSearchText(String txt) {
					try {
						loadOriginalBills(searchDialog, customerGuid, txt.trim(), false);
					} catch (Exception ex) {
						ArbGlobal.addError("Acc467", ex);
					}
				}
			};
			loadOriginalBills(searchDialog, customerGuid, "", true);
		} catch (Exception ex) {
			ArbGlobal.addError("Acc136", ex);
		}
	}

	@Override
	public final boolean checkBeforeSave(View sender) {
		if(!super.checkBeforeSave(sender)) {
			return false;
		}
		try {
			// After the base checks, stock is validated only in bill types 1 and 3 and only for
			// bills that are not return invoices; any exception counts as failure.
			if (this.isCreditMode() && !this.isReturnInvoice() && !itemsAdapter.validateStock()) {
				return false;
			}
		} catch (Exception ex) {
			ArbGlobal.addError("Acc1127", ex);
			return false;
		}
		return true;
	}

	@Override
	public final void deleteRecord() throws SQLException {
		// The entry bond is found from the stored row and deleted before the base delete, only for
		// patterns that have entries and a permanent delete (the recycle bin keeps it, flagged).
		if (billSettings.hasEntry && billSettings.deletePermanently) {
			String entryBondsGuid = AppHelper.db().getValueGuid(tableName, "EntryGUID", "GUID = '" + recordGuid + "'");
			deleteEntryBonds(entryBondsGuid);
		}
		super.deleteRecord();
	}

	@Override
	public final void printBill(View sender, boolean forceShowList, boolean selectAllRecords, boolean forceCopy, boolean isSave) {
		if (SettingsStore.invertShowList) {
			forceShowList = !forceShowList;
		}

		if (!isSave || isViewOnly()) {
			showDialogWait(sender, R.string.print_please_wait, false);
			final View thisView = sender;
			final boolean forceShowListLocal = forceShowList;
			final boolean selectAllRecordsFin = selectAllRecords;
			final boolean forceCopyFin = forceCopy;
			new Thread() {
				public void run() {
					try {
						postSync(forceShowListLocal, AppHelper.printerName, selectAllRecordsFin, forceCopyFin, createPrintParams(BillEditActivity2.this));
					} catch (Exception ex) {
						ArbGlobal.addError("Acc1130", ex);
					} finally {
						closeDialogWait(thisView);
					}
				}
			}.start();
			return;
		}

		if (!checkCanModify()) {
			return;
		}

		try {
			showDialogWait(sender, R.string.print_please_wait, false);
			final View thisView = sender;
			final boolean forceShowListLocal = forceShowList;
			final boolean selectAllRecordsFin = selectAllRecords;
			final boolean forceCopyFin = forceCopy;
			final boolean isSaveFin = isSave;
			new Thread() {
				public void run() {
					if (!checkBeforeSave(thisView)) {
						closeDialogWait(thisView);
						return;
					}

					// Captured before the save, so that a failed save of a new bill can call
					// resetRecordId.
					boolean isNewPosting = recordGuid.equals("00000000-0000-0000-0000-000000000000");
					String oldGuid = recordGuid;
					boolean saveResult = true;
					try {
						try {
							AppHelper.db().transactionBegin();
							boolean saved = false;
							// An unchanged bill is not saved again; oldGuid still takes the
							// current recordGuid, so the print and the reload use it.
							if (!isUnchanged() && isSaveFin) {
								if (saveRecord(false, false)) {
									oldGuid = recordGuid;
									saved = true;
								} else {
									saveResult = false;
								}
							} else {
								oldGuid = recordGuid;
							}

							// Commits when the save returned false, when nothing was saved, or
							// when processSavedBill returns true. The only case that throws and
							// rolls back is a saved bill whose processing fails.
							if ((!saveResult) || (!saved) || AppHolder.processSavedBill(oldGuid)) {
								AppHelper.db().transactionSuccess();
							} else {
								throw new Exception(getLang(R.string.meg_error_saving));
							}
						} catch (Exception ex) {
							saveResult = false;
							ArbGlobal.addError("Acc419", ex);
							AppHelper.db().transactionRollback();
							AppHelper.checkConnection(BillEditActivity2.this);
							if (isNewPosting) {
								resetRecordId();
							}
						}
					} finally {
						// Printing happens only while saveResult is still true; a save that
						// returned false or any exception shows the saving error instead.
						if (saveResult) {
							postSync(forceShowListLocal, AppHelper.printerName, selectAllRecordsFin, forceCopyFin, createPrintParams(BillEditActivity2.this));
							if (SettingsStore.closeAfterPrint) {
								finishAfterPrint();
							} else {
								reloadRecord(oldGuid);
							}
							refreshButtons();
							onAfterSave();
						} else {
							showMesDialog(R.string.meg_error_saving);
						}
						closeDialogWait(thisView);
					}
				}
			}.start();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc896", ex);
		}
	}

	@Override
	public void clickEntryBonds(View v) {
		// Opens the entry screen on entryGuid, the same entry refreshEntryBondsButton displays.
		Intent intent = new Intent(this, EntryBonds.class);
		intent.putExtra("GUID", entryGuid);
		startActivity(intent);
	}

	@Override
	public void clickIntegratedBilling(View v) {
		try {
			final String query = 
				" select GUID, Number, Number as Code, Number as Hold, DateTime as Name, TypeBill, Notes as Notes from Pos " +
				" where ExportGUID = '" + recordGuid + "'";

			final SearchDialog searchDialog = new SearchDialog(BillEditActivity2.this);
			TypedListItem searchAdapter = new TypedListItem(8);
			searchAdapter.loadRows(null, searchDialog.dialog, AppHelper.db(), query, true, "", "Name", -1, SettingsStore.isShowImagePOS);
			searchDialog.showList(searchAdapter, true);
			searchAdapter.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
				@Override
				public void onItemChosen(GuidItem item) {
					try {
						Intent intent = null;
						String guid = item.guid;
						int type = 0;
						// A failed type lookup is logged and leaves type 0, which opens
						// PosTouchBase.
						try {
							String typeQuery = " select PosPatterns.Type from Pos  inner join PosPatterns on PosPatterns.Guid = Pos.PosPatternsGUID  where Pos.GUID = '"
									+ guid + "' ";
							type = AppHelper.db().getIntSQL(typeQuery, "Type", 0);
						} catch (Exception ex) {
							ArbGlobal.addError("Acc320", ex);
						}
						if (type == 1) {
							intent = new Intent(BillEditActivity2.this, PosSales.class);
						} else {
							intent = new Intent(BillEditActivity2.this, PosTouchBase.class);
						}
						intent.putExtra("GUID", guid);
						intent.putExtra("PatternsGUID", AppHelper.db().getValueGuid("Pos", "PosPatternsGUID", "GUID = '" + guid + "'"));
						startActivity(intent);
						searchDialog.dismissDialog();
					} catch (Exception ex) {
						ArbGlobal.addError("Acc149", ex);
					}
				}
			};
		} catch (Exception ex) {
			ArbGlobal.addError("Acc136", ex);
		}
	}

	@Override
	public final void loadRecordByGuid(final String guid) throws SQLException {
		super.loadRecordByGuid(guid);

		if (AppHelper.db().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
			if (AppHelper.db().getCount("BillExtra", "ParentGUID = '" + guid + "'") > 0) {
				showMesDialog(getLang(R.string.mes_invoice_cannot_be_displayed) + "\n" + getLang(R.string.mes_there_features_supported_android_version));
				runOnUiThread(new Runnable() {
					public void run() {
						String errorPosition = "DB489";
						try {
							resetForm();
						} catch (Exception ex) {
							addError(errorPosition, ex);
						}
					}
				});
				return;
			}
		}

		// load bill data
		String query;
		query = " select Number, Date, PayType, Notes, " + 
				"Color, Printer, ReferenceGUID, NumberRegester, EditorGUID, " + 
				"IsPosted, CustAccGUID, CustGUID, StoreGUID, CostGUID, " +
				"EntryGUID, IsImport, Total, Disc, DiscCelsius, " + 
				"Extra, ExtraCelsius, Tax, TaxCelsius, PayCash, PayBank, PayPoints, " + 
				"CurrencyGUID, CurrencyVal, SecurityID, IsRecycleBin, ModifiedDate, UserGUID " + 
				"from " + this.tableName + " where GUID = '" + guid + "'";
		final ArbDbCursor fc = AppHelper.db().rawQuery(query);
		fc.moveToFirst();
		if (fc.isAfterLast()) {
			fc.close();
			return;
		}

		// get pattern source
		referenceGuid = fc.getGuid("ReferenceGUID");
		if (referenceGuid.equals("00000000-0000-0000-0000-000000000000")) {
			setOriginalBillsLabel("");
		} else {
			query = " select ";
			if (AppHelper.db().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
				query += "  BillsPatterns.Name + '_' + CONVERT(varchar, Bills.Number) as Name,   BillsPatterns.LatinName + '_' + CONVERT(varchar, Bills.Number) as LatinName ";
			} else {
				query += "  BillsPatterns.Name + '_' + Bills.Number as Name,   BillsPatterns.LatinName + '_' + Bills.Number as LatinName ";
			}
			query += " from Bills  " + 
					"inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " + 
					" where Bills.GUID = '" + referenceGuid + "'";
			setOriginalBillsLabel(AppHelper.db().getValueSQL(query, AppHelper.nameColumn(), ""));
		}

		// loadBillItems reads the same cursor before the UI runnable closes it, so the cursor must
		// stay open until that runnable runs.
		loadBillItems(fc);

		runOnUiThread(new Runnable() {
			public void run() {
				// Held while the fields are filled, so that the customer and payment listeners do
				// not overwrite the stored account.
				loadingFlag = true;
				boolean loadFailed = false;
				boolean cursorClosed = false;
				try {
					paymentSpinner.setNumberNotEvent(fc.getInt("PayType"));
					dateEdit.setDate(fc.getDate("Date"));
					notesEdit.setText(fc.getStr("Notes"));
					referenceEdit.setText(fc.getStr("NumberRegester"));

					accountsEdit.setGUIDNotEvent(fc.getGuid("CustAccGUID"));
					customersEdit.setGUIDNotEvent(fc.getGuid("CustGUID"));
					storesEdit2.setGUID(fc.getGuid("StoreGUID"));

					setColor(fc.getColor("Color"));
					entryGuid = fc.getGuid("EntryGUID");
					currencySpinner.selectGuid(fc.getGuid("CurrencyGUID"));
					costEdit2.setGUID(fc.getGuid("CostGUID"));
					editorGuid = fc.getGuid("EditorGUID");
					// Recording the loaded currency's index means a later selection event for the
					// same index keeps the stored CurrencyVal instead of loading today's rate.
					currencyIndex = currencySpinner.getIndex();
					totalEdit3.setPrice(fc.getDouble("CurrencyVal"));

					// customer load
					isPosted = fc.getBool("IsPosted");
					loadCustomerBalance(fc.getGuid("CustGUID"), "00000000-0000-0000-0000-000000000000");

					// Load Labels
					loadTotals(fc);

					final boolean isImport = fc.getBool("IsImport");
					boolean isLocked = false;
					// A bill is locked in two cases. The first is when editing printed bills is
					// not allowed and the bill is type 1, pattern mode 1, has an entry and Printer
					// above 0. The second is when it is posted, the user is not admin and the
					// pattern forbids editing posted bills. Example: a posted bill opened by a
					// non-admin under such a pattern is locked even if it was never printed.
					if (!SettingsStore.allowEditPrinted()) {
						if (billSettings.billType == 1) {
							if (billSettings.patternMode == 1) {
								if (!entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
									if (fc.getInt("Printer") > 0) {
										isLocked = true;
									} 
								}
							}
						}
					}
					if (isPosted) {
						if (!PosAppHelper.isAdmin) {
							if(!billSettings.allowEditPosted) {
								isLocked = true;
							}
						}
					}
					// The cursor is closed before the count queries below; cursorClosed stops the
					// finally block from closing it a second time.
					if(fc != null) fc.close();
					cursorClosed = true;

					// Check Import and Posted
					setIntegratedBillingVisible(isImport, isLocked);

					// Imported or locked bills keep the editability set just above. Otherwise
					// items are editable only if no TransferOperation or AssembleOperation row
					// names this bill as its in or out bill.
					if (!isImport) {
						if (!isLocked) {
							boolean notItamDirectionFlag = AppHelper.db().getCount("TransferOperation", "BillOutGUID = '" + guid + "' or BillInGUID = '" + guid + "'") == 0;
							if (notItamDirectionFlag) {
								notItamDirectionFlag = AppHelper.db().getCount("AssembleOperation", "BillOutGUID = '" + guid + "' or BillInGUID = '" + guid + "'") == 0;
							}
							setItemsEditable(notItamDirectionFlag);
						}
					}

					clearItemFields();
					refreshEntryBondsButton();
					resetChangedAfterDelay();
					updateTotals();
					refreshButtons();
				} catch (Exception ex) {
					loadFailed = true;
					ArbGlobal.addError("Acc777", ex);
					showMesDialog(R.string.mes_there_error_with_transition, ex.getMessage());
				} finally {
					// The flag is released even on failure, and refreshState is then posted to the
					// UI thread again.
					loadingFlag = false;
					if (!cursorClosed && fc != null) fc.close();
					if (loadFailed) {
						runOnUiThread(new Runnable() {
							public void run() {
								refreshState();
							}
						});
					}
				}
			}
		});
	}

	@Override
	public final String getCostGuid() {
		return costEdit2.getGUID();
	}

	@Override
	public final String getCurrencyGuid() {
		try {
			return currencySpinner.getGUID();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc463", ex);
		}
		return AppHelper.defaultCurrency.guid;
	}

	@Override
	public final double getExchangeRate() {
		try {
			double val = totalEdit3.getDouble();
			if (val == 0) return 1;
			return val;
		} catch (Exception ex) {
			ArbGlobal.addError("Acc463", ex);
		}
		return 1;
	}

	/**
	 * An entry is created only when none is linked yet. entryGuid is assigned before saveRecord so
	 * the save writes the entry, an unchanged bill too. When an entry already exists, saveResult
	 * is false and nothing is reloaded.
	 */
	public void generateEntry(final View thisView) {
		if (!checkCanModify()) {
			return;
		}
		try {
			showDialogWait(thisView, R.string.save_please_wait, false);

			new Thread() {
				public void run() {
					if (!checkBeforeSave(thisView)) {
						closeDialogWait(thisView);
						return;
					}
					boolean saveResult = true;
					String oldGuid = recordGuid;
					// Kept so that a save returning false, or an exception, puts entryGuid back
					// and the bill stays without the new entry.
					final String prevEntryGuid = entryGuid;
					try {
						try {
							AppHelper.db().transactionBegin();
							if (entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
								entryGuid = ArbSQLGlobal.newGuid();
								if (saveRecord(false, false)) {
									oldGuid = recordGuid;
								} else {
									saveResult = false;
									entryGuid = prevEntryGuid;
								}
							} else {
								saveResult = false;
							}
							// Commits even when the save returned false or an entry already
							// existed; only an exception rolls back.
							AppHelper.db().transactionSuccess();
						} catch (Exception ex) {
							saveResult = false;
							entryGuid = prevEntryGuid;
							ArbGlobal.addError("Acc419", ex);
							AppHelper.db().transactionRollback();
							AppHelper.checkConnection(BillEditActivity2.this);
						}
					} finally {
						if(saveResult) {
							reloadRecord(oldGuid);
							refreshButtons();
							onAfterSave();
						}
						closeDialogWait(thisView);
					}
				}
			}.start();
		} catch (Exception ex) {
            ArbGlobal.addError("Acc799", ex);
		}
	}

	@Override
	public final String getStoreGuid() {
		return storesEdit2.getGUID();
	}

	/**
	 * isPosted is set before saving so the save carries it, an unchanged bill too.
	 */
	public void postBill(final View thisView) {
		if (!checkCanModify()) {
			return;
		}
		try {
			showDialogWait(thisView, R.string.save_please_wait, false);

			new Thread() {
				public void run() {
					if (!checkBeforeSave(thisView)) {
						closeDialogWait(thisView);
						return;
					}
					boolean saveResult = true;
					String oldGuid = recordGuid;
					// A failed save restores the earlier posted state, so the form does not show
					// the bill as posted.
					final boolean wasPosted = isPosted;
					try {
						try {
							AppHelper.db().transactionBegin();
							isPosted = true;
							if (saveRecord(false, false)) {
								oldGuid = recordGuid;
							} else {
								saveResult = false;
								isPosted = wasPosted;
							}
							// Commits even when saveRecord returned false; only an exception rolls
							// back.
							AppHelper.db().transactionSuccess();
						} catch (Exception ex) {
							saveResult = false;
							isPosted = wasPosted;
							ArbGlobal.addError("Acc419", ex);
							AppHelper.db().transactionRollback();
							AppHelper.checkConnection(BillEditActivity2.this);
						}
					} finally {
						if(saveResult) {
							reloadRecord(oldGuid);
							refreshButtons();
							onAfterSave();
						}
						closeDialogWait(thisView);
					}
				}
			}.start();
		} catch (Exception ex) {
            ArbGlobal.addError("Acc799", ex);
		}
	}

	@Override
	public void clickPrint(View v) {
		// Always prints with a save; the print-preview setting is passed through as
		// selectAllRecords.
		printBill(v, false, SettingsActivity.isPrintPreview, false, true);
	}

	@Override
	public final boolean checkCanModify() {
		try {
			double tie, discC;
			BillTotals totals = null;
			String accountGuid, custGuid, storesGuid, costGuid, refGuid, currencyGUID;
			int payType;
			// Condition
			{
				addItems(false);
				if (billSettings.autoEntry && entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
					entryGuid = ArbSQLGlobal.newGuid();
				}
				payType = paymentSpinner.getNumber();
				custGuid = customersEdit.getGUID();
				accountGuid = accountsEdit.getGUID();
				storesGuid = storesEdit2.getGUID();
				costGuid = costEdit2.getGUID();
				totals = this.getTotals();
				refGuid = referenceEdit.getStr();
				currencyGUID = currencySpinner.getGUID();
				tie = totalEdit3.getDouble();
				if(this.getItemsCount() == 0) {
					showMes(R.string.meg_no_details);
					return false;
				}

				if (!itemsAdapter.validateRows()) {
					return false;
				}

				if (!checkDate(dateEdit.getDateNoTime())) {
					return false;
				}

				if (hasNegativeQty()) {
					return false;
				}

				// Auto update account
				if (SettingsActivity.isAccountSaveBill) {
					if (payType == 0 && !accountGuid.equals(billSettings.cashAccountGuid)) {
						accountsEdit.setGUID(billSettings.cashAccountGuid);
					} else if (payType == 2 && !accountGuid.equals(billSettings.bankAccountGuid)) {
						accountsEdit.setGUID(billSettings.bankAccountGuid);
					} else if (payType == 3 && !accountGuid.equals(billSettings.cardAccountGuid)) {
						accountsEdit.setGUID(billSettings.cardAccountGuid);
					} else if (payType == 4 && !accountGuid.equals(billSettings.giftAccountGuid)) {
						accountsEdit.setGUID(billSettings.giftAccountGuid);
					} else if (payType == 5 && !accountGuid.equals(billSettings.paypalAccountGuid)) {
						accountsEdit.setGUID(billSettings.paypalAccountGuid);
					} else if (payType == 1 && !custGuid.equals("00000000-0000-0000-0000-000000000000")) {
						String custAcc = customersEdit.getHold4();
						if (!(accountGuid.toUpperCase().equals(custAcc.toUpperCase()))) {
							accountsEdit.setGUID(custAcc);
						}
					}
					// accountGuid was read before any change, so a difference means the account
					// was replaced; the local copy is refreshed for the account check further
					// down.
					if (!accountGuid.equals(accountsEdit.getGUID())) {
						showMes(R.string.mes_account_updated_automatically);
						accountGuid = accountsEdit.getGUID();
					}
				}

				// Payment type 1 needs a customer in every bill type; in bill types 1 and 3 it
				// also needs the allow_futures right.
				if (payType == 1) {
					if (isCreditMode()) {
						boolean canPayFutures = PosAppHelper.canView("allow_futures");
						if (!canPayFutures) {
							showMes(R.string.meg_you_power_sell_futures);
							return false;
						}
					}

					if (custGuid.equals("00000000-0000-0000-0000-000000000000")) {
						showMes(R.string.meg_check_customer);
						return false;
					}
				}

				// Each of the other payment types needs its own allow_payment right, but only in
				// bill types 1 and 3.
				if (payType == 0 && isCreditMode()) {
					boolean flag = PosAppHelper.canView("allow_payment_cash");
					if (!flag) {
						showMes(R.string.meg_you_power_sell_cash);
						return false;
					}
				}

				if (payType == 2 && isCreditMode()) {
					boolean flag = PosAppHelper.canView("allow_payment_bank");
					if (!flag) {
						showMes(R.string.meg_you_power_sell_bank);
						return false;
					}
				}

				if (payType == 3 && isCreditMode()) {
					boolean flag = PosAppHelper.canView("allow_payment_card");
					if (!flag) {
						showMes(R.string.meg_you_power_sell_credit_card);
						return false;
					}
				}

				if (payType == 3 && isCreditMode()) {
					boolean flag = PosAppHelper.canView("allow_payment_card");
					if (!flag) {
						showMes(R.string.meg_you_power_sell_credit_card);
						return false;
					}
				}

				if (payType == 4 && isCreditMode()) {
					boolean flag = PosAppHelper.canView("allow_payment_gift");
					if (!flag) {
						showMes(R.string.meg_you_power_sell_gift_card);
						return false;
					}
				}

				if (payType == 5 && isCreditMode()) {
					boolean flag = PosAppHelper.canView("allow_payment_paypal");
					if (!flag) {
						showMes(R.string.meg_you_power_sell_paypal);
						return false;
					}
				}

				if (billSettings.customerRequired) {
					if (custGuid.equals("00000000-0000-0000-0000-000000000000")) {
						showMes(R.string.meg_check_customer);
						return false;
					}
				}
				// An account is required only when the bill has an entry GUID, which autoEntry may
				// have assigned at the top of this method.
				if (!entryGuid.equals("00000000-0000-0000-0000-000000000000")) {
					if (accountGuid.equals("00000000-0000-0000-0000-000000000000")) {
						showMes(R.string.meg_check_account);
						return false;
					}
				}
				if (storesGuid.equals("00000000-0000-0000-0000-000000000000")) {
					showMes(R.string.meg_check_store);
					return false;
				}
				if ((costGuid.equals("00000000-0000-0000-0000-000000000000")) && (billSettings.costRequired)) {
					showMes(R.string.meg_check_cost);
					return false;
				}

				if (!AppHelper.checkConnection(this)) {
					showMes(R.string.meg_error_saving);
					return false;
				}

				// Discount, extra, tax and each payment amount must not be negative.
				discC = this.editDiscount.getDouble();
				if (discC < 0) {
					showMes(R.string.meg_check_disc);
					return false;
				}

				if(this.editExtra.getDouble() < 0) {
					showMes(R.string.meg_check_extra);
					return false;
				}

				if(editTax.getDouble() < 0) {
					showMes(R.string.meg_check_tax);
					return false;
				}

				if(totals.payCash < 0 || totals.payBank < 0 || totals.payPoints < 0) {
					showMes(R.string.meg_check_payment);
					return false;
				}

				if(this.billSettings.referenceRequired) {
					if (refGuid.equals("")) {
						showMes(R.string.meg_please_check_reference_number);
						return false;
					}
				}

				// Final total, items total and item quantity must not be negative either; all
				// three share one message.
				double value = 0;
				value = totals.totalFinal;
				if(value < 0) {
					showMes(R.string.mes_you_can_save_negative);
					return false;
				}

				value = totals.totalMats;
				if(value < 0) {
					showMes(R.string.mes_you_can_save_negative);
					return false;
				}

				value = totals.qtyItems;
				if(value < 0) {
					showMes(R.string.mes_you_can_save_negative);
					return false;
				}

				if (!this.billSettings.allowDuplicateReference) {
					if (!checkReferenceUnique(recordGuid, custGuid, refGuid)) {
						showMes(R.string.mes_reference_number_already_exists);
						return false;
					}
				}

				// The rate must be nonzero, and exactly 1 when the default currency is selected
				// (GUIDs compared without case). Example: the default currency with rate 3.75
				// fails, while another currency with 3.75 passes.
				if(tie == 0) {
					showMes(R.string.mes_currency_conversion_factor_wrong);
					return false;
				} else if (tie != 1 && currencyGUID.toUpperCase().equals(AppHelper.defaultCurrency.guid.toUpperCase())) {
					showMes(R.string.mes_currency_conversion_factor_wrong);
					return false;
				}

				if (this.billSettings.originalRequired) {
					if (!checkOriginalInvoice(recordGuid, custGuid)) {
						return false;
					}
				}

				// A nonzero limitAmountAlert2 caps the size of net in both directions. Example:
				// with limit 1000, a net of 1200 or -1200 fails, while 1000 or -1000 passes.
				if (SettingsActivity.limitAmountAlert2 != 0) {
					if (totals.net > 0 && totals.net > SettingsActivity.limitAmountAlert2) {
						showMes(R.string.mes_amount_exceeded_upper_limit);
						return false;
					} else if (totals.net < 0 && totals.net < (SettingsActivity.limitAmountAlert2 * -1)) {
						showMes(R.string.mes_amount_exceeded_upper_limit);
						return false;
					}
				}

				if (!itemsAdapter.checkPrices(true)) {
					return false;
				}
			}
			return super.checkCanModify();
		} catch (Exception ex) {
            ArbGlobal.addError("Acc1127", ex);
		}
		return false;
	}

	@Override
	public void startSetting() {
		try {
			// Set flag
			{
				isBillForm = true;
				hasDetails = true;
				isReadOnlyForm = false;
				isSearchForm = false;

				// The additional-bill setting shows the image panel and makes the image editable.
				hasImage = SettingsActivity.isShowAdditionalBill;
				imageEditable = hasImage;
				if (hasImage) {
					findViewById(R.id.include_bill_image).setVisibility(View.VISIBLE);
				}
			}
			//Name initialize and hints create
			{
				dateEdit = findViewById(R.id.editDate); 
				dateEdit.setupDate(this);
				if (!this.billSettings.allowEditDate) {
					dateEdit.setEnabled(false);
				}

				referenceEdit = findViewById(R.id.editNumberRegester); referenceEdit.setHint(getLang(R.string.reference_number));
				accountsEdit = findViewById(R.id.editAccounts); accountsEdit.labelView = findViewById(R.id.textAccounts);
				accountsEdit.setupAccounts(this); accountsEdit.clear();
				// The account starts on the pattern's cash account; lockAccount makes it read-only
				// for non-admin users.
				accountsEdit.setGUID(this.billSettings.cashAccountGuid);
				if (this.billSettings.lockAccount) {
					if (!PosAppHelper.isAdmin) {
						accountsEdit.setReadOnly();
					}
				}
				this.customersEdit = findViewById(R.id.editCustomers);
				this.customersEdit.labelView = findViewById(R.id.textCustomers);
				this.customersEdit.priceField = "DefPrice";
				this.customersEdit.accountField = "AccountGUID";
				this.customersEdit.setupCustomers(this); this.customersEdit.clear();

				// The customer picker shows only IsView customers, further filtered by bill type
				// on their account's TypeBalance: 0 or 2 for types 0 and 2, and 0 or 1 for types 1
				// and 3.
				if (this.customersEdit.extraWhere.equals("")) {
					this.customersEdit.extraWhere = "(IsView = 1)";
				}
				if (this.billSettings.billType == 0 || this.billSettings.billType == 2) {
					this.customersEdit.extraWhere += " and  AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 2) ";
				} else if (this.billSettings.billType == 1 || this.billSettings.billType == 3) {
					this.customersEdit.extraWhere += " and  AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 1) ";
				}

				storesEdit2 = findViewById(R.id.editStores);
				storesEdit2.labelView = findViewById(R.id.textStores);
				storesEdit2.setup(this); storesEdit2.setGUID(this.billSettings.defaultStoreGuid);

				costEdit2 = findViewById(R.id.editCost); costEdit2.setup(this);
				costEdit2.setHint(getLang(R.string.cost_center));

				paymentSpinner = findViewById(R.id.spinnerPayment);
				// The three flags tell setupPayments whether the pattern has a card, gift or
				// paypal account set.
				paymentSpinner.setupPayments(this, !this.billSettings.cardAccountGuid.equals("00000000-0000-0000-0000-000000000000"),
									   !this.billSettings.giftAccountGuid.equals("00000000-0000-0000-0000-000000000000"), 
									   !this.billSettings.paypalAccountGuid.equals("00000000-0000-0000-0000-000000000000"));

				currencySpinner = findViewById(R.id.spinnerCurrency);
				currencySpinner.setupCurrencies(this, false, false);

				totalEdit3 = findViewById(R.id.editTie);

				setupButtons(true);
			}
			super.startSetting();
			loadingFlag = true;
			
			customersEdit.setOnSetGuid(new SearchEditText.OnGuidSetListener() {
				@Override
				public void onGuidSet(GuidItem item, String acc3) {
					String custGuid = item.guid;
					String itemAccount = item.accountGuid;
					try {
						loadCustomerBalance(custGuid, itemAccount);

						int mainPriceIndex = ArbConvert.StrToInt(customersEdit.getHold1());
						if (mainPriceIndex > 0)  {
							setHoldValue(AppPaths.priceLevels[mainPriceIndex]);
						} else {
							setHoldValue("");
						}

						customerGuid = custGuid;
						if (!loadingFlag) {
							// Held around setGUID so that listeners checking loadingFlag stay idle
							// while the account changes.
							loadingFlag = true;
							if(paymentSpinner.getNumber() == 1 && !custGuid.equals("00000000-0000-0000-0000-000000000000")) {
								String accGuid = itemAccount;
								if (accGuid.equals("00000000-0000-0000-0000-000000000000") || accGuid.equals("")) {
									accGuid = AppHelper.lookupDb().getValueGuid("Customers", "AccountGUID", "GUID = '" + custGuid + "'");
								}
								accountsEdit.setGUID(accGuid);
							}
							loadingFlag = false;
						}
					} catch (Exception ex) {
						ArbGlobal.addError("Acc523", ex);
					}
				}
			});

			// Installs a listener that does nothing, so choosing an account triggers no further
			// change here.
			accountsEdit.setOnSetGuid(new NoopSetGuidListener());

			try {
				// A new form starts on the default currency with rate 1.
				currencySpinner.selectDefault();
				currencyIndex = currencySpinner.getIndex();
				totalEdit3.setPrice(1);
			} catch (Exception ex) {
				ArbGlobal.addError("Acc1031", ex);
			}

			paymentSpinner.setOnSetSpinner(new SpinnerScreen.SetSpinnerListener() {
				// Skipped in pattern mode 2 and while loadingFlag is set. Otherwise it maps the
				// payment type to an account as checkCanModify does, but without comparing to the
				// current account and without showing a message.
				public void onSetSpinner() {
					try {
						if (BillEditActivity2.this.billSettings.patternMode == 2) {
							return;
						} 
						if(loadingFlag) return;

						loadingFlag = true;
						int payType = paymentSpinner.getNumber();
						String custGuid = customersEdit.getGUID();

						if (payType == 0) {
							accountsEdit.setGUID(billSettings.cashAccountGuid);
						} else if (payType == 2) {
							accountsEdit.setGUID(billSettings.bankAccountGuid);
						} else if (payType == 3) {
							accountsEdit.setGUID(billSettings.cardAccountGuid);
						} else if (payType == 4) {
							accountsEdit.setGUID(billSettings.giftAccountGuid);
						} else if (payType == 5) {
							accountsEdit.setGUID(billSettings.paypalAccountGuid);
						} else if (payType == 1 && !custGuid.equals("00000000-0000-0000-0000-000000000000")) {
							String custAcc = customersEdit.getHold4();
							accountsEdit.setGUID(custAcc);
						}
						loadingFlag = false;
					} catch (Exception ex) {
						ArbGlobal.addError("Acc520", ex);
					}
				}
			});
			currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
					try {
						if (currencySpinner.defaultIndex == index) {
							totalEdit3.setEnabled(false);
							totalEdit3.setText("1");
							currencyIndex = -1;
						} else {
							totalEdit3.setEnabled(true);
							if (currencyIndex != index) {
								currencyIndex = index;
								String text = PosAppHelper.formatAmountWithSettings(AppHelper.getCurrencyRate(currencySpinner.getGUID(), dateEdit.getDate()), false);
								totalEdit3.setText(text);
							}
						}
					} catch (Exception ex) {
						ArbGlobal.addError("Acc520", ex);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			// Tags 6 and 7 are read by TagClickListener and mapped to changePosView(-1) and
			// changePosView(1).
			LinearLayout layout = findViewById(R.id.layoutPosUpView);
			layout.setTag(6);
			layout.setOnClickListener(new TagClickListener());

			layout = findViewById(R.id.layoutPosDownView);
			layout.setTag(7);
			layout.setOnClickListener(new TagClickListener());

			setupTotalsLayout();

			loadingFlag = false;

			// Bill types other than 1 and 3 relabel the customer field as supplier.
			if (this.billSettings.billType != 1 && this.billSettings.billType != 3) {
				TextView tx = findViewById(R.id.textCustomers);
				tx.setText(getLang(R.string.supplier));
			}

			// Applies the stored view step without writing it back.
			changePosView(0);

			if(PosAppHelper.appType == 13) {
				findViewById(R.id.textStores).setEnabled(false);
				storesEdit2.setReadOnly();
			}
			
			editTotal.setReadOnly();
			netEdit.setReadOnly();
			refreshButtons();

			if (PosAppHelper.appType == 11 || PosAppHelper.appType == 14) {
				findViewById(R.id.textCustomers).setVisibility(View.GONE);
				findViewById(R.id.layoutCustomers).setVisibility(View.GONE);
				findViewById(R.id.textAccounts).setVisibility(View.GONE);
				findViewById(R.id.editAccounts).setVisibility(View.GONE);
				findViewById(R.id.textStores).setVisibility(View.GONE);
				findViewById(R.id.layoutStores).setVisibility(View.GONE);
				findViewById(R.id.textBillNotes).setVisibility(View.GONE);
				findViewById(R.id.layoutBillNotes).setVisibility(View.GONE);
				findViewById(R.id.layoutArrowMainBill).setVisibility(View.GONE);
				findViewById(R.id.layout_bill_details_items).setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ArbGlobal.addError("Acc408", ex);
		}
	}

	@Override
	public final boolean saveRecordDetails(boolean isDeleteEnteries, boolean isFastOperation) throws SQLException {
		if(!super.saveRecordDetails(isDeleteEnteries, isFastOperation)) {
			return false;
		}

		return saveBillRecords(isDeleteEnteries, isFastOperation, false);
	}

	@Override
	public final void longClickIntegratedBilling() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getLang(R.string.meg_want_cancel_merger_bill));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String query = "update Pos set IsExport = 0, ExportGUID = '00000000-0000-0000-0000-000000000000' where ExportGUID = '" + recordGuid + "'";
						AppHelper.db().execSQL(query);

						deleteRecord();
						refreshState();
					} catch (Exception ex) {
						ArbGlobal.addError("Acc897", ex);
					}
				}
			});
			dialog.setNeutralButton(getLang(R.string.acc_cancel), new NoopDialogListener());
			dialog.setNegativeButton(getLang(R.string.print), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String printerName = AppHelper.printerName;
					PreviewLabels params = new PreviewLabels(0);
					params.title = getLang(R.string.bill_margins);
					params.caption = customersEdit.getName();

					if (recordGuid.equals("00000000-0000-0000-0000-000000000000")) return;

					final String billGuid = recordGuid;
					runOnUiThread(new PrintBillTask(BillEditActivity2.this, billGuid, printerName, params));
				}
			});

			final AlertDialog alert = dialog.create();
			alert.show();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc346", ex);
		}
	}

	@Override
	public final void prepareEntryBond(BillPoster poster) {
		try {
			poster.originalCustAccGuid = accountsEdit.getGUID();
			poster.notes = customersEdit.getStr();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc346", ex);
		}
	}

	/**
	 * Maps view tags to view steps: 6 moves up (-1), 7 moves down (+1), and any other tag does
	 * nothing. The tag must be a non-null Integer, because the cast to int throws otherwise.
	 */
	public final class TagClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			int tag = (int) v.getTag();
			if(tag == 6) {
				changePosView(-1);
			} else if (tag == 7) {
				changePosView(1);
			}
		}
	}
}
