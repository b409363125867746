package acc.app.accapp;

import android.content.Intent;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

/**
 * Ledger of one account: the posted entry lines of the period in date order, with a running
 * balance that starts from the balance before the period. The account is picked on the screen
 * or comes from the row the report was opened from (extra "AccountGUID"); a cost center narrows
 * it to that center's lines. A row drills down to its entry's bill, bond or entry.
 */
public class LedgerReport extends FilterReport {
    /** The balance before the period, found when the query is built. */
    public double openingBalance = 0;

    @Override
    public int getLayoutRes() {
        prefix = "report_ledger";
        return super.getLayoutRes();
    }

    @Override
    public String getReportTitle() {
        return "Ledger";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutAccounts, R.id.layoutCost};
    }

    @Override
    public void onPrepare() {
        initOptions(8);
        addValueOption(1, "Date", R.string.acc_date);
        addNumberOption(0.7, "Number", R.string.number);
        addNumberOption(2, "Notes", R.string.notes);
        addCheckOption(1, "Debit", R.string.debit);
        addCheckOption(1, "Credit", R.string.credit);
        addCheckOption(1, "Balance", R.string.balance);
        addTextOption("EntryGUID");
        addTextOption("AccountGUID");
    }

    /**
     * The condition on EntryBondsItems.AccountGUID, "" (after a message) when no account is
     * picked.
     */
    public String getAccountCondition() {
        if (accountsEdit.isEmpty()) {
            showMes(R.string.meg_check_account);
            return "";
        }
        return " EntryBondsItems.AccountGUID = '" + quote(accountsEdit.getGUID()) + "' ";
    }

    @Override
    public String buildQuery() throws Exception {
        String account = getAccountCondition();
        if (account.equals("")) {
            return "";
        }
        String from = " from EntryBondsItems "
                + " inner join EntryBonds on EntryBonds.GUID = EntryBondsItems.ParentGUID "
                + " where EntryBonds.IsRecycleBin = 0 and EntryBonds.IsPosted = 1 and " + account
                + guidCondition("EntryBondsItems.CostGUID", costEdit.getGUID());
        openingBalance = AppHelper.getDatabase().getDoubleSQL(" select sum(EntryBondsItems.Debit - EntryBondsItems.Credit) as Total "
                + from + " and EntryBonds.Date < '" + quote(startDateEdit.getDate()) + "' ", "Total", 0);
        return " select EntryBonds.Date as Date, EntryBonds.Number as Number, EntryBondsItems.Notes as Notes"
                + ", EntryBondsItems.Debit as Debit, EntryBondsItems.Credit as Credit, 0 as Balance"
                + ", EntryBonds.GUID as EntryGUID, EntryBondsItems.AccountGUID as AccountGUID"
                + from + dateCondition("EntryBonds.Date")
                + " order by EntryBonds.Date, EntryBonds.Number ";
    }

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("openingBalance", openingBalance);
        intent.putExtra("balanceColumn", "Balance");
        intent.putExtra("plusColumn", "Debit");
        intent.putExtra("minusColumn", "Credit");
        intent.putExtra("totalColumns", "Debit,Credit,Balance");
    }
}
