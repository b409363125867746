/*
 * Formats a report grid's rows and fills two summary lines with the totals. For each row it
 * optionally prefixes column 4 with the code in column 3 and writes the unit price, amount divided
 * by quantity, to column 6. It reformats quantity and amount and copies the material and bill
 * GUIDs into the row objects.
 */
package acc.app.accapp;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.SettingsStore;
import app.pos.PosAppHelper;

public class PartsPreview extends ReportPreview
{

  @Override
  public final void prepareRows(ReportGridAdapter gridAdapter)
  {
    try
    {
      double totalAmount = 0;
      double totalQty = 0;
      for (int i = 0; i < gridAdapter.cells[1].length; i++)
      {
        if (SettingsStore.isShowCode)
        {
          gridAdapter.cells[4][i] = gridAdapter.cells[3][i] + "-" + gridAdapter.cells[4][i];
        }
        double qty = ArbConvert.StrToDouble(gridAdapter.cells[5][i]);
        double amount = ArbConvert.StrToDouble(gridAdapter.cells[7][i]);

        // A zero quantity gives a unit price of 0; otherwise, for example, quantity 4 and amount
        // 10 give 2.5.
        if (qty == 0)
        {
          gridAdapter.cells[6][i] = PosAppHelper.formatAmountWithSettings(0.0, false);
        }
        else
        {
          gridAdapter.cells[6][i] = PosAppHelper.formatAmountWithSettings(amount / qty, false);
        }

        gridAdapter.cells[5][i] = PosAppHelper.formatPriceWithFlag(qty, false);
        gridAdapter.cells[7][i] = PosAppHelper.formatAmountWithSettings(amount, false);
        gridAdapter.rows[i].materialGuid = gridAdapter.cells[11][i];
        gridAdapter.rows[i].billGuid = gridAdapter.cells[12][i];

        // Totals reparse the formatted strings, so they add up the values as shown.
        totalAmount += ArbConvert.StrToDouble(gridAdapter.cells[7][i]);
        totalQty += ArbConvert.StrToDouble(gridAdapter.cells[5][i]);
      }

      setSummaryLine(0, AppHelper.getText(R.string.total) + ": "
          + PosAppHelper.formatAmountWithSettings(totalAmount, false));
      setSummaryLine(1, AppHelper.getText(R.string.qty) + ": "
          + PosAppHelper.formatAmountWithSettings(totalQty, false));
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc366", ex);
    }
  }

}
