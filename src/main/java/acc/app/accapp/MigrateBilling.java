/*
 * A screen where a user picks whose waiting POS billing to merge, sees how many POS bills and
 * vouchers are waiting, confirms, and starts the merge on a worker thread behind a wait dialog.
 * The static migrate method does the work in one database transaction: mergeBills turns each group
 * of POS bills into one bill, and mergeBonds turns each merge pattern's POS vouchers into one
 * entry. Both then flag their source rows as exported, so those rows drop out of the waiting
 * counts. After a merge, lastTaxId and lastExportGuids hold what the two print buttons need. The
 * import buttons replace a print form through the file picker, and the result comes back in
 * onActivityResult.
 */
package acc.app.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import acc.app.acclib.UsersEdit;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.CancelClickListener;

import app.core.AppHelper;
import app.core.DatabaseRepairer;
import app.core.DocumentRecord;
import app.core.FileHelper;
import app.core.InvoiceData;
import app.core.PreviewLabels;
import app.core.ReportEngine;
import app.core.SettingsStore;
import app.pos.AppHolder;
import app.pos.CancelOrderThread;
import app.pos.MigrateBillingTask;
import app.pos.MigrateBillingThread;
import app.pos.MigrateMenu;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.ArrayList;

/**
 * Merging the users' POS billing into the accounts (permission merger_and_send_user_billing; a
 * user without it merges only his own): the closed POS bills not yet exported become one posted
 * bill with its entry per bill pattern and store, and the POS vouchers one posted entry (and
 * voucher) per merge pattern. Every merge gets the next tax migration number (Pos.TaxID), whose
 * report (docType 10) can be printed after it, like the list of items cancelled in the merged
 * bills (docType 7). An automatic backup can follow. The two forms are imported from the menu.
 */
