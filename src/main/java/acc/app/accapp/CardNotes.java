package acc.app.accapp;

import app.core.GeneralCardEditor;

/**
 * Card of the ready-made notes that POS lines and bills can take.
 */
public class CardNotes extends GeneralCardEditor {
    @Override
    public void onPrepare() {
        tableName = "Notes";
        title = getLang("Notes");
        applyAccessRights("card_notes", false, false);
    }
}
