/*
 * Builds the voucher movement query that FilterReport runs. getLayoutRes reads the isPos extra and
 * picks the layout prefix. getReportTitle and buildQuery branch on that same flag, so they give
 * the POS variant only after getLayoutRes has run. onPrepare declares ten columns whose keys match
 * the aliases that both queries select, and putExtras asks for totals of the two amount columns.
 */
package acc.app.accapp;

import android.content.Intent;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

/**
 * Bonds of the period: each receipt or payment bond with its pattern, number, date, main account,
 * the amount it moved on that account (debit, credit) and its notes. With the extra "isPos" it
 * lists the POS bonds instead (PosBonds, not yet posted as entries). An account narrows it to
 * the bonds of that account. A row drills down to the bond and to the account's card and ledger.
 */
public class BondMovementReport extends FilterReport {
    public boolean isPos = false;

    @Override
    public int getLayoutRes() {
        // A missing extra means the accounting vouchers.
        isPos = getIntent().getBooleanExtra("isPos", false);
        prefix = isPos ? "bond_movement_report_pos" : "bond_movement_report_acc";
        return super.getLayoutRes();
    }

    @Override
    public String getReportTitle() {
        return isPos ? "POS bonds movement" : "Bonds movement";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutAccounts};
    }

    @Override
    public void onPrepare() {
        initOptions(10);
        addValueOption(1, "Date", R.string.acc_date);
        addNumberOption(0.7, "Number", R.string.number);
        addNumberOption(1.5, "Source", R.string.source_report);
        addNumberOption(1.5, "Account", R.string.account);
        addCheckOption(1, "Debit", R.string.debit);
        addCheckOption(1, "Credit", R.string.credit);
        addNumberOption(2, "Notes", R.string.notes);
        // These three columns carry keys rather than shown values. Both query branches fill all
        // three, using EMPTY_GUID where a branch has no such key.
        addTextOption("EntryGUID");
        addTextOption("PosBondsGUID");
        addTextOption("AccountGUID");
    }

    @Override
    public String buildQuery() {
        String name = AppHelper.getNameField();
        String empty = "'" + EMPTY_GUID + "'";
        if (isPos) {
            // POS vouchers have no entry yet, so Debit and Credit come straight from the PosBonds
            // row. The left joins keep a voucher whose pattern or account is missing, with an
            // empty name.
            return " select PosBonds.Date as Date, PosBonds.Number as Number, Coalesce(PosBondsPatterns." + name + ", '') as Source"
                    + ", Coalesce(Accounts." + name + ", '') as Account, PosBonds.Debit as Debit, PosBonds.Credit as Credit"
                    + ", PosBonds.Notes as Notes, " + empty + " as EntryGUID, PosBonds.GUID as PosBondsGUID, PosBonds.AccountGUID as AccountGUID "
                    + " from PosBonds "
                    + " left join PosBondsPatterns on PosBondsPatterns.GUID = PosBonds.BondsPatternsGUID "
                    + " left join Accounts on Accounts.GUID = PosBonds.AccountGUID "
                    + " where PosBonds.IsRecycleBin = 0 " + dateCondition("PosBonds.Date")
                    + guidCondition("PosBonds.AccountGUID", accountsEdit.getGUID())
                    + " order by PosBonds.Date, PosBonds.Number ";
        }
        // The correlated subqueries total only the lines of the voucher's own entry on the
        // voucher's own account. Lines of 100 and 50 debit on that account give Debit 150, and
        // with no such line Coalesce gives 0.
        String items = " from EntryBondsItems where EntryBondsItems.ParentGUID = Bonds.EntryGUID and EntryBondsItems.AccountGUID = Bonds.AccountGUID";
        return " select Bonds.Date as Date, Bonds.Number as Number, Coalesce(BondsPatterns." + name + ", '') as Source"
                + ", Coalesce(Accounts." + name + ", '') as Account"
                + ", Coalesce((select sum(EntryBondsItems.Debit)" + items + "), 0) as Debit"
                + ", Coalesce((select sum(EntryBondsItems.Credit)" + items + "), 0) as Credit"
                + ", Bonds.Notes as Notes, Bonds.EntryGUID as EntryGUID, " + empty + " as PosBondsGUID, Bonds.AccountGUID as AccountGUID "
                + " from Bonds "
                + " left join BondsPatterns on BondsPatterns.GUID = Bonds.BondsPatternsGUID "
                + " left join Accounts on Accounts.GUID = Bonds.AccountGUID "
                + " where Bonds.IsRecycleBin = 0 " + dateCondition("Bonds.Date")
                + guidCondition("Bonds.AccountGUID", accountsEdit.getGUID())
                + " order by Bonds.Date, Bonds.Number ";
    }

    @Override
    public void putExtras(Intent intent) {
        // The report viewer totals these two columns.
        intent.putExtra("totalColumns", "Debit,Credit");
    }
}
