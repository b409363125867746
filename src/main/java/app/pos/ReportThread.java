/*
 * Runs one PrintManager2.printDocument call when the thread executes, passing the constructor's
 * values along with the emptyGuid string, the constants 4 and 1, and the remote-print setting.
 * Calling start() runs it in the background; any exception is logged under Acc255 and the thread
 * ends.
 */
package app.pos;

import acc.app.accapp.PrintManager2;
import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import app.core.PreviewLabels;

import arb.mhm.arbstandard.ArbGlobal;

public final class ReportThread extends Thread {
    public final BaseActivity dbContext;
    public final String emptyGuid;
    public final String code;
    public final boolean strictMode;
    public final String label;
    public final PrintManager2 host;
    public final boolean hasDetail;
    public final boolean hasTotals;
    public final PreviewLabels callback;

    public ReportThread(PrintManager2 host, BaseActivity activity, String code, boolean useFixedSize, String customCode, boolean includeFields, boolean isSummary, PreviewLabels previewLabels) {
        this.host = host;
        this.dbContext = activity;
        this.code = code;
        this.emptyGuid = "00000000-0000-0000-0000-000000000000";
        this.strictMode = useFixedSize;
        this.label = customCode;
        this.hasDetail = includeFields;
        this.hasTotals = isSummary;
        this.callback = previewLabels;
    }
    
    @Override
    public final void run() {
        try {
            // isPrintRemoteSystem is read when the thread runs, not when it is built, so a change
            // made in between takes effect.
            PrintManager2.printDocument(this.host, this.dbContext, this.code, this.emptyGuid, 4, this.strictMode, this.label, SettingsActivity.isPrintRemoteSystem, this.hasDetail, this.hasTotals, this.callback, 1);
        } catch (Exception e) {
            ArbGlobal.addError("Acc255", e);
        }
    }
}
