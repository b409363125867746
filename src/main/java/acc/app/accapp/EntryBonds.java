/*
 * Drives the journal-entry form on top of Bonds. setupBond sets the inherited form state: the
 * table, the search filter, the enabled balance columns and the permission session. readRecord
 * loads a header row, then its lines through loadDetails, and shows them. saveBond checks the
 * lines, writes the header and hands the lines to the details adapter. isPosted is the only state
 * this class adds: it is reset on clear and copy, read from the row, set by postBond and read by
 * the menu. Every print and preview button goes through printEntry, which prints document type 4
 * on a background thread.
 */
package acc.app.accapp;

import android.view.View;

import app.core.AccessLevel;
import app.core.AppHelper;
import app.core.FileHelper;
import app.core.PreviewLabels;
import app.core.SettingsStore;
import app.pos.AppHolder;
import app.pos.EntryMenu;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * The journal entry (an EntryBonds row and its EntryBondsItems lines; GUID opens a stored one, the
 * entry of a bill or voucher included). Lines are free debit and credit lines; an entry is saved
 * only when its debit and credit balance. It is saved unposted and posted from the menu
 * (EntryMenu: copy form, post, close). Permission "entry_bonds"; trial mode blocks changes.
 */
public class EntryBonds extends Bonds {
    /**
     * Mirrors the stored IsPosted flag of the shown entry; only postBond sets it true, while
     * clearFields and copyForm reset it so a new or copied entry starts unposted.
     */
    public boolean isPosted = false;

    @Override
    public int getLayoutId() {
        return R.layout.entry_bonds;
    }

    @Override
    public void setupBond() throws SQLException {
        isEntry = true;
        tableName = "EntryBonds";
        deletePermanently = false;
        showCode = false;
        showLatinName = false;
        // whereFilter is the base condition of every search in getSearchSql, so only rows with
        // IsRecycleBin = 0 are ever listed; patternFilter is an always-true condition.
        whereFilter = "IsRecycleBin = 0";
        patternFilter = "(1 = 1)";
        // All four balance columns are enabled because entry lines are free lines that carry
        // debit, credit, currency and cost values.
        balanceInfo.debitEnabled = true;
        balanceInfo.creditEnabled = true;
        balanceInfo.currencyEnabled = true;
        balanceInfo.costEnabled = true;
        balanceInfo.entryFlag = false;
        patternName = getLang(R.string.entry_bonds);
        title = patternName;
        setSession("entry_bonds", false, false);
    }

    @Override
    public void clearFields(boolean addNew) {
        // Reset before the base clear so a blank form never carries over the previous entry's
        // posted state.
        isPosted = false;
        super.clearFields(addNew);
    }

