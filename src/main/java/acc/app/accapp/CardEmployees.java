package acc.app.accapp;

import app.core.GeneralCardEditor;

/**
 * Card of the employees whose attendance the clock records (Permanences).
 */
public class CardEmployees extends GeneralCardEditor {
    @Override
    public void onPrepare() {
        tableName = "Employees";
        title = getLang("Employees");
        // A row that Permanences still names cannot be deleted.
        referencedItems = new SearchItem[1];
        setItemWithGuid(0, "Permanences", "EmployeeGUID");
        applyAccessRights("card_employees", false, false);
    }
}
