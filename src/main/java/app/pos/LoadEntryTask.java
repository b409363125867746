/*
 * Runnable that passes the stored host, guid, detail flag, text, tax flag and callback to
 * printBillAsync, together with the constant GUID, fixed false and true arguments, and forceFlag,
 * which is always false.
 */
package app.pos;

import app.core.PreviewLabels;

public final class LoadEntryTask implements Runnable {
    public final ActivityHost host;
    public final String guid;
    public final boolean withDetails;
    public final String text;
    public final boolean withTax;
    public final boolean forceFlag = false;
    public final PreviewLabels callback;

    public LoadEntryTask(ActivityHost host0, String guid0, boolean withDetails0, String text0, boolean withTax0, PreviewLabels callback0) {
        host = host0;
        guid = guid0;
        withDetails = withDetails0;
        text = text0;
        withTax = withTax0;
        callback = callback0;
    }

    @Override
    public void run() {
        AppHolder.printManager.printBillAsync(host, guid, "00000000-0000-0000-0000-000000000000", withDetails, text, false, true, withTax, forceFlag, callback);
    }
}
