/*
 * Table grid variant that sorts by Name and takes its column count from the table setting, without
 * highlighting the selection.
 */
package app.pos.lists;

import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import android.app.Dialog;

import arb.mhm.arbsqlserver.ArbDbSQL;

public final class NamedTablesView extends TablesView {
    @Override
    public void loadRows(BaseActivity context, Dialog d, ArbDbSQL database, String sql,
                         boolean showFirstItem, String firstItemText, String orderByField, int imageId,
                         boolean getImages) {
        // The dialog is dropped and orderByField is forced to Name. TablesView.loadRows still sets
        // the tables image and refreshes the bill states.
        super.loadRows(context, null, database, sql, showFirstItem, firstItemText, "Name", -1, getImages);
    }

    @Override
    public void onBeforeLoad() {
        int count;
        count = SettingsActivity.tableCount;
        highlightSelected = false;
        columnCount = count;
    }
}
