package acc.app.accapp;

import app.core.GeneralCardEditor;

/**
 * Card of the cost centres (table Cost) that bills and entries are charged to.
 */
public class CardCostCenters extends GeneralCardEditor {
    @Override
    public void onPrepare() {
        tableName = "Cost";
        title = getLang("Cost centers");
        // A row that Bills still names cannot be deleted.
        referencedItems = new SearchItem[1];
        setItemWithGuid(0, "Bills", "CostGUID");
        applyAccessRights("card_cost_centers", false, false);
    }
}
