package acc.app.accapp;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Statement of a customer's account: the ledger of the account the customer card names
 * (Customers.AccountGUID). The customer is picked on the screen or comes from the report row it
 * was opened from (ReportGridAdapter tag 17 passes the customer as "AccountGUID").
 */
public class CustomerAccountStatementReport extends LedgerReport {

    @Override
    public int getLayoutRes() {
        int layout = super.getLayoutRes();
        prefix = "customer_account_statement";
        return layout;
    }

    @Override
    public String getReportTitle() {
        return "Customer account statement";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutCustomers, R.id.layoutCost};
    }

    @Override
    public void setEndHistory() {
        super.setEndHistory();
        try {
            if (!accountHoldGuid.equals(EMPTY_GUID)) {
                customersEdit.setGUID(accountHoldGuid);
            } else if (!cardHoldGuid.equals(EMPTY_GUID)) {
                customersEdit.setGUID(cardHoldGuid);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1175", e);
        }
    }

    @Override
    public String getAccountCondition() {
        if (customersEdit.isEmpty()) {
            showMes(R.string.meg_check_customer);
            return "";
        }
        return " EntryBondsItems.AccountGUID = (select Customers.AccountGUID from Customers where Customers.GUID = '"
                + quote(customersEdit.getGUID()) + "') ";
    }
}
