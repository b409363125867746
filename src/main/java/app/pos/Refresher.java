package app.pos;

/**
 * A screen whose list can be reloaded from a queued task (RefreshRunnable).
 */
public interface Refresher {
    void refreshList();
}
