/*
 * Applies an amount picked in a search dialog to the current POS bill item: the chosen string is
 * parsed to a double, negated for a cancel bill, then written as the line total or the unit price
 * depending on a setting, and the dialog is closed.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.SearchDialog;
import acc.db.arbdatabase.SearchTableAdapter;

import app.core.GuidItem;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

public final class AmountCallback implements SearchTableAdapter.ItemChosenListener {
    public final PosBillActivity form;
    public final SearchDialog loader;

    public AmountCallback(PosBillActivity form, SearchDialog loader) {
        this.form = form;
        this.loader = loader;
    }

    @Override
    public void onItemChosen(GuidItem out) {
        try {
            double value = ArbConvert.StrToDouble(out.amount);
            if (form.isCancelBill)
                value = -value;
            if (SettingsActivity.isQuickPriceTotal)
                form.itemsAdapter.setTotal(value);
            else
                form.itemsAdapter.setPrice(value);
            // Reached only if parsing and the adapter call succeed, so after an error the dialog
            // stays open.
            loader.dismissDialog();
        } catch (Exception e) {
            ArbGlobal.addError("Acc118", e);
        }
    }
}
