package acc.app.acclib;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.SearchEditText;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Base of the lookup fields: a SearchEditText on one table of the app's database. A subclass
 * names its table and columns in its constructor; setup binds the field to its screen, after
 * which a typed code, name (or a search column such as a barcode) resolves to the row's GUID,
 * and the search icon lists the table. The picked row is read back with getGUID, getName and the
 * hold columns (getHold1..6).
 */
public class LookupEdit extends SearchEditText {
    public LookupEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the field to its screen on the app's database; names follow the user's language.
     */
    public void setup(BaseActivity activity) {
        try {
            nameField = AppHelper.getNameField();
            attach(activity, AppHelper.getDb());
        } catch (Exception e) {
            ArbGlobal.addError("Wdg010", e);
        }
    }

    public final void attach(BaseActivity activity) { setup(activity); }

    public final void init(BaseActivity activity) { setup(activity); }

    public final void initialize(BaseActivity activity) { setup(activity); }

    public final void setActivity(BaseActivity activity) { setup(activity); }

    /**
     * The menu entry that opens the field's card, when it has one.
     */
    @Override
    public String getCardText() {
        return getCardClass() == null ? "" : AppHelper.getLangText("Card");
    }

    /**
     * True while no row is picked.
     */
    public final boolean isEmpty() {
        return isEmptyGuid();
    }
}
