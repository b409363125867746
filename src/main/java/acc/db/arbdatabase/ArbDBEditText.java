package acc.db.arbdatabase;

import android.content.Context;
import android.text.method.KeyListener;
import android.util.AttributeSet;

import app.core.ClearableEditText;

/**
 * The app's text field: a ClearableEditText (getStr, getDouble, setPrice, setQty, setReadOnly...)
 * that can also be switched back from read-only, so a record screen can show each record with
 * the access it allows.
 */
public class ArbDBEditText extends ClearableEditText {
    /**
     * The key listener the field was created with; setValue puts it back after a read-only record.
     */
    public KeyListener editKeyListener;

    public ArbDBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editKeyListener = getKeyListener();
    }

    /**
     * Shows val, read-only when readOnly is set and editable otherwise.
     */
    public void setValue(String val, boolean readOnly) {
        if (readOnly) {
            setReadOnly();
        } else if (this.readOnly) {
            this.readOnly = false;
            setKeyListener(editKeyListener);
            setButton();
        }
        setStr(val);
    }
}
