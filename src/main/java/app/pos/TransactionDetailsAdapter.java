/*
 * Abstract list adapter for detail lines kept in lines, with a modal dialog to edit the line at
 * selectedIndex. showDetailsDialog builds the dialog, hides field groups whose flags are off,
 * fills each field from the line and wires the listeners; SaveDetailsClickListener copies the
 * fields back, marks the line active, calls onDataChanged and refresh, and closes the dialog.
 * ConfigData fields are reused: notes holds the account GUID, price the debit, discount the
 * credit, tax the VAT value, cost the VAT rate, image the notes text, unit, unitGuid and rate the
 * currency, groupGuid and barcode the cost entry.
 */
package app.pos;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.CurrencySpinner;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.ConfigData;
import app.core.FormActivity;

import com.Q_Link.smartpos.R;

public abstract class TransactionDetailsAdapter extends BaseAdapter {
    /**
     * Static, so one array of 100 slots is shared by every instance of every subclass.
     */
    public static String[] rowNotes=new String[100];
    /**
     * The open details dialog; showDetailsDialog returns early while it is showing, so at most one
     * is open at a time.
     */
    public ArabicAlignDialog dialog;
    /**
     * Lines being edited; selectedIndex indexes into it, and getRate and the save listener read
     * and write its entries in place.
     */
    public ConfigData[] lines;
    public ListView listView;
    /**
     * These field views are reassigned from the dialog each time showDetailsDialog builds it, and
     * the save listener reads them back, so they hold meaningful values only while that dialog
     * exists.
     */
    public AccountsEdit accountsEdit;
    public ArbDBEditText debitEdit;
    public ArbDBEditText creditEdit;
    public ArbDBEditText vatValueEdit;
    public ArbDBEditText vatRateEdit;
    public ArbDBEditText notesEdit;
    public ArbDBEditTotal totalEdit;
    public CurrencySpinner currencySpinner;
    public CostEdit costEdit;
    public FormActivity parentScreen;
    /**
     * Base currency GUID passed to AppHelper.getExchangeRate when a currency other than the
     * spinner's default is picked.
     */
    public String baseCurrency="";
    /**
     * Layout flags read only while the dialog is built: a false value hides the matching group,
     * and the VAT value and rate groups are also hidden whenever vatInclusive is true.
     */
    public boolean debitEnabled=true;
    public boolean creditEnabled=true;
    public boolean currencyEnabled=false;
    public boolean costEnabled=false;
    public boolean accountsEnabled=true;
    public boolean notesEnabled=false;
    public boolean vatValueEnabled=false;
    public boolean vatRateEnabled=false;
    public boolean optionalFieldEnabled=false;
    public boolean secondaryFieldEnabled=false;
    public String defaultGuid="00000000-0000-0000-0000-000000000000";
    public boolean vatInclusive=false;
    /**
     * Rate getRate returns for a line whose unitGuid is the zero GUID.
     */
    public double defaultRate=1;
    /** Rows shown (the loaded ones plus the appended new lines), and of them the loaded ones. */
    public int rowCount=0;
    public int loadedCount=0;
    /** Start from the given lines only, without reading the saved ones. */
    public boolean resetItems=false;
    /** Write no counter-entry line for the voucher's own account. */
    public boolean noCounterEntry=false;
    /** The currency GUID the amounts are shown in. */
    public String typeId="00000000-0000-0000-0000-000000000000";
    /** Grid colours: odd rows, the selected row, even rows. */
    public int gridColor=0;
    public int selectedRowColor=0;
    public int altRowColor=0;

    public void onDataChanged() {
        throw null;
    }


    public int firstIndex=0;
    public int rowOffset=0;
    public int editedIndex=-1;
    public int focusedIndex=-1;
    /**
     * Line shown and saved by the details dialog; it must be a valid index into lines before
     * showDetailsDialog is called, or the lookups throw and are logged.
     */
    public int selectedIndex=-1;
    public int pendingIndex=-1;
    public static int lastSelectedRow =-1;


    /**
     * Makes the list redraw its rows after a line has been changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Example: defaultRate 1 and a line with rate 3.75 gives 1 when the line's unitGuid is the
     * zero GUID, and 3.75 for any other unitGuid.
     */
    public final double getRate(int position){
        return (lines[position].unitGuid.equals("00000000-0000-0000-0000-000000000000")?defaultRate:lines[position].rate);
    }

