package app.core;

import acc.db.arbdatabase.SearchEditText;

final public class MarkReadyTask implements Runnable {

    public final SearchEditText db;

    public MarkReadyTask(SearchEditText editText) {
        super();
        this.db = editText;
    }

    @Override
    final public void run() {
        // Only ever turns eventAfterChange on; runs after the first one change nothing.
        if (db.eventAfterChange) return;
        db.eventAfterChange = true;
    }
}
