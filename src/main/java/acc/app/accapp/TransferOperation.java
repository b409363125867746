package acc.app.accapp;

import android.os.Bundle;
import android.view.View;

import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.BaseOperation;

import app.core.AppHelper;
import app.core.PreviewLabels;
import app.pos.AppHolder;
import app.pos.TransferSaveThread;
import app.pos.TransferWaitThread;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Store-to-store transfer: the lines leave the "from" store on a Store out bill
 * (SettingsActivity.patternsStoreOut) and enter the "to" store on a Store in bill
 * (patternsStoreIn); the TransferOperation row of the pattern (extra PatternsGUID) links the two.
 * Saving runs on TransferSaveThread, printing (docType 9) on TransferWaitThread.
 */
public class TransferOperation extends BaseOperation {
    public StoresEdit storeFromEdit;
    public StoresEdit storeToEdit;
    public String storeFromGuid = EMPTY_GUID;
    public String storeToGuid = EMPTY_GUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.transfer_operation);
            operationTable = "TransferOperation";
            patternColumn = "TransferPatternsGUID";
            storeFromEdit = (StoresEdit) findViewById(R.id.editStoreFrom);
            storeFromEdit.setup(this);
            storeToEdit = (StoresEdit) findViewById(R.id.editStoreTo);
            storeToEdit.setup(this);
            startOperation();
            setTitle(AppHelper.getDatabase().getValueStr("TransferPatterns", AppHelper.getNameField(),
                    "GUID = '" + patternGuid.replace("'", "''") + "'", ""));
        } catch (Exception e) {
            ArbGlobal.addError("Acc1200", e);
        }
    }

    /** The print labels: the pattern's name and the two stores. */
    public static PreviewLabels getSelection(TransferOperation operation) {
        PreviewLabels labels = new PreviewLabels(0);
        try {
            labels.title = AppHelper.getDatabase().getValueStr("TransferPatterns", AppHelper.getNameField(),
                    "GUID = '" + operation.patternGuid.replace("'", "''") + "'", "");
            labels.caption = operation.storeFromEdit.getName() + " - " + operation.storeToEdit.getName();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1201", e);
        }
        return labels;
    }

    /** The labels of the print that follows a save are those of any transfer print. */
    public static PreviewLabels getSaveExtras(TransferOperation operation) {
        return getSelection(operation);
    }

    public void clickSave(View v) {
        try {
            showProgress(v, R.string.save_please_wait, false);
            new TransferSaveThread(this, v, false).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1202", e);
        }
    }

    /** Saves, then prints the saved transfer. */
    public void clickSavePrint(View v) {
        try {
            showProgress(v, R.string.save_please_wait, false);
            new TransferSaveThread(this, v, true).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1203", e);
        }
    }

    public void clickPrint(View v) {
        try {
            if (guid.equals(EMPTY_GUID))
                return;
            showProgress(v, R.string.print_please_wait, false);
            new TransferWaitThread(this, false, v).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1204", e);
        }
    }

    public void clickNew(View v) {
        newRecord();
        refresh();
        updateView();
    }

    /** Both stores must be chosen and differ. */
    @Override
    public boolean checkInput(View v) {
        storeFromGuid = storeFromEdit.getGUID();
        storeToGuid = storeToEdit.getGUID();
        if (storeFromGuid.equals(EMPTY_GUID) || storeToGuid.equals(EMPTY_GUID) || storeFromGuid.equalsIgnoreCase(storeToGuid)) {
            showMes(R.string.meg_check_store);
            closeDialogWait(v);
            return false;
        }
        return super.checkInput(v);
    }

    /** Out bill from the first store, in bill to the second; earlier versions are reversed first. */
    @Override
    public boolean saveBills(boolean isNew) throws Exception {
        if (!isNew) {
            reverseBill(billOutGuid, false);
            reverseBill(billInGuid, true);
        }
        writeBill(billOutGuid, SettingsActivity.patternsStoreOut, storeFromGuid, getItems(), false);
        writeBill(billInGuid, SettingsActivity.patternsStoreIn, storeToGuid, getItems(), false);
        return true;
    }

    @Override
    public void onNewRecord() {
        storeFromGuid = EMPTY_GUID;
        storeToGuid = EMPTY_GUID;
    }

    @Override
    public void onLoadRecord() {
        try {
            storeFromGuid = AppHelper.getDatabase().getValueGuid("Bills", "StoreGUID", "GUID = '" + billOutGuid.replace("'", "''") + "'");
            storeToGuid = AppHelper.getDatabase().getValueGuid("Bills", "StoreGUID", "GUID = '" + billInGuid.replace("'", "''") + "'");
        } catch (Exception e) {
            ArbGlobal.addError("Acc1205", e);
        }
    }

    @Override
    public void onUpdateView() {
        storeFromEdit.setGUID(storeFromGuid);
        storeToEdit.setGUID(storeToGuid);
    }

    /**
     * After a save: with print set, the transfer goes to the printer (printSettings carries
     * nothing a transfer print uses).
     */
    public void afterSave(boolean isForeign, AppHelper.PrintSettings printSettings, boolean print, PreviewLabels labels) {
        if (print)
            runTransfer(isForeign, AppHelper.userGuid, false, labels);
    }

    /** Prints the transfer (docType 9: its two bills on one form). */
    public void runTransfer(boolean isForeign, String userGuid, boolean isManual, PreviewLabels labels) {
        if (guid.equals(EMPTY_GUID))
            return;
        AppHolder.printManager.printBillAsync(this, guid, EMPTY_GUID, isForeign, userGuid, false, true, isManual, false, labels);
    }
}
