/*
 * Edit text that shows a clear icon as a compound drawable, converts its text to and from numbers,
 * and reads back 0 or "" when a conversion fails. Construction calls setup, which adds the touch,
 * text, focus and layout listeners once and sizes the icon. setButton then places the icon
 * according to readOnly and showClear. Every typed setter goes through setStr, which re-runs
 * refresh so the icon is placed again after each text change.
 */
package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.pos.PosAppHelper;

import arb.mhm.arbbarcode.R;
import arb.mhm.arbstandard.ArbCompatEditText;
import arb.mhm.arbstandard.ArbConvert;

public class ClearableEditText extends ArbCompatEditText {
    /**
     * Copied from SettingsStore when the view is built, so later changes to that setting do not
     * reach existing views.
     */
    public boolean showClear = SettingsStore.isIconDelete;
    public boolean readOnly = false;
    public Drawable clearIcon;
    public boolean needsLayoutRefresh = true;
    /**
     * True until the first setup call, so the four listeners are added only once.
     */
    public boolean initialized = true;
    public ClearableEditText(Context context, AttributeSet attributes) {
        super(context, attributes);
        setup();
    }

    public final void setup() {

        if (initialized) {
            initialized = false;

            this.setOnTouchListener(new ButtonTouchListener(this));

            this.addTextChangedListener(new SearchTextWatcher(this));

            this.setOnFocusChangeListener(new FocusChangeHandler(this));

            this.addOnLayoutChangeListener(new LayoutChangeListener(this));
        }

        if (needsLayoutRefresh) {
            // Loads the icon before setBounds uses it.
            reloadImage();

            var height = this.getHeight();
            // Before layout the height is 0, so the icon gets a 32-pixel square and the flag stays
            // set so the next call retries. A measured height of, say, 48 gives a 48 by 48 icon
            // and stops further resizing.
            if (height == 0)
                height = 32;
            else
                needsLayoutRefresh = false;

            clearIcon.setBounds(0, 0, height, height);

            setButton();
        }
    }

    public void clear() {
        this.setText("");
    }
    public void clickAfterText() {
    }
    public void clickButton() {
    }
    public void clickFocus(boolean focused) {
    }
    public Drawable getBitmap() {
        return clearIcon;
    }

    public double getDouble() {
        try {
            // A parse exception yields 0 instead of propagating.
            return ArbConvert.StrToDouble(getStr());
        } catch (Exception e) {
            return 0;
        }
    }

    public int getInt() {
        try {
            return ArbConvert.StrToInt(getStr());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getStr() {
        try {
            var res = getText().toString();

            if (res == null)
                res = "";

            return res;

        } catch (Exception e) {
            return "";
        }
    }

    public final void refresh() {
        setup();
        setButton();
    }

    public void reloadImage() {
        if (clearIcon == null)
            clearIcon = getResources().getDrawable(R.drawable.arb_edit_clear);
    }

    public final void setButton() {
        // Read-only removes the left drawable. Otherwise the icon goes to the left slot when
        // showClear is set and to the right slot when it is not, and the other three slots are
        // kept.
        if (readOnly)
            setCompoundDrawables(null, getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
        else {
            if (!showClear)
                setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], getBitmap(), getCompoundDrawables()[3]);
            else
                setCompoundDrawables(getBitmap(), getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
        }
    }

    public void setDouble2(double val) {
        setStr(Double.toString(val));
    }
    public void setInt(int val) {
        setStr(Integer.toString(val));
    }
    public void setPrice(double val) {
        setStr(PosAppHelper.formatPriceWithFlag(val, false));
    }
    public void setPrice(String val) {
        setStr(PosAppHelper.formatPriceText(val));
    }
    public void setPriceNone(double val) {
        setStr(PosAppHelper.formatNumberSimple(val, true));
    }
    public void setQty(double val) {
        setStr(PosAppHelper.formatQty(val, false));
    }
    public void setQty(String val) {
        setStr(PosAppHelper.formatNumberText(val));
    }

    public final void setReadOnly() {
        // A null key listener stops text entry from the keyboard.
        this.setKeyListener(null);
        readOnly = true;
        setButton();
    }

    public void setStr(String val) {
        this.setText(val);
        // refresh re-runs setup and places the icon again after each programmatic change.
        refresh();
    }

}
