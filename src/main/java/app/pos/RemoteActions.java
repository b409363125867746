package app.pos;

import acc.db.arbdatabase.RecordEditActivity;

import app.core.PreviewLabels;
import app.core.SafeQuitTask;

import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

/**
 * Base of the bill screens (BillEditActivity, and through it BillEditActivity2 with Bills, and
 * OffersMaterials): the one-record editor RecordEditActivity under the names those screens call,
 * plus the hooks they override. A screen with item lines clears them in clearRecord, fills the
 * defaults of a new record in initValuesForAdd, and reacts to a change made on another device in
 * onRecordChanged and onRecordDeleted.
 */
public class RemoteActions extends RecordEditActivity {
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * What the screen holds, set in its startSetting: the date and sort columns of tableName, and
     * whether the record has a date, detail rows and item lines. Navigation here steps by
     * numberColumn whatever sortField says.
     */
    public String dateField = "";
    public String sortField = "";
    public boolean hasDate = false;
    public boolean hasDetails = false;
    public boolean hasItems = false;
    /**
     * The item lines are kept as they are in memory: the items list (its locked flag) reads none
     * from the database.
     */
    public boolean lockItems = false;
    /**
     * The screen only shows records (isViewOnly); a print then skips the save.
     */
    public boolean isReadOnlyForm = false;
    /**
     * Flags the screens set about themselves (a bill form, a search form, an attached image that
     * may be changed); nothing here reads them.
     */
    public boolean isBillForm = false;
    public boolean isSearchForm = false;
    public boolean imageEditable = false;
    /**
     * GUID under which the last save wrote the record.
     */
    public String savedGuid = EMPTY_GUID;

    /**
     * The record shown is marked new (recordId -1, the zero GUID); false keeps it as it is.
     */
    public void setNewRecord(boolean isNew) {
        if (isNew) {
            resetRecordId();
        }
    }

    /**
     * Clears the screen's own fields; runs whenever the form goes back to a new record.
     */
    public void clearRecord() {
    }

    /**
     * Fills the screen's defaults for a new record, after clearRecord.
     */
    public void initValuesForAdd() {
    }

    @Override
    public void clearFields(boolean addNew) {
        super.clearFields(addNew);
        try {
            clearRecord();
            initValuesForAdd();
        } catch (Exception e) {
            ArbGlobal.addError("Rem001", e);
        }
    }

    /**
     * Another device changed (isChanged) or deleted (isDeleted) the record on screen. Nothing in
     * the app reports such a change yet, so only a screen's own code calls these two.
     */
    public void onRecordChanged(boolean isDeleted, boolean isChanged) {
    }

    /**
     * Another device deleted the record on screen; the flags are as in onRecordChanged.
     */
    public void onRecordDeleted(boolean isDeleted, boolean isChanged) {
    }

    /**
     * Reads the record with this GUID into the form on the calling thread; the views are filled
     * on the UI thread.
     */
    public void loadRecord(String guid) throws SQLException {
        loadRecordByGuid(guid);
    }

    /**
     * Reloads what the screen lists besides the record itself.
     */
    public void refreshList() {
        loadData(false, false);
    }

    /**
     * The record may be changed by this user: add for a new record, modify (and ownership at the
     * High level) for a saved one.
     */
    public boolean canModify() {
        return !isSaveBlocked() && canEditCurrent();
    }

    /**
     * Nothing may be saved: the screen is a view-only form, or the record on it may not be
     * modified by this user.
     */
    public boolean isViewOnly() {
        return isReadOnlyForm || isCurrentReadOnly();
    }

    /**
     * Mode 1 keeps the computed modify right, 2 blocks it and 3 allows it.
     */
    public void setEditMode(int mode) {
        setModifyMode(mode);
    }

    /**
     * The same modes for the modify, delete and print buttons.
     */
    public void setButtonsMode(int mode) {
        setAccessLevels(mode);
    }

    /**
     * Saves the form inside the caller's transaction: insert for a new record, update otherwise,
     * under the access rules. False when nothing was saved.
     */
    public boolean saveRecord(boolean notUpdate, boolean addNew) throws SQLException {
        return checkAndSave(notUpdate, addNew);
    }

    /**
     * Nothing to save: a stored record the user has not changed.
     */
    public boolean isUnchanged() {
        return !hasChanges && !recordGuid.equals(EMPTY_GUID);
    }

    /**
     * Runs in the save transaction once the record was written: mode 0 inserted, 1 updated. The
     * GUID joins the ones synced when the screen closes.
     */
    public void afterSave(int number, String guid, int mode, double net, int itemsCount) {
        dataChanged = true;
        addSelectedId(guid);
        ArbGlobal.addMes("afterSave: " + number + " mode: " + mode + " net: " + net + " items: " + itemsCount);
    }

    /**
     * A deleted or recycled record: sql (none when "") runs, then the form goes back to a new
     * record.
     */
    public void afterDelete(String sql) {
        executeAndRefresh(sql);
    }

    /**
     * Shows the record with this GUID again after a save, from any thread.
     */
    public void reloadRecord(String guid) {
        loadRecordSafe(guid);
        refreshState();
    }

    /**
     * After every save: what is on screen is now stored.
     */
    public void onAfterSave() {
        resetChangedAfterDelay();
    }

    @Override
    public void onAfterAdd(boolean notUpdate, boolean addNew) {
        onAfterSave();
    }

    @Override
    public void onAfterModify(boolean notUpdate, boolean addNew) {
        onAfterSave();
    }

    /**
     * Closes the screen after a print, from any thread.
     */
    public void finishAfterPrint() {
        runOnUiThread(new SafeQuitTask(this));
    }

    /**
     * The record's date is inside the fiscal year; otherwise a message offers the settings.
     */
    public boolean checkDate(String date) {
        return checkFiscalYear(date);
    }

    /**
     * Prints the record on screen as a bill (nothing for a new record): isLatin picks the foreign
     * form, printerName the printer (its user's when the zero GUID), isPreview shows it first and
     * isA4 prints the A4 form.
     */
    public void postSync(boolean isLatin, String printerName, boolean isPreview, boolean isA4, PreviewLabels labels) {
        if (recordGuid.equals(EMPTY_GUID)) {
            return;
        }
        try {
            AppHolder.printManager.printBillAsync(this, recordGuid, EMPTY_GUID, isLatin, printerName, false, false, isPreview, isA4, labels);
        } catch (Exception e) {
            ArbGlobal.addError("Rem002", e);
        }
    }
}
