package acc.app.accapp;

import app.core.GeneralCardEditor;

/**
 * Card of the taxes; the extra field is the rate (Taxes.Price) that bills charge.
 */
public class CardTaxes extends GeneralCardEditor {
    @Override
    public void onPrepare() {
        tableName = "Taxes";
        title = getLang("Taxes");
        extraField = "Price";
        // A row that Materials still names cannot be deleted.
        referencedItems = new SearchItem[1];
        setItemWithGuid(0, "Materials", "TaxGUID");
        applyAccessRights("card_taxes", false, false);
    }
}
