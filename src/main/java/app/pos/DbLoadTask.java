/*
 * Runnable that shows the session rows in the SearchDialog and wires what a pick does: the chosen
 * item's name goes to activity.itemsAdapter.setSizeItems and the dialog is dismissed, with errors
 * there logged as Acc118.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.db.arbdatabase.SearchDialog;
import acc.db.arbdatabase.SearchTableAdapter;
import app.core.GuidItem;
import app.pos.lists.TypedListItem;
import arb.mhm.arbstandard.ArbGlobal;

public final class DbLoadTask implements Runnable {
    public final PosBillActivity activity;
    public final SearchDialog dbTask;
    public final TypedListItem session;

    public DbLoadTask(PosBillActivity posBillActivity, SearchDialog searchDialog, TypedListItem typedData) {
        this.activity = posBillActivity;
        this.dbTask = searchDialog;
        this.session = typedData;
    }

    @Override
    public final void run() {
        try {
            dbTask.showList(session, false);
            // The listener is attached after showList returns and replaces any earlier
            // itemChosenListener on the same session.
            session.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
                @Override
                public final void onItemChosen(GuidItem item) {
                    try {
                        DbLoadTask.this.activity.itemsAdapter.setSizeItems(item.name);

                        DbLoadTask.this.dbTask.dismissDialog();

                    } catch (Exception e) {
                        ArbGlobal.addError("Acc118", e);
                    }
                }
            };
            // When session.count is 0 the dialog just shown is dismissed at once.
            if (session.count == 0) {
                dbTask.dismissDialog();
            }
        } catch (Exception e2) {
            ArbGlobal.addError("Acc271", e2);
        }
    }
}
