package acc.app.acclib;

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
}
