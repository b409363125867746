package acc.app.acclib;

import acc.app.accapp.CardCostCenters;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Lookup field on the cost centres (table Cost).
 */
public class CostEdit extends LookupEdit {
    public CostEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Cost";
    }

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardCostCenters.class;
    }
}
