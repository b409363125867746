package app.core;

/**
 * The row count, highest Number and newest ModifiedDate of one table on the local and the remote
 * side, as DataSync.syncTable compares them to decide whether the table must be copied.
 */
public final class TableStats {
    public int localCount;
    public int remoteCount;
    public int localMax;
    public int remoteMax;
    public String localDate = "";
    public String remoteDate = "";
    public boolean needsSync;
}
