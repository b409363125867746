/*
 * Text field that shows a clickable drawable, by default arb_remove, which clears the text; it
 * sits at the end of the field, or at the start when isRightBut returns true. Constructors,
 * refresh and layout changes all go through reloadSetting, which registers listeners once and
 * sizes the drawable to the view height once that height is known. setButton then places or
 * removes the drawable according to isReadOnly. A touch released inside a square of the view's
 * height on the drawable's side calls clickButton. clickButton, clickAfterText, clickFocus,
 * isRightBut and reloadImage are public and non-final, so a subclass can change the action, side
 * and image.
 */
package arb.mhm.arbstandard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class ArbEditBut extends AppCompatEditText {

    /**
     * Stays true until the drawable has been sized from a non-zero height; after that,
     * reloadButton returns at once.
     */
    private boolean isStartButton = true;
    /**
     * Makes startSettingEvent add its listeners only once, although reloadSetting runs on every
     * refresh and layout change.
     */
    private boolean isStartEvent  = true;
    /**
     * When true, touches skip clickButton and setButton removes the drawable.
     */
    public  boolean isReadOnly = false;

    public Drawable bmpButton;

    public ArbEditBut(Context context) {
        super(context);
        reloadSetting(0);
    }

    public ArbEditBut(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        reloadSetting(1);
    }

    public ArbEditBut(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        reloadSetting(2);
    }

    public void clickAfterText() { }

    public void clickButton() {
        // Clearing the text fires the text watcher, which calls refresh.
        setText("");
    }

    public void clickFocus(boolean hasFocus) { }

    public Drawable getBitmap() {
        return bmpButton;
    }

    public double getDouble() {
        double dRet = 0f;
        try {
            // StrToDouble drops commas; empty or invalid text gives 0.
            dRet = ArbConvert.StrToDouble(getStr());
        } catch (Exception txtError) { }
        return dRet;
    }

    public int getInt() {
        int iRet = 0;
        try {
            iRet = ArbConvert.StrToInt(getStr());
        } catch (Exception txtError) { }
        return iRet;
    }

    public String getStr() {
        String sRet = "";
        try {
            String sTxt = getText().toString();
            if (sTxt != null) { sRet = sTxt; }
        } catch (Exception txtError) { }
        return sRet;
    }

    //=============== Reload Control
    public boolean isRightBut() {
        return false;
    }

    public void refresh() {
        reloadSetting(10);
        setButton();
    }

    private void reloadButton() {
        if (!isStartButton) { return; }
        reloadImage();

        // setCompoundDrawables uses the drawable's bounds, so they are set before setButton.
        // Before layout the height is 0, so a 32 px square is used and the flag stays true,
        // letting a later call resize to the real height.
        int iSize = getHeight();
        if (iSize == 0) { iSize = 32; }
        else { isStartButton = false; }

        bmpButton.setBounds(0, 0, iSize, iSize);
        setButton();
    }

    public void reloadImage() {
        if (bmpButton == null) {
            bmpButton = getResources().getDrawable(R.drawable.arb_remove);
        }
    }

    private void reloadSetting(int iIndex) {
        startSettingEvent();
        reloadButton();
    }

    /**
     * Only one side slot changes, slot 2 normally and slot 0 when isRightBut is true; the other
     * compound drawables are kept.
     */
    public void setButton() {

        if (isReadOnly) {
            if (isRightBut()) {
                setCompoundDrawables(null,
                        getCompoundDrawables()[1],
                        getCompoundDrawables()[2],
                        getCompoundDrawables()[3]);
            }
            else {
                setCompoundDrawables(getCompoundDrawables()[0],
                        getCompoundDrawables()[1],
                        null,
                        getCompoundDrawables()[3]);
            }
            return;
        }

        if (isRightBut()) {
            setCompoundDrawables(getBitmap(),
                    getCompoundDrawables()[1],
                    getCompoundDrawables()[2],
                    getCompoundDrawables()[3]);
        }
        else {
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    getBitmap(),
                    getCompoundDrawables()[3]);
        }
    }

    public void setDouble2(double txtPara) {
        String sText = Double.toString(txtPara);
        setStr(sText);
    }

    public void setInt(int txtPara) {
        String sText = Integer.toString(txtPara);
        setStr(sText);
    }

    public void setReadOnly() {
        // Removing the key listener stops typing; the drawable itself disappears only at the next
        // setButton, such as through refresh.
        setKeyListener(null);
        isReadOnly = true;
    }

    public void setStr(String txtPara) {
        setText(txtPara);
        refresh();
    }

    private void startSettingEvent() {
        if (!isStartEvent) { return; }
        isStartEvent = false;

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Action value 1 is MotionEvent.ACTION_UP, so the click fires on release.
                // Returning false lets the field still handle the touch, for example to move the
                // cursor.
                if (motionEvent.getAction() == 1 && !isReadOnly) {
                    if (isRightBut()) {
                        if (motionEvent.getX() < (getHeight() + getPaddingLeft())) {
                            clickButton();
                        }
                    }
                    else {
                        if (motionEvent.getX() > (getWidth() - getPaddingRight() - getHeight())) {
                            clickButton();
                        }
                    }
                }
                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { clickAfterText(); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Each text change re-runs refresh, so the drawable is re-placed on every keystroke.
            public void onTextChanged(CharSequence s, int start, int before, int count) { refresh(); }
        });

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                clickFocus(hasFocus);
            }
        });

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The first layout with a real height resizes the drawable from 32 px to that
                // height.
                reloadSetting(11);
            }
        });
    }
}
