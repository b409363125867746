package acc.app.acclib;

import acc.app.accapp.CardCustomers;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

import com.Q_Link.smartpos.R;

/**
 * Lookup field on Customers. A screen that needs the customer's default price level or account
 * names their columns in priceField and accountField before setup; the picked customer's values
 * then come back as getHold1 (price) and getHold4 (account).
 */
public class CustomersEdit extends LookupEdit {
    public String priceField = "";
    public String accountField = "";

    public CustomersEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Customers";
        searchField1 = "Phone";
        searchField2 = "Mobile";
    }

    @Override
    public void setup(BaseActivity activity) {
        hold1 = priceField;
        hold4 = accountField;
        super.setup(activity);
    }

    public final void setupCustomers(BaseActivity activity) { setup(activity); }

    /**
     * Caption of the field in report filters.
     */
    public int getTitle() {
        return R.string.customer;
    }

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardCustomers.class;
    }
}
