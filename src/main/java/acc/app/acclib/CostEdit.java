package acc.app.acclib;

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
}
