package acc.app.acclib;

import acc.app.accapp.CardUsers;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

/**
 * Lookup field on Users (report filters, the editor of a bill, the user of an activation).
 */
public class UsersEdit extends LookupEdit {
    public UsersEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Users";
    }

    public final void load(BaseActivity activity) { setup(activity); }

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardUsers.class;
    }
}
