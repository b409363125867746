package acc.app.acclib;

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
}