    /**
     * The dialog's listeners act only while this is true. Each one sets it false during its own
     * change so the other field's watcher ignores that change, then sets it back;
     * showDetailsDialog sets it true only after filling every field.
     */
    public boolean suppressEvents=false;
    /**
     * Spinner position whose rate was last written into totalEdit, or -1 after the default
     * currency was chosen; it keeps a reselection of the same position from overwriting a rate the
     * user typed.
     */
    public int lastCurrencyIndex=-1;

    public final void showDetailsDialog() {
        try {
            // Calling again while the dialog is up does nothing, so repeated taps do not stack
            // dialogs.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            dialog = new ArabicAlignDialog(parentScreen, R.layout.edit_details_bound, R.string.details);
            dialog.autoAlign();
            if (!debitEnabled){
                dialog.findViewById(R.id.layoutDebit).setVisibility(View.GONE);
            }
            if (!creditEnabled){
                dialog.findViewById(R.id.layoutCredit).setVisibility(View.GONE);
            }
            // VAT inputs are hidden when the amounts are VAT-inclusive, even if their own flags
            // are on.
            if (!vatValueEnabled||vatInclusive){
                dialog.findViewById(R.id.layoutVatValue).setVisibility(View.GONE);
            }
            if (!vatRateEnabled||vatInclusive){
                dialog.findViewById(R.id.layoutVatRate).setVisibility(View.GONE);
            }
            if (!currencyEnabled){
                dialog.findViewById(R.id.layoutCurrency).setVisibility(View.GONE);
            }
            accountsEdit = (AccountsEdit)dialog.findViewById(R.id.editAccounts);
            accountsEdit.labelView = (TextView)dialog.findViewById(R.id.textAccounts);
            accountsEdit.initialize(parentScreen);
            // The account picker starts from the GUID stored in the line's notes field, where the
            // save writes the chosen account back.
            accountsEdit.setGUID(lines[selectedIndex].notes);
            debitEdit = (ArbDBEditText)dialog.findViewById(R.id.editDebit);
            debitEdit.setText(PosAppHelper.formatNumberSimple(lines[selectedIndex].price, true));
            creditEdit = (ArbDBEditText)dialog.findViewById(R.id.editCredit);
            creditEdit.setText(PosAppHelper.formatNumberSimple(lines[selectedIndex].discount, true));
            vatValueEdit = (ArbDBEditText)dialog.findViewById(R.id.editVatValue);
            vatValueEdit.setText(PosAppHelper.formatNumberSimple(lines[selectedIndex].tax, true));
            vatRateEdit = (ArbDBEditText)dialog.findViewById(R.id.editVatRate);
            vatRateEdit.setText(PosAppHelper.formatNumberSimple(lines[selectedIndex].cost, true));
            notesEdit = (ArbDBEditText)dialog.findViewById(R.id.editNotes);
            notesEdit.setText(lines[selectedIndex].image);
            costEdit = (CostEdit) dialog.findViewById(R.id.editCost);
            costEdit.initialize(parentScreen);
            costEdit.extraWhere = "(IsView=1)";
            costEdit.setGUID(lines[selectedIndex].groupGuid);

            currencySpinner=(CurrencySpinner)dialog.findViewById(R.id.spinnerCurrency);
            totalEdit=(ArbDBEditTotal)dialog.findViewById(R.id.editTie);
            // Typing a debit clears the credit and the watcher below does the reverse, so a line
            // keeps only one side. Dropping suppressEvents around setText makes the other watcher,
            // fired by that setText, do nothing, which stops the two from clearing each other in a
            // loop.
            debitEdit.addTextChangedListener(new TextWatcher(){

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (suppressEvents){
                        suppressEvents=false;
                        creditEdit.setText("");
                        suppressEvents=true;
                    }
                }});
            creditEdit.addTextChangedListener(new TextWatcher(){

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (suppressEvents){
                        suppressEvents=false;
                        debitEdit.setText("");
                        suppressEvents=true;
                    }
                }});
            // Picking the spinner's default currency locks totalEdit at rate 1; any other currency
            // unlocks it and, if the position differs from lastCurrencyIndex, loads the rate from
            // AppHelper.getExchangeRate against baseCurrency. Example: default at 0, user picks 2,
            // rate loaded and lastCurrencyIndex becomes 2; picking 2 again keeps the typed rate;
            // picking 0 sets 1 and resets it to -1, so returning to 2 reloads.
            currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (suppressEvents){
                        suppressEvents=false;
                        try{
                            if (currencySpinner.defaultIndex == position){
                                totalEdit.setEnabled(false);
                                totalEdit.setText("1");
                                lastCurrencyIndex = -1;
                            } else {
                                totalEdit.setEnabled(true);
                                if (lastCurrencyIndex != position) {
                                    lastCurrencyIndex = position;
                                    totalEdit.setText(PosAppHelper.formatAmountWithSettings(AppHelper.getExchangeRate(currencySpinner.getGUID(), baseCurrency), false));
                                }
                            }
                        }
                        catch (Exception e) {
                            ArbGlobal.addError("Acc520", e);
                        }
                        suppressEvents=true;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if (!costEnabled){
                dialog.findViewById(R.id.layoutCost).setVisibility(View.GONE);
            }
            // Both buttons share SaveDetailsClickListener and are told apart by their tag: 1
            // saves, 0 only closes.
            Button buttonOK=(Button)dialog.findViewById(R.id.buttonOK);
            buttonOK.setTag(1);
            buttonOK.setOnClickListener(new SaveDetailsClickListener());
            Button buttonCancel=(Button)dialog.findViewById(R.id.buttonCancel);
            buttonCancel.setTag(0);
            buttonCancel.setOnClickListener(new SaveDetailsClickListener());
            // Touching outside closes the dialog like Cancel, leaving the line unchanged because
            // nothing is written before OK.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // The currency list is loaded after show(), the line's currency is selected, and
            // lastCurrencyIndex is set to that position so a selection event for it does not
            // replace the saved rate written into totalEdit next.
            currencySpinner.loadData(parentScreen, false, false);
            currencySpinner.selectGUID(lines[selectedIndex].unitGuid);
            lastCurrencyIndex = currencySpinner.getSelectedItemPosition();
            totalEdit.setText(PosAppHelper.formatNumberSimple(lines[selectedIndex].rate, true));
            // Arms the listeners last, after every field holds the line's values.
            suppressEvents = true;
        } catch (Exception e) {
            ArbGlobal.addError("Acc702", e);
        }
    }

    /**
     * Handles both dialog buttons, telling them apart by the Integer tag set in showDetailsDialog.
     */
    public final class SaveDetailsClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            try{
                if(((Integer) view.getTag()) == 1){
                    String notesImg = accountsEdit.getGUID();
                    // A line must have an account: when the picker returns the zero GUID the save
                    // stops with meg_check_account and the dialog stays open for correction.
                    if (notesImg.equals("00000000-0000-0000-0000-000000000000")){
                        AppHelper.showMessage(R.string.meg_check_account);
                        return;
                    }
                    // Writes back into the same ConfigData fields the dialog read, adding the
                    // account code in prefix, the account name in code, the currency name in unit
                    // and the cost name in barcode, then flags the line isActive.
                    lines[selectedIndex].notes = notesImg;
                    lines[selectedIndex].prefix = accountsEdit.getCode();
                    lines[selectedIndex].code = accountsEdit.getName();
                    lines[selectedIndex].price = debitEdit.getDouble();
                    lines[selectedIndex].discount = creditEdit.getDouble();
                    lines[selectedIndex].tax = vatValueEdit.getDouble();
                    lines[selectedIndex].cost = vatRateEdit.getDouble();
                    lines[selectedIndex].image = notesEdit.getStr();
                    lines[selectedIndex].unit = currencySpinner.getName();
                    lines[selectedIndex].unitGuid = currencySpinner.getGUID();
                    lines[selectedIndex].rate = totalEdit.getDouble();
                    lines[selectedIndex].barcode = costEdit.getName();
                    lines[selectedIndex].groupGuid = costEdit.getGUID();
                    lines[selectedIndex].isActive = true;
                    // onDataChanged runs before refresh, so any change it makes is included when
                    // the list redraws.
                    onDataChanged();
                    refresh();
                    dialog.dismiss();
                }
                else{
                    dialog.dismiss();
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc766", e);
            }
        }}

}
