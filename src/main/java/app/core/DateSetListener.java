/*
 * Copies the picked date into the calendar field's year, month and day, then has the field apply
 * it. month arrives zero-based from the Android picker and is passed on unchanged.
 */
package app.core;

import acc.db.arbdatabase.ArbDbCalendarEdit;

/**
 * Forwards Android date pickers to the custom calendar edit field.
 */
public final class DateSetListener implements android.app.DatePickerDialog.OnDateSetListener {

    public final ArbDbCalendarEdit calendarEdit;

    public DateSetListener(ArbDbCalendarEdit calendarEdit) {
        this.calendarEdit = calendarEdit;
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
        calendarEdit.year = year;
        calendarEdit.month = month;
        calendarEdit.day = day;

        calendarEdit.applyDate(year, month, day);
    }
}