    @Override
    public void readRecord(String guid) throws SQLException {
        ArbDbCursor cursor = null;
        try {
            // Single quotes in the GUID are doubled so it can sit inside the SQL literal.
            cursor = AppHelper.getDatabase().rawQuery("select * from EntryBonds where GUID = '" + guid.replace("'", "''") + "'");
            cursor.moveToFirst();
            // An unknown GUID returns here, so no lines are loaded and the form is not redrawn;
            // the finally block still closes the cursor.
            if (cursor.isAfterLast())
                return;
            // readCursorFields reads the shared header columns; the entry-specific ones follow.
            readCursorFields(cursor);
            currencyGuid = cursor.getGuid("CurrencyGUID");
            currencyVal = cursor.getDouble("CurrencyVal");
            date = cursor.getDate("Date");
            dateTime = cursor.getDateTime("DateTime");
            notes = cursor.getStr("Notes");
            isPosted = cursor.getBool("IsPosted");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Reached only when the header row was found; the lines load by the entry's GUID and the
        // record is shown last, after every field is set.
        newCount = 0;
        loadDetails(guid, EMPTY_GUID);
        showRecord();
    }

    /** Inside the save transaction: the header (unposted when new), then its lines, balanced. */
    @Override
    public boolean saveBond(boolean isNew) throws SQLException {
        // Inputs are read into the fields first so the checks and binds below see the user's
        // current values.
        readInputs();
        if (!checkLines())
            return false;
        // Debit and credit totals may differ by at most 0.001 to absorb floating-point rounding;
        // e.g. 100.0005 debit against 100 credit passes, while 100.01 against 100 is refused.
        if (Math.abs(detailsAdapter.totalDebit() - detailsAdapter.totalCredit()) > 0.001) {
            showMes(R.string.meg_indus_unbalanced);
            return false;
        }
        ArbDbStatement statement;
        if (isNew) {
            // A new entry gets a fresh GUID and the next record number before the insert;
            // recordGuid then identifies it for the lines and for posting.
            recordGuid = ArbSQLGlobal.newGuid();
            recordId = getNewRecordNumber();
            statement = AppHelper.getDatabase().compileStatement(" insert into EntryBonds (Number, GUID, Date, DateTime, Notes, CurrencyGUID,"
                    + " CurrencyVal, IsPosted, SecurityID, IsRecycleBin, Printer, DeviceSave, IsOffline, ModifiedDate, UserGUID)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement.bindInt(1, recordId);
            statement.bindGuid(2, recordGuid);
            statement.bindDate(3, date);
            statement.bindDateTime(4, dateTime);
            statement.bindStr(5, notes);
            statement.bindGuid(6, currencyGuid);
            statement.bindDouble(7, currencyVal);
            // New entries are stored unposted and outside the recycle bin; posting is the separate
            // postBond step.
            statement.bindBool(8, false);
            statement.bindInt(9, securityLevel);
            statement.bindBool(10, false);
            statement.bindInt(11, 0);
            statement.bindInt(12, AppHelper.getDeviceNumber());
            statement.bindBool(13, AppHelper.isOffline);
            statement.bindDateTime(14, AppHelper.getDateTimeNow());
            statement.bindGuid(15, AppHelper.userGuid);
            statement.executeInsert();
        } else {
            // The update leaves Number, IsPosted and IsRecycleBin as stored, so editing a posted
            // entry keeps it posted.
            statement = AppHelper.getDatabase().compileStatement(" update EntryBonds set Date = ?, DateTime = ?, Notes = ?, CurrencyGUID = ?,"
                    + " CurrencyVal = ?, SecurityID = ?, DeviceSave = ?, ModifiedDate = ?, UserGUID = ? where GUID = ? ");
            statement.bindDate(1, date);
            statement.bindDateTime(2, dateTime);
            statement.bindStr(3, notes);
            statement.bindGuid(4, currencyGuid);
            statement.bindDouble(5, currencyVal);
            statement.bindInt(6, securityLevel);
            statement.bindInt(7, AppHelper.getDeviceNumber());
            statement.bindDateTime(8, AppHelper.getDateTimeNow());
            statement.bindGuid(9, AppHelper.userGuid);
            statement.bindGuid(10, recordGuid);
            statement.executeUpdate();
        }
        // Lines are written with the header's GUID, currency and dates so they match the header
        // just saved.
        detailsAdapter.saveEntryItems(recordGuid, currencyGuid, currencyVal, date, dateTime);
        return true;
    }

    /** Posts the stored entry (menu "post"); a blocked modify right refuses. */
    public void postBond(View v) {
        try {
            // A form without a stored GUID has nothing to post, so the user is asked to save
            // first.
            if (recordGuid.equals(EMPTY_GUID)) {
                showMes(R.string.mes_please_click_save_manually);
                return;
            }
            // Only the Block modify level refuses; any other level may post.
            if (getModifyAccess() == AccessLevel.Block) {
                showMes(R.string.mes_you_have_power_modify);
                return;
            }
            ArbDbStatement statement = AppHelper.getDatabase().compileStatement(" update EntryBonds set IsPosted = ?, ModifiedDate = ?, UserGUID = ? where GUID = ? ");
            statement.bindBool(1, true);
            statement.bindDateTime(2, AppHelper.getDateTimeNow());
            statement.bindGuid(3, AppHelper.userGuid);
            statement.bindGuid(4, recordGuid);
            statement.executeUpdate();
            // The in-memory flag follows the database so the next menu hides the post item.
            isPosted = true;
            // ModifiedDate is read back from the row just updated so the form holds the stored
            // value.
            modifiedDate = AppHelper.getDatabase().getValue("EntryBonds", "ModifiedDate", "GUID = '" + recordGuid + "'", "");
            showMes(R.string.meg_update_successfully);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1330", e);
        }
    }

    @Override
    public void copyForm() {
        // A copy becomes a new entry, so it starts unposted even when copied from a posted one.
        isPosted = false;
        super.copyForm();
    }

    /** The menu: copy form, post (unless posted) and close. */
    @Override
    public void clickMenu(View v) {
        EntryMenu menu = new EntryMenu(0);
        // A posted entry's menu does not offer posting again.
        menu.hidePost = isPosted;
        menu.showForBonds(this, v);
    }

    /** The entries newest first: the text matches the notes or the number. */
    @Override
    public String getSearchSql(String newText) {
        String sql = "";
        try {
            // SQL Server limits rows with TOP and needs Number converted to varchar for a text
            // comparison; other databases use LIMIT at the end.
            boolean mssql = AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL;
            String where = whereFilter;
            // An empty search text keeps only the recycle-bin filter, listing the newest entries
            // up to the maximum.
            if (!newText.equals("")) {
                // Quotes are doubled before embedding; e.g. searching 12 matches notes containing
                // 12 or entry number 12.
                String text = newText.replace("'", "''");
                where += " and ((Notes LIKE '%" + text + "%') or " + (mssql ? "(CONVERT(varchar, Number) = '" : "(Number = '") + text + "')) ";
            }
            // Entries have no code or name, so Code is empty and the Number fills the Name column.
            sql = " select " + (mssql ? " top " + SettingsStore.showMaxSearch : "")
                    + " Number, GUID, '' as Code, Number as Name, Date as Date, Notes as Notes from EntryBonds where " + where
                    + " order by Date DESC, Number DESC" + (mssql ? "" : " LIMIT " + SettingsStore.showMaxSearch);
        } catch (Exception e) {
            // On failure the error is logged and "" is returned.
            ArbGlobal.addError("Acc1331", e);
        }
        return sql;
    }

    @Override
    public PreviewLabels getPrintLabels() {
        PreviewLabels labels = new PreviewLabels(0);
        labels.title = patternName;
        return labels;
    }

    @Override
    public String getReportFileName(boolean isLatin) {
        return FileHelper.getOrderReportFile("EntryBonds", SettingsStore.getLanguage(isLatin), false);
    }

    /** The entry's print (docType 4), or its preview; after a save that started a new entry, the saved one's. */
    public final void printEntry(final boolean isForeign, final boolean preview) {
        // After a save that cleared the form for a new entry, recordGuid is empty and savedGuid
        // holds the saved entry; when neither is set nothing prints.
        final String guid = recordGuid.equals(EMPTY_GUID) ? savedGuid : recordGuid;
        if (guid.equals(EMPTY_GUID))
            return;
        // Labels are built on the calling thread before the worker starts.
        final PreviewLabels labels = getPrintLabels();
        // Printing runs on its own thread so the screen is not blocked; failures there are only
        // logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    PrintManager2.printDocument(AppHolder.printManager, EntryBonds.this, guid, EMPTY_GUID, 4, isForeign, AppHelper.userGuid,
                            SettingsActivity.isPrintRemoteSystem, preview, false, labels, 1);
                } catch (Exception e) {
                    ArbGlobal.addError("Acc1332", e);
                }
            }
        }.start();
    }

    @Override
    public void clickPrint(View v) {
        printEntry(false, false);
    }

    @Override
    public void previewBill(View v) {
        printEntry(false, true);
    }

    @Override
    public void previewA4(View v) {
        // A4 preview opens the same non-Latin preview as the bill preview.
        printEntry(false, true);
    }

    @Override
    public void previewLatin(View v) {
        printEntry(true, true);
    }

    @Override
    public void printingLatin(View v) {
        printEntry(true, false);
    }

    @Override
    public void previewWithout(View v) {
        printEntry(false, true);
    }

    @Override
    public void printingWithout(View v) {
        printEntry(false, false);
    }
}
