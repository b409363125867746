/*
 * Shows a detailed_search dialog where a PosBillActivity picks an earlier Pos record, typed as a
 * GUID or a number. search resolves the text to selectedGuid, fills the list through
 * DetailedSearchAdapter and shows the record's customer in a disabled CustomersEdit. OK then hands
 * selectedGuid and that customer to the activity. selectedGuid, adapter and customerEdit are
 * updated together, and the all-zero GUID string stands for no selection throughout.
 */
package app.pos;

import acc.app.acclib.CustomersEdit;
import acc.app.accapp.PosBillActivity;
import acc.db.arbdatabase.ArbDBEditText;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.BillSettings;

import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class MaterialSearchDialog {

    public PosBillActivity accApp;
    public BillSettings options;
    public ArabicAlignDialog dialog;
    public DetailedSearchAdapter adapter;
    public ListView listView;
    public ArbDBEditText searchEdit;
    public CustomersEdit customerEdit;
    /**
     * The all-zero value marks that no record is resolved, and search resets it to this on
     * unresolvable text or on failure.
     */
    public String selectedGuid = "00000000-0000-0000-0000-000000000000";

    public MaterialSearchDialog(final PosBillActivity accApp, final BillSettings options, final String value) {
        try {
            this.accApp = accApp;
            this.options = options;

            if (dialog != null && dialog.isShowing())
                return;

            dialog = new ArabicAlignDialog(accApp, R.layout.detailed_search, 0);
            listView = (ListView) dialog.findViewById(R.id.listMaterial);

            final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
            // Tags 0 and 1 let the single ButtonClickListener class tell OK from Cancel.
            buttonOK.setTag(0);
            buttonOK.setOnClickListener(new ButtonClickListener());

            final Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
            buttonCancel.setTag(1);
            buttonCancel.setOnClickListener(new ButtonClickListener());

            searchEdit = (ArbDBEditText) dialog.findViewById(R.id.editSearch);
            searchEdit.setOnEditorActionListener(new EditorActionListener());

            customerEdit = (CustomersEdit) dialog.findViewById(R.id.editCustomer);
            customerEdit.setup(this.accApp);
            // The customer box only displays the found record's customer, and search sets or
            // clears it.
            customerEdit.setEnabled(false);

            ArbGlobal.addMes("isShowDiscTable01: " + options.isShowDiscTable);
            ArbGlobal.addMes("isShowExtraTable01: " + options.isShowExtraTable);

            ArbGlobal.addMes("isFieldVAT01: " + options.isVat);

            // Disc, Extra and VAT input rows are hidden according to the bill settings, so only
            // the enabled columns show.
            if (!options.isDiscValue)
                dialog.findViewById(R.id.layoutDisc).setVisibility(View.GONE);

            if (!options.isExtraValue)
                dialog.findViewById(R.id.layoutExtra).setVisibility(View.GONE);

            if (!options.isVat)
                dialog.findViewById(R.id.layoutVAT).setVisibility(View.GONE);

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            final String value2 = value;

            // An initial value other than the all-zero GUID triggers a search right after the
            // dialog shows. A null value throws here and is logged as Acc298.
            if (!value2.equals("00000000-0000-0000-0000-000000000000"))
                search(value2);
        } catch (Exception e) {
            ArbGlobal.addError("Acc298", e);
        }
    }

    public void search(String value) {
        try {
            // Input is trimmed first: " 15 " becomes "15", which is not a GUID but is an integer,
            // so selectedGuid becomes the GUID of the Pos row whose Number is 15.
            value = value.trim();

            if (ArbSQLGlobal.isValueGUID(value))
                selectedGuid = value;
            else if (ArbSQLGlobal.isValueInt(value))
                selectedGuid = AppHelper.getDatabase().getValueGuid("Pos", "GUID", "Number = " + value);
            else
                selectedGuid = "00000000-0000-0000-0000-000000000000";

            if (!selectedGuid.equals("00000000-0000-0000-0000-000000000000")) {
                // A new adapter is built for each resolved record, and the customer shown is read
                // from that same Pos row.
                adapter = new DetailedSearchAdapter(accApp, dialog, selectedGuid, options, listView);

                String customerGuid = AppHelper.getDatabase().getValueGuid("Pos", "CustomerGUID",
                        "GUID = '" + selectedGuid + "'");
                customerEdit.setGUID(customerGuid);
            } else {
                adapter = null;
                customerEdit.clear();
            }

            // A null adapter empties the list when nothing was resolved.
            listView.setAdapter(adapter);
        } catch (Exception e) {
            // If the adapter constructor or the customer lookup fails, the selection, the list and
            // the customer are cleared so they cannot belong to different records.
            ArbGlobal.addError("Acc103", e);
            selectedGuid = "00000000-0000-0000-0000-000000000000";
            adapter = null;
            listView.setAdapter(null);
            customerEdit.clear();
        }
    }

    public final class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            switch (actionId) {
                // Only the keyboard's search action runs a search and consumes the event; other
                // actions return false and keep their default handling.
                case EditorInfo.IME_ACTION_SEARCH:
                    try {
                        search(searchEdit.getStr());
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc298", e);
                        return false;
                    }

                    return true;
            }

            return false;
        }
    }

    public final class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                final int tag = (int) v.getTag();

                switch (tag) {
                    case 0:
                        // If the adapter does not accept the selection, the method returns before
                        // dismiss, so the dialog stays open.
                        if (!adapter.submitSelected())
                            return;

                        // The activity receives the record GUID first, then its number is set from
                        // that GUID, then the customer is passed on.
                        accApp.originalBillGuid = selectedGuid;
                        accApp.setOriginalBillNumber(selectedGuid);

                        accApp.onCustomerSelected(customerEdit.getGUID());
                        break;
                    case 1:
                        // Cancel only falls through to dismiss.
                        break;
                }

                dialog.dismiss();
            } catch (Exception e) {
                ArbGlobal.addError("Acc300", e);
            }
        }
    }
}
