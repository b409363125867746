package acc.app.accapp;

import android.os.Bundle;

import app.pos.PosAppHelper;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * Report grid with totals and a running balance, for the account and stock reports. The report
 * screen names the columns in extras: "totalColumns" (comma-separated) are summed into footer
 * lines; "balanceColumn" is filled row by row with "openingBalance" plus the running sum of
 * "plusColumn" minus "minusColumn" (a ledger's debit and credit, an item's quantity in and out),
 * and a non-zero opening balance gets its own footer line.
 */
public class SummaryPreview extends ReportPreview {

    @Override
    public void prepareRows(ReportGridAdapter adapter) {
        try {
            Bundle extras = getIntent().getExtras();
            int line = 0;
            double opening = extras.getDouble("openingBalance", 0);
            int balance = findColumn(adapter, extras.getString("balanceColumn", ""));
            if (balance != -1) {
                int plus = findColumn(adapter, extras.getString("plusColumn", ""));
                int minus = findColumn(adapter, extras.getString("minusColumn", ""));
                if (opening != 0) {
                    addRowText(line++, getLang(adapter.columns[balance].columnIndex) + " (" + getLang("Previous") + "): "
                            + PosAppHelper.formatAmountWithSettings(opening, true));
                }
                double running = opening;
                for (int row = 0; row < adapter.rowCount; row++) {
                    if (plus != -1) running += ArbConvert.StrToDouble(adapter.cells[plus][row]);
                    if (minus != -1) running -= ArbConvert.StrToDouble(adapter.cells[minus][row]);
                    adapter.cells[balance][row] = PosAppHelper.formatAmountWithSettings(running, true);
                }
            }
            String totals = extras.getString("totalColumns", "");
            if (!totals.equals("")) {
                for (String name : totals.split(",")) {
                    int column = findColumn(adapter, name.trim());
                    if (column == -1) {
                        continue;
                    }
                    double total = sumColumn(adapter, column);
                    // The balance column's total is where the running balance ends.
                    if (column == balance) {
                        total = adapter.rowCount == 0 ? opening : ArbConvert.StrToDouble(adapter.cells[column][adapter.rowCount - 1]);
                    }
                    addRowText(line++, getLang(adapter.columns[column].columnIndex) + ": " + PosAppHelper.formatAmountWithSettings(total, true));
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1160", e);
        }
    }

    /** The index of the column of that name, or -1. */
    public static int findColumn(ReportGridAdapter adapter, String name) {
        if (name.equals("")) {
            return -1;
        }
        for (int i = 0; i < adapter.columns.length; i++) {
            if (adapter.columns[i].columnName.equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
