package arb.mhm.arbstandard;

import android.content.Context;
import android.widget.EditText;

/**
 * A text field whose text is read as a String with getStr.
 */
public class ArbEditText extends EditText {

    public ArbEditText(Context context) {
        super(context);
    }

    public String getStr() {
        return getText().toString();
    }
}
