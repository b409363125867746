package acc.db.arbdatabase;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import app.core.ClearableEditText;
import app.core.DateSetListener;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date field: shows its date as "yyyy-MM-dd"; the icon opens a date picker (DateSetListener
 * brings the choice back through applyDate), and typed text is read back when the field loses
 * focus. month is zero-based, as in Calendar and DatePicker (January is 0).
 */
public class ArbDbCalendarEdit extends ClearableEditText {
    /**
     * Must be set before the picker is opened, because the dialog is built on it.
     */
    public BaseActivity activity;
    public int year;
    public int month;
    public int day;

    public ArbDbCalendarEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Sets the date and shows it, e.g. (2024, 0, 5) shows "2024-01-05".
     */
    public void applyDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        setText(getDateText());
    }

    /**
     * Back to today.
     */
    public void reset() {
        Calendar c = Calendar.getInstance();
        applyDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The date as "yyyy-MM-dd".
     */
    public final String getDateText() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /**
     * Reads "yyyy-MM-dd" from the start of text; anything after the date is ignored. Returns false,
     * leaving the date unchanged, when text does not start with a date.
     */
    public final boolean parseDate(String text) {
        try {
            text = text.trim();
            if (text.length() < 10 || text.charAt(4) != '-' || text.charAt(7) != '-')
                return false;
            int y = ArbConvert.StrToInt(text.substring(0, 4), -1);
            int m = ArbConvert.StrToInt(text.substring(5, 7), -1);
            int d = ArbConvert.StrToInt(text.substring(8, 10), -1);
            if (y < 1 || m < 1 || m > 12 || d < 1 || d > 31)
                return false;
            if (d > new GregorianCalendar(y, m - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH))
                return false;
            applyDate(y, m - 1, d);
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Wdg002", e);
            return false;
        }
    }

    @Override
    public void clickButton() {
        try {
            new DatePickerDialog(activity, new DateSetListener(this), year, month, day).show();
            setTextColor(Color.BLACK);
        } catch (Exception e) {
            ArbGlobal.addError("Wdg003", e);
        }
    }

    /**
     * A date always has a value: the icon shows the date again instead of emptying the field.
     */
    @Override
    public void clear() {
        setText(getDateText());
    }

    /**
     * When focus leaves, typed text becomes the date; text that is not a date is replaced by the
     * date the field still holds.
     */
    @Override
    public void clickFocus(boolean focused) {
        if (!focused && !parseDate(getStr()))
            setText(getDateText());
    }

    @Override
    public void reloadImage() {
        if (clearIcon == null)
            clearIcon = getResources().getDrawable(R.drawable.arb_edit_pick);
    }
}
