package acc.app.accapp;

import app.core.GeneralCardEditor;

/**
 * Card of the waiters and delivery hosts (table Hosts), with their phone as the extra field.
 */
public class CardWaiters extends GeneralCardEditor {
    @Override
    public void onPrepare() {
        tableName = "Hosts";
        title = getLang("Waiters");
        extraField = "Phone";
        // A row that Pos still names cannot be deleted.
        referencedItems = new SearchItem[1];
        setItemWithGuid(0, "Pos", "HostGUID");
        applyAccessRights("card_waiters", false, false);
    }
}
