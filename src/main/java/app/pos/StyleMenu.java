/*
 * Menu that lists six colour styles as rows 0 to 5 and applies the chosen one to the main
 * activity. The constructor seeds the menu's rowSelect from the stored style index. A click passes
 * the row id straight to setStyle, and ids outside 0 to 5 do nothing.
 */
package app.pos;

import android.widget.TextView;

import app.core.AppHelper;
import app.core.SettingsStore;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbMenu;

import com.Q_Link.smartpos.R;

public final class StyleMenu extends ArbMenu {

    public StyleMenu() {
        // rowSelect is taken from SettingsStore.styleIndex, so it uses the same numbering as the
        // row ids below.
        rowSelect = SettingsStore.styleIndex;
    }

    @Override
    public final void startMenu() {
        try {
            menu = AppHelper.getLang(R.string.acc_menu);
            // Each row id equals the style number that clickMenu passes to setStyle, so ids and
            // labels must stay paired.
            addRow(0, AppHelper.getLang(R.string.gray));
            addRow(1, AppHelper.getLang(R.string.blue));
            addRow(2, AppHelper.getLang(R.string.pink));
            addRow(3, AppHelper.getLang(R.string.green));
            addRow(4, AppHelper.getLang(R.string.violet));
            addRow(5, AppHelper.getLang(R.string.black));
        } catch (Exception e) {
            ArbGlobal.addError("Acc462", e);
        }
    }

    @Override
    public final void clickMenu(int clickedRow) {
        try {
            // Each branch passes its own row id to setStyle; only ids 0 through 5 are handled.
            if (clickedRow == 0) {
                AppHolder.mainActivity.setStyle(0);
            } else if (clickedRow == 1) {
                AppHolder.mainActivity.setStyle(1);
            } else if (clickedRow == 2) {
                AppHolder.mainActivity.setStyle(2);
            } else if (clickedRow == 3) {
                AppHolder.mainActivity.setStyle(3);
            } else if (clickedRow == 4) {
                AppHolder.mainActivity.setStyle(4);
            } else if (clickedRow == 5) {
                AppHolder.mainActivity.setStyle(5);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc351", e);
        }
    }

    @Override
    public final void setSizeTextView(TextView view) {
        AppHelper.setViewTextSize(view);
    }
}
