/*
 * Runnable that DetailedSearchAdapter's click listener posts to the UI thread to redraw its rows.
 */
package app.pos;

public final class NotifyDataChangedRunnable implements Runnable {
    public final DetailedSearchAdapter adapter;

    public NotifyDataChangedRunnable(DetailedSearchAdapter adapter) {
        this.adapter = adapter;
    }

    public final void run() {
        this.adapter.notifyDataSetChanged();
    }
}
