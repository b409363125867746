/*
 * Builds a list of checkboxes from one or two database queries, with an optional extra entry at
 * the top, and tracks which ones the user ticks. loadParts fills the parallel guids and names
 * arrays, adds the list to the layout and then calls restoreChecks, so it has to run before the
 * other methods. Every other method walks those arrays by index and finds each box through
 * getCheckBoxPart. Check states are kept in SettingsStore under the key prefix + "_" + name, and
 * getQuotedCheckedGuids and getCheckedGuids return the ticked GUIDs as comma-joined strings.
 */
package app.core;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Multi-select checkbox list. Saves and restores the check states
 * in the settings store and lets the caller read back the GUIDs the user ticked.
 */
public class CheckBoxPanel extends PartPanel {
    /**
     * Parallel to names: index i of both arrays describes the same checkbox, and loadParts
     * replaces both arrays on each call.
     */
    public String[] guids;
    public String[] names;
    /**
     * Namespaces the settings keys, so with the empty default a box named "Cash" is stored under
     * "_Cash".
     */
    public String   prefix = "";

    /**
     * Returns the GUIDs of every checked item wrapped in single quotes
     * (for use in a SQL IN(...) clause). On error, the partial result
     * built up to that point is discarded and {@code ""} is returned.
     */
    public final String getQuotedCheckedGuids() {
        // Example: if boxes a and b are ticked and c is not, the loop yields "'a', 'b'"; if
        // nothing is ticked, the result is "".
        String result = "";
        try {
            for (int i = 0; i < guids.length; i++) {
                CompoundButton checkBox = getCheckBoxPart(guids[i], names[i]);
                if (checkBox == null) continue;
                if (!checkBox.isChecked()) continue;
                // The separator goes in only after the first match, so the string never starts
                // with a comma.
                if (!result.equals("")) result += ", ";
                result += "'" + guids[i] + "'";
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB210", e);
            return "";
        }
        return result;
    }

    /**
     * Same walk as getQuotedCheckedGuids, but GUIDs are unquoted and joined by a bare comma, as in
     * "a,b". On error it returns whatever was collected so far instead of "".
     */
    public final String getCheckedGuids() {
        String result = "";
        try {
            for (int i = 0; i < guids.length; i++) {
                CompoundButton checkBox = getCheckBoxPart(guids[i], names[i]);
                if (checkBox == null) continue;
                if (!checkBox.isChecked()) continue;
                if (!result.equals("")) result += ",";
                result += guids[i];
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB210", e);
        }
        return result;
    }

    public final void restoreChecks() {
        try {
            for (int i = 0; i < guids.length; i++) {
                CompoundButton checkBox = getCheckBoxPart(guids[i], names[i]);
                if (checkBox == null) continue;
                if (!checkBox.isChecked()) continue;
                // Reads the key that saveChecks writes; a name with no stored value defaults to
                // checked.
                checkBox.setChecked(SettingsStore.getBool(prefix + "_" + names[i], Boolean.TRUE));
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB213", e);
        }
    }

    public final void saveChecks() {
        // Before loadParts runs, guids is null, so this returns without writing anything.
        if (guids == null) return;
        try {
            for (int i = 0; i < guids.length; i++) {
                CompoundButton checkBox = getCheckBoxPart(guids[i], names[i]);
                if (checkBox == null) continue;
                SettingsStore.setBool(prefix + "_" + names[i], checkBox.isChecked());
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB214", e);
        }
    }

    /**
     * Returns the number of entries built, counting the extra entry. Example: showAll with 3 rows
     * from query and 2 from queryWithout gives arrays of length 6, with the extra entry in slot 0,
     * the first query in slots 1 to 3, the second in 4 and 5, and a return value of 6.
     */
    public final int loadParts(ArbDbSQL database, String query, String queryWithout, boolean showAll,
                               int layoutId, int titleId) {
        // fall back to the second query when the first one is empty
        if (query.equals("")) {
            // queryWithout becomes the only query, and clearing it makes every second-cursor step
            // below skip.
            query = queryWithout;
            queryWithout = "";
        }
        var count = 0;
        try {
            var mainPanel = (LinearLayout) findViewById(layoutId);
            mainPanel.setVisibility(View.VISIBLE);
            ArbDbCursor cursor = null;
            ArbDbCursor cursor2 = null;

            try {
                cursor = database.rawQuery(query);
                if (!queryWithout.equals(""))
                    cursor2 = database.rawQuery(queryWithout);
                // The array size is fixed from the row counts before any row is read, so each
                // cursor must yield exactly getCountRow rows.
                var numberOfRecord = cursor.getCountRow();
                if (!queryWithout.equals(""))
                    numberOfRecord += cursor2.getCountRow();
                if (showAll) numberOfRecord += 1;
                guids = new String[numberOfRecord];
                names = new String[numberOfRecord];
                // Starting at -1 means the pre-increment puts the first row at slot 0, or at slot
                // 1 once the extra entry has taken slot 0.
                var currentIndex = -1;
                if (showAll) {
                    // The extra entry takes slot 0 with a fixed GUID and the entry_bonds label.
                    guids[0] = "00000000-0000-0000-0000-000000000000";
                    names[0] = getLang(R.string.entry_bonds);
                    count++;
                    currentIndex = 0;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    currentIndex++;
                    guids[currentIndex] = cursor.getGuid("GUID");
                    names[currentIndex] = cursor.getStr("Name");
                    cursor.moveToNext();
                    count++;
                }
                if (!queryWithout.equals("")) {
                    cursor2.moveToFirst();
                    while (!cursor2.isAfterLast()) {
                        currentIndex++;
                        guids[currentIndex] = cursor2.getGuid("GUID");
                        names[currentIndex] = cursor2.getStr("Name");
                        cursor2.moveToNext();
                        count++;
                    }
                }
            } finally {
                // Closing in finally releases both cursors even when a read throws; cursor2 stays
                // null when there is no second query.
                if (cursor != null)
                    cursor.close();
                if (cursor2 != null)
                    cursor2.close();
            }
            // The list is built only after both arrays are full, and restoreChecks then applies
            // the saved states to the new boxes.
            mainPanel.addView(getPartMain(AppHelper.getLang(titleId), guids, names, false, false));
            restoreChecks();
        } catch (Exception e) {
            ArbGlobal.addError("DB211", e);
        }
        // If an exception is caught, count still reflects the entries added before the failure.
        return count;
    }
}
