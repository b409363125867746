/*
 * Runs on the UI thread once the network reader stops. It casts the connection's host to
 * GoldenStatusAdapter and clears that adapter owner's connected flag. If the link had been up, it
 * also marks the owner's address offline, logs any error and shows the no-printer message.
 */
package syvino;

import com.Q_Link.smartpos.R;

import app.printer.BasePrinter;
import app.printer.GoldenStatusAdapter;

public final class ConnectResultTask implements Runnable {
    public final PrinterConnection owner;
    public final Exception error;

    public final boolean offline;

    public ConnectResultTask(PrinterConnection owner, Exception error, boolean offline) {
        this.owner = owner;
        this.error = error;
        this.offline = offline;
    }

    @Override
    public final void run() {
        PrinterConnection.PrinterHost api = this.owner.host;
        GoldenStatusAdapter adapter = (GoldenStatusAdapter) api;
        adapter.owner.connected = false;
        // offline holds the connected flag as it stood before ReaderThread cleared it.
        if (this.offline) {
            adapter.owner.setStatus(adapter.owner.address, false, R.string.printer_is_offline);
            if (error != null) {
                BasePrinter.log(error.getMessage());
            }


            BasePrinter.log("No connectable device");
            adapter.owner.showMessage(R.string.no_connectable_printer);
        }
    }
}
