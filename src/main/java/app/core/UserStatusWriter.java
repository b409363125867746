package app.core;

import acc.db.arbdatabase.RecordEditActivity;

import android.app.Dialog;
import android.view.View;

import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

/**
 * The bill-editing base of the POS bill and bond screens (app.pos.ActivityHost and below): a
 * RecordEditActivity that also keeps the state a bill goes through (editable or read only, the
 * tool buttons, the GUID of the last save), opens, lists and starts bills, and calls the insert,
 * update and tools hooks its subclasses override.
 */
public class UserStatusWriter extends RecordEditActivity {
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Where clause of the rows this screen lists and steps through (the bills' name); startSetting
     * folds getWhereSql into extraCondition.
     */
    public String recordFilter = "";
    /**
     * The same filter under the bonds' name; BondActivity.getWhereSql returns it.
     */
    public String whereFilter = "";
    /**
     * Rows that share the numbering of this screen; startSetting makes it altColumnZero, which
     * getNewRecordNumber uses.
     */
    public String patternFilter = "";
    /**
     * GUID of the record the last insert or update wrote (afterSave keeps it).
     */
    public String savedGuid = EMPTY_GUID;
    /**
     * GUID of the record on screen under the bonds' name: loadRecordByGuid and clearFields keep it
     * equal to recordGuid.
     */
    public String currentGuid = EMPTY_GUID;
    /**
     * True once a stored record was loaded into the form; clearFields sets it back.
     */
    public boolean recordLoaded = false;

    /**
     * The record list (grid, showBillList) is built by getSearchSql and createSearchAdapter
     * instead of the plain table search.
     */
    public boolean isCustomSearch = false;
    /**
     * A POS bill screen: its layout has no record tool bar, so startSetting does not bind one.
     */
    public boolean isPosBill = false;
    /**
     * 1 editable, 2 read only (a printed, exported or closed bill). setEditMode sets it.
     */
    public int editMode = 1;
    /**
     * Price entry of the detail lines, handed to the details adapter.
     */
    public boolean priceMode = false;

    // Record columns and options a screen sets in startSetting
    public String dateField = "Date";
    public String sortField = "Date";
    public boolean useTime = false;
    public boolean useSearch = true;
    public boolean useNavigation = true;
    public boolean lockOnStart = false;
    public boolean autoSave = false;
    public boolean isReadOnly = false;

    public UserStatusWriter() {
    }

    /**
     * Folds the screen's list filter and numbering filter into the record navigation before the
     * base binds the form. A POS bill screen (or one without navigation) binds no tool bar.
     */
    @Override
    public void startSetting() {
        try {
            if (isPosBill || !useNavigation) {
                showButtons = false;
            }
            String where = getWhereSql();
            if (!where.equals("") && extraCondition.indexOf(where) < 0) {
                extraCondition = extraCondition.equals("") ? where : "(" + where + ") and " + extraCondition;
            }
            if (!patternFilter.equals("")) {
                altColumnZero = patternFilter;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Usw001", e);
        }
        super.startSetting();
    }

    /**
     * The access rights of the form formId (applyAccessRights); call it after tableName is set.
     */
    public final void setSession(String formId, boolean allowInTrial, boolean showOnly) {
        applyAccessRights(formId, allowInTrial, showOnly);
    }

    public final AccessLevel getDeleteLevel() {
        return getDeleteAccess();
    }

    /**
     * Block when the save that applies now (add for a new record, modify for a stored one) is
     * blocked.
     */
    public final AccessLevel getSaveLevel() {
        return isSaveBlocked() ? AccessLevel.Block : AccessLevel.Allow;
    }

    // ---------------------------------------------------------------- hooks

    /**
     * Runs on a worker thread after a new record was saved. isNew: the save asked for a new record
     * next; isCalledByChild: the save came from a child screen, which wants the record reloaded.
     */
    public void onInsert(boolean isNew, boolean isCalledByChild) {
    }

    /**
     * Like onInsert, after a stored record was saved again.
     */
    public void onUpdate(boolean isNew, boolean isCalledByChild) {
    }

    @Override
    public void onAfterAdd(boolean notUpdate, boolean addNew) {
        onInsert(addNew, notUpdate);
    }

    @Override
    public void onAfterModify(boolean notUpdate, boolean addNew) {
        onUpdate(addNew, notUpdate);
    }

    /**
     * A value (a GUID) was entered or chosen for the form; isChild when it comes from a child
     * list.
     */
    public void onInputEntered(String text, boolean isChild) {
    }

    /**
     * The configuration (size) of the record guid is asked for, sizeGuid being its property.
     */
    public void onConfigurationAttempt(String guid, String sizeGuid) {
    }

    /**
     * Recomputes what depends on the current lines (offers).
     */
    public void applyOffers() {
    }

    /**
     * Runs on the UI thread when refreshTools has applied the tool states.
     */
    public void onToolsLoaded() {
    }

    /**
     * Checks on the UI thread before a save starts; false stops the save.
     */
    public boolean onPreSaveCheck() {
        return true;
    }

    public String getCurrencyGuid() {
        return AppHelper.defaultCurrency.guid;
    }

    /**
     * Where clause of the listed rows.
     */
    public String getRecordFilter() {
        return recordFilter;
    }

    /**
     * The list filter under the bonds' name.
     */
    public String getWhereSql() {
        return getRecordFilter();
    }

    // ---------------------------------------------------------------- record list

    /**
     * SQL of the record list for the search text. The plain table search by default.
     */
    public String buildSearchSql(String search) {
        return super.buildQuery(search);
    }

    /**
     * The record list SQL under the bonds' name.
     */
    public String getSearchSql(String search) {
        return buildSearchSql(search);
    }

    /**
     * Adapter of the record list. The base search adapter by default.
     */
    public DbRowAdapter createSearchAdapter(Dialog dialog, String sql) {
        return super.createAdapter(dialog, sql);
    }

    @Override
    public String buildQuery(String query) {
        if (isCustomSearch) {
            return getSearchSql(query);
        }
        return super.buildQuery(query);
    }

    @Override
    public DbRowAdapter createAdapter(Dialog dialog, String query) {
        if (isCustomSearch) {
            return createSearchAdapter(dialog, query);
        }
        return super.createAdapter(dialog, query);
    }

    /**
     * Lists the records of getSearchSql (the bills of the screen) to pick one; nothing when the
     * list is not in use or browsing is blocked.
     */
    public final void showBillList() {
        try {
            if (!useSearch || browseAccess == AccessLevel.Block) {
                return;
            }
            isCustomSearch = true;
            useCustomAdapter = true;
            showSearchDialog();
        } catch (Exception e) {
            ArbGlobal.addError("Usw002", e);
        }
    }

    /**
     * A record chosen from a list: number (-1 when unknown) and GUID.
     */
    public final void selectItem(int number, String guid) {
        onItemSelected2(number, guid);
    }

    // ---------------------------------------------------------------- opening and starting

    /**
     * Opens the stored record guid, or a new one for an empty or zero GUID. Any thread.
     */
    public final void openRecord(String guid) {
        try {
            if (guid == null || guid.equals("") || guid.equals(EMPTY_GUID)) {
                resetFormOnUiThread();
                return;
            }
            loadRecordSafe(guid);
            refreshState();
        } catch (Exception e) {
            ArbGlobal.addError("Usw003", e);
        }
    }

    public final void openBill(String guid) {
        openRecord(guid);
    }

    public final void startNewBill() {
        openRecord(EMPTY_GUID);
    }

    @Override
    public void loadRecordByGuid(String guid) throws SQLException {
        super.loadRecordByGuid(guid);
        currentGuid = guid;
        recordLoaded = true;
    }

    @Override
    public void clearFields(boolean addNew) {
        super.clearFields(addNew);
        currentGuid = recordGuid;
        recordLoaded = false;
    }

    // ---------------------------------------------------------------- saving and deleting

    /**
     * Save checks, then the base save on a worker thread.
     */
    @Override
    public void clickSave(View v) {
        if (!onPreSaveCheck()) {
            return;
        }
        super.clickSave(v);
    }

    /**
     * The UI-thread checks of a save that the caller runs itself.
     */
    public final boolean validateBill() {
        return checkCanModify() && onPreSaveCheck();
    }

    /**
     * The save-thread checks (connection, record not changed by another user).
     */
    public final boolean confirmSave(View view) {
        return checkBeforeSave(view);
    }

    /**
     * Inserts or updates the record inside the caller's transaction.
     */
    public final boolean saveRecord(boolean notUpdate, boolean addNew) throws SQLException {
        return checkAndSave(notUpdate, addNew);
    }

    /**
     * A loaded record nobody changed since: it is printed as stored.
     */
    public final boolean isAlreadySaved() {
        return recordLoaded && !recordGuid.equals(EMPTY_GUID) && !hasChanges;
    }

    public final boolean isReadOnlyBill() {
        return editMode == 2;
    }

    /**
     * Runs after an insert (mode 0) or an update (mode 1) of a bill inside its transaction: keeps
     * the GUID for the later hooks and for the sync of the changes.
     */
    public void afterSave(int number, String guid, int mode, double net, int count) {
        savedGuid = guid;
        addSelectedId(guid);
        dataChanged = true;
        ArbGlobal.addMes("afterSave: " + Integer.toString(number) + " " + guid + " " + Integer.toString(mode));
    }

    /**
     * Asks and deletes the record on screen (checkCanDelete, then deleteRecord on a thread).
     */
    public final void deleteBill() {
        confirmDelete();
    }

    /**
     * After the record was deleted (or moved to the recycle bin): runs sql, if any, and starts a
     * new record on the UI thread.
     */
    public final void afterDelete(String sql) {
        executeAndRefresh(sql);
    }

    // ---------------------------------------------------------------- state

    public final boolean canEditBill() {
        return editMode != 2 && canEditCurrent();
    }

    /**
     * The record date must lie in the fiscal year.
     */
    public final boolean checkDate(String date) {
        return checkFiscalYear(date);
    }

    public final void setEditMode(int mode) {
        editMode = mode;
    }

    /**
     * 1 lets the computed rights decide modify and delete, 2 blocks both (RecordEditActivity
     * modes).
     */
    public final void setToolsMode(int mode) {
        setModifyMode(mode);
        setDeleteMode(mode);
    }

    /**
     * 1 an open record, 2 a closed one (exported or posted): read only, no modify or delete.
     */
    public final void setRecordState(int state) {
        setEditMode(state);
        setToolsMode(state);
    }

    /**
     * Navigation and tool buttons again, then onToolsLoaded on the UI thread.
     */
    public final void refreshTools() {
        refreshState();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    onToolsLoaded();
                } catch (Exception e) {
                    ArbGlobal.addError("Usw004", e);
                }
            }
        });
    }

    /**
     * The record number box (its colour tells a new record) and the tools.
     */
    public final void refreshBottomLine(boolean showNumber, boolean tools) {
        if (showNumber) {
            final int number = recordId;
            final boolean isNew = recordGuid.equals(EMPTY_GUID);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTotal(number, isNew);
                }
            });
        }
        if (tools) {
            refreshTools();
        }
    }

    /**
     * The views that follow the record (updateForm) and the tools. Any thread.
     */
    public final void refreshView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateForm();
                } catch (Exception e) {
                    ArbGlobal.addError("Usw005", e);
                }
            }
        });
        refreshTools();
    }

    public final void updateViews() {
        refreshView();
    }

    /**
     * The GUID of a material from its GUID or its code (code, name or Latin name), the zero GUID
     * when none is visible in the POS.
     */
    public final String findMaterialGuid(String text) {
        try {
            String value = text.trim();
            if (ArbSQLGlobal.isValueGUID(value)) {
                return value;
            }
            String upper = value.toUpperCase().replace("'", "''");
            return AppHelper.getReadDb().getValueGuid("Materials", "GUID", "(IsView = 1) and (IsViewPos = 1) and (UPPER(Code) = '"
                    + upper + "' or UPPER(Name) = '" + upper + "' or UPPER(LatinName) = '" + upper + "')");
        } catch (Exception e) {
            ArbGlobal.addError("Usw006", e);
        }
        return EMPTY_GUID;
    }
}
