package acc.app.acclib;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.ArbDbCalendarEdit;
import acc.db.arbdatabase.BaseActivity;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date field of the bills and reports, with the time of day the record keeps. The strings are
 * the forms the SQL stores: getDate "yyyy-MM-dd 00:00:00" (a Date column), getDateTime
 * "yyyy-MM-dd HH:mm:00", getDateEnd "yyyy-MM-dd 23:59:59" (the inclusive end of a report period).
 */
public class CalendarEdit extends ArbDbCalendarEdit {
    public int hour;
    public int minute;

    public CalendarEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the field to its screen and sets it to now.
     */
    public void init(BaseActivity activity) {
        this.activity = activity;
        reset();
    }

    public void setupDate(BaseActivity activity) { init(activity); }

    /**
     * Today's date and the current time.
     */
    @Override
    public void reset() {
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        super.reset();
    }

    /**
     * Takes "yyyy-MM-dd" or "yyyy-MM-dd HH:mm[:ss]"; without a time the time becomes 00:00. Text
     * that is not a date leaves the field unchanged.
     */
    public void setDate(String date) {
        if (!parseDate(date))
            return;
        hour = 0;
        minute = 0;
        if (date.length() >= 16 && date.charAt(13) == ':') {
            try {
                hour = Integer.parseInt(date.substring(11, 13));
                minute = Integer.parseInt(date.substring(14, 16));
            } catch (Exception e) {
                hour = 0;
                minute = 0;
            }
        }
    }

    /**
     * month is zero-based; the time of day is kept.
     */
    public void setDate(int year, int month, int day) {
        applyDate(year, month, day);
    }

    public void setDateTime(String dateTime) { setDate(dateTime); }

    public String getDateNoTime() {
        return getDateText();
    }

    public String getDate() {
        return getDateText() + " 00:00:00";
    }

    public String getDateEnd() {
        return getDateText() + " 23:59:59";
    }

    public String getDateTime() {
        return getDateText() + String.format(Locale.US, " %02d:%02d:00", hour, minute);
    }
}
