/*
 * Menu offering up to four actions on a SearchEditText report: open its current record, or open
 * the target record with one of three report classes. showFor stores the report before execute
 * because clickMenu reads it.
 */
package app.core;

import android.view.View;

import acc.db.arbdatabase.SearchEditText;
import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbMenu;

public final class ReportMenu extends ArbMenu {
    public String option1Label = "";
    public String option2Label = "";
    public String option3Label = "";
    public String option4Label = "";
    public SearchEditText report;

    public final void showFor(ArbCompatActivity activity, View v, SearchEditText rpt) {
        report = rpt;
        super.execute(activity, v);
    }

    @Override
    public final void clickMenu(int buttonID) {
        try {
            // Ids 2, 3 and 4 share targetGuid and targetName and differ only in the report class
            // passed. Errors are logged as DB140.
            if (buttonID == 1) {
                report.openCurrentRecord();
            } else if (buttonID == 2) {
                report.openRecord(report.targetGuid, report.targetName, report.getReportClass());
            } else if (buttonID == 3) {
                report.openRecord(report.targetGuid, report.targetName, report.getReport2Class());
            } else if (buttonID == 4) {
                report.openRecord(report.targetGuid, report.targetName, report.getReport3Class());
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB140", ex);
        }
    }

    @Override
    public final void startMenu() {
        menu = AppHelper.getKeyString("menu");
        // Only non-empty labels add a row, which keeps the button ids fixed at 1 to 4. A null
        // label would throw here.
        if (!option1Label.equals("")) {
            addRow(1, option1Label);
        }
        if (!option2Label.equals("")) {
            addRow(2, option2Label);
        }
        if (!option3Label.equals("")) {
            addRow(3, option3Label);
        }
        if (!option4Label.equals("")) {
            addRow(4, option4Label);
        }
    }
}
