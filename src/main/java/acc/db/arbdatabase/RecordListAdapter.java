package acc.db.arbdatabase;

import app.core.DbRowAdapter;
import app.core.GuidItem;

/**
 * A row adapter for a pop-up record list (SearchEditText's search dialog): the row the user taps
 * is handed to onSelectListener.
 */
public class RecordListAdapter extends DbRowAdapter {
    public interface OnRecordSelectedListener {
        void onRecordSelected(GuidItem item);
    }

    public OnRecordSelectedListener onSelectListener;

    @Override
    public void onRowClick(GuidItem item) {
        if (onSelectListener != null)
            onSelectListener.onRecordSelected(item);
    }
}
