/*
 * Listener for a search table. When a row is chosen, it passes the row's guid to the bill
 * activity's selectItem with index -1. It then closes the search dialog if that dialog is still
 * showing.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.db.arbdatabase.SearchTableActivity;
import acc.db.arbdatabase.SearchTableAdapter;

import android.app.Dialog;

import app.core.GuidItem;
import arb.mhm.arbstandard.ArbGlobal;

public final class DismissCallback implements 
        SearchTableAdapter.ItemChosenListener {
    
    public final PosBillActivity owner;
    
    public DismissCallback(PosBillActivity o) {
        owner = o;
    }

    @Override
    public final void onItemChosen(GuidItem selectedItem) {      
        try{
            owner.selectItem(-1, selectedItem.guid);
            // Reading through the SearchTableActivity type picks that class's dialog field, even
            // if a subclass declares a field with the same name.
            SearchTableActivity base = owner;
            Dialog dialog = base.dialog;
            // Only a non-null, visible dialog is dismissed; a null or hidden one is left alone.
            if(dialog != null && dialog.isShowing())
                base.dialog.dismiss();
        } catch(Exception ex) {
            ArbGlobal.addError("Acc118", ex);
        }
    }    
}
