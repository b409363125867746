package acc.app.accapp;

import app.core.GeneralCardEditor;

/**
 * Card of the stores (warehouses) that bills and POS sales take their goods from.
 */
public class CardStores extends GeneralCardEditor {
    @Override
    public void onPrepare() {
        tableName = "Stores";
        title = getLang("Stores");
        // A row that Bills still names cannot be deleted.
        referencedItems = new SearchItem[1];
        setItemWithGuid(0, "Bills", "StoreGUID");
        applyAccessRights("card_stores", false, false);
    }
}
