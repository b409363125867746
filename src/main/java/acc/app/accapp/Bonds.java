/*
 * Edits one receipt or payment voucher on top of BondActivity. onCreate takes the pattern from the
 * extras, then setupBond, bindViews and startSetting run in that order. Loading runs readRecord
 * off the UI thread: it fills plain fields, loadDetails builds a BondDetailsAdapter, and
 * showRecord posts the values to the views, so all view changes go through runOnUiThread. Saving
 * reads the views back with readInputs. saveBond then inserts or updates the Bonds row, has the
 * adapter write the lines and entry, and copies the notes onto the entry.
 */
package acc.app.accapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CalendarEdit;
import acc.app.acclib.CurrencySpinner;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.CancelClickListener;
import acc.db.arbdatabase.SearchDialog;

import app.core.AppHelper;
import app.core.ConfigData;
import app.core.DbRowAdapter;
import app.core.FileHelper;
import app.core.PreviewLabels;
import app.core.SettingsStore;
import app.pos.ActionMenu;
import app.pos.BondActivity;
import app.pos.BondDetailsAdapter;
import app.pos.BondSelectListener;
import app.pos.BondsDialogClickListener;
import app.pos.BondsResetClickListener;
import app.pos.BondsTitleUpdater;
import app.pos.HideOriginTask;
import app.pos.OriginHider;
import app.pos.PosAppHelper;
import app.pos.PrintMenu;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * Receipt and payment voucher (a Bonds row of the BondsPatterns pattern in the extra PatternsGUID;
 * GUID opens a stored one). The voucher's own account (a fund, the cash box by default) stands
 * against the detail lines of BondDetailsAdapter; saving writes the Bonds row and its posted
 * journal entry (every line and its counter line on the voucher's account, so debit and credit
 * balance). The pattern's debit and credit flags make it a payment or a receipt. A voucher merged
 * from POS vouchers shows its origin, which lists them (BondsPos) or undoes the merge. Deleting
 * moves it and its entry to the recycle bin.
 */
public class Bonds extends BondActivity {
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Stays EMPTY_GUID when the intent has no PatternsGUID. It drives the filters, the pattern
     * query and the access rights in setupBond.
     */
    public String patternGuid = EMPTY_GUID;
    public String patternName = "";
    /** The voucher's entry; POS vouchers merged into it carry it as ExportGUID. */
    public String exportGuid = EMPTY_GUID;
    /**
     * Number of the voucher's EntryBonds row, 0 when there is none; the origin line shows it.
     */
    public int entryNumber = 0;

    public TextView textOrigin;
    public AccountsEdit accountsEdit;
    public CalendarEdit dateEdit;
    public CurrencySpinner currencySpinner;
    public ArbDBEditTotal rateEdit;
    public ArbDBEditText referenceEdit;
    public ListView detailsList;
    public TextView textTotalDebit;
    public TextView textTotalCredit;

    /** The detail grid; new lines are kept in newLines and appended behind the stored ones. */
    public BondDetailsAdapter detailsAdapter;
    /**
     * Fixed room for 100 new lines. clickAddDetails stops adding once it is full, and copyForm
     * copies at most this many.
     */
    public ConfigData[] newLines = new ConfigData[100];
    public int newCount = 0;

