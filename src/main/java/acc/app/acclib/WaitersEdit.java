package acc.app.acclib;

import acc.app.accapp.CardWaiters;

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

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardWaiters.class;
    }
}
