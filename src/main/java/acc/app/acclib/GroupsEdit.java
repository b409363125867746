package acc.app.acclib;

import acc.app.accapp.CardGroups;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

/**
 * Lookup field on the material groups. With posOnly it lists only the groups the POS shows
 * (IsView and IsViewPos), as the POS group list does.
 */
public class GroupsEdit extends LookupEdit {
    public GroupsEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Groups";
    }

    public void setup(BaseActivity activity, boolean posOnly) {
        if (posOnly)
            extraWhere = "(IsView = 1) and (IsViewPos = 1)";
        setup(activity);
    }

    public final void setupEdit(BaseActivity activity, boolean posOnly) { setup(activity, posOnly); }

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardGroups.class;
    }
}