public class MigrateBilling extends BaseActivity {
    /**
     * Passed as the user, this value removes the EditorGUID condition from billsWhere and
     * bondsWhere. The print calls also pass it as their second GUID.
     */
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public CheckBox backupCheck;
    public CheckBox printCheck;
    public UsersEdit usersEdit;
    public TextView textInfo;
    /** The tax migration number and merged bills of the last merge. */
    public int lastTaxId = 0;
    /**
     * Comma-joined GUIDs of the bills made by the last merge in this activity; while it is empty,
     * clickPrintCancel does nothing.
     */
    public String lastExportGuids = "";
    /** The form the picked file replaces (onActivityResult, request 15). */
    public String importReport = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.migrate_billing);
            setTitle(getLang(R.string.integrated_billing));
            backupCheck = (CheckBox) findViewById(R.id.checkBackup);
            printCheck = (CheckBox) findViewById(R.id.checkPrint);
            textInfo = (TextView) findViewById(R.id.textInfo);
            usersEdit = (UsersEdit) findViewById(R.id.editUsers);
            usersEdit.setup(this);
            // Without the permission, the user filter is fixed to the signed-in user and disabled;
            // canMigrate checks the same rule again before merging.
            if (!PosAppHelper.canView("merger_and_send_user_billing")) {
                usersEdit.setGUID(AppHelper.userGuid);
                usersEdit.setEnabled(false);
            }
            // Starts from the highest TaxID already stored, so Print tax can reprint the previous
            // merge's report before a new merge.
            lastTaxId = AppHelper.getDatabase().getValueMax("Pos", "TaxID", "");
            setLayoutColorAndLang();
            showInfo();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1360", e);
        }
    }

    /** The number of POS bills and vouchers waiting. */
    public final void showInfo() {
        try {
            String user = usersEdit.getGUID();
            // Uses the same conditions that migrate uses, so the counts shown are exactly the rows
            // a merge would pick up.
            textInfo.setText(getLang(R.string.bills) + ": " + AppHelper.getDatabase().getCount("Pos", billsWhere(user))
                    + "  " + getLang(R.string.entry_bonds) + ": " + AppHelper.getDatabase().getCount("PosBonds", bondsWhere(user)));
        } catch (Exception e) {
            ArbGlobal.addError("Acc1361", e);
        }
    }

    /** Closed POS bills not exported yet, of the user (all with EMPTY_GUID). */
    public static String billsWhere(String userGuid) {
        String where = "StateBill = 2 and IsExport = 0 and IsRecycleBin = 0";
        if (!userGuid.equals(EMPTY_GUID))
            where += " and EditorGUID = '" + userGuid.replace("'", "''") + "'";
        return where;
    }

    public static String bondsWhere(String userGuid) {
        // Unlike bills, vouchers have no StateBill condition: every voucher that is not exported
        // and not in the recycle bin waits.
        String where = "IsExport = 0 and IsRecycleBin = 0";
        if (!userGuid.equals(EMPTY_GUID))
            where += " and EditorGUID = '" + userGuid.replace("'", "''") + "'";
        return where;
    }

    /** The merge button asks first, then merges (MigrateBillingTask). */
    public void clickMigrate(View v) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.integrated_billing) + "?");
            builder.setCancelable(false);
            builder.setPositiveButton(getLang(R.string.acc_ok), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    // The task receives the activity so it can reach startMigration, canMigrate
                    // and the views.
                    runOnUiThread(new MigrateBillingTask(MigrateBilling.this));
                }
            });
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1362", e);
        }
    }

    /** The merge off the UI thread behind a wait dialog (MigrateBillingThread). */
    public void startMigration() {
        View button = findViewById(R.id.buttonMigrate);
        // Disabled so a second merge cannot start while the thread runs; the button and the dialog
        // are handed to the thread.
        if (button != null)
            button.setEnabled(false);
        ProgressDialog progress = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);
        new MigrateBillingThread(this, printCheck.isChecked(), usersEdit.getGUID(), progress, button).start();
    }

    /** Only a user with the merge permission merges others' billing, and only when some waits. */
    public static boolean canMigrate(MigrateBilling billing) {
        try {
            String user = billing.usersEdit.getGUID();
            // Without the permission, a merge passes only when the selected user is the signed-in
            // one, compared without regard to case.
            if (!PosAppHelper.canView("merger_and_send_user_billing") && !user.equalsIgnoreCase(AppHelper.userGuid)) {
                billing.showMes(R.string.mes_you_permission);
                return false;
            }
            // When both counts are zero, there is nothing to merge and the user gets a message
            // instead.
            if (AppHelper.getDatabase().getCount("Pos", billsWhere(user)) + AppHelper.getDatabase().getCount("PosBonds", bondsWhere(user)) == 0) {
                billing.showMes(R.string.meg_no_details);
                return false;
            }
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Acc1363", e);
        }
        return false;
    }

    /** Merges the billing of userGuid (all with EMPTY_GUID); print prints the tax migration after. */
    public static void migrate(final MigrateBilling billing, boolean print, String userGuid) throws Exception {
        ArbDbSQL db = AppHelper.getDatabase();
        // Read once, before the transaction, so every bill of this merge gets the same number; for
        // example, a highest TaxID of 7 gives 8.
        int taxId = db.getValueMax("Pos", "TaxID", "") + 1;
        ArrayList<String> exports = new ArrayList<String>();
        // Bills and vouchers share one transaction. A failure rolls back both, so no POS row is
        // left flagged as exported without its bill or entry, and the exception is rethrown to the
        // caller.
        db.transactionBegin();
        try {
            mergeBills(db, userGuid, taxId, exports);
            mergeBonds(db, userGuid);
            db.transactionSuccess();
        } catch (Exception e) {
            db.transactionRollback();
            throw e;
        }
        // The merged POS vouchers' entries become vouchers of their merge patterns.
        new DatabaseRepairer(db).createBondsFromEntries();
        // Set only after a successful merge; for two groups, lastExportGuids becomes
        // "guid1,guid2".
        billing.lastTaxId = taxId;
        billing.lastExportGuids = String.join(",", exports);
        // showInfo writes to a view, so it is posted to the UI thread, because migrate may run on
        // a worker thread.
        billing.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billing.showInfo();
            }
        });
        if (print)
            billing.printTax(taxId);
    }

    /** One posted bill (with its entry) per bill pattern and store of the waiting POS bills. */
    private static void mergeBills(ArbDbSQL db, String userGuid, int taxId, ArrayList<String> exports) throws Exception {
        // Prefixes every column with Pos. by rewriting each " and " joint. For example, "StateBill
        // = 2 and IsExport = 0 and IsRecycleBin = 0" becomes "Pos.StateBill = 2 and Pos.IsExport =
        // 0 and Pos.IsRecycleBin = 0".
        String where = "Pos." + billsWhere(userGuid).replace(" and ", " and Pos.");
        ArrayList<String[]> groups = new ArrayList<String[]>();
        // Each distinct triple of bill pattern, store and default customer becomes one merged
        // bill. Two POS patterns that share all three go into the same bill.
        ArbDbCursor cursor = db.rawQuery("select PosPatterns.BillsPatternsGUID, PosPatterns.StoreGUID, PosPatterns.DefCustGUID from Pos "
                + " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID where " + where
                + " group by PosPatterns.BillsPatternsGUID, PosPatterns.StoreGUID, PosPatterns.DefCustGUID");
        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                groups.add(new String[]{cursor.getGuid("BillsPatternsGUID"), cursor.getGuid("StoreGUID"), cursor.getGuid("DefCustGUID")});
        } finally {
            // The groups are read and the cursor closed before the loop, which reuses the cursor
            // variable for each group's item query.
            cursor.close();
        }
        String date = AppHelper.getDateNow();
        String now = AppHelper.getDateTimeNow();
        for (String[] group : groups) {
            // Narrows the waiting POS bills to those whose POS pattern has this group's triple.
            String groupWhere = where + " and Pos.PosPatternsGUID in (select GUID from PosPatterns where BillsPatternsGUID = '" + group[0]
                    + "' and StoreGUID = '" + group[1] + "' and DefCustGUID = '" + group[2] + "')";
            ArrayList<InvoiceData> items = new ArrayList<InvoiceData>();
            // Lines are summed per material, unit and price, so one material sold at two prices
            // gives two bill lines. Fact takes the material's factor for the unit index: 1 gives
            // Unit2Fact, 4 gives Unit5Fact, and anything else gives 1.
            cursor = db.rawQuery("select PosItems.MaterialGUID, PosItems.Unity, PosItems.Price, sum(PosItems.Qty) as Qty, sum(PosItems.BonusQty) as BonusQty,"
                    + " sum(PosItems.Disc) as Disc, sum(PosItems.Extra) as Extra, sum(PosItems.VAT) as VAT,"
                    + " case PosItems.Unity when 1 then Materials.Unit2Fact when 2 then Materials.Unit3Fact when 3 then Materials.Unit4Fact"
                    + " when 4 then Materials.Unit5Fact else 1 end as Fact from PosItems inner join Pos on Pos.GUID = PosItems.ParentGUID"
                    + " inner join Materials on Materials.GUID = PosItems.MaterialGUID where " + groupWhere
                    + " group by PosItems.MaterialGUID, PosItems.Unity, PosItems.Price, Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact");
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // A line whose summed quantity is zero or less, such as 2 sold and -2
                    // returned, is left out of the items.
                    if (cursor.getDouble("Qty") <= 0)
                        continue;
                    InvoiceData item = new InvoiceData();
                    item.materialGuid = cursor.getGuid("MaterialGUID");
                    item.unity = cursor.getInt("Unity");
                    // A stored factor of 0 is treated as 1.
                    item.fact = cursor.getDouble("Fact") == 0 ? 1 : cursor.getDouble("Fact");
                    item.price = cursor.getDouble("Price");
                    item.qty = cursor.getDouble("Qty");
                    item.bonusQty = cursor.getDouble("BonusQty");
                    item.disc = cursor.getDouble("Disc");
                    item.extra = cursor.getDouble("Extra");
                    item.vat = cursor.getDouble("VAT");
                    items.add(item);
                }
            } finally {
                cursor.close();
            }
            // The header totals are summed from every POS bill of the group, with 0 passed as the
            // fallback value.
            double total = db.getDoubleSQL("select sum(Pos.Total) as Value from Pos where " + groupWhere, "Value", 0);
            double net = db.getDoubleSQL("select sum(Pos.TotalNet) as Value from Pos where " + groupWhere, "Value", 0);
            double disc = db.getDoubleSQL("select sum(Pos.Disc) as Value from Pos where " + groupWhere, "Value", 0);
            double extra = db.getDoubleSQL("select sum(Pos.Extra) as Value from Pos where " + groupWhere, "Value", 0);
            double tax = db.getDoubleSQL("select sum(Pos.Tax) as Value from Pos where " + groupWhere, "Value", 0);
            // The bill is charged to the account of the group's default customer.
            String custAccGuid = db.getValueGuid("Customers", "AccountGUID", "GUID = '" + group[2] + "'");
            // The GUID is made here so the same value can be written into Pos.ExportGUID below.
            String billGuid = ArbSQLGlobal.newGuid();
            // Creates the bill with today's date and time, the signed-in user as editor and the
            // default currency.
            new PosAppHelper().createBill(billGuid, true, false, -1, false, group[0], date, now, "", 0, group[2], custAccGuid, group[1],
                    total, net, disc, extra, tax, 0, 0, true, AppHelper.userGuid, AppHelper.defaultCurrency.guid,
                    items.toArray(new InvoiceData[0]), true);
            // Flags each POS bill of the group as exported, links it to the new bill and stamps
            // the tax migration number. After this they no longer match billsWhere, so a later
            // merge skips them.
            ArbDbStatement statement = db.compileStatement(" update Pos set IsExport = ?, ExportGUID = ?, TaxID = ? where GUID in (select Pos.GUID from Pos where " + groupWhere + ") ");
            statement.bindInt(1, 1);
            statement.bindGuid(2, billGuid);
            statement.bindInt(3, taxId);
            statement.executeUpdate();
            // Collected for lastExportGuids and the cancelled-items print.
            exports.add(billGuid);
        }
    }

    /** One posted entry per merge pattern of the waiting POS vouchers: each amount against the box. */
    private static void mergeBonds(ArbDbSQL db, String userGuid) throws Exception {
        // The same column prefixing as in mergeBills, here with PosBonds.
        String where = "PosBonds." + bondsWhere(userGuid).replace(" and ", " and PosBonds.");
        ArrayList<String> patterns = new ArrayList<String>();
        ArbDbCursor cursor = db.rawQuery("select PosBondsPatterns.MergePatternsGUID from PosBonds inner join PosBondsPatterns"
                + " on PosBondsPatterns.GUID = PosBonds.BondsPatternsGUID where " + where + " group by PosBondsPatterns.MergePatternsGUID");
        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                patterns.add(cursor.getGuid("MergePatternsGUID"));
        } finally {
            cursor.close();
        }
        String date = AppHelper.getDateNow();
        String now = AppHelper.getDateTimeNow();
        for (String pattern : patterns) {
            String groupWhere = where + " and PosBonds.BondsPatternsGUID in (select GUID from PosBondsPatterns where MergePatternsGUID = '" + pattern + "')";
            ArrayList<DocumentRecord> records = new ArrayList<DocumentRecord>();
            cursor = db.rawQuery("select PosBonds.AccountGUID, PosBonds.ContraAccGUID, PosBonds.Debit, PosBonds.Credit, PosBonds.Notes from PosBonds where "
                    + groupWhere + " order by PosBonds.Number");
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Each voucher gives two lines. The first posts the voucher's debit and credit
                    // on the contra account, and the second swaps them onto the voucher's account,
                    // so each pair balances. For example, Debit 50 becomes 50 debit on the contra
                    // account and 50 credit on the account.
                    records.add(entryLine(cursor.getGuid("ContraAccGUID"), cursor.getGuid("AccountGUID"), cursor.getDouble("Debit"),
                            cursor.getDouble("Credit"), cursor.getStr("Notes"), date, now));
                    records.add(entryLine(cursor.getGuid("AccountGUID"), cursor.getGuid("ContraAccGUID"), cursor.getDouble("Credit"),
                            cursor.getDouble("Debit"), cursor.getStr("Notes"), date, now));
                }
            } finally {
                cursor.close();
            }
            // The entry header carries today's date and time, the signed-in user and the default
            // currency; the returned GUID links the lines and the vouchers to it.
            String entryGuid = PosAppHelper.createEntryBond(EMPTY_GUID, date, now, "", AppHelper.userGuid, AppHelper.defaultCurrency.guid, 1, 0);
            // The new entry is flagged as posted directly with SQL.
            db.execSQL("update EntryBonds set IsPosted = 1 where GUID = '" + entryGuid + "'");
            new ReportEngine(0).insertBondItems(records.toArray(new DocumentRecord[0]), records.size() - 1, entryGuid);
            // Flags the vouchers as exported and links them to the entry; vouchers get no TaxID,
            // only bills do.
            ArbDbStatement statement = db.compileStatement(" update PosBonds set IsExport = ?, ExportGUID = ? where GUID in (select PosBonds.GUID from PosBonds where " + groupWhere + ") ");
            statement.bindBool(1, true);
            statement.bindGuid(2, entryGuid);
            statement.executeUpdate();
        }
    }

    /**
     * Maps an entry line onto DocumentRecord fields whose names do not match their use. companyId
     * holds the account, userId the contra account, openingBalance the debit and closingBalance
     * the credit. costCenterId holds the currency, reference the date and description the time.
     */
    private static DocumentRecord entryLine(String account, String contra, double debit, double credit, String notes, String date, String now) {
        DocumentRecord record = new DocumentRecord();
        record.companyId = account;
        record.userId = contra;
        record.openingBalance = debit;
        record.closingBalance = credit;
        record.costCenterId = AppHelper.defaultCurrency.guid;
        record.exchangeRate = 1;
        record.note = notes;
        record.reference = date;
        record.description = now;
        return record;
    }

    /** The tax migration report of the number (docType 10). */
    public final void printTax(final int taxId) {
        // The number, as text, takes the place where other prints pass a GUID or filter.
        print(Integer.toString(taxId), 10);
    }

    public void clickPrintTax(View v) {
        // While lastTaxId is 0, nothing is printed.
        if (lastTaxId > 0)
            printTax(lastTaxId);
    }

    /** The items cancelled in the bills of the last merge (docType 7). */
    public void clickPrintCancel(View v) {
        if (!lastExportGuids.equals(""))
            new CancelOrderThread(AppHolder.printManager, this, lastExportGuids, EMPTY_GUID, false, false).start();
    }

    private void print(final String guid, final int docType) {
        final PreviewLabels labels = new PreviewLabels(0);
        labels.title = getLang(R.string.integrated_billing);
        // Printing runs on its own thread, and a failure is only logged under Acc1364.
        new Thread() {
            @Override
            public void run() {
                try {
                    PrintManager2.printDocument(AppHolder.printManager, MigrateBilling.this, guid, EMPTY_GUID, docType, false, AppHelper.userGuid,
                            SettingsActivity.isPrintRemoteSystem, false, false, labels, 1);
                } catch (Exception e) {
                    ArbGlobal.addError("Acc1364", e);
                }
            }
        }.start();
    }

    /** The import menus of the two forms (kind 0 the tax migration, 1 the cancelled items). */
    public void clickImportTax(View v) {
        new MigrateMenu(0).bindMigrate(this, v);
    }

    public void clickImportCancel(View v) {
        new MigrateMenu(1).bindMigrate(this, v);
    }

    public void importForm(boolean latin) {
        // latin selects the form file's language through SettingsStore.getLanguage.
        pickForm("MigrateTax", latin);
    }

    public void importSecondaryForm(boolean latin) {
        pickForm("MigrateCancel", latin);
    }

    /** The picked file replaces the form (request 15). */
    private void pickForm(String base, boolean latin) {
        // Kept in a field because the picked file only arrives later, in onActivityResult.
        importReport = FileHelper.getOrderReportFile(base, SettingsStore.getLanguage(latin), false);
        FileHelper.setErrorMessage(this, getLang(R.string.open_failed));
        AppHelper.openFilePicker(this, 15);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code leaves the form unchanged.
        if (requestCode == 15 && resultCode == RESULT_OK) {
            try {
                // Copies the picked content over the chosen form in the reports folder; a failure
                // is logged under Acc1365.
                FileHelper.copyFromIntent(this, data, importReport, AppHelper.getReportsPath());
            } catch (Exception e) {
                ArbGlobal.addError("Acc1365", e);
            }
        }
    }
}
