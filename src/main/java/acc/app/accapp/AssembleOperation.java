/*
 * Runs an assembly or disassembly screen. onCreate names the operation table and pattern column,
 * sets the default pattern and the store picker, then calls startOperation. loadPattern reads the
 * pattern's type, its two bill patterns and its name into fields that saveBills, loadLines and
 * onUpdateView then read. Saving runs on a worker thread inside one database transaction:
 * checkInput takes the store, and saveBills reverses the stored bills of an edited record and
 * writes an out bill and an in bill in that store. For a disassembly the in bill holds the
 * component quantities that getComponents derives. On load, the in bill's store is read back and
 * shown in the picker.
 */
package acc.app.accapp;

import android.os.Bundle;
import android.view.View;

import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.BaseOperation;

import app.core.AppHelper;
import app.core.InvoiceData;
import app.pos.AssembleRunnable;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.ArrayList;

/**
 * Assembly or disassembly of assembled materials (AssembleMaterial) in one store, after the
 * AssemblePatterns row of the PatternsGUID extra (SettingsActivity.assemblePosDef when none):
 * Type 1 assembles (the components leave on the pattern's out bill, the products enter on its in
 * bill), Type 2 disassembles (the products leave, their components enter). The AssembleOperation
 * row links the two bills.
 */
