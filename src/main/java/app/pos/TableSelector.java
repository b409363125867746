/*
 * Holds a note target and offers two actions for customer visits. updateNote treats the target as
 * an entry of a visited list: if the user may view that list, it saves the notes for the visit at
 * the entry's position, marks the visit confirmed and refreshes the list on the UI thread.
 * showCustomerInfo opens a dialog listing a customer's name, phones, address and notes, with a map
 * button and an optional save button. The save button's listener receives this object, the notes
 * field and the dialog.
 */
package app.pos;

import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.ContactField;
import app.core.SettingValue;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class TableSelector {
    /**
     * updateNote does nothing while this is null. It casts the target to
     * VisitedListAdapter.NoteEditTarget before its try block, so a target of any other type throws
     * out of updateNote.
     */
    public NoteTarget noteTarget;

    public final void updateNote(String notes) {
        VisitedListAdapter.NoteEditTarget target;
        if (this.noteTarget != null) {
            target = (VisitedListAdapter.NoteEditTarget) this.noteTarget;
            try {
                // Without the visited_list view right, nothing is saved or changed.
                if (PosAppHelper.canView("visited_list")) {
                    // Empty notes keep the visit's current notes, so the visit is still saved and
                    // confirmed with its old text.
                    if (notes.equals("")) {
                        notes = target.outer.adapter.visits[target.position].notes;
                    }
                    // The database save happens first. If it throws, the in-memory visit keeps its
                    // old notes and is not marked confirmed.
                    target.outer.adapter.activity.saveVisitNotes(target.outer.adapter.visits[target.position].guid, notes);
                    VisitedListAdapter visitedListAdapter = target.outer.adapter;
                    visitedListAdapter.visits[target.position].notes = notes;
                    visitedListAdapter.visits[target.position].isConfirmed = true;
                    try {
                        // A failure to post the refresh is logged under its own code and does not
                        // undo the save.
                        visitedListAdapter.activity.runOnUiThread(new AdapterRefresher(visitedListAdapter));
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc218", e);
                    }
                }
            } catch (Exception e2) {
                ArbGlobal.addError("Acc1168", e2);
            }
        }
    }

    public final void showCustomerInfo(BaseActivity activity, String customerGuid, String initialNotes, String buttonSaveText) {
        ArbDbCursor row;
        ArabicAlignDialog wind;
        ArbDBEditText editNotes;
        SettingValue[] settings;
        try {
            wind = new ArabicAlignDialog(activity, R.layout.customer_info, R.string.information);
            editNotes = (ArbDBEditText) wind.findViewById(R.id.editNotes);
            editNotes.setHint(activity.getLang(R.string.notes));
            editNotes.setVisibility(View.VISIBLE);
            // Five rows: customer, phone, mobile, address, notes. If no customer row is found they
            // stay at their defaults and the dialog still opens.
            settings = new SettingValue[5];
            for (int i = 0; i < 5; i++) {
                settings[i] = new SettingValue();
            }
            row = null;
        } catch (Exception ex) {
            ArbGlobal.addError("Acc757", ex);
            return;
        }
        String latStr = "";
        String longStr = "";
        String address = "";
        try {
            try {
                String sql = " select Customers." + AppHelper.getNameColumn() + " as Name, Phone, Mobile, Address, Address2, Latitude, Longitude from Customers ";
                String sql2 = sql + " where (GUID = '" + customerGuid.replace("'", "''") + "') ";
                row = AppHelper.getDatabase().rawQuery(sql2);
                // Only the first matching row is read.
                row.moveToFirst();
                if (!row.isAfterLast()) {
                    address = row.getStr("Address");
                    latStr = row.getStr("Latitude");
                    longStr = row.getStr("Longitude");
                    settings[0].key = activity.getLang(R.string.customer);
                    settings[0].label = row.getStr("Name");
                    settings[1].key = activity.getLang(R.string.phone);
                    settings[1].label = row.getStr("Phone");
                    settings[1].value = ContactField.Phone;
                    settings[2].key = activity.getLang(R.string.mobile);
                    // The mobile row's label is left unset when it equals the phone, so the same
                    // number does not appear twice.
                    if (!row.getStr("Phone").equals(row.getStr("Mobile"))) {
                        settings[2].label = row.getStr("Mobile");
                    }
                    settings[2].value = ContactField.Mobile;
                    settings[3].key = activity.getLang(R.string.address);
                    settings[3].label = address;
                    settings[3].value = ContactField.Address;
                    settings[4].key = activity.getLang(R.string.notes);
                    settings[4].label = initialNotes;
                    settings[4].value = ContactField.Notes;
                }
            } catch (Throwable th) {
                // On failure the cursor is closed before the error is rethrown; the normal path
                // closes it right after the query.
                if (row != null) {
                    row.close();
                }
                throw th;
            }
            row.close();
            ListView listInfo = (ListView) wind.findViewById(R.id.listView);
            listInfo.setAdapter(new CustomerInfoAdapter(activity, listInfo, settings));
            Button btn = (Button) wind.findViewById(R.id.buttonLocation);
            btn.setOnClickListener(new MapLinkClickListener(latStr, longStr, address, activity));
            // The map button is disabled only when a coordinate is missing and the address is
            // empty. For example, latitude "24.5" with longitude "" and address "" disables it.
            if ((latStr.equals("") || longStr.equals("")) && address.equals("")) {
                btn.setEnabled(false);
            }
            // An empty save text hides the OK layout, so the dialog opens for viewing only.
            if (buttonSaveText.equals("")) {
                wind.findViewById(R.id.layoutOK).setVisibility(View.GONE);
            }
            Button buttonOK = (Button) wind.findViewById(R.id.buttonOK);
            buttonOK.setText(buttonSaveText);
            buttonOK.setOnClickListener(new SaveClickListener(this, editNotes, wind));
            ((Button) wind.findViewById(R.id.buttonCancel)).setOnClickListener(new DismissClickListener3(wind));
            // Touches outside the dialog do not close it, so only its buttons can dismiss it.
            wind.setCanceledOnTouchOutside(false);
            wind.show();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc757", ex);
        }
    }

    /**
     * Marker type with no members; updateNote requires a VisitedListAdapter.NoteEditTarget.
     */
    public interface NoteTarget {
    }
}
