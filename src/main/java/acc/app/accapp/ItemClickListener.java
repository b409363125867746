/*
 * Handles taps on report rows. The first tap on a row only selects it, and a tap on the row that
 * is already selected opens a popup built from R.layout.source_preview with follow-up actions for
 * the record behind that row. The listener reads the row's GUID fields and activationId from
 * owner.rows, then shows or hides each action block based on which fields are set, on
 * PosAppHelper.canView permissions, on PosAppHelper.appType and on a setting. Each wired button
 * gets a new RowClickListener from the owning adapter plus an Integer tag, and the tag is all that
 * sets those listeners apart. The dialog is kept in owner.progressDialog, and owner.selectedRow is
 * updated after every tap.
 */
package acc.app.accapp;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import app.core.ArabicAlignDialog;
import app.core.SettingsStore;
import app.pos.PosAppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The adapter whose rows, selection fields, preview and progressDialog this listener reads
         * and writes.
         */
        public final ReportGridAdapter owner;

        public ItemClickListener(ReportGridAdapter adapter) {
            owner = adapter;
        }
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Acts only on a second tap, because selectedRow is set at the end of every call.
            // Tapping row 4 once selects it, tapping row 4 again opens the popup, and tapping
            // another row just moves the selection.
            if (owner.selectedRow == position) {
                try {
                    // With appType 7 the popup is never built, but the selection still moves.
                    if(PosAppHelper.appType != 7) {

                        // selectedIndex is set only on this path, while selectedRow below changes
                        // on every tap.
                        owner.selectedIndex = position;

                        // rows is indexed by list position, so it must stay in the same order as
                        // the adapter's items. A null row or null GUID field throws here or in the
                        // equals checks below, and the exception is logged as Acc744.
                        String mtg = owner.rows[position].materialGuid;
                        String acc = owner.rows[position].accountGuid;
                        // The local costCenter holds ledgerAccountGuid and drives only the
                        // reconciliation block.
                        String costCenter = owner.rows[position].ledgerAccountGuid;
                        String customer = owner.rows[position].customerGuid;
                        String bond = owner.rows[position].bondGuid;
                        String bill = owner.rows[position].billGuid;
                        String pos = owner.rows[position].posGuid;
                        String posBill = owner.rows[position].posBillGuid;
                        String posBond = owner.rows[position].bondsGuid;
                        String employee = owner.rows[position].employeeGuid;
                        String permanence = owner.rows[position].permanenceGuid;
                        String billRecover = owner.rows[position].billRecoverGuid;
                        String bondRecover = owner.rows[position].bondRecoverGuid;
                        int activationId = owner.rows[position].activationId;


                        // Goes on only when activationId is non-zero or at least one GUID differs
                        // from the all-zero GUID string. An empty string also differs from that
                        // string, so it passes this test, and the empty checks further down then
                        // hide the matching blocks.
                        if (activationId != 0 || !customer.equals("00000000-0000-0000-0000-000000000000") || !mtg.equals("00000000-0000-0000-0000-000000000000") || !acc.equals("00000000-0000-0000-0000-000000000000")
                                || !costCenter.equals("00000000-0000-0000-0000-000000000000") || !permanence.equals("00000000-0000-0000-0000-000000000000") || !employee.equals("00000000-0000-0000-0000-000000000000")
                                || !bond.equals("00000000-0000-0000-0000-000000000000") || !bill.equals("00000000-0000-0000-0000-000000000000") || !billRecover.equals("00000000-0000-0000-0000-000000000000") || !bondRecover.equals("00000000-0000-0000-0000-000000000000")
                                || !pos.equals("00000000-0000-0000-0000-000000000000") || !posBill.equals("00000000-0000-0000-0000-000000000000") || !posBond.equals("00000000-0000-0000-0000-000000000000") ) {

                            if (activationId == 0 && customer.equals("") && mtg.equals("") && acc.equals("")
                                    && costCenter.equals("")) {
                                // an empty row still opens the menu below
                            }
                            // A new dialog is created only when none is showing, so repeated taps
                            // do not stack popups, and each pass builds a new dialog object.
                            if (owner.progressDialog == null || !owner.progressDialog.isShowing()) {
                                owner.progressDialog = new ArabicAlignDialog(owner.preview, R.layout.source_preview, R.string.resources);
                                // Both activation blocks need a non-zero activationId, the
                                // activation_options permission and active activation. Otherwise
                                // both are hidden explicitly.
                                if (activationId != 0 && PosAppHelper.canView("activation_options") && PosAppHelper.isActivationActive()) {
                                    Button mainActive = (Button) owner.progressDialog.findViewById(R.id.butMainActive);
                                    mainActive.setTag(16);
                                    // Each button gets its own RowClickListener instance, and the
                                    // tag set just before it is what distinguishes that button's
                                    // action.
                                    mainActive.setOnClickListener(owner.new RowClickListener());
                                    owner.progressDialog.findViewById(R.id.layoutMainActive).setVisibility(View.VISIBLE);

                                    Button recordActive = (Button) owner.progressDialog.findViewById(R.id.butRecordActive);
                                    recordActive.setTag(21);
                                    recordActive.setOnClickListener(owner.new RowClickListener());
                                    owner.progressDialog.findViewById(R.id.layoutRecordActive).setVisibility(View.VISIBLE);
                                } else {
                                    owner.progressDialog.findViewById(R.id.layoutMainActive).setVisibility(View.GONE);
                                    owner.progressDialog.findViewById(R.id.layoutRecordActive).setVisibility(View.GONE);
                                }
                                // The blocks below share one pattern. A block is hidden when its
                                // GUID is all zeros or empty, when its canView permission is
                                // missing, or when appType is excluded. Otherwise only its button
                                // is wired, and the block keeps its visibility from the layout.
                                // Entry bonds exclude appType 10.
                                if (bond.equals("00000000-0000-0000-0000-000000000000") || bond.equals("") ||
                                        !PosAppHelper.canView("entry_bonds") ||
                                        PosAppHelper.appType == 10) {
                                    owner.progressDialog.findViewById(R.id.layoutEntryBonds).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butEntryBonds);
                                    button.setTag(1);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                // Trial balance, ledger report and account card all depend on the
                                // account GUID, but each checks its own permission, so any subset
                                // of them may appear. Only the account card also excludes appType
                                // 10.
                                if (acc.equals("00000000-0000-0000-0000-000000000000") ||
                                        acc.equals("") || !PosAppHelper.canView("trial_balance")) {
                                    owner.progressDialog.findViewById(R.id.layoutTrialBalance).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butTrialBalance);
                                    button.setTag(2);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                if (acc.equals("00000000-0000-0000-0000-000000000000") ||
                                        acc.equals("") || !PosAppHelper.canView("report_ledger")) {
                                    owner.progressDialog.findViewById(R.id.layoutLedgerReport).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butLedgerReport);
                                    button.setTag(3);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                if (acc.equals("00000000-0000-0000-0000-000000000000") ||
                                        acc.equals("") || !PosAppHelper.canView("card_accounts")
                                        || PosAppHelper.appType == 10) {
                                    owner.progressDialog.findViewById(R.id.layoutCardAccounts).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butCardAccounts);
                                    button.setTag(4);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                // Bind Statement Reconciliation Button
                                if (costCenter.equals("00000000-0000-0000-0000-000000000000") || costCenter.equals("")) {
                                    owner.progressDialog.findViewById(R.id.layoutReconciliation).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butReconciliation);
                                    button.setTag(15);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                // Field customization is hidden for every row.
                                owner.progressDialog.findViewById(R.id.layoutFieldCustomize).setVisibility(View.GONE);
                                if (employee.equals("00000000-0000-0000-0000-000000000000") || employee.equals("") ||
                                        !PosAppHelper.canView("card_employees") ||
                                        PosAppHelper.appType == 10) {
                                    owner.progressDialog.findViewById(R.id.layoutCardEmployees).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butCardEmployees);
                                    button.setTag(11);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                if (permanence.equals("00000000-0000-0000-0000-000000000000") || permanence.equals("") || !PosAppHelper.canView("appointments")
                                        || PosAppHelper.appType == 10) {
                                    owner.progressDialog.findViewById(R.id.layoutCardPermanence).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butCardPermanence);
                                    button.setTag(12);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                // Customers are excluded for appTypes 10, 11 and 14. Hiding the
                                // customer card also hides the account statement and activation
                                // report, so those two are never offered without a customer.
                                if (customer.equals("00000000-0000-0000-0000-000000000000") || customer.equals("") || !PosAppHelper.canView("card_customers")
                                        || PosAppHelper.appType == 10 || PosAppHelper.appType == 11 || PosAppHelper.appType == 14) {
                                    owner.progressDialog.findViewById(R.id.layoutCardCustomers).setVisibility(View.GONE);
                                    owner.progressDialog.findViewById(R.id.layoutCustomerAccountStatement).setVisibility(View.GONE);
                                    owner.progressDialog.findViewById(R.id.layoutActivationReport).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butCardCustomers);
                                    button.setTag(9);
                                    button.setOnClickListener(owner.new RowClickListener());
                                    // Set the tag and OnClickListener for the Account Statement button
                                    Button accountStatement = (Button) owner.progressDialog.findViewById(R.id.butCustomerAccountStatement);
                                    accountStatement.setTag(17);
                                    accountStatement.setOnClickListener(owner.new RowClickListener());
                                    // The activation report is made visible explicitly, and only
                                    // with its own permission and active activation. Otherwise it
                                    // keeps its layout visibility.
                                    if (PosAppHelper.canView("activation_report") && PosAppHelper.isActivationActive()) {
                                        Button activationReport = (Button) owner.progressDialog.findViewById(R.id.butActivationReport);
                                        activationReport.setTag(22);
                                        activationReport.setOnClickListener(owner.new RowClickListener());
                                        owner.progressDialog.findViewById(R.id.layoutActivationReport).setVisibility(View.VISIBLE);
                                    }
                                }
                                // The material card and the two material reports all use mtg. The
                                // card excludes appType 10, while the inventory and movement
                                // reports exclude appTypes 11 and 14 instead.
                                if (mtg.equals("00000000-0000-0000-0000-000000000000") || mtg.equals("") || !PosAppHelper.canView("card_materials")
                                        || PosAppHelper.appType == 10) {
                                    owner.progressDialog.findViewById(R.id.layoutCardMaterials).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butCardMaterials);
                                    button.setTag(5);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                // The bill block depends on posGuid, held in pos, and has no
                                // permission check.
                                if (pos.equals("00000000-0000-0000-0000-000000000000") || pos.equals("") ||
                                        PosAppHelper.appType == 10) {
                                    owner.progressDialog.findViewById(R.id.layoutBill).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butBill);
                                    button.setTag(6);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                if (mtg.equals("00000000-0000-0000-0000-000000000000") || mtg.equals("") ||
                                        !PosAppHelper.canView("materials_inventory_report") ||
                                        PosAppHelper.appType == 11 || PosAppHelper.appType == 14 ) {
                                    owner.progressDialog.findViewById(R.id.layoutMaterialsInventory).setVisibility(View.GONE);

                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butMaterialsInventory);
                                    button.setTag(7);
                                    button.setOnClickListener(owner.new RowClickListener());

                                }
                                if (mtg.equals("00000000-0000-0000-0000-000000000000") || mtg.equals("") ||
                                        !PosAppHelper.canView("article_movement_report") ||
                                        PosAppHelper.appType == 11 || PosAppHelper.appType == 14 ) {
                                    owner.progressDialog.findViewById(R.id.layoutArticleMovementReport).setVisibility(View.GONE);

                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butArticleMovementReport);
                                    button.setTag(10);
                                    button.setOnClickListener(owner.new RowClickListener());

                                }
                                // This block depends on billGuid, held in bill, and also has no
                                // permission check.
                                if (bill.equals("00000000-0000-0000-0000-000000000000") || bill.equals("")) {
                                    owner.progressDialog.findViewById(R.id.layoutPOS).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butPOS);
                                    button.setTag(8);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                 // Bind POS Bond Button
                                if (posBond.equals("00000000-0000-0000-0000-000000000000") || posBond.equals("")){
                                    owner.progressDialog.findViewById(R.id.layoutPosBond).setVisibility(View.GONE);
                                }else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butPosBond);
                                    button.setTag(13);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                // Because && binds tighter than ||, record state is hidden when
                                // SettingsStore.logAutoDefault is false, or when bill, pos,
                                // posBill and posBond are all unset. With logAutoDefault true and
                                // only posBill set, it is shown.
                                if (!SettingsStore.logAutoDefault || (bill.equals("00000000-0000-0000-0000-000000000000") || bill.equals("")) &&
                                        (pos.equals("00000000-0000-0000-0000-000000000000") || pos.equals("")) &&
                                        (posBill.equals("00000000-0000-0000-0000-000000000000") || posBill.equals("")) &&
                                        (posBond.equals("00000000-0000-0000-0000-000000000000") || posBond.equals(""))) {
                                    owner.progressDialog.findViewById(R.id.layoutRecordState).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butRecordState);
                                    button.setTag(14);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                // The bill and bond recycle bin buttons each depend only on their
                                // own recover GUID.
                                if (billRecover.equals("00000000-0000-0000-0000-000000000000") || billRecover.equals("")) {
                                    owner.progressDialog.findViewById(R.id.layoutRecycleBinBill).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butRecycleBinBill);
                                    button.setTag(19);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }
                                if (bondRecover.equals("00000000-0000-0000-0000-000000000000") || bondRecover.equals("")) {
                                    owner.progressDialog.findViewById(R.id.layoutRecycleBinBond).setVisibility(View.GONE);
                                } else {
                                    Button button = (Button) owner.progressDialog.findViewById(R.id.butRecycleBinBond);
                                    button.setTag(20);
                                    button.setOnClickListener(owner.new RowClickListener());
                                }

                                // A touch outside dismisses the popup, after which isShowing is
                                // false and the next tap on the selected row builds a new dialog.
                                owner.progressDialog.setCanceledOnTouchOutside(true);
                                owner.progressDialog.show();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while reading the row or building the dialog is logged as
                    // Acc744. The selection update below still runs, because it sits outside this
                    // try.
                    ArbGlobal.addError("Acc744", ex);
                }
            }
            // notifyDataSetChanged asks the list to redraw with the new selectedRow.
            owner.selectedRow = position;
            owner.notifyDataSetChanged();
        }
    }
