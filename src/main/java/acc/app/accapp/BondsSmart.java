/*
 * Edits a simple voucher as one account, one amount and one note instead of a detail grid, and
 * keeps them in the first kept line of the inherited details adapter. showRecordViews reads that
 * line back into the three fields. checkLines validates the fields, creates the line if there is
 * none, writes the values into it and then runs the parent's line checks. The amount is held in
 * price for a debit and in discount for a credit, and isCreditLine picks the side from the balance
 * settings. showOrigin and clearFields show or hide the origin entry's label through the UI
 * thread.
 */
package acc.app.accapp;

import android.widget.TextView;

import acc.app.acclib.AccountsEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;

import app.core.AppHelper;
import app.core.ConfigData;
import app.pos.HideLayoutTask;
import app.pos.HideOriginRunnable;
import app.pos.PosAppHelper;
import app.pos.ShowBondNameTask;

import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * The simple voucher (a BondsPatterns pattern of Type 0): the voucher's account against one other
 * account for one amount, entered without the detail grid. It is stored like any voucher (one
 * detail line and its counter line); the amount is credited for a receipt pattern and debited
 * otherwise.
 */
public class BondsSmart extends Bonds {
    /**
     * The voucher's other account; its GUID is stored in the line's notes and its name in the
     * line's code.
     */
    public AccountsEdit accountsLineEdit;
    /**
     * Shown blank when the line's amount is 0.
     */
    public ArbDBEditTotal amountEdit;
    /**
     * Stored in the line's image field.
     */
    public ArbDBEditText lineNotesEdit;

    @Override
    public int getLayoutId() {
        return R.layout.bonds_smart;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        accountsLineEdit = (AccountsEdit) findViewById(R.id.editAccountsLine);
        accountsLineEdit.labelView = (TextView) findViewById(R.id.textAccountsLine);
        accountsLineEdit.setup(this);
        amountEdit = (ArbDBEditTotal) findViewById(R.id.editAmount);
        lineNotesEdit = (ArbDBEditText) findViewById(R.id.editLineNotes);
    }

    /** A receipt pattern (credit only) credits the line; any other debits it. */
    public final boolean isCreditLine() {
        // Example: credit enabled and debit disabled gives a credit line; credit and debit both
        // enabled gives a debit line.
        return balanceInfo.creditEnabled && !balanceInfo.debitEnabled;
    }

    /** The first line kept, or null. */
    public final ConfigData firstLine() {
        // With no adapter there is no line to read, so callers treat the voucher as empty.
        if (detailsAdapter == null)
            return null;
        for (int i = 0; i < detailsAdapter.rowCount; i++) {
            // Rows are scanned in order up to rowCount. A row is taken only when indexOfGuid
            // returns -1 for its title GUID; rows whose GUID it finds are passed over.
            if (detailsAdapter.indexOfGuid(detailsAdapter.lines[i].title) == -1)
                return detailsAdapter.lines[i];
        }
        return null;
    }

    @Override
    public void showRecordViews() {
        super.showRecordViews();
        ConfigData line = firstLine();
        accountsLineEdit.setGUID(line == null ? EMPTY_GUID : line.notes);
        // checkLines fills only one of price and discount, so their sum is the amount on either
        // side; e.g. a credit line with price 0 and discount 150 shows 150.
        double amount = line == null ? 0 : line.price + line.discount;
        amountEdit.setText(amount == 0 ? "" : PosAppHelper.formatNumberSimple(amount, true));
        lineNotesEdit.setText(line == null ? "" : line.image);
    }

    @Override
    public void clearFields(boolean addNew) {
        super.clearFields(addNew);
        // View changes must run on the UI thread, so the origin views are hidden through
        // runOnUiThread after the base clear.
        runOnUiThread(new HideOriginRunnable(this));
    }

    @Override
    public void showOrigin(String entryGuid) {
        try {
            // Reads the number of the entry with this GUID, or 0 if there is none. Quotes are
            // doubled so the GUID fits inside the SQL literal.
            entryNumber = AppHelper.getDatabase().getValueInt("EntryBonds", "Number", "GUID = '" + entryGuid.replace("'", "''") + "'", 0);
            // The label with the entry number is shown only when a PosBonds row was exported as
            // this entry; otherwise the origin layout is hidden.
            if (AppHelper.getDatabase().getCount("PosBonds", "ExportGUID = '" + entryGuid.replace("'", "''") + "'") > 0)
                runOnUiThread(new ShowBondNameTask(this, Integer.toString(entryNumber)));
            else
                runOnUiThread(new HideLayoutTask(this));
        } catch (Exception e) {
            // Any failure is logged under this code, and the label keeps its last state.
            ArbGlobal.addError("Acc1320", e);
        }
    }

    /** The account and amount typed become the voucher's one line. */
    @Override
    public boolean checkLines() throws SQLException {
        String account = accountsLineEdit.getGUID();
        // Without an account the save stops with a message, before any line is touched.
        if (account.equals(EMPTY_GUID)) {
            showMes(R.string.meg_check_account);
            return false;
        }
        double amount = amountEdit.getDouble();
        // Zero and negative amounts are both rejected, so every stored line has a positive amount.
        if (amount <= 0) {
            showMes(R.string.mes_input_value_incorrect);
            return false;
        }
        ConfigData line = firstLine();
        // On the first save of a new voucher there is no line yet. A line with a fresh GUID is
        // appended to newLines and the adapter is reloaded, so firstLine and the parent's checks
        // see it.
        if (line == null) {
            line = new ConfigData();
            line.title = ArbSQLGlobal.newGuid();
            newLines[newCount++] = line;
            detailsAdapter.loadItems(newLines, newCount, exportGuid, recordGuid, currencyGuid, currencyVal, false);
        }
        line.notes = account;
        line.code = accountsLineEdit.getName();
        // Example: an amount of 150 on a receipt pattern gives price 0 and discount 150; on any
        // other pattern it gives price 150 and discount 0.
        line.price = isCreditLine() ? 0 : amount;
        line.discount = isCreditLine() ? amount : 0;
        line.image = lineNotesEdit.getStr();
        line.isActive = true;
        // The parent's checks run last, so they see the line as filled here.
        return super.checkLines();
    }
}
