/*
 * Shows one account's book balance against the total of its reconciliation entries and lets the
 * user add entries. onCreate wires the views, puts the account from the AccountGUID extra into the
 * account selector, and calls reload. reload, clickRefresh and clickAdd all read the account back
 * from the selector, so the account chosen there is the one listed, summed and written to.
 * ReconciliationLoader fills the entry list, while reload computes the balance line itself.
 */
package acc.app.accapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CalendarEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;

import app.core.AccountTree;
import app.core.AppHelper;
import app.pos.BalanceReconciliationAdapter;
import app.pos.PosAppHelper;
import app.pos.ReconciliationLoader;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Reconciliation of one account (extra AccountGUID, e.g. from a ledger row): the account's book
 * balance beside the reconciliation entries recorded for it (BalanceReconciliation: date, debit,
 * credit, notes). Entries are added here and deleted from the list (ListItemClickHandler).
 */
public class ReconciliationBalance extends BaseActivity {
    /**
     * All-zero GUID that marks no account: accountGuid starts with it, and clickAdd refuses to
     * record an entry against it.
     */
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public BalanceReconciliationAdapter adapter;
    public ListView listView;
    public AccountsEdit accountsEdit;
    public CalendarEdit dateEdit;
    public ArbDBEditText debitEdit;
    public ArbDBEditText creditEdit;
    public ArbDBEditText notesEdit;
    public TextView textBalance;
    public String accountGuid = EMPTY_GUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.reconciliation_balance);
            setTitle(getLang(R.string.balance));
            listView = (ListView) findViewById(R.id.listItems);
            accountsEdit = (AccountsEdit) findViewById(R.id.editAccounts);
            accountsEdit.setup(this);
            dateEdit = (CalendarEdit) findViewById(R.id.editDate);
            dateEdit.init(this);
            debitEdit = (ArbDBEditText) findViewById(R.id.editDebit);
            creditEdit = (ArbDBEditText) findViewById(R.id.editCredit);
            notesEdit = (ArbDBEditText) findViewById(R.id.editNotes);
            textBalance = (TextView) findViewById(R.id.textBalance);
            // Without the extra, or with a null value for it, accountGuid keeps EMPTY_GUID and the
            // selector is set to that.
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("AccountGUID") != null)
                accountGuid = getIntent().getExtras().getString("AccountGUID");
            accountsEdit.setGUID(accountGuid);
            setLayoutColorAndLang();
            reload();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1240", e);
        }
    }

    /**
     * The entries of the account are read on ReconciliationLoader (the account GUID goes in its
     * first argument), the balances here.
     */
    public void reload() {
        try {
            accountGuid = accountsEdit.getGUID();
            ProgressDialog progress = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);
            new ReconciliationLoader(this, accountGuid, "", progress).start();
            double book = AccountTree.getBalance(accountGuid, EMPTY_GUID, false);
            // The reconciled amount is the sum of Debit minus Credit over the account's entries,
            // with single quotes in the GUID doubled for the SQL literal. For example, entries of
            // debit 100 and credit 30 give 70.
            double reconciled = AppHelper.getDatabase().getDoubleSQL("select sum(Debit - Credit) as Total from BalanceReconciliation where AccountGUID = '"
                    + accountGuid.replace("'", "''") + "'", "Total", 0);
            // The line reads book / reconciled (difference): with book 100 and reconciled 70 it
            // shows "Balance: 100 / 70 (30)", each amount formatted by the app's amount settings.
            textBalance.setText(getLang(R.string.balance) + ": " + PosAppHelper.formatAmountWithSettings(book, false)
                    + " / " + PosAppHelper.formatAmountWithSettings(reconciled, false)
                    + " (" + PosAppHelper.formatAmountWithSettings(book - reconciled, false) + ")");
        } catch (Exception e) {
            ArbGlobal.addError("Acc1241", e);
        }
    }

    public void clickRefresh(View v) {
        reload();
    }

    /** Records an entry of the typed date, debit, credit and notes for the account. */
    public void clickAdd(View v) {
        try {
            accountGuid = accountsEdit.getGUID();
            // The check uses the selector's current GUID, not the one from the extra.
            if (accountGuid.equals(EMPTY_GUID)) {
                showMes(R.string.meg_check_account);
                return;
            }
            ArbDbStatement statement = AppHelper.getDatabase().compileStatement(" insert into BalanceReconciliation (Number, GUID, AccountGUID,"
                    + " Date, Debit, Credit, Notes, ModifiedDate, UserGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            // The number is the table's current maximum plus one, so 42 follows 41. A fresh GUID
            // identifies the row, and the saving time and user are stamped with it.
            statement.bindInt(1, AppHelper.getMaxNumber("BalanceReconciliation", "") + 1);
            statement.bindGuid(2, ArbSQLGlobal.newGuid());
            statement.bindGuid(3, accountGuid);
            statement.bindDate(4, dateEdit.getDate());
            statement.bindDouble(5, debitEdit.getDouble());
            statement.bindDouble(6, creditEdit.getDouble());
            statement.bindStr(7, notesEdit.getStr());
            statement.bindDateTime(8, AppHelper.getDateTimeNow());
            statement.bindGuid(9, AppHelper.userGuid);
            statement.executeInsert();
            // The amount and note fields are cleared for the next entry while the date is kept.
            // reload then shows the new entry in the list and in the reconciled total.
            debitEdit.setText("");
            creditEdit.setText("");
            notesEdit.setText("");
            reload();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1242", e);
        }
    }
}
