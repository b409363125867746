package app.pos;

import acc.app.accapp.PosBillActivity;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Background thread that calculates profit for a sales invoice.
 *
 * <p>Computes the total cost of items sold, compares with the invoice
 * total, and displays net profit and profit ratio in a message dialog.</p>
 */
public final class ProfitReportThread extends Thread {

    public final PosBillActivity activity;

    public ProfitReportThread(PosBillActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Runs on a background thread, and the database is checked before any total is read.
            if (AppHelper.isDatabaseReady(activity)) {
                // Cost of the invoice items and the invoice total
                double profitTotal = activity.itemsAdapter.computePeriodTotal(activity.getMaxDate());
                double billTotal = activity.netEdit.getDouble();
                String msg = "";
                msg += activity.getLang(R.string.mes_cost_items_invoice) + ": " +
                        PosAppHelper.formatAmountWithSettings(profitTotal, false);
                msg += "\n";
                msg += "\n";
                msg += activity.getLang(R.string.total_bill) + ": " +
                        PosAppHelper.formatAmountWithSettings(billTotal, false);
                msg += "\n";
                msg += "\n";
                msg += activity.getLang(R.string.profit) + ": " +
                        PosAppHelper.formatAmountWithSettings(billTotal - profitTotal, false);
                // The ratio is profit over cost and is skipped when the cost is zero, which avoids
                // dividing by zero. Example: cost 80 and bill 100 give a profit of 20 and a ratio
                // of 25%.
                if (profitTotal != 0) {
                    msg += "\n";
                    msg += "\n";
                    msg += activity.getLang(R.string.profit_ratio) + ": " +
                            PosAppHelper.formatAmountWithSettings(
                                    (billTotal - profitTotal) * 100.0 / profitTotal, false
                            ) + "%";
                }
                activity.showMesDialog(msg);
            } else {
                activity.showMes(R.string.meg_error_connecting_database);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc259", e);
        } finally {
            // The wait dialog is closed in every outcome, including a database error or an
            // exception.
            activity.closeDialogWait(null);
        }
    }
}
