package acc.app.accapp;

import android.content.Intent;

import app.core.AccountTree;
import app.core.AppHelper;
import app.core.LicenseInfo;

import com.Q_Link.smartpos.R;

/**
 * Trial balance: each account's debit, credit and balance from the posted entries of the period
 * (entries in the recycle bin left out). An account picked on the screen, or the account of the
 * row it was opened from (extra "AccountGUID"), narrows it to that account and its sub-accounts;
 * a cost center to that center's lines. A row drills down to the account's ledger or card.
 */
public class TrialBalanceReport extends FilterReport {

    @Override
    public int getLayoutRes() {
        prefix = "trial_balance";
        return super.getLayoutRes();
    }

    @Override
    public String getReportTitle() {
        return "Trial balance";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutAccounts, R.id.layoutCost};
    }

    @Override
    public void onPrepare() {
        initOptions(6);
        addNumberOption(1, "Code", R.string.code);
        addNumberOption(2, "Name", R.string.acc_name);
        addCheckOption(1, "Debit", R.string.debit);
        addCheckOption(1, "Credit", R.string.credit);
        addCheckOption(1, "Balance", R.string.balance);
        addTextOption("AccountGUID");
    }

    @Override
    public String buildQuery() {
        String where = " where EntryBonds.IsRecycleBin = 0 and EntryBonds.IsPosted = 1" + dateCondition("EntryBonds.Date");
        if (!accountsEdit.isEmpty()) {
            AccountTree tree = new AccountTree(0);
            tree.loadChildren(accountsEdit.getGUID(), 0);
            String guids = "'" + quote(accountsEdit.getGUID()) + "'";
            for (int i = 0; i <= tree.count; i++)
                guids += ", '" + quote(((LicenseInfo[]) tree.accounts)[i].guid) + "'";
            where += " and Accounts.GUID in (" + guids + ")";
        }
        where += guidCondition("EntryBondsItems.CostGUID", costEdit.getGUID());
        return " select Accounts.Code as Code, Accounts." + AppHelper.getNameField() + " as Name"
                + ", sum(EntryBondsItems.Debit) as Debit, sum(EntryBondsItems.Credit) as Credit"
                + ", sum(EntryBondsItems.Debit - EntryBondsItems.Credit) as Balance, Accounts.GUID as AccountGUID"
                + " from EntryBondsItems "
                + " inner join EntryBonds on EntryBonds.GUID = EntryBondsItems.ParentGUID "
                + " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID "
                + where
                + " group by Accounts.GUID, Accounts.Code, Accounts." + AppHelper.getNameField()
                + " order by Accounts.Code ";
    }

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("totalColumns", "Debit,Credit,Balance");
    }
}
