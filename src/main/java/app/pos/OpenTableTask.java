/*
 * Runnable that holds the arguments for a bill print request so that printBillAsync can run later,
 * for example when posted to a thread or handler.
 */
package app.pos;

import app.core.PreviewLabels;

/**
 * Runnable that passes its stored arguments to printManager.printBillAsync, with the all-zero GUID and
 * both inner flags fixed to false.
 */
public final class OpenTableTask implements Runnable {
    public final ActivityHost host;
    public final String path;
    public final boolean flag;
    public final String name;
    public final boolean overwrite;
    public final boolean skipExisting;
    public final PreviewLabels callback;

    public OpenTableTask(ActivityHost host, String path, boolean flag, String name, boolean overwrite, boolean skipExisting, PreviewLabels callback) {
        this.host = host;
        this.path = path;
        this.flag = flag;
        this.name = name;
        this.overwrite = overwrite;
        this.skipExisting = skipExisting;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Several arguments are adjacent booleans, so swapping fields here still compiles but
        // sends values to the wrong parameters.
        AppHolder.printManager.printBillAsync(host, path, "00000000-0000-0000-0000-000000000000", flag, name, false, false, overwrite, skipExisting, callback);
    }
}
