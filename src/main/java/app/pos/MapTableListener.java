package app.pos;

import acc.app.accapp.MapTable;

import acc.db.arbdatabase.SearchTableAdapter;

import app.core.GuidItem;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Listener for table selection from the search adapter; passes the chosen
 * item to the {@link MapTable} activity.
 */
public final class MapTableListener implements SearchTableAdapter.ItemChosenListener {

    public final MapTable mapTable;

    public MapTableListener(MapTable mapTable) {
        this.mapTable = mapTable;
    }

    @Override
    public void onItemChosen(GuidItem item) {
        try {
            // Passes the name, Latin name and GUID. Exceptions are logged here and not passed back
            // to the adapter.
            MapTable.setItem(mapTable, item.name, item.latinName, item.guid);
        } catch (Exception e) {
            ArbGlobal.addError("Acc481", e);
        }
    }
}
