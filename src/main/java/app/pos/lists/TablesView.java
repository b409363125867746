/*
 * Grid adapter for tables that colours each table by the open bills on it. loadRows fills the
 * items through DbRowAdapter, joins their GUIDs into a quoted list and passes that list to
 * refreshStates. The call is made directly for an SQLite2 POS database and on a StateRefreshThread
 * otherwise. refreshStates queries the Pos table for those tables, sets the color of each matching
 * item and then posts notifyDataSetChanged to the UI thread through AppContext.activity.
 */
package app.pos.lists;

import app.pos.AppContext;

import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import android.app.Dialog;

import app.core.AppHelper;
import app.core.DbRowAdapter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public class TablesView extends DbRowAdapter {
    @Override
    public void loadRows(BaseActivity context, Dialog d, ArbDbSQL database, String sql,
                         boolean showFirstItem, String firstItemText, String orderByField, int imageId,
                         boolean getImages) {
        // imageId is always replaced by -1, and the default image is set only after the base load.
        super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
        this.defaultImageRes = R.drawable.tables;

        try {
            String guids = "";
            // Only the first lastPosition items are used. Two items with GUIDs a and b give 'a',
            // 'b', ready for the SQL in clause.
            for (int i = 0; i < lastPosition; i++) {
                if (guids.equals("")) {
                    guids = "'" + items[i].guid + "'";
                } else {
                    guids += ", '" + items[i].guid + "'";
                }
            }
            // With no items, the state query is skipped entirely.
            if (!guids.equals("")) {
                // For an SQLite2 POS database the refresh runs on the calling thread. Any other
                // type runs it on a StateRefreshThread, so loadRows returns before the query
                // finishes.
                if (AppHelper.getPosDb().typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
                    refreshStates(guids);
                } else {
                    new StateRefreshThread(this, guids)
                            .start();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc237", e);
        }
    }

    @Override
    public void onBeforeLoad() {
        columnCount = SettingsActivity.tableCount;
    }

    // Colours the listed tables by the state of their open bills
    public final void refreshStates(String guids) {
        try {
            final TablesView view;
            String sql;
            ArbDbCursor dataReader = null;

            view = this;
            // StateBill < 2 limits the rows to states 0 and 1, and bills in the recycle bin are
            // excluded.
            sql = "select StateBill, TypeBill, TableGUID, Printer from Pos "
                    + "where TableGUID in (" + guids + ") and IsRecycleBin = 0 and StateBill < " + Integer.toString(2);
            try {
                dataReader = AppHelper.getPosDb().rawQuery(sql);
                dataReader.moveToFirst();

                while (!dataReader.isAfterLast()) {
                    int state, kind, printer;
                    String tableGUID;

                    state = dataReader.getInt("StateBill");
                    tableGUID = dataReader.getGuid("TableGUID");
                    kind = dataReader.getInt("TypeBill");
                    printer = dataReader.getInt("Printer");

                    // Each bill row is checked against every item. A table with several open bills
                    // ends with the color of the last row read, and a table with none keeps its
                    // earlier color.
                    for (int i = 0; i < view.lastPosition; i++) {
                        if (tableGUID.equals(view.items[i].guid)) {
                            // State 0 picks one of three values from TypeBill and Printer, and
                            // state 1 sets a fourth value.
                            if (state == 0) {
                                if (kind == 3) {
                                    view.items[i].color = -3430795;
                                } else if (printer > 0) {
                                    view.items[i].color = -814592;
                                } else {
                                    view.items[i].color = -1218694;
                                }
                            } else if (state == 1) {
                                view.items[i].color = -4730521;
                            } else {
                                view.items[i].color = -1;
                            }
                        }
                    }

                    dataReader.moveToNext();
                }
            } finally {
                if (dataReader != null) {
                    dataReader.close();
                }
            }

            // This method may run on a background thread, so the adapter change is posted to the
            // UI thread. A failure there is logged separately as Acc018.
            AppContext.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.notifyDataSetChanged();
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc018", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc160", e);
        }
    }
}
