package acc.db.arbdatabase;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.MaterialsEdit;

import app.core.AppHelper;
import app.core.FormActivity;
import app.core.InvoiceData;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.ArrayList;

/**
 * Base of the stock operation screens (store transfer, assembly). One row of an operation table
 * (TransferOperation, AssembleOperation) ties two bills together: an outgoing bill (BillOutGUID)
 * and an incoming one (BillInGUID). The screen holds the operation's number, date, notes and the
 * material lines it moves; a subclass writes the two bills in saveBills. Saving runs off the UI
 * thread (TransferSaveThread), so the view updates (refresh, updateView) are posted.
 */
public class BaseOperation extends FormActivity {
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public String guid = EMPTY_GUID;
    public int number = 0;
    /** The operation table and the column of its pattern, set by the subclass. */
    public String operationTable = "";
    public String patternColumn = "";
    public String patternGuid = EMPTY_GUID;
    public String billOutGuid = EMPTY_GUID;
    public String billInGuid = EMPTY_GUID;
    public String date = "";
    public String notes = "";

    /** The material lines: quantity in base units (fact 1), notes = the material's name. */
    public ArrayList<InvoiceData> lines = new ArrayList<InvoiceData>();
    public ArrayAdapter<String> linesAdapter;

    public TextView textNumber;
    public CalendarEdit dateEdit;
    public ArbDBEditText notesEdit;
    public MaterialsEdit materialsEdit;
    public ArbDBEditText qtyEdit;
    public ListView listItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the views every operation layout has, then starts a new record, or loads the one
     * named by the GUID extra.
     */
    public void startOperation() {
        try {
            textNumber = (TextView) findViewById(R.id.textNumber);
            dateEdit = (CalendarEdit) findViewById(R.id.editDate);
            dateEdit.init(this);
            notesEdit = (ArbDBEditText) findViewById(R.id.editNotes);
            materialsEdit = (MaterialsEdit) findViewById(R.id.editMaterials);
            materialsEdit.setup(this);
            qtyEdit = (ArbDBEditText) findViewById(R.id.editQty);
            listItems = (ListView) findViewById(R.id.listItems);
            linesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
            listItems.setAdapter(linesAdapter);
            // A long press removes the line.
            listItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    removeLine(position);
                    return true;
                }
            });
            if (getIntent().getExtras() != null) {
                String pattern = getIntent().getExtras().getString("PatternsGUID");
                if (pattern != null && !pattern.equals(""))
                    patternGuid = pattern;
            }
            setLayoutColorAndLang();
            setTrackChanges(this);
            String recordGuid = getIntent().getExtras() == null ? null : getIntent().getExtras().getString("GUID");
            if (recordGuid != null && !recordGuid.equals("") && !recordGuid.equals(EMPTY_GUID))
                loadRecord(recordGuid);
            else
                newRecord();
            refresh();
            updateView();
        } catch (Exception e) {
            ArbGlobal.addError("Opr001", e);
        }
    }

    /** The add button: the chosen material with the typed quantity becomes a line. */
    public void clickAdd(View v) {
        try {
            String materialGuid = materialsEdit.getGUID();
            if (materialGuid.equals(EMPTY_GUID)) {
                showMes(R.string.meg_check_material);
                return;
            }
            double qty = qtyEdit.getDouble();
            if (qty <= 0) {
                showMes(R.string.meg_check_qty);
                return;
            }
            addLine(materialGuid, materialsEdit.getName(), qty);
            materialsEdit.setGUID(EMPTY_GUID);
            qtyEdit.setText("");
            setChanged(true);
            refresh();
        } catch (Exception e) {
            ArbGlobal.addError("Opr002", e);
        }
    }

    public final void addLine(String materialGuid, String name, double qty) {
        InvoiceData line = new InvoiceData();
        line.materialGuid = materialGuid;
        line.notes = name;
        line.qty = qty;
        line.unity = 0;
        line.fact = 1;
        lines.add(line);
    }

    public final void removeLine(int position) {
        try {
            if (position < 0 || position >= lines.size())
                return;
            lines.remove(position);
            setChanged(true);
            refresh();
        } catch (Exception e) {
            ArbGlobal.addError("Opr003", e);
        }
    }

    /** The lines as createBill takes them. */
    public final InvoiceData[] getItems() {
        InvoiceData[] items = new InvoiceData[lines.size()];
        for (int i = 0; i < items.length; i++) {
            InvoiceData line = lines.get(i);
            items[i] = new InvoiceData();
            items[i].materialGuid = line.materialGuid;
            items[i].qty = line.qty;
            items[i].unity = line.unity;
            items[i].fact = line.fact;
            items[i].price = line.price;
            items[i].notes = "";
        }
        return items;
    }

    /**
     * Runs on the save thread. With no line, nothing is saved; the message shows and the wait
     * dialog closes.
     */
    public boolean checkInput(View v) {
        if (lines.size() == 0) {
            showMes(R.string.meg_check_material);
            closeDialogWait(v);
            return false;
        }
        return true;
    }

    /** A loaded record that nobody changed since needs no second write. */
    public boolean isAlreadySaved() {
        return !guid.equals(EMPTY_GUID) && !hasChanges;
    }

    /**
     * Writes the operation inside the caller's transaction: new GUIDs and the next number for a
     * new one; then the two bills (saveBills) and the operation row. False when saveBills refuses.
     */
    public boolean save(boolean notUpdate, boolean addNew) throws Exception {
        readInputs();
        boolean isNew = guid.equals(EMPTY_GUID);
        String newGuid = guid;
        if (isNew) {
            newGuid = ArbSQLGlobal.newGuid();
            billOutGuid = ArbSQLGlobal.newGuid();
            billInGuid = ArbSQLGlobal.newGuid();
            number = AppHelper.getMaxNumber(operationTable, patternColumn + " = '" + patternGuid.replace("'", "''") + "'") + 1;
        }
        if (!saveBills(isNew))
            return false;
        ArbDbStatement statement;
        if (isNew) {
            statement = AppHelper.getDatabase().compileStatement(" insert into " + operationTable
                    + " (Number, Date, BillInGUID, BillOutGUID, " + patternColumn + ", Notes, GUID, SecurityID, IsRecycleBin,"
                    + " DeviceSave, IsOffline, ModifiedDate, UserGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement.bindInt(1, number);
            statement.bindDate(2, date);
            statement.bindGuid(3, billInGuid);
            statement.bindGuid(4, billOutGuid);
            statement.bindGuid(5, patternGuid);
            statement.bindStr(6, notes);
            statement.bindGuid(7, newGuid);
            statement.bindInt(8, 0);
            statement.bindBool(9, false);
            statement.bindInt(10, AppHelper.getDeviceNumber());
            statement.bindBool(11, AppHelper.isOffline);
            statement.bindDateTime(12, AppHelper.getDateTimeNow());
            statement.bindGuid(13, AppHelper.userGuid);
            statement.executeInsert();
        } else {
            statement = AppHelper.getDatabase().compileStatement(" update " + operationTable
                    + " set Date = ?, Notes = ?, DeviceSave = ?, ModifiedDate = ?, UserGUID = ? where GUID = ? ");
            statement.bindDate(1, date);
            statement.bindStr(2, notes);
            statement.bindInt(3, AppHelper.getDeviceNumber());
            statement.bindDateTime(4, AppHelper.getDateTimeNow());
            statement.bindGuid(5, AppHelper.userGuid);
            statement.bindGuid(6, newGuid);
            statement.executeUpdate();
        }
        guid = newGuid;
        hasChanges = false;
        return true;
    }

    /** The subclass writes its out and in bills; isNew is false when they replace earlier ones. */
    public boolean saveBills(boolean isNew) throws Exception {
        return false;
    }

    /**
     * An earlier version of one of the operation's bills: its lines go back out of stock, then
     * createBill rewrites it under the same GUID.
     */
    public final void reverseBill(String billGuid, boolean isInput) throws Exception {
        String storeGuid = AppHelper.getDatabase().getValueGuid("Bills", "StoreGUID", "GUID = '" + billGuid.replace("'", "''") + "'");
        AppHelper.recycleItems("BillItems", billGuid, storeGuid, isInput, false);
    }

    /** Writes one posted bill without a journal entry. */
    public final void writeBill(String billGuid, String billsPatternGuid, String storeGuid, InvoiceData[] items, boolean isAssemble) throws Exception {
        PosAppHelper helper = new PosAppHelper();
        helper.createBill(billGuid, false, isAssemble, -1, false, billsPatternGuid, date, AppHelper.getDateTimeNow(), notes, 0,
                EMPTY_GUID, EMPTY_GUID, storeGuid, 0, 0, 0, 0, 0, 0, 0, false, AppHelper.userGuid,
                AppHelper.defaultCurrency.guid, items, true);
    }

    /** Copies the header inputs into the fields save writes. */
    public void readInputs() {
        try {
            date = dateEdit.getDate();
            notes = notesEdit.getStr();
        } catch (Exception e) {
            ArbGlobal.addError("Opr004", e);
        }
    }

    /** A blank operation with the next number of its pattern. */
    public void newRecord() {
        try {
            guid = EMPTY_GUID;
            billOutGuid = EMPTY_GUID;
            billInGuid = EMPTY_GUID;
            lines.clear();
            notes = "";
            date = AppHelper.getDateNow();
            number = AppHelper.getMaxNumber(operationTable, patternColumn + " = '" + patternGuid.replace("'", "''") + "'") + 1;
            onNewRecord();
            hasChanges = false;
        } catch (Exception e) {
            ArbGlobal.addError("Opr005", e);
        }
    }

    public void onNewRecord() {
    }

    /** Reads the operation row and the lines of its out bill. */
    public void loadRecord(String recordGuid) {
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select Number, Date, Notes, BillInGUID, BillOutGUID, " + patternColumn
                    + " as PatternGUID from " + operationTable + " where GUID = '" + recordGuid.replace("'", "''") + "'");
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                newRecord();
                return;
            }
            guid = recordGuid;
            number = cursor.getInt("Number");
            date = cursor.getDate("Date");
            notes = cursor.getStr("Notes");
            billInGuid = cursor.getGuid("BillInGUID");
            billOutGuid = cursor.getGuid("BillOutGUID");
            patternGuid = cursor.getGuid("PatternGUID");
            cursor.close();
            cursor = null;
            lines.clear();
            loadLines();
            onLoadRecord();
            hasChanges = false;
        } catch (Exception e) {
            ArbGlobal.addError("Opr006", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /** The lines shown for a loaded operation: those of its out bill. */
    public void loadLines() throws Exception {
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select BillItems.MaterialGUID, BillItems.Qty, Materials." + AppHelper.getNameField()
                    + " as Name from BillItems inner join Materials on Materials.GUID = BillItems.MaterialGUID "
                    + " where BillItems.ParentGUID = '" + billOutGuid.replace("'", "''") + "' order by BillItems.Number ");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                addLine(cursor.getGuid("MaterialGUID"), cursor.getStr("Name"), cursor.getDouble("Qty"));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void onLoadRecord() {
    }

    /** Shows the lines again (posted to the UI thread). */
    public void refresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    linesAdapter.clear();
                    for (InvoiceData line : lines)
                        linesAdapter.add(line.notes + ": " + PosAppHelper.formatDecimalTrimmed(line.qty));
                    linesAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ArbGlobal.addError("Opr007", e);
                }
            }
        });
    }

    /** Shows the header fields again (posted to the UI thread). */
    public void updateView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    textNumber.setText(Integer.toString(number));
                    dateEdit.setDate(date);
                    notesEdit.setText(notes);
                    onUpdateView();
                    resetChangedAfterDelay();
                } catch (Exception e) {
                    ArbGlobal.addError("Opr008", e);
                }
            }
        });
    }

    public void onUpdateView() {
    }
}
