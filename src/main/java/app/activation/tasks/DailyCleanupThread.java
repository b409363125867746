/*
 * Housekeeping on the activation database. It runs an update on the activates table built around
 * last month's date prefix, then deletes old demo activations, reporting the start and the end to
 * the activity.
 */
package app.activation.tasks;

import app.pos.AppContext;

import acc.app.acclva.ActivationActivity;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;

public final class DailyCleanupThread extends Thread {
    public final ActivationActivity activity;

    public DailyCleanupThread(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // previous month as "yyyy-MM-"
            int m = AppHelper.getMonth();
            int y = AppHelper.getYear();
            // Month 1 wraps to month 12 of the previous year. Month 3 becomes 2 and is
            // zero-padded, giving the prefix y-02-.
            m -= 1;
            if (m < 1) {
                m = 12;
                y -= 1;
            }
            String ym = y + "-";
            if (m <= 9) {
                ym += "0";
            }
            ym += m + "-";

            activity.appendMessage(activity.getLang(R.string.daily_delete));
            String sql;

            sql = " update `activates` set Key1 = ''";
            sql += " " + ym + "%'";
            AppContext.activationManager.database.execSQL(sql);

            // first day of the month six months back
            m = AppHelper.getMonth() - 6;
            y = AppHelper.getYear();
            if (m <= 0) {
                m += 12;
                y -= 1;
            }
            ym = y + "-";
            if (m <= 9) {
                ym += "0";
            }
            ym += m + "-";
            ym += "01";
            sql = " delete from `activates`";
            // Modify is compared as text, which orders correctly only because the cut-off is a
            // zero-padded year-month-day string. Key1 = '' matches the value the update above
            // writes, so the order of the two statements matters.
            sql += " " + "where Bills = 'demo' and Key1 = '' and Modify < '" + ym + "'";
            AppContext.activationManager.database.execSQL(sql);

            activity.appendMessage("End");
        } catch (Exception e) {
            ArbGlobal.addError("Acc866", e);
        }
    }
}
