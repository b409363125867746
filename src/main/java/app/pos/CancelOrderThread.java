/*
 * Worker thread that cancels one order by calling PrintManager2.printDocument. It passes the
 * order's GUID and number, the fixed value 7, the given cancel and delete flags, the current user,
 * the remote-print setting and a preview label whose title is the cancelling-order text. Any
 * exception is logged under a code and not rethrown, so the starter of the thread gets no failure
 * signal.
 */
package app.pos;

import acc.app.accapp.PrintManager2;
import acc.app.accapp.SettingsActivity;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.PreviewLabels;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class CancelOrderThread extends Thread {
    public final BaseActivity database;
    public final String orderGuid;
    public final String orderNumber;
    public final boolean cancelFlag;
    public final boolean deleteFlag;
    public final boolean sendFlag;
    public final PrintManager2 host;

    public CancelOrderThread(PrintManager2 host, BaseActivity database, String orderGuid, String orderNumber, boolean cancelFlag, boolean deleteFlag) {
        this.host = host;
        this.database = database;
        this.orderGuid = orderGuid;
        this.orderNumber = orderNumber;
        this.cancelFlag = cancelFlag;
        this.deleteFlag = deleteFlag;
        // No constructor sets this, so every run passes false to printDocument.
        this.sendFlag = false;
    }

    public final void run() {
        try {
            PreviewLabels labels = new PreviewLabels(0);
            labels.title = AppHelper.getResourceString(R.string.cancelling_order);
            PrintManager2.printDocument(this.host, this.database, this.orderGuid, this.orderNumber, 7, this.cancelFlag, AppHelper.userGuid, SettingsActivity.isPrintRemoteSystem, this.deleteFlag, this.sendFlag, labels, 1);
        } catch (Exception e) {
            ArbGlobal.addError("Acc492", e);
        }

    }
}
