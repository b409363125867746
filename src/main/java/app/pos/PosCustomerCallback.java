/*
 * Handles a row chosen from the POS customer search: a row whose GUID differs from the all-zero
 * one is selected as the customer, otherwise the row's text is shown in the customer search field
 * through a runnable on its activity's UI thread; the dialog then closes.
 */
package app.pos;

import acc.app.accapp.PosTouchBase;
import acc.db.arbdatabase.SearchDialog;
import acc.db.arbdatabase.SearchEditText;
import acc.db.arbdatabase.SearchTableAdapter;

import app.core.GuidItem;

import arb.mhm.arbstandard.ArbGlobal;

public final class PosCustomerCallback implements SearchTableAdapter.ItemChosenListener {
    public final PosTouchBase base;
    public final SearchDialog loader;

    public PosCustomerCallback(PosTouchBase base, SearchDialog loader) {
        this.base = base;
        this.loader = loader;
    }

    @Override
    public void onItemChosen(GuidItem out) {
        try {
            if (!out.guid.equals("00000000-0000-0000-0000-000000000000")) {
                base.selectCustomer(out.guid);
            } else {
                base.customerSearch.activity.runOnUiThread(
                        new SearchEditText.ShowSearchRunnable(base.customerSearch, out.text));
            }
            loader.dismissDialog();
        } catch (Exception e) {
            ArbGlobal.addError("Acc830", e);
        }
    }
}
