/*
 * Auto-complete text field with a button drawable, arb_remove by default, drawn at one end that
 * clears the text when tapped. Each constructor calls reloadSetting, which attaches the touch,
 * text, focus and layout listeners once and sizes the button to the view height. isRightBut picks
 * the side (false puts it at the right end, true at the left), isReadOnly hides it and ignores
 * taps, and subclasses can override clickButton, clickAfterText, clickFocus, isRightBut or
 * reloadImage. getStr, getInt and getDouble read the text, with conversion exceptions giving 0.
 */
package arb.mhm.arbstandard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ArbAutoCompleteTextViewBut extends ArbCompatAutoCompleteTextView {

	public Drawable bmpButton;
	/**
	 * Stays true until the button is sized against a real height, so reloadButton keeps retrying
	 * on each reload until layout gives a non-zero height.
	 */
	private boolean isStartButton = true;
	/**
	 * Keeps listener registration to a single time even though reloadSetting runs from
	 * constructors, text changes and layout changes.
	 */
	private boolean isStartEvent = true;
	public boolean isReadOnly = false;

	public ArbAutoCompleteTextViewBut(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		reloadSetting(1);
	}

	public ArbAutoCompleteTextViewBut(Context context, AttributeSet attrs) {
		super(context, attrs);
		reloadSetting(2);
	}

	public ArbAutoCompleteTextViewBut(Context context) {
		super(context);
		reloadSetting(0);
	}

	private void reloadButton() {
		if (!isStartButton)
			return;
		reloadImage();
		int h = this.getHeight();
		// Before layout the height is 0, so a 32-pixel square is used meanwhile; once a non-zero
		// height is seen the size is fixed and later height changes are ignored.
		if (h == 0)
			h = 32;
		else
			isStartButton = false;
		bmpButton.setBounds(0, 0, h, h);
		setButton();
	}

	/**
	 * n is not used.
	 */
	private void reloadSetting(int n) {
		startSettingEvent();
		reloadButton();
	}

	private void startSettingEvent() {
		if (!isStartEvent)
			return;
		isStartEvent = false;
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger-up of a touch counts, and returning false lets the normal
				// text-field handling of the touch go on.
				if (event.getAction() == MotionEvent.ACTION_UP && !isReadOnly) {

					if (isRightBut()) {
						// The hit area is a square as wide as the view height next to the left
						// padding: with height 48 and left padding 8, a tap with x below 56 is a
						// button tap.
						if (event.getX() < ArbAutoCompleteTextViewBut.this.getHeight()
								+ ArbAutoCompleteTextViewBut.this.getPaddingLeft()) {
							clickButton();
						}
					} else {
						// With width 300, right padding 8 and height 48, a tap with x above 244 is
						// a button tap.
						if (event.getX() > ArbAutoCompleteTextViewBut.this.getWidth()
								- ArbAutoCompleteTextViewBut.this.getPaddingRight()
								- ArbAutoCompleteTextViewBut.this.getHeight()) {
							clickButton();
						}
					}
				}
				return false;
			}
		});
		addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				refresh();
			}

			public void beforeTextChanged(CharSequence c, int start, int before, int count) {
			}

			public void afterTextChanged(Editable c) {
				clickAfterText();
			}
		});
		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean f) {
				clickFocus(f);
			}
		});
		addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Each layout change retries the button sizing, which only has effect while
				// isStartButton is still true.
				reloadSetting(11);
			}
		});
	}

	public void clickAfterText() {
	}

	public void clickFocus(boolean f) {
	}

	public void clickButton() {
		setText("");
	}

	public Drawable getBitmap() {
		return bmpButton;
	}

	public double getDouble() {
		try {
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

	/**
	 * Gives "" rather than null when the text cannot be read.
	 */
	public String getStr() {
		String s = "";
		try {
			s = getText().toString();
			if (s == null)
				s = "";
		} catch (Exception e) {
		}
		return s;
	}

	public boolean isRightBut() {
		return false;
	}

	public void refresh() {
		reloadSetting(10);
		setButton();
	}

	/**
	 * Loads the default image only while bmpButton is null, so an image assigned earlier is kept.
	 */
	public void reloadImage() {
		if (bmpButton == null)
			bmpButton = getResources().getDrawable(R.drawable.arb_remove);
	}

	/**
	 * Keeps the other three compound drawables and only sets or clears the button's slot: index 2
	 * (right) when isRightBut is false, index 0 (left) otherwise.
	 */
	public void setButton() {
		if (isReadOnly) {
			if (!isRightBut())
				setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null,
						getCompoundDrawables()[3]);
			else
				setCompoundDrawables(null, getCompoundDrawables()[1], getCompoundDrawables()[2],
						getCompoundDrawables()[3]);
		} else {
			if (!isRightBut())
				setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], getBitmap(),
						getCompoundDrawables()[3]);
			else
				setCompoundDrawables(getBitmap(), getCompoundDrawables()[1], getCompoundDrawables()[2],
						getCompoundDrawables()[3]);
		}

	}

	public void setDouble2(double n) {
		setStr(Double.toString(n));
	}

	public void setInt(int n) {
		setStr(Integer.toString(n));
	}

	/**
	 * Removing the key listener stops typing; the button is hidden at the next setButton call, and
	 * taps are ignored from now on.
	 */
	public void setReadOnly() {
		setKeyListener(null);
		isReadOnly = true;
	}

	/**
	 * refresh also runs from the text watcher, and calling it here updates the button for the new
	 * text.
	 */
	public void setStr(String s) {
		setText(s);
		refresh();
	}

}
