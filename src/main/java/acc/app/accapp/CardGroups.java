package acc.app.accapp;

import app.core.GeneralCardEditor;

import arb.mhm.arbsqlserver.ArbDbStatement;

/**
 * Card of the material groups: order and picture of the group's POS button. A group shown in
 * the lists (IsView) is shown in the POS too (IsViewPos).
 */
public class CardGroups extends GeneralCardEditor {
    @Override
    public void onPrepare() {
        tableName = "Groups";
        title = getLang("Groups");
        hasOrder = true;
        hasImage = true;
        addExtraField("IsViewPos", 0);
        // A group that materials still belong to cannot be deleted.
        referencedItems = new SearchItem[1];
        setItemWithGuid(0, "Materials", "GroupGUID");
        applyAccessRights("card_groups", false, false);
    }

    @Override
    public void bindExtraValues(ArbDbStatement statement, int indexStart) {
        statement.bindBool(indexStart + 1, isViewCheck.isChecked());
    }

    @Override
    public int bindUpdateExtra(ArbDbStatement statement, int index) {
        statement.bindBool(index + 1, isViewCheck.isChecked());
        return index + 1;
    }
}