public class AssembleOperation extends BaseOperation {
    public StoresEdit storeEdit;
    public String storeGuid = EMPTY_GUID;
    /**
     * Holds AssemblePatterns.Type. saveBills and loadLines treat any value other than 2 the way
     * they treat 1.
     */
    public int patternType = 1;
    public String billsPatternInGuid = EMPTY_GUID;
    public String billsPatternOutGuid = EMPTY_GUID;
    public String patternName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.assemble_operation);
            // The table, the pattern column and the default pattern are set before startOperation,
            // which is the last step here.
            operationTable = "AssembleOperation";
            patternColumn = "AssemblePatternsGUID";
            patternGuid = SettingsActivity.assemblePosDef;
            storeEdit = (StoresEdit) findViewById(R.id.editStores);
            storeEdit.setup(this);
            startOperation();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1210", e);
        }
    }

    /** The pattern's type, its two bill patterns and its name (the title). */
    public final void loadPattern() {
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select Type, BillsPatternsInGUID, BillsPatternsOutGUID, " + AppHelper.getNameField()
                    + " as Name from AssemblePatterns where GUID = '" + patternGuid.replace("'", "''") + "'");
            cursor.moveToFirst();
            // With no matching row the fields keep their previous values: type 1, EMPTY_GUID bill
            // patterns and an empty name at first. A failed query is logged and not thrown.
            if (!cursor.isAfterLast()) {
                patternType = cursor.getInt("Type");
                billsPatternInGuid = cursor.getGuid("BillsPatternsInGUID");
                billsPatternOutGuid = cursor.getGuid("BillsPatternsOutGUID");
                patternName = cursor.getStr("Name");
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1211", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /** Saves off the UI thread inside one transaction, then shows the result. */
    public void clickSave(final View v) {
        showProgress(v, R.string.save_please_wait, false);
        new Thread() {
            @Override
            public void run() {
                try {
                    // When the store is missing, checkInput closes the wait dialog itself; the
                    // finally below closes it again.
                    if (!checkInput(v))
                        return;
                    boolean saved = false;
                    try {
                        AppHelper.getDatabase().transactionBegin();
                        // A record that is already saved is not written again but still counts as
                        // saved, so it is reloaded and shown.
                        saved = isAlreadySaved() || save(false, false);
                        AppHelper.getDatabase().transactionSuccess();
                    } catch (Exception e) {
                        saved = false;
                        ArbGlobal.addError("Acc1212", e);
                        // Any failure rolls back both bills and the operation row together, and
                        // the user sees the save error.
                        AppHelper.getDatabase().transactionRollback();
                    }
                    if (saved) {
                        loadRecord(guid);
                        runOnUiThread(new AssembleRunnable(AssembleOperation.this));
                    } else {
                        showMes(R.string.meg_error_saving);
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Acc1213", e);
                } finally {
                    closeDialogWait(v);
                }
            }
        }.start();
    }

    public void clickNew(View v) {
        newRecord();
        updateViews();
    }

    /** The lines and the header shown again. */
    public void updateViews() {
        refresh();
        updateView();
    }

    @Override
    public boolean checkInput(View v) {
        storeGuid = storeEdit.getGUID();
        if (storeGuid.equals(EMPTY_GUID)) {
            showMes(R.string.meg_check_store);
            closeDialogWait(v);
            return false;
        }
        return super.checkInput(v);
    }

    @Override
    public boolean saveBills(boolean isNew) throws Exception {
        if (!isNew) {
            // An edited record first reverses its stored out and in bills, with true for the in
            // bill. They are then written again under the same GUIDs.
            reverseBill(billOutGuid, false);
            reverseBill(billInGuid, true);
        }
        InvoiceData[] products = getItems();
        // Type 2: the product lines leave on the out bill and the components they expand to enter
        // on the in bill, all in the one store from checkInput.
        if (patternType == 2) {
            writeBill(billOutGuid, billsPatternOutGuid, storeGuid, products, false);
            writeBill(billInGuid, billsPatternInGuid, storeGuid, getComponents(products), false);
        } else {
            writeBill(billOutGuid, billsPatternOutGuid, storeGuid, products, true);
            writeBill(billInGuid, billsPatternInGuid, storeGuid, getItems(), false);
        }
        return true;
    }

    /** The components of every product line, each in the quantity the line needs. */
    public final InvoiceData[] getComponents(InvoiceData[] products) throws Exception {
        PosAppHelper helper = new PosAppHelper();
        ArrayList<InvoiceData> components = new ArrayList<InvoiceData>();
        for (InvoiceData product : products) {
            InvoiceData[] parts = helper.getAssembleItems(product.materialGuid, storeGuid, EMPTY_GUID, date, -1);
            for (InvoiceData part : parts) {
                // The part's quantity per product unit is turned into base units and multiplied by
                // the line quantity. For example, 2 parts per product in a unit of factor 12, for
                // 3 products, gives 2 × 12 × 3 = 72, stored with unit 0 and factor 1.
                part.qty = part.qty * part.fact * product.qty;
                part.unity = 0;
                part.fact = 1;
                components.add(part);
            }
        }
        return components.toArray(new InvoiceData[0]);
    }

    /** The lines of a disassembly are on its out bill, those of an assembly on its in bill. */
    @Override
    public void loadLines() throws Exception {
        loadPattern();
        // loadPattern runs first so the type is current. For any type other than 2 the lines are
        // read from the in bill: billOutGuid points at billInGuid while super.loadLines runs and
        // is restored in finally, even if loading fails.
        if (patternType != 2) {
            String out = billOutGuid;
            billOutGuid = billInGuid;
            try {
                super.loadLines();
            } finally {
                billOutGuid = out;
            }
            return;
        }
        super.loadLines();
    }

    @Override
    public void onNewRecord() {
        // A new record clears the store and rereads the pattern, so the type, the bill patterns
        // and the title match patternGuid.
        storeGuid = EMPTY_GUID;
        loadPattern();
    }

    @Override
    public void onLoadRecord() {
        try {
            // The store comes from the in bill. A failed read is logged and storeGuid keeps its
            // previous value.
            storeGuid = AppHelper.getDatabase().getValueGuid("Bills", "StoreGUID", "GUID = '" + billInGuid.replace("'", "''") + "'");
        } catch (Exception e) {
            ArbGlobal.addError("Acc1214", e);
        }
    }

    @Override
    public void onUpdateView() {
        setTitle(patternName);
        storeEdit.setGUID(storeGuid);
    }
}
