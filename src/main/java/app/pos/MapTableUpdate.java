/*
 * UI-thread runnable that rebinds a MapTable's grid to its tables adapter and, for app types other
 * than 2 and 3, shows the given amount text formatted in the total field.
 */
package app.pos;

import acc.app.accapp.MapTable;

import arb.mhm.arbstandard.ArbGlobal;

public final class MapTableUpdate implements Runnable {
    public final MapTable table;
    public final String text;

    public MapTableUpdate(MapTable table, String text) {
        this.table = table;
        this.text = text;
    }

    @Override
    public void run() {
        try {
            table.gridTables.setAdapter(table.tablesAdapter);
            if (PosAppHelper.appType != 2
                    && PosAppHelper.appType != 3)
                table.textTotal.setText(PosAppHelper.formatAmountText(text));
        } catch (Exception e) {
            ArbGlobal.addError("Acc464", e);
        }
    }
}
