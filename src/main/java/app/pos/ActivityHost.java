/*
 * Queues print, report and backup jobs for the record shown by this activity, held in the
 * inherited recordGuid field. Each method copies the GUID into a final local before posting a
 * Runnable with runOnUiThread, so the job keeps the GUID it was queued with even if the field
 * changes later. printBond, startBackupTask, startReportTask and printParts return without queuing
 * when their GUID is the all-zero GUID, while openTable, loadEntry and printOrder pass theirs on
 * unchecked. Printing goes through AppHolder.printManager, or in socket modes through
 * AppHolder.mainActivity, and failures are logged with ArbGlobal.addError instead of thrown.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.app.accapp.PrintManager2;
import acc.app.accapp.SettingsActivity;
import app.core.AppHelper;
import app.core.PreviewLabels;
import app.core.SettingsStore;
import app.core.UserStatusWriter;
import arb.mhm.arbstandard.ArbGlobal;

public class ActivityHost extends UserStatusWriter {

    /**
     * Posts an OpenTableTask built from this host, the current recordGuid and the caller's
     * arguments; no GUID check is made here.
     */
    public final void openTable(boolean z, String str, boolean z2, boolean z3, PreviewLabels previewLabels) {
        final String s = recordGuid;
        runOnUiThread(new OpenTableTask(this, s, z, str, z2, z3, previewLabels));
    }

    /**
     * Queues printBondAsync for the record on screen or, after a save that started a new one, the
     * saved one (nothing when neither); the all-zero GUID goes as its third argument.
     */
    public final void printBond(final boolean isForeign, final String userGuid, final boolean showPreview, final boolean forceA4, final PreviewLabels labels) {
        final String s = recordGuid.equals("00000000-0000-0000-0000-000000000000") ? savedGuid : recordGuid;
        if (s.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AppHolder.printManager.printBondAsync(
                        ActivityHost.this,
                        s,
                        "00000000-0000-0000-0000-000000000000",
                        isForeign,
                        userGuid,
                        showPreview,
                        forceA4,
                        labels);
            }
        });
    }

    /**
     * The BackupTaskThread is built and started inside the posted Runnable, so the UI thread only
     * launches it; an exception from construction or start is logged as Acc891 and nothing else
     * happens.
     */
    public final void startBackupTask(final boolean z, final String str, final boolean z2, final boolean z3, final PreviewLabels previewLabels) {
        if (recordGuid.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        final String s = recordGuid;
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PrintManager2 printManager2 = AppHolder.printManager;
                ActivityHost printerHelper = ActivityHost.this;
                try {
                    new BackupTaskThread(printManager2, printerHelper, s, z, str, z2, z3, previewLabels).start();
                } catch (Exception e) {
                    ArbGlobal.addError("Acc891", e);
                }
            }
        });
    }

    /**
     * Same pattern as startBackupTask, with a ReportThread and the error code Acc884.
     */
    public final void startReportTask(final boolean z, final String str, final boolean z2, final boolean z3, final PreviewLabels previewLabels) {
        if (recordGuid.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        final String s = recordGuid;
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PrintManager2 printManager2 = AppHolder.printManager;
                ActivityHost printerHelper = ActivityHost.this;
                try {
                    new ReportThread(printManager2, printerHelper, s, z, str, z2, z3, previewLabels).start();
                } catch (Exception e) {
                    ArbGlobal.addError("Acc884", e);
                }
            }
        });
    }

    /**
     * Returns true only when the parts print was queued through printManager. It returns false
     * when recordGuid is the all-zero GUID and also when usePrintSocket is on, even if
     * setPrintOrderSocket then succeeds; for example a saved record gives false with the socket on
     * and true with it off. A later failure inside the queued print logs Acc991 and cannot change
     * the true already returned.
     */
    public final boolean printParts(final PosBillActivity posBillActivity, final boolean z, final boolean z2, final boolean z3) {
        if (!recordGuid.equals("00000000-0000-0000-0000-000000000000")) {
            final String s = recordGuid;
            if (!AppHolder.usePrintSocket()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            AppHolder.printManager.printPartsAsync(ActivityHost.this, s, posBillActivity, z, z2, z3);
                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc991", ex);
                        }
                    }
                });
                return true;
            }
            try {
                PosServer activity = AppHolder.mainActivity;

                activity.setPrintOrderSocket(s);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc990", ex);
            }
        }
        return false;
    }

    /**
     * Unlike the other print methods this one works on the guid argument, not recordGuid, and
     * makes no all-zero GUID check.
     */
    public final void printOrder(String guid, final String printerGuid, boolean isImportant, boolean isForeign, String userGuid, boolean showPreview, boolean forceA4, boolean printKitchenParts, final PreviewLabels labels) {
        final String s = guid;
        // When appType is 7, the first flag is forced to false unless mode one is on; every other
        // type passes isImportant through.
        final boolean z7 = (PosAppHelper.appType == 7 && !SettingsStore.isModeOne()) ? false : isImportant;
        try {
            // Printing via the server from an SQL client sends the order over the socket with z7
            // && printKitchenParts and queues no local print. If this check throws, the error is logged and the
            // local print below runs instead.
            if (SettingsActivity.isPrintRemoteSystem && AppHelper.db().connection.isClientSQL()) {
                // The last argument is true only when appType is 2.
                AppHolder.mainActivity.setPrintPosSocket(guid, userGuid, z7 && printKitchenParts, PosAppHelper.appType == 2);
                return;
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc989", ex);
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The seventh argument is true when isPrintRemoteSystem is on or appType is 5;
                    // for example appType 5 with remote printing off still passes true, and
                    // appType 2 with it off passes false. Both values are read when the Runnable
                    // runs, not when printOrder is called.
                    AppHolder.printManager.printOrderAsync(
                            ActivityHost.this,
                            s,
                            printerGuid,
                            z7,
                            isForeign,
                            userGuid,
                            (SettingsActivity.isPrintRemoteSystem) || (PosAppHelper.appType == 5 ? true : false),
                            showPreview,
                            forceA4,
                            printKitchenParts,
                            labels);
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc988", ex);
                }
            }
        });
    }

    /**
     * Only delegates to the inherited startSetting and adds no behaviour.
     */
    @Override
    public void startSetting() {
        super.startSetting();
    }

    /**
     * Like openTable, posts a LoadEntryTask with the current recordGuid and no GUID check.
     */
    public final void loadEntry(boolean z, String str, boolean z2, PreviewLabels previewLabels) {
        String s = recordGuid;
        runOnUiThread(new LoadEntryTask(this, s, z, str, z2, previewLabels));
    }
}
