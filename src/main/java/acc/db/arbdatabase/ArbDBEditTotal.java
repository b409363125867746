package acc.db.arbdatabase;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Number field of the bills, totals and payments: signed decimal input. Amounts are written with
 * setPrice/setText (they may carry thousands commas) and read back with getDouble, which drops
 * the commas.
 */
public class ArbDBEditTotal extends ArbDBEditText {
    public ArbDBEditTotal(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editKeyListener = getKeyListener();
    }
}
