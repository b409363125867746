package acc.app.acclib;

import acc.app.accapp.CardStores;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Lookup field on Stores (the warehouse of a bill or of a bill line).
 */
public class StoresEdit extends LookupEdit {
    public StoresEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Stores";
    }

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardStores.class;
    }
}
