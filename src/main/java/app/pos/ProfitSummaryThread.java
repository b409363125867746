/*
 * Computes a profit summary for the Bills screen on a background thread: the period cost comes
 * from the items adapter up to the end date, the net from the net field, and a message lists cost,
 * bill total, profit and profit ratio; the wait dialog closes in finally.
 */
package app.pos;

import acc.app.accapp.Bills;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ProfitSummaryThread extends Thread {
    public final Bills bills;

    public ProfitSummaryThread(Bills bills) {
        this.bills = bills;
    }

    @Override
    public void run() {
        try {
            if (AppHelper.isDbConnected(bills)) {
                double cost = bills.itemsAdapter.computePeriodTotal(bills.dateEdit.getDateEnd());
                double net = bills.netEdit.getDouble();
                String mes = bills.getLang(R.string.mes_cost_items_invoice) + ": " + PosAppHelper.formatAmountWithSettings(cost, false);
                mes += "\n";
                mes += "\n";
                mes += bills.getLang(R.string.total_bill) + ": " + PosAppHelper.formatAmountWithSettings(net, false);
                mes += "\n";
                mes += "\n";
                mes += bills.getLang(R.string.profit) + ": " + PosAppHelper.formatAmountWithSettings(net - cost, false);
                // The ratio is skipped when cost is zero to avoid dividing by it; e.g. net 150 and
                // cost 100 give profit 50 and ratio (50*100)/100 = 50%.
                if (cost != 0) {
                    mes += "\n";
                    mes += "\n";
                    mes += bills.getLang(R.string.profit_ratio) + ": " + PosAppHelper.formatAmountWithSettings(((net - cost) * 100) / cost, false) + "%";
                }
                bills.showMesDialog(mes);
            } else {
                AppHelper.showMes(R.string.meg_error_connecting_database);
            }

        } catch (Exception e) {
            ArbGlobal.addError("Acc259", e);
        } finally {
            bills.closeDialogWait(null);
        }
    }
}
