/*
 * Menu tied to a report activity. It offers a plain import row and, only when isChanged returns
 * true, a Latin import row. Either choice sets the activity's settingsFlag, checks storage access
 * and opens a file chooser with request code 15.
 */
package app.pos;

import acc.app.accapp.GeneralReportActivity;

import android.view.View;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;
import app.core.FileHelper;

import com.Q_Link.smartpos.R;

public final class ImportMenu extends ChangeCheckMenu {

    public GeneralReportActivity activity;

    public ImportMenu() {
    }

    /**
     * Stores the activity that clickMenu and setSizeTextView read before handing it to the
     * inherited execute.
     */
    public final void attachActivity(GeneralReportActivity a, View v) {
        activity = a;
        super.execute(activity, v);

    }

    @Override
    public final void startMenu() {
        menu = AppHelper.getLangByName("menu");

        addRow(8, AppHelper.getLang(R.string.form_import));
        if (isChanged())
            addRow(10, AppHelper.getLang(R.string.latin_form_import));
    }

    @Override
    public final void clickMenu(int clickedRow) {
        try {
            // Row ids 8 and 10 match those passed to addRow. settingsFlag is false for the plain
            // import and true for the Latin one. Any other id returns without opening a chooser.
            if (clickedRow == 8) {
                activity.settingsFlag = false;
                FileHelper.ensureStorageAccess(activity, activity.getLang(R.string.open_failed));
            } else if (clickedRow == 10) {
                activity.settingsFlag = true;
                FileHelper.ensureStorageAccess(activity, activity.getLang(R.string.open_failed));
            } else {
                return;
            }
            // Request code 15 is the value the activity receives with the chooser's result.
            AppHelper.openFileChooser(activity, 15);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1095", ex);
        }

    }

    @Override
    public final void setSizeTextView(TextView view) {
        AppHelper.setTextSize(activity, view);
    }
}
