/*
 * Keeps the MapTable it is built with, as a SearchTableAdapter.ActionCallback that declares no
 * methods of its own.
 */
package app.pos;

import acc.app.accapp.MapTable;
import acc.db.arbdatabase.SearchTableAdapter;

public final class MapTableListener2 implements SearchTableAdapter.ActionCallback {
    public final MapTable table;

    public MapTableListener2(MapTable mapTable) {
        this.table = mapTable;
    }

}
