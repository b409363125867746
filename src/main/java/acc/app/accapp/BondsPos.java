/*
 * Edits one POS receipt or payment voucher row. onCreate reads the pattern GUID from the intent,
 * builds the filters the base activity uses for this pattern's rows, loads the pattern's name and
 * side, and wires the views. Loading fills the plain fields on the loading thread, and showRecord
 * copies them to the views on the UI thread; clearFields does the same with defaults. Both save
 * hooks share saveBond, which reads the views back into those fields, validates them and inserts
 * or updates the row. The after-save hooks then reload the row, so the fields are the hand-off
 * between database, views and saves.
 */
package acc.app.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CalendarEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.RecordEditActivity;

import app.core.AppHelper;
import app.core.PreviewLabels;
import app.pos.AppHolder;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * The POS receipt or payment voucher (a PosBonds row of the PosBondsPatterns pattern in the extra
 * PatternsGUID; GUID opens a stored one): one amount between the box account (AccountGUID) and
 * another account (ContraAccGUID). The pattern's merge pattern tells a receipt (its lines are
 * credited: the amount goes to Credit) from a payment (Debit). Merging later exports the voucher
 * into a voucher of that merge pattern; a merged voucher is refused a save. Deleting moves it to
 * the recycle bin.
 */
public class BondsPos extends RecordEditActivity {
    /**
     * Marks "none chosen" for the GUID fields here: saveBond refuses to save while the account or
     * box still equals it, and clickPrint does nothing while recordGuid equals it.
     */
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Stays EMPTY_GUID when the intent carries no PatternsGUID extra, and the filters, the pattern
     * query and the insert then use that value.
     */
    public String patternGuid = EMPTY_GUID;
    public String patternName = "";
    /**
     * Set by loadPattern; saveBond puts the amount into Credit when true and into Debit when
     * false. It stays true if no pattern row is found.
     */
    public boolean isReceipt = true;

    public CalendarEdit dateEdit;
    public AccountsEdit accountsEdit;
    public AccountsEdit boxEdit;
    public ArbDBEditTotal amountEdit;
    public ArbDBEditText referenceEdit;

