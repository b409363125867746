/*
 * Mutable holder for a status code, a message, and synced, failed and cancelled flags.
 */
package app.core;

public final class SyncStatus {
    public int     status     = 0;
    public String  message    = "";
    public boolean isSynced   = false;
    public boolean isFailed   = false;
    public boolean isCancelled = false;
}
