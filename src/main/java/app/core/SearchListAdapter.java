package app.core;

import android.app.Dialog;

import acc.db.arbdatabase.RecordListAdapter;

import arb.mhm.arbsqlserver.ArbDbSQL;

/**
 * The result list of a search dialog (SearchDialog, SearchEditText): the rows of one query, with
 * their codes when showCode is set and their notes only when showNotes is set and the query has a
 * Notes column.
 */
public class SearchListAdapter extends RecordListAdapter {
    public SearchListAdapter(Dialog dialog, ArbDbSQL database, String sql, boolean showCode, boolean showNotes) {
        loadRows(null, dialog, database, sql, showCode, "", "", -1, false);
        if (!showNotes)
            this.showNotes = false;
    }
}
