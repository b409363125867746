package acc.app.acclib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Lookup field on the waiters and delivery hosts (table Hosts, Pos.HostGUID).
 */
public class WaitersEdit extends LookupEdit {
    public WaitersEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Hosts";
    }
}
