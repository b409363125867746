package app.core;

import android.widget.TimePicker;

/**
 * Listener adapting Android time picker dialogs to a TimeEditText widget.
 */
public final class TimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener {

    public final TimeEditText timeEdit;

    public TimeSetListener(TimeEditText timeEdit) {
        this.timeEdit = timeEdit;
    }

    /**
     * hourOfDay is 0 to 23 even when the picker shows 12-hour time. It is passed straight through.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        timeEdit.setHourMinute(hourOfDay, minute);
    }
}