    /** The values of the record on screen, as loaded or as read from the views before a save. */
    public String accountGuid = EMPTY_GUID;
    public String currencyGuid = EMPTY_GUID;
    public double currencyVal = 1;
    public String date = "";
    public String dateTime = "";
    public String notes = "";
    public int reference = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The layout is set first because bindViews looks its views up. setupBond runs before
            // bindViews, so the title and the debit and credit flags are known by then.
            setContentView(getLayoutId());
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("PatternsGUID") != null)
                patternGuid = getIntent().getExtras().getString("PatternsGUID");
            setupBond();
            bindViews();
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1300", e);
        }
    }

    public int getLayoutId() {
        return R.layout.bonds;
    }

    /**
     * The table, its filters and numbering by pattern, the pattern's flags and the access rights
     * of the pattern (trial mode blocks adding, modifying and deleting).
     */
    public void setupBond() throws SQLException {
        // Records are filtered to the pattern and kept outside the recycle bin. patternFilter is
        // the pattern condition alone. loadPattern must run before the title is set, because the
        // title is patternName.
        tableName = "Bonds";
        deletePermanently = false;
        showCode = false;
        showLatinName = false;
        String pattern = "BondsPatternsGUID = '" + patternGuid.replace("'", "''") + "'";
        whereFilter = pattern + " and IsRecycleBin = 0";
        patternFilter = pattern;
        loadPattern();
        title = patternName;
        setSession(patternGuid, false, false);
    }

    /**
     * BondsPatterns: a pattern with IsFieldCredit only is a receipt (the lines are credited), with
     * IsFieldDebit only a payment; the entry of a voucher is posted when it is saved.
     */
    public void loadPattern() throws SQLException {
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select " + AppHelper.getNameField() + " as Name, IsFieldDebit, IsFieldCredit from BondsPatterns "
                    + " where GUID = '" + patternGuid.replace("'", "''") + "'");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                patternName = cursor.getStr("Name");
                balanceInfo.debitEnabled = cursor.getBool("IsFieldDebit");
                balanceInfo.creditEnabled = cursor.getBool("IsFieldCredit");
                // A pattern with neither flag set allows both columns rather than neither.
                if (!balanceInfo.debitEnabled && !balanceInfo.creditEnabled) {
                    balanceInfo.debitEnabled = true;
                    balanceInfo.creditEnabled = true;
                }
            }
            // Set whether or not the pattern row exists.
            balanceInfo.entryFlag = true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void bindViews() {
        dateEdit = (CalendarEdit) findViewById(R.id.editDate);
        dateEdit.init(this);
        accountsEdit = (AccountsEdit) findViewById(R.id.editAccounts);
        // The account picker, its label and the origin line may be absent from the layout, since
        // getLayoutId can be overridden. Every use in this class checks for null.
        if (accountsEdit != null) {
            accountsEdit.labelView = (TextView) findViewById(R.id.textAccounts);
            accountsEdit.setup(this);
        }
        currencySpinner = (CurrencySpinner) findViewById(R.id.spinnerCurrency);
        currencySpinner.loadData(this, false, false);
        rateEdit = (ArbDBEditTotal) findViewById(R.id.editTie);
        referenceEdit = (ArbDBEditText) findViewById(R.id.editNumberRegester);
        detailsList = (ListView) findViewById(R.id.listDetails);
        textTotalDebit = (TextView) findViewById(R.id.textTotalDebit);
        textTotalCredit = (TextView) findViewById(R.id.textTotalCredit);
        textOrigin = (TextView) findViewById(R.id.textOrigin);
        findViewById(R.id.buttonPrint).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new PrintMenu(2).bindForm(Bonds.this, v);
                return true;
            }
        });
        if (textOrigin != null) {
            textOrigin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrigin();
                }
            });
            textOrigin.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    confirmResetOrigin();
                    return true;
                }
            });
        }
    }

    // ---------------------------------------------------------------- the record

    /** A new voucher: today, the default currency, the cash box, no lines. */
    @Override
    public void clearFields(boolean addNew) {
        super.clearFields(addNew);
        try {
            // newCount is cleared before loadDetails, so no copied lines carry over into the blank
            // voucher. Both GUIDs being EMPTY_GUID makes the adapter's last argument true.
            exportGuid = EMPTY_GUID;
            entryNumber = 0;
            // The voucher account defaults to the cash box account from the settings.
            accountGuid = SettingsActivity.accountBox;
            currencyGuid = AppHelper.defaultCurrency.guid;
            currencyVal = 1;
            date = AppHelper.getDateNow();
            dateTime = AppHelper.getDateTimeNow();
            notes = "";
            reference = 0;
            newCount = 0;
            loadDetails(EMPTY_GUID, EMPTY_GUID);
            runOnUiThread(new OriginHider(this));
            showRecord();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1301", e);
        }
    }

    /** Runs on the loading thread: the row, its lines and its origin; the views follow on the UI thread. */
    @Override
    public void loadRecordByGuid(String guid) throws SQLException {
        // super runs first, then this voucher's own fields and lines are read.
        super.loadRecordByGuid(guid);
        readRecord(guid);
    }

    public void readRecord(String guid) throws SQLException {
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select * from Bonds where GUID = '" + guid.replace("'", "''") + "'");
            cursor.moveToFirst();
            // An unknown GUID returns here, before the lines, the origin and the views are
            // refreshed, so the screen keeps what it showed.
            if (cursor.isAfterLast())
                return;
            readCursorFields(cursor);
            accountGuid = cursor.getGuid("AccountGUID");
            currencyGuid = cursor.getGuid("CurrencyGUID");
            currencyVal = cursor.getDouble("CurrencyVal");
            date = cursor.getDate("Date");
            dateTime = cursor.getDateTime("DateTime");
            notes = cursor.getStr("Notes");
            reference = cursor.getInt("NumberRegester");
            // The entry GUID doubles as exportGuid, the key that merged POS vouchers carry.
            exportGuid = cursor.getGuid("EntryGUID");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        newCount = 0;
        loadDetails(exportGuid, guid);
        showOrigin(exportGuid);
        showRecord();
    }

    /** The origin line shows when POS vouchers were merged into the voucher's entry. */
    public void showOrigin(String entryGuid) {
        try {
            // entryNumber becomes 0 when the entry row is missing. The origin line shows that
            // number only if at least one PosBonds row has this entry as its ExportGUID; otherwise
            // the line is hidden.
            entryNumber = AppHelper.getDatabase().getValueInt("EntryBonds", "Number", "GUID = '" + entryGuid.replace("'", "''") + "'", 0);
            if (AppHelper.getDatabase().getCount("PosBonds", "ExportGUID = '" + entryGuid.replace("'", "''") + "'") > 0)
                runOnUiThread(new BondsTitleUpdater(this, Integer.toString(entryNumber)));
            else
                runOnUiThread(new HideOriginTask(this));
        } catch (Exception e) {
            ArbGlobal.addError("Acc1302", e);
        }
    }

    /** Builds the detail grid of the entry (or the voucher) on the calling thread and shows it. */
    public void loadDetails(String entryGuid, String bondGuid) {
        try {
            // The adapter is built on the calling thread. A rate of 0 is passed as 1, currencyGuid
            // is passed as both currencies, and the last argument is true only when both the entry
            // GUID and the voucher GUID are EMPTY_GUID.
            final BondDetailsAdapter adapter = new BondDetailsAdapter(this, detailsList, newLines, entryGuid, bondGuid, currencyGuid, currencyGuid,
                    currencyVal == 0 ? 1 : currencyVal, balanceInfo, isEntry, true, entryGuid.equals(EMPTY_GUID) && bondGuid.equals(EMPTY_GUID));
            // The new lines (a copied form's) follow the stored ones.
            if (newCount > 0)
                adapter.loadItems(newLines, newCount, entryGuid, bondGuid, currencyGuid, currencyVal == 0 ? 1 : currencyVal, false);
            // Assigned before the UI post, so onPrepare, which runs once the list has the adapter,
            // totals this grid.
            detailsAdapter = adapter;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (detailsList != null)
                            detailsList.setAdapter(adapter);
                        onPrepare();
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc1303", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc1304", e);
        }
    }

    /** Puts the loaded values into the views (UI thread). */
    public final void showRecord() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showRecordViews();
                    resetChangedAfterDelay();
                } catch (Exception e) {
                    ArbGlobal.addError("Acc1305", e);
                }
            }
        });
    }

    public void showRecordViews() {
        // A stored voucher with no DateTime shows its Date instead.
        dateEdit.setDate(dateTime.equals("") ? date : dateTime);
        if (accountsEdit != null)
            accountsEdit.setGUID(accountGuid);
        currencySpinner.selectGUID(currencyGuid);
        rateEdit.setText(PosAppHelper.formatNumberSimple(currencyVal, true));
        if (referenceEdit != null)
            referenceEdit.setText(reference == 0 ? "" : Integer.toString(reference));
        if (notesEdit != null)
            notesEdit.setText(notes);
        // The balance of the voucher's account is shown only outside entry mode.
        if (!isEntry)
            updateBalance(accountGuid);
    }

    /** The totals of the lines (BondDetailsAdapter calls it after every change). */
    @Override
    public void onPrepare() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Totals may be asked for before any grid exists; in that case nothing is
                    // shown.
                    if (detailsAdapter == null)
                        return;
                    if (textTotalDebit != null)
                        textTotalDebit.setText(getLang(R.string.debit) + ": " + PosAppHelper.formatAmountWithSettings(detailsAdapter.totalDebit(), false));
                    if (textTotalCredit != null)
                        textTotalCredit.setText(getLang(R.string.credit) + ": " + PosAppHelper.formatAmountWithSettings(detailsAdapter.totalCredit(), false));
                } catch (Exception e) {
                    ArbGlobal.addError("Acc1306", e);
                }
            }
        });
    }

    /** A new line behind the others, edited at once in the details dialog. */
    public void clickAddDetails(View v) {
        try {
            // At 100 new lines the tap is ignored, with no message.
            if (newCount >= newLines.length)
                return;
            ConfigData line = new ConfigData();
            // A line's title is its GUID, fresh for each new line.
            line.title = ArbSQLGlobal.newGuid();
            newLines[newCount++] = line;
            // loadItems puts the new lines behind the stored ones. The last row is therefore the
            // line just added, and it becomes the one edited in the dialog.
            detailsAdapter.loadItems(newLines, newCount, exportGuid, recordGuid, currencyGuid, currencyVal == 0 ? 1 : currencyVal, false);
            detailsAdapter.selectedIndex = detailsAdapter.rowCount - 1;
            detailsAdapter.refresh();
            detailsAdapter.showDetailsDialog();
            setChanged(true);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1307", e);
        }
    }

    /** Reads the views into the record values (the save thread calls it). */
    public void readInputs() {
        date = dateEdit.getDate();
        dateTime = dateEdit.getDateTime();
        if (accountsEdit != null)
            accountGuid = accountsEdit.getGUID();
        currencyGuid = currencySpinner.getGUID();
        // The default currency always gets rate 1, whatever the rate field says. A rate of 0 read
        // from the field also becomes 1.
        currencyVal = currencySpinner.getIndex() == currencySpinner.defaultIndex ? 1 : rateEdit.getDouble();
        if (currencyVal == 0)
            currencyVal = 1;
        if (referenceEdit != null)
            reference = ArbConvert.StrToInt(referenceEdit.getStr());
        notes = notesEdit == null ? "" : notesEdit.getStr();
    }

    /** Every line kept needs an account; there must be one. */
    public boolean checkLines() throws SQLException {
        // A voucher needs at least one line that countUnselected counts.
        if (detailsAdapter == null || detailsAdapter.countUnselected() == 0) {
            showMes(R.string.meg_no_details);
            return false;
        }
        for (int i = 0; i < detailsAdapter.rowCount; i++) {
            // Lines whose GUID indexOfGuid finds are passed over, just as copyForm passes over
            // them. Any other line whose notes equal EMPTY_GUID has no account and stops the save.
            if (detailsAdapter.indexOfGuid(detailsAdapter.lines[i].title) == -1 && detailsAdapter.lines[i].notes.equals(EMPTY_GUID)) {
                showMes(R.string.meg_check_account);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean saveBaseRecord(boolean notUpdate, boolean addNew) throws SQLException {
        // Because of &&, saveBond runs only when the base step succeeded. On this path a new row
        // is inserted.
        return super.saveBaseRecord(notUpdate, addNew) && saveBond(true);
    }

    @Override
    public boolean saveRecordDetails(boolean notUpdate, boolean addNew) throws SQLException {
        // The same chain for an existing record, where saveBond(false) updates the row.
        return super.saveRecordDetails(notUpdate, addNew) && saveBond(false);
    }

    /**
     * Inside the save transaction: the Bonds row, then its entry (BondDetailsAdapter), posted
     * after the pattern.
     */
    public boolean saveBond(boolean isNew) throws SQLException {
        // The views are read here, inside the save, so the save uses whatever the views show at
        // that moment.
        readInputs();
        // With no voucher account the save stops before anything is written.
        if (accountGuid.equals(EMPTY_GUID)) {
            showMes(R.string.meg_check_account);
            return false;
        }
        if (!checkLines())
            return false;
        ArbDbStatement statement;
        if (isNew) {
            // A new voucher gets a fresh GUID and the next number. EntryGUID is stored as
            // EMPTY_GUID here, and IsRecycleBin and IsImport as false. The current user is written
            // as both editor and user.
            recordGuid = ArbSQLGlobal.newGuid();
            recordId = getNewRecordNumber();
            statement = AppHelper.getDatabase().compileStatement(" insert into Bonds (Number, GUID, Date, DateTime, Notes, AccountGUID,"
                    + " BondsPatternsGUID, CurrencyGUID, CurrencyVal, EntryGUID, NumberRegester, SecurityID, IsRecycleBin, IsImport,"
                    + " DeviceSave, IsOffline, EditorGUID, ModifiedDate, UserGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement.bindInt(1, recordId);
            statement.bindGuid(2, recordGuid);
            statement.bindDate(3, date);
            statement.bindDateTime(4, dateTime);
            statement.bindStr(5, notes);
            statement.bindGuid(6, accountGuid);
            statement.bindGuid(7, patternGuid);
            statement.bindGuid(8, currencyGuid);
            statement.bindDouble(9, currencyVal);
            statement.bindGuid(10, EMPTY_GUID);
            statement.bindInt(11, reference);
            statement.bindInt(12, securityLevel);
            statement.bindBool(13, false);
            statement.bindBool(14, false);
            statement.bindInt(15, AppHelper.getDeviceNumber());
            statement.bindBool(16, AppHelper.isOffline);
            statement.bindGuid(17, AppHelper.userGuid);
            statement.bindDateTime(18, AppHelper.getDateTimeNow());
            statement.bindGuid(19, AppHelper.userGuid);
            statement.executeInsert();
        } else {
            // An update leaves Number, GUID, the pattern and EntryGUID as stored. It rewrites only
            // the edited fields and the device, date and user stamps.
            statement = AppHelper.getDatabase().compileStatement(" update Bonds set Date = ?, DateTime = ?, Notes = ?, AccountGUID = ?,"
                    + " CurrencyGUID = ?, CurrencyVal = ?, NumberRegester = ?, SecurityID = ?, DeviceSave = ?, ModifiedDate = ?, UserGUID = ? where GUID = ? ");
            statement.bindDate(1, date);
            statement.bindDateTime(2, dateTime);
            statement.bindStr(3, notes);
            statement.bindGuid(4, accountGuid);
            statement.bindGuid(5, currencyGuid);
            statement.bindDouble(6, currencyVal);
            statement.bindInt(7, reference);
            statement.bindInt(8, securityLevel);
            statement.bindInt(9, AppHelper.getDeviceNumber());
            statement.bindDateTime(10, AppHelper.getDateTimeNow());
            statement.bindGuid(11, AppHelper.userGuid);
            statement.bindGuid(12, recordGuid);
            statement.executeUpdate();
        }
        // The adapter writes the lines only after the row exists under recordGuid.
        detailsAdapter.saveBondDetails(recordGuid, date, dateTime, currencyGuid, currencyVal, securityLevel);
        // After the lines are saved, the entry GUID is read back from the Bonds row rather than
        // taken from exportGuid. The voucher's notes are then copied onto that EntryBonds row.
        String entryGuid = AppHelper.getDatabase().getValueGuid("Bonds", "EntryGUID", "GUID = '" + recordGuid + "'");
        ArbDbStatement entryNotes = AppHelper.getDatabase().compileStatement(" update EntryBonds set Notes = ? where GUID = ? ");
        entryNotes.bindStr(1, notes);
        entryNotes.bindGuid(2, entryGuid);
        entryNotes.executeUpdate();
        return true;
    }

    /** After a save the voucher is shown as stored, or a new one starts (isNewAfterAdd). */
    @Override
    public void onInsert(boolean isNew, boolean isCalledByChild) {
        showSaved();
    }

    @Override
    public void onUpdate(boolean isNew, boolean isCalledByChild) {
        showSaved();
    }

    public final void showSaved() {
        // savedGuid keeps the saved voucher even when isNewAfterAdd then opens a blank one through
        // EMPTY_GUID.
        savedGuid = recordGuid;
        if (SettingsStore.isNewAfterAdd)
            openRecord(EMPTY_GUID);
        else
            openRecord(recordGuid);
    }

    /** The stored voucher again (BondsResetClickListener). */
    public void reloadData() {
        openRecord(recordGuid);
    }

    public void refreshViews() {
        refreshView();
    }

    /**
     * A copy of the voucher: its lines become new lines (new GUIDs), the copy has no entry yet and
     * the next save inserts it.
     */
    public void copyForm() {
        try {
            if (detailsAdapter == null)
                return;
            // Rows that indexOfGuid finds are left out. The others get new GUIDs and move into a
            // fresh array of the same capacity as newLines; for example, 5 rows with 1 found
            // become 4 new lines.
            int count = 0;
            ConfigData[] lines = new ConfigData[newLines.length];
            for (int i = 0; i < detailsAdapter.rowCount && count < lines.length; i++) {
                if (detailsAdapter.indexOfGuid(detailsAdapter.lines[i].title) != -1)
                    continue;
                detailsAdapter.lines[i].title = ArbSQLGlobal.newGuid();
                lines[count++] = detailsAdapter.lines[i];
            }
            newLines = lines;
            newCount = count;
            // Clearing exportGuid and rebuilding with both GUIDs empty ties the grid to no entry
            // or voucher while newCount carries the copied lines. The origin line is hidden, and
            // copyRecord makes the next save an insert.
            exportGuid = EMPTY_GUID;
            loadDetails(EMPTY_GUID, EMPTY_GUID);
            runOnUiThread(new OriginHider(this));
            copyRecord();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1308", e);
        }
    }

    // ---------------------------------------------------------------- menu, origin, printing

    /** The menu button: copy the form or close (ActionMenu mode 0). */
    public void clickMenu(View v) {
        new ActionMenu(0).runOnBonds(this, v);
    }

    /** The POS vouchers merged into this voucher; picking one opens it (BondsPos). */
    public void showOrigin() {
        try {
            SearchDialog dialog = new SearchDialog(this);
            DbRowAdapter rows = new DbRowAdapter();
            // Name is the voucher number: converted to varchar on MSSQL, used as it is elsewhere.
            // Vouchers are matched on ExportGUID = exportGuid and listed by number.
            String sql = " select PosBonds.GUID, PosBonds.Number, '' as Code, " + (AppHelper.getDatabase().typeSQL == arb.mhm.arbsqlserver.ArbSQLClass.TypeSQL.MSSQL
                    ? "CONVERT(varchar, PosBonds.Number)" : "PosBonds.Number") + " as Name, PosBonds.Date as Date from PosBonds "
                    + " where PosBonds.ExportGUID = '" + exportGuid.replace("'", "''") + "' order by PosBonds.Number ";
            rows.loadRows(this, dialog.dialog, AppHelper.getDatabase(), sql, false, "", "Name", -1, false);
            rows.itemChosenListener = new BondSelectListener(this, dialog);
            dialog.showList(rows, true);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1309", e);
        }
    }

    /** Undoes the merge of the POS vouchers, after a confirmation. */
    public void confirmResetOrigin() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.meg_want_cancel_merger_bill));
            // The dialog can't be dismissed outside its buttons, and OK hands the reset to
            // BondsResetClickListener.
            builder.setCancelable(false);
            builder.setPositiveButton(getLang(R.string.acc_ok), new BondsResetClickListener(this));
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1310", e);
        }
    }

    /** The labels of the voucher's print: the pattern and the voucher's account. */
    public PreviewLabels getPrintLabels() {
        PreviewLabels labels = new PreviewLabels(0);
        labels.title = patternName;
        // Without the account picker the caption is empty.
        labels.caption = accountsEdit == null ? "" : accountsEdit.getName();
        return labels;
    }

    /** The print button asks first (BondsDialogClickListener prints). */
    public void clickPrint(View v) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.mes_record_record_print));
            builder.setPositiveButton(getLang(R.string.acc_ok), new BondsDialogClickListener(this));
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1311", e);
        }
    }

    @Override
    public String getReportFileName(boolean isLatin) {
        return FileHelper.getOrderReportFile("Bond", SettingsStore.getLanguage(isLatin), false);
    }

    /**
     * previewBill and previewA4 make the same call. Across these six methods the first argument is
     * true for the Latin variants, the third for the previews and the fourth for the "without"
     * variants.
     */
    @Override
    public void previewBill(View v) {
        printBond(false, AppHelper.userGuid, true, false, getPrintLabels());
    }

    @Override
    public void previewA4(View v) {
        printBond(false, AppHelper.userGuid, true, false, getPrintLabels());
    }

    @Override
    public void previewLatin(View v) {
        printBond(true, AppHelper.userGuid, true, false, getPrintLabels());
    }

    @Override
    public void printingLatin(View v) {
        printBond(true, AppHelper.userGuid, false, false, getPrintLabels());
    }

    @Override
    public void previewWithout(View v) {
        printBond(false, AppHelper.userGuid, true, true, getPrintLabels());
    }

    @Override
    public void printingWithout(View v) {
        printBond(false, AppHelper.userGuid, false, true, getPrintLabels());
    }
}
