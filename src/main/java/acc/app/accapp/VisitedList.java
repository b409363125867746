package acc.app.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.acclib.CustomersEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.pos.CustomerSelectClick;
import app.pos.DismissClickListener3;
import app.pos.VisitLocationUpdater;
import app.pos.VisitedListAdapter;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The salesman's customer visits of today (VisitsList of the user and date). "Add" records a visit
 * of a customer with notes (CustomerSelectClick / VisitInsertThread), after which the device's
 * location is written to it (VisitLocationUpdater). Tapping a chosen visit again opens the
 * customer's information (TableSelector), whose save completes the visit: its notes are stored and
 * it counts as confirmed.
 */
public class VisitedList extends BaseActivity {

    public ListView listView;
    public VisitedListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.visited_list);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.complete_visit));
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new CloseClickListener());
            ((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadVisits();
                }
            });
            Button buttonAdd = (Button) findViewById(R.id.buttonAdd);
            buttonAdd.setText(getLang(R.string.add));
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddVisit();
                }
            });
            listView = (ListView) findViewById(R.id.listView);
            reloadVisits();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7030", e);
        }
    }

    public void reloadVisits() {
        try {
            adapter = new VisitedListAdapter(this, listView);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7031", e);
        }
    }

    /** The dialog of a new visit: the customer and the visit's notes. */
    public void showAddVisit() {
        try {
            ArabicAlignDialog dialog = new ArabicAlignDialog(this, R.layout.visit_add, R.string.add);
            CustomersEdit customersEdit = (CustomersEdit) dialog.findViewById(R.id.editCustomer);
            customersEdit.setup(this);
            customersEdit.setHint(getLang(R.string.customer));
            ArbDBEditText notesEdit = (ArbDBEditText) dialog.findViewById(R.id.editNotes);
            notesEdit.setHint(getLang(R.string.notes));
            Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
            buttonOK.setText(getLang(R.string.acc_ok));
            buttonOK.setOnClickListener(new CustomerSelectClick(this, customersEdit, notesEdit, dialog));
            Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
            buttonCancel.setText(getLang(R.string.acc_cancel));
            buttonCancel.setOnClickListener(new DismissClickListener3(dialog));
            dialog.show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7032", e);
        }
    }

    /**
     * Writes the device's location (and the notes) to the visit once a fix arrives; without a fix
     * the visit keeps no coordinates.
     */
    public void updateVisitLocation(final String guid, final String notes) {
        try {
            app.core.AppHolder holder = new app.core.AppHolder();
            holder.callback = new app.core.AppHolder.LocationCallback() {
                @Override
                public void onLocationFound(ArbClass.ArbTLocation location) {
                    new VisitLocationUpdater(location, notes, guid).start();
                }
            };
            holder.fetchLocation(this);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7033", e);
        }
    }

    /**
     * Completes a visit from the customer information dialog: its notes are stored and it is
     * confirmed; the location follows when the device has one.
     */
    public void saveVisitNotes(String guid, String notes) {
        try {
            ArbDbStatement statement = AppHelper.getDb().compileStatement(
                    " update VisitsList set Notes = ?, IsConform = ?, ModifiedDate = ? where GUID = ? ");
            statement.bindStr(1, notes);
            statement.bindBool(2, true);
            statement.bindDateTime(3, AppHelper.getDateTimeNow());
            statement.bindGuid(4, guid);
            statement.executeUpdate();
            updateVisitLocation(guid, notes);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7034", e);
        }
    }
}
