/*
 * Runnable that opens a search list for the request inside the bill screen. It attaches a chooser
 * so that the chosen item's name is applied through setColorItems on the bill's items adapter, and
 * the dialog then closes.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.db.arbdatabase.SearchDialog;
import acc.db.arbdatabase.SearchTableAdapter;

import app.core.GuidItem;
import app.pos.lists.TypedListItem;

import arb.mhm.arbstandard.ArbGlobal;

public final class DbLoadTask2 implements Runnable {
    public final PosBillActivity owner;
    public final SearchDialog callback;
    public final TypedListItem request;

    public DbLoadTask2(PosBillActivity owner, SearchDialog callback, TypedListItem request) {
        this.owner = owner;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            callback.showList(request,false);
            request.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
                @Override
                public void onItemChosen(GuidItem chosen) {
                    try {
                        owner.itemsAdapter.setColorItems(chosen.name);
                        callback.dismissDialog();
                    }
                    catch (Exception e) {ArbGlobal.addError("Acc118",e);}
                }
            };
            // When the request holds no entries, the dialog is closed at once instead of leaving
            // an empty list open.
            if (request.count == 0) {
                callback.dismissDialog();
            }
        }
        catch (Exception e) {ArbGlobal.addError("Acc271", e);}
    }
}
