package acc.app.acclib;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.EventSpinner;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * Spinner of the currencies (table Currency, in Number order); getGUID is the picked currency.
 * defaultIndex is the position of the local currency (IsDef = 1), -1 when there is none.
 */
public class CurrencySpinner extends EventSpinner {
    public int defaultIndex = -1;

    public CurrencySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the spinner. addEmpty puts first an entry with no name and the zero GUID, for a filter
     * that may stay unset; showCode shows each currency's code (e.g. "USD") instead of its name.
     */
    public void loadData(BaseActivity activity, boolean addEmpty, boolean showCode) {
        ArbDbCursor cursor = null;
        try {
            String sql = " select GUID, Code, " + AppHelper.getNameField() + " as Name, IsDef from Currency order by Number ";
            cursor = AppHelper.getDb().rawQuery(sql);
            int first = addEmpty ? 1 : 0;
            int count = cursor.getCountRow() + first;
            String[] names = new String[count];
            String[] guids = new String[count];
            if (addEmpty) {
                names[0] = "";
                guids[0] = "00000000-0000-0000-0000-000000000000";
            }
            defaultIndex = -1;
            int i = first;
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && i < count) {
                names[i] = showCode ? cursor.getStr("Code") : cursor.getStr("Name");
                guids[i] = cursor.getGuid("GUID");
                if (defaultIndex == -1 && cursor.getBool("IsDef"))
                    defaultIndex = i;
                i++;
                cursor.moveToNext();
            }
            bindAdapter(activity, null, guids, null, names, null);
        } catch (Exception e) {
            ArbGlobal.addError("Wdg020", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public final void setupCurrencies(BaseActivity activity, boolean addEmpty, boolean showCode) { loadData(activity, addEmpty, showCode); }

    /**
     * Selects the local currency, when there is one.
     */
    public void selectDefault() {
        if (defaultIndex >= 0)
            setIndex(defaultIndex);
    }

    public final boolean selectGUID(String guid) { return selectByGuid(guid); }

    public final boolean selectGuid(String guid) { return selectByGuid(guid); }
}
