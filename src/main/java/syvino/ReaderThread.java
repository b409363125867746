/*
 * Drains a network socket's input line by line, discarding it, until end of stream or an error. It
 * then clears the owner's connected flag. When a host is set, it posts a ConnectResultTask to the
 * UI thread with the error, or null, and the flag's prior value.
 */
package syvino;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Objects;

public final class ReaderThread extends Thread {
    public final PrinterConnection owner;


    public ReaderThread(PrinterConnection owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.owner.socket.getInputStream()));

            // Drain printer responses until the stream ends
            while (reader.readLine() != null) {
                Objects.requireNonNull(this.owner);
            }

            // Captured before clearing so the task can tell whether the link had been up.
            boolean wasConnected = this.owner.connected;
            this.owner.connected = false;
            if (this.owner.host != null) {
                this.owner.activity.runOnUiThread(new ConnectResultTask(this.owner, (Exception) null, wasConnected));
            }
        } catch (Exception exception) {
            boolean wasConnected = this.owner.connected;
            this.owner.connected = false;
            if (this.owner.host != null) {
                this.owner.activity.runOnUiThread(new ConnectResultTask(this.owner, exception, wasConnected));
            }
        }
    }
}
