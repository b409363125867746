/*
 * Edits one attendance row of the Permanences table through the shared card editor. onPrepare
 * names the table and registers three extra columns, and startSetting wires an employee lookup and
 * a single calendar control. The read and bind methods then move those columns between the cursor,
 * the controls and the insert or update statement. The one calendar feeds two columns: its date
 * part goes to Date and its full value goes to DateTime.
 */
package acc.app.accapp;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.LookupEdit;

import android.widget.TextView;

import app.core.AppHelper;
import app.core.GeneralCardEditor;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Card of one attendance record (Permanences): the employee and the time the clock saw them, as
 * the CSV import of the attendance device writes it (Date holds the day, DateTime the time).
 * Several records may share a name.
 */
public class CardPermanences extends GeneralCardEditor {
    public LookupEdit employeeEdit;
    public CalendarEdit dateEdit;

    @Override
    public void onPrepare() {
        tableName = "Permanences";
        title = getLang("Attendance");
        skipNameCheck = true;
        // bindColumns binds these three values in this same order, one statement parameter each.
        addExtraField("EmployeeGUID", 0);
        addExtraField("Date", 0);
        addExtraField("DateTime", 0);
        applyAccessRights("appointments", false, false);
    }

    @Override
    public void initViews() {
        try {
            setContentView(R.layout.card_permanences);
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Crd601", e);
        }
    }

    @Override
    public void startSetting() {
        try {
            employeeEdit = (LookupEdit) findViewById(R.id.editEmployee);
            employeeEdit.tableName = "Employees";
            employeeEdit.labelView = (TextView) findViewById(R.id.textEmployee);
            employeeEdit.labelView.setText(getLang("Employee"));
            employeeEdit.setup(this);
            dateEdit = (CalendarEdit) findViewById(R.id.editDateTime);
            dateEdit.init(this);
        } catch (Exception e) {
            ArbGlobal.addError("Crd602", e);
        }
        // The base setup runs even when wiring the views above failed and was only logged.
        super.startSetting();
    }

    @Override
    public void clearFields(boolean focus) {
        super.clearFields(focus);
        try {
            // A cleared card has no employee and starts at the current moment.
            employeeEdit.setGUID(AppHelper.EMPTY_GUID);
            dateEdit.setDateTime(AppHelper.getDateTimeNow());
        } catch (Exception e) {
            ArbGlobal.addError("Crd603", e);
        }
    }

    @Override
    public void readExtraColumns(ArbDbCursor cursor) {
        try {
            employeeEdit.setGUID(cursor.getGuid("EmployeeGUID"));
            // The Date column is never read back; the calendar is filled from DateTime alone,
            // which already holds the day.
            dateEdit.setDateTime(cursor.getDateTime("DateTime"));
        } catch (Exception e) {
            ArbGlobal.addError("Crd604", e);
        }
    }

    /**
     * Parameters are pre-incremented, so index is the last one already used and the return is the
     * last one bound. For example, index 3 binds parameters 4, 5 and 6 and returns 6.
     */
    public final int bindColumns(ArbDbStatement statement, int index) {
        statement.bindGuid(++index, employeeEdit.getGUID());
        statement.bindDate(++index, dateEdit.getDate());
        statement.bindDateTime(++index, dateEdit.getDateTime());
        return index;
    }

    @Override
    public void bindExtraValues(ArbDbStatement statement, int indexStart) {
        // An insert ignores the returned index, while an update hands it back to its caller.
        bindColumns(statement, indexStart);
    }

    @Override
    public int bindUpdateExtra(ArbDbStatement statement, int index) {
        return bindColumns(statement, index);
    }
}
