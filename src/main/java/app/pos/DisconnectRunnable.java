/*
 * Runnable that disconnects the API client of the given GoogleDriveBackup and logs any exception
 * instead of letting it escape run.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class DisconnectRunnable implements Runnable {
    public final GoogleDriveBackup connection;

    public DisconnectRunnable(GoogleDriveBackup connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            this.connection.apiClient.disconnect();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc673", ex);
        }
    }
}
