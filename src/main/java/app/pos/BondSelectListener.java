/*
 * Handles a row picked in a search dialog over bonds. It opens BondsPos for the chosen GUID, adds
 * the bond's pattern GUID read from PosBonds, and then closes the dialog.
 */
package app.pos;

import acc.app.accapp.Bonds;
import acc.app.accapp.BondsPos;
import acc.db.arbdatabase.SearchTableAdapter;
import acc.db.arbdatabase.SearchDialog;

import android.content.Intent;

import app.core.AppHelper;
import app.core.GuidItem;

import arb.mhm.arbstandard.ArbGlobal;

public final class BondSelectListener implements SearchTableAdapter.ItemChosenListener {
    public final Bonds bonds;
    public final SearchDialog popup;

    public BondSelectListener(Bonds activity, SearchDialog dialog) {
        this.bonds = activity;
        this.popup = dialog;
    }

    /**
     * Doubles single quotes so the value can sit inside an SQL string literal; for example, a'b
     * becomes a''b. String.valueOf turns null into the text null.
     */
    private static String quoteLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void onItemChosen(GuidItem selection) {
        try {
            String key = selection.guid;
            Intent intent = new Intent(this.bonds, BondsPos.class);
            intent.putExtra("GUID", key);
            intent.putExtra("PatternsGUID",
                    AppHelper.database().getValueGuid("PosBonds", "BondsPatternsGUID", "GUID = '" + quoteLiteral(key) + "'"));
            this.bonds.startActivity(intent);
            // The dialog closes only after startActivity returns. If the lookup or the start
            // fails, the dialog stays open and the error is logged.
            this.popup.dismissDialog();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc149", ex);
        }
    }
}
