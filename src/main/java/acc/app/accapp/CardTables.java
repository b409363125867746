package acc.app.accapp;

import app.core.GeneralCardEditor;

/**
 * Card of the restaurant tables that POS orders are taken at.
 */
public class CardTables extends GeneralCardEditor {
    @Override
    public void onPrepare() {
        tableName = "Tables";
        title = getLang("Tables");
        // A row that Pos still names cannot be deleted.
        referencedItems = new SearchItem[1];
        setItemWithGuid(0, "Pos", "TableGUID");
        applyAccessRights("card_tables", false, false);
    }
}
