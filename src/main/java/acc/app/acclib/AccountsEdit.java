package acc.app.acclib;

import acc.app.accapp.CardAccounts;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

/**
 * Lookup field on Accounts (bills' pay account, entry lines, the parent of an account card).
 */
public class AccountsEdit extends LookupEdit {
    public AccountsEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Accounts";
    }

    public final void setupAccounts(BaseActivity activity) { setup(activity); }

    public final void initSearch(BaseActivity activity) { setup(activity); }

    /**
     * Lists only the accounts matching where, e.g. "(IsView = 1)".
     */
    public final void initSearchWhere(BaseActivity activity, String where) {
        extraWhere = where;
        setup(activity);
    }

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardAccounts.class;
    }
}