    /**
     * Filled by clearFields or loadRecordByGuid, shown by showRecord, and read back from the views
     * by saveBond.
     */
    public String accountGuid = EMPTY_GUID;
    public String boxGuid = EMPTY_GUID;
    public double amount = 0;
    /**
     * showRecord prefers dateTime and falls back to date only when dateTime is empty.
     */
    public String date = "";
    public String dateTime = "";
    public String notes = "";
    /**
     * Zero is shown as an empty reference box.
     */
    public int reference = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.bonds_pos);
            // Both checks are needed, because getExtras returns null when the intent has no extras
            // and getString returns null for a missing key.
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("PatternsGUID") != null)
                patternGuid = getIntent().getExtras().getString("PatternsGUID");
            tableName = "PosBonds";
            // deleteRecord below sets IsRecycleBin instead of removing the row.
            deletePermanently = false;
            hasExportFlag = true;
            isAttachment = true;
            showCode = false;
            showLatinName = false;
            // Single quotes in the GUID are doubled so the value stays one SQL string literal; for
            // example a'b becomes 'a''b'.
            String pattern = "BondsPatternsGUID = '" + patternGuid.replace("'", "''") + "'";
            // extraCondition also hides recycled rows, while altColumnZero holds only the pattern
            // filter; both are handed to RecordEditActivity.
            extraCondition = pattern + " and IsRecycleBin = 0";
            altColumnZero = pattern;
            // Must run before the title is set, because patternName stays empty until loadPattern
            // fills it.
            loadPattern();
            title = patternName;
            // Rights are checked against the pattern GUID loaded above.
            applyAccessRights(patternGuid, false, false);
            dateEdit = (CalendarEdit) findViewById(R.id.editDate);
            dateEdit.init(this);
            accountsEdit = (AccountsEdit) findViewById(R.id.editAccounts);
            accountsEdit.labelView = (TextView) findViewById(R.id.textAccounts);
            accountsEdit.setup(this);
            boxEdit = (AccountsEdit) findViewById(R.id.editBox);
            boxEdit.setup(this);
            amountEdit = (ArbDBEditTotal) findViewById(R.id.editAmount);
            referenceEdit = (ArbDBEditText) findViewById(R.id.editNumberRegester);
            // Runs after every view field is assigned; showRecord uses those fields without null
            // checks, and only notesEdit is checked.
            startSetting();
        } catch (Exception e) {
            // Any exception during setup is caught here and passed to ArbGlobal.addError with this
            // code.
            ArbGlobal.addError("Acc1340", e);
        }
    }

    /** The pattern's name and, through its merge pattern, receipt or payment. */
    public final void loadPattern() throws SQLException {
        ArbDbCursor cursor = null;
        try {
            // The left join keeps the pattern row even when MergePatternsGUID matches no
            // BondsPatterns row; the coalesce defaults (debit 0, credit 1) then make it a receipt.
            cursor = AppHelper.getDatabase().rawQuery("select PosBondsPatterns." + AppHelper.getNameField() + " as Name,"
                    + " coalesce(BondsPatterns.IsFieldDebit, 0) as IsFieldDebit, coalesce(BondsPatterns.IsFieldCredit, 1) as IsFieldCredit"
                    + " from PosBondsPatterns left join BondsPatterns on BondsPatterns.GUID = PosBondsPatterns.MergePatternsGUID"
                    + " where PosBondsPatterns.GUID = '" + patternGuid.replace("'", "''") + "'");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                patternName = cursor.getStr("Name");
                // Only a debit flag that is on with a credit flag that is off gives a payment:
                // IsFieldDebit 1 with IsFieldCredit 0 gives false, while both 1 or both 0 give a
                // receipt.
                isReceipt = !(cursor.getBool("IsFieldDebit") && !cursor.getBool("IsFieldCredit"));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void clearFields(boolean addNew) {
        super.clearFields(addNew);
        accountGuid = EMPTY_GUID;
        // A new voucher starts on the box account from the settings, so only the other account has
        // to be chosen.
        boxGuid = SettingsActivity.accountBox;
        amount = 0;
        date = AppHelper.getDateNow();
        dateTime = AppHelper.getDateTimeNow();
        notes = "";
        reference = 0;
        // showRecord posts its work to the UI thread, so clearFields can call it from either
        // thread.
        showRecord();
    }

    /** Runs on the loading thread; the views follow on the UI thread. */
    @Override
    public void loadRecordByGuid(String guid) throws SQLException {
        super.loadRecordByGuid(guid);
        ArbDbCursor cursor = null;
        try {
            // The GUID's quotes are doubled the same way as patternGuid in onCreate.
            cursor = AppHelper.getDatabase().rawQuery("select * from PosBonds where GUID = '" + guid.replace("'", "''") + "'");
            cursor.moveToFirst();
            // When no row is found, the return skips showRecord, so the views keep their previous
            // contents; the finally block still closes the cursor.
            if (cursor.isAfterLast())
                return;
            readCursorFields(cursor);
            // The box is stored in AccountGUID and the other account in ContraAccGUID, matching
            // the bindings in saveBond.
            accountGuid = cursor.getGuid("ContraAccGUID");
            boxGuid = cursor.getGuid("AccountGUID");
            // saveBond leaves one side at zero, so their sum gives the amount: Credit 50 with
            // Debit 0 reads back as 50.
            amount = cursor.getDouble("Credit") + cursor.getDouble("Debit");
            date = cursor.getDate("Date");
            dateTime = cursor.getDateTime("DateTime");
            notes = cursor.getStr("Notes");
            reference = cursor.getInt("NumberRegester");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        showRecord();
    }

    public final void showRecord() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dateEdit.setDate(dateTime.equals("") ? date : dateTime);
                    accountsEdit.setGUID(accountGuid);
                    boxEdit.setGUID(boxGuid);
                    // A zero amount shows as an empty box; any other amount goes through
                    // formatNumberSimple.
                    amountEdit.setText(amount == 0 ? "" : PosAppHelper.formatNumberSimple(amount, true));
                    referenceEdit.setText(reference == 0 ? "" : Integer.toString(reference));
                    if (notesEdit != null)
                        notesEdit.setText(notes);
                    resetChangedAfterDelay();
                } catch (Exception e) {
                    ArbGlobal.addError("Acc1341", e);
                }
            }
        });
    }

    @Override
    public boolean saveBaseRecord(boolean notUpdate, boolean addNew) throws SQLException {
        // Because of &&, saveBond is skipped when the base save returns false, and a false from
        // saveBond fails the whole save.
        return super.saveBaseRecord(notUpdate, addNew) && saveBond(true);
    }

    @Override
    public boolean saveRecordDetails(boolean notUpdate, boolean addNew) throws SQLException {
        // Same chain for an existing record: saveBond updates the row found by recordGuid.
        return super.saveRecordDetails(notUpdate, addNew) && saveBond(false);
    }

    /** Inside the save transaction: the PosBonds row with the amount on its side. */
    public boolean saveBond(boolean isNew) throws SQLException {
        // The fields are refreshed from the views before the checks, so a refused save still
        // leaves them holding the typed values.
        date = dateEdit.getDate();
        dateTime = dateEdit.getDateTime();
        accountGuid = accountsEdit.getGUID();
        boxGuid = boxEdit.getGUID();
        amount = amountEdit.getDouble();
        reference = ArbConvert.StrToInt(referenceEdit.getStr());
        notes = notesEdit == null ? "" : notesEdit.getStr();
        // Leaving either account at EMPTY_GUID stops the save with a message and no write.
        if (accountGuid.equals(EMPTY_GUID) || boxGuid.equals(EMPTY_GUID)) {
            showMes(R.string.meg_check_account);
            return false;
        }
        // Zero and negative amounts are refused; Debit or Credit carries the side, never a sign.
        if (amount <= 0) {
            showMes(R.string.mes_input_value_incorrect);
            return false;
        }
        // A receipt of 100 is stored as Credit 100 and Debit 0; a payment of 100 is the reverse.
        double credit = isReceipt ? amount : 0;
        double debit = isReceipt ? 0 : amount;
        ArbDbStatement statement;
        if (isNew) {
            // A new GUID and number are set before the insert, and onAfterAdd reloads the row by
            // this recordGuid.
            recordGuid = ArbSQLGlobal.newGuid();
            recordId = getNewRecordNumber();
            statement = AppHelper.getDatabase().compileStatement(" insert into PosBonds (Number, GUID, Date, DateTime, AccountGUID, ContraAccGUID,"
                    + " BondsPatternsGUID, Debit, Credit, Notes, NumberRegester, SecurityID, IsRecycleBin, IsExport, ExportGUID, DeviceSave,"
                    + " IsOffline, EditorGUID, ModifiedDate, UserGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement.bindInt(1, recordId);
            statement.bindGuid(2, recordGuid);
            statement.bindDate(3, date);
            statement.bindDateTime(4, dateTime);
            statement.bindGuid(5, boxGuid);
            statement.bindGuid(6, accountGuid);
            statement.bindGuid(7, patternGuid);
            statement.bindDouble(8, debit);
            statement.bindDouble(9, credit);
            statement.bindStr(10, notes);
            statement.bindInt(11, reference);
            statement.bindInt(12, securityLevel);
            // New rows start outside the recycle bin and not exported, with EMPTY_GUID as
            // ExportGUID.
            statement.bindBool(13, false);
            statement.bindBool(14, false);
            statement.bindGuid(15, EMPTY_GUID);
            statement.bindInt(16, AppHelper.getDeviceNumber());
            statement.bindBool(17, AppHelper.isOffline);
            // userGuid fills both EditorGUID here and UserGUID at position 20.
            statement.bindGuid(18, AppHelper.userGuid);
            statement.bindDateTime(19, AppHelper.getDateTimeNow());
            statement.bindGuid(20, AppHelper.userGuid);
            statement.executeInsert();
        } else {
            // The update leaves Number, GUID, the pattern, IsRecycleBin, the export columns,
            // IsOffline and EditorGUID as they were inserted.
            statement = AppHelper.getDatabase().compileStatement(" update PosBonds set Date = ?, DateTime = ?, AccountGUID = ?, ContraAccGUID = ?,"
                    + " Debit = ?, Credit = ?, Notes = ?, NumberRegester = ?, SecurityID = ?, DeviceSave = ?, ModifiedDate = ?, UserGUID = ? where GUID = ? ");
            statement.bindDate(1, date);
            statement.bindDateTime(2, dateTime);
            statement.bindGuid(3, boxGuid);
            statement.bindGuid(4, accountGuid);
            statement.bindDouble(5, debit);
            statement.bindDouble(6, credit);
            statement.bindStr(7, notes);
            statement.bindInt(8, reference);
            statement.bindInt(9, securityLevel);
            statement.bindInt(10, AppHelper.getDeviceNumber());
            statement.bindDateTime(11, AppHelper.getDateTimeNow());
            statement.bindGuid(12, AppHelper.userGuid);
            statement.bindGuid(13, recordGuid);
            statement.executeUpdate();
        }
        return true;
    }

    /** After a save the voucher shows as stored. */
    @Override
    public void onAfterAdd(boolean notUpdate, boolean addNew) {
        // Reloading through loadRecordSafe puts the stored values, such as the amount, back into
        // the fields and views.
        loadRecordSafe(recordGuid);
    }

    @Override
    public void onAfterModify(boolean notUpdate, boolean addNew) {
        loadRecordSafe(recordGuid);
    }

    /** To the recycle bin, with who, when and where. */
    @Override
    public void deleteRecord() throws SQLException {
        // The row keeps its accounts and amounts, and the IsRecycleBin part of extraCondition then
        // keeps it out of this pattern's rows.
        ArbDbStatement statement = AppHelper.getDatabase().compileStatement(" update PosBonds set IsRecycleBin = ?, DeviceSave = ?, ModifiedDate = ?, UserGUID = ? where GUID = ? ");
        statement.bindBool(1, true);
        statement.bindInt(2, AppHelper.getDeviceNumber());
        statement.bindDateTime(3, AppHelper.getDateTimeNow());
        statement.bindGuid(4, AppHelper.userGuid);
        statement.bindGuid(5, recordGuid);
        statement.executeUpdate();
        executeAndRefresh("");
    }

    /** The voucher's print (docType 8). */
    public void clickPrint(View v) {
        // A voucher without a record GUID is not printed.
        if (recordGuid.equals(EMPTY_GUID))
            return;
        // The GUID and labels are captured here, before the thread starts, so the print thread
        // does not read the views or recordGuid.
        final String guid = recordGuid;
        final PreviewLabels labels = new PreviewLabels(0);
        labels.title = patternName;
        labels.caption = accountsEdit.getName();
        // Printing runs on its own thread, off the UI thread, and its exceptions are passed to
        // addError there.
        new Thread() {
            @Override
            public void run() {
                try {
                    PrintManager2.printDocument(AppHolder.printManager, BondsPos.this, guid, EMPTY_GUID, 8, false, AppHelper.userGuid,
                            SettingsActivity.isPrintRemoteSystem, false, false, labels, 1);
                } catch (Exception e) {
                    ArbGlobal.addError("Acc1342", e);
                }
            }
        }.start();
    }
}
