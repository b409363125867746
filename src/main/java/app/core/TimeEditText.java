/*
 * An edit field that holds a time as HH:mm and turns it into date-time strings. The time can be
 * set from a 12-hour time picker, from a date-time string or from the clock. hour and minute track
 * the last value passed through setHourMinute, while timeText caches the field's text. The reading
 * methods first re-normalise the typed text through getChangeTime and store the result in
 * timeText, falling back to the previous timeText when the text cannot be parsed.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import app.pos.Strings;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbstandard.ArbConvert;

import com.Q_Link.smartpos.R;

import java.util.Calendar;

/**
 * Custom EditText that allows selecting a time with a time picker dialog.
 */
public class TimeEditText extends ClearableEditText {

    public BaseActivity activity;
    /**
     * Starts at 1:01 until a time is set. These values seed the picker and are passed as the
     * second StrToInt argument in setTime.
     */
    public int hour = 1;
    public int minute = 1;
    public String timeText = "";

    public TimeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Splits on the first colon, reads minutes up to a space if one follows, and zero-pads both
     * parts. Example: '9:5 PM' gives hour 9 and minute 5, so '09:05', and the suffix after the
     * space is dropped. Text without a colon throws in substring and returns timeText unchanged.
     * The hour and minute fields are not updated here.
     */
    private String getChangeTime() {
        try {
            String time = this.getText().toString().trim();
            int index = time.indexOf(":");
            int hour = ArbConvert.StrToInt(time.substring(0, index));
            time = time.substring(index + 1, time.length());
            index = time.indexOf(" ");
            int minute;
            String strAdd = "";
            if (index > 0) {
                minute = ArbConvert.StrToInt(time.substring(0, index));
                strAdd = time.substring(index, time.length());
            } else {
                minute = ArbConvert.StrToInt(time);
            }

            String minuteStr = Integer.toString(minute);
            if (minute <= 9) {
                minuteStr = "0" + minuteStr;
            }
            String hourStr = Integer.toString(hour) + ":" + minuteStr;
            if (hour <= 9) {
                hourStr = "0" + hourStr;
            }

            return hourStr;
        } catch (Exception ex) {
            return timeText;
        }
    }

    @Override
    public final void clickButton() {
        android.app.TimePickerDialog timePicker;
        // is24HourView false makes the picker show 12-hour time; the chosen time comes back
        // through TimeSetListener into setHourMinute.
        timePicker = new android.app.TimePickerDialog(activity, new TimeSetListener(this), hour, minute, false);
        timePicker.show();

        this.setTextColor(Color.BLACK);
    }

    @Override
    public final void clickFocus(boolean hasFocus) {
        if (!hasFocus) {
            timeText = getChangeTime();
            this.setText(timeText);
        }
    }

    /**
     * Passes the first ten characters of date, a space, the normalised time and ':59' to the
     * Strings helpers, where toDateTimeStart uses ':00'. date needs at least ten characters.
     */
    public final String toDateTimeEnd(String date) {
        timeText = getChangeTime();
        return Strings.appendBoth(
                Strings.newBuilderWith(date.substring(0, 10), " "),
                timeText, ":59");
    }

    @Override
    public final void reloadImage() {
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.arb_edit_pick);
        }
    }

    public final String toDateTimeStart(String date) {
        timeText = getChangeTime();
        return Strings.appendBoth(
                Strings.newBuilderWith(date.substring(0, 10), " "),
                timeText, ":00");
    }

    public final void setToNow() {
        Calendar c = Calendar.getInstance();
        setHourMinute(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Pads single-digit values, so (7, 3) gives '07:03' and (14, 30) gives '14:30', and writes the
     * result into the field.
     */
    public final void setHourMinute(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;

        String result = "";
        if (Integer.toString(hour).length() == 1) {
            result = Strings.newBuilder(result).append("0").toString();
        }
        result += Integer.toString(hour);
        if (Integer.toString(minute).length() == 1) {
            result = Strings.newBuilder(result).append(":0").toString();
        } else {
            result = Strings.newBuilder(result).append(":").toString();
        }

        result += Integer.toString(minute);
        timeText = result;
        this.setText(timeText);
    }

    public String getDateTime() {
        timeText = getChangeTime();
        return Strings.appendBoth(
                Strings.newBuilderWith(AppHelper.getDateNow().substring(0, 10), " "),
                timeText, ":00");
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getTime() {
        timeText = getChangeTime();
        return timeText;
    }

    public void setDate(String date) {
        // Takes the characters at indexes 11 to 15, which are HH:mm in a 'yyyy-MM-dd HH:mm'
        // string. A shorter string throws to the caller, because this method has no catch.
        this.setTime(date.substring(11, 16));
    }

    public void setTime(String time) {
        try {
            int index = time.indexOf(":");
            // Only a colon at index 2 is accepted, so '7:30' or text without a colon falls back to
            // the current time, while '08:30' parses.
            if (index != 2) {
                setToNow();
                return;
            }
            String hourText = time.substring(0, index);
            index++;
            String minuteText = time.substring(index, time.length());
            setHourMinute(ArbConvert.StrToInt(hourText, hour), ArbConvert.StrToInt(minuteText, minute));
        } catch (Exception ex) {
            setToNow();
        }
    }
}
