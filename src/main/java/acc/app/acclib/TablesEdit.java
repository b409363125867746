package acc.app.acclib;

import acc.app.accapp.CardTables;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Lookup field on the restaurant Tables.
 */
public class TablesEdit extends LookupEdit {
    public TablesEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Tables";
    }

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardTables.class;
    }
}
