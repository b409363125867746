/*
 * Edits one row of the Accounts table with four extra columns: parent, final account, kind and
 * balance side. The parent comes from parentEdit and the kind from typeSpinner. Right before
 * either save path, readParent copies the parent's final account and balance side. bindColumns
 * then binds all four columns in the order onPrepare registered them. The account cannot be
 * deleted while entry lines, bonds, child accounts or customers point at it, and the tree button
 * opens AccountsTree.
 */
package acc.app.accapp;

import acc.app.acclib.AccountsEdit;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.EventSpinner;
import app.core.GeneralCardEditor;
import app.pos.OptionLabels;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * Card of one account of the chart of accounts: its parent (the tree it hangs in) and its kind
 * (normal, final, assembly, distributive). The account takes its final account and balance side
 * from its parent, as PosAppHelper.createAccount does. The tree button shows the whole chart
 * (AccountsTree).
 */
public class CardAccounts extends GeneralCardEditor {
    public AccountsEdit parentEdit;
    public EventSpinner typeSpinner;
    /**
     * The parent's FinalGUID and TypeBalance, read just before a save binds them.
     */
    public String finalGuid = AppHelper.EMPTY_GUID;
    /**
     * Stays 0 until a save reads the parent, and stays 0 when the parent row is not found.
     */
    public int typeBalance = 0;

    @Override
    public void onPrepare() {
        tableName = "Accounts";
        title = getLang(R.string.account);
        // These four fields are registered in the same order that bindColumns binds them; changing
        // one order without the other would shift the values into the wrong columns.
        addExtraField("ParentGUID", 0);
        addExtraField("FinalGUID", 0);
        addExtraField("Type", 0);
        addExtraField("TypeBalance", 0);
        // An account with entry lines, bonds, sub-accounts or a customer on it cannot be deleted.
        referencedItems = new SearchItem[4];
        setItemWithGuid(0, "EntryBondsItems", "AccountGUID");
        setItemWithGuid(1, "Bonds", "AccountGUID");
        setItemWithGuid(2, "Accounts", "ParentGUID");
        setItemWithGuid(3, "Customers", "AccountGUID");
        applyAccessRights("card_accounts", false, false);
    }

    @Override
    public void initViews() {
        try {
            setContentView(R.layout.card_accounts);
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Crd101", e);
        }
    }

    @Override
    public void startSetting() {
        try {
            parentEdit = (AccountsEdit) findViewById(R.id.editParent);
            parentEdit.labelView = (TextView) findViewById(R.id.textParent);
            parentEdit.labelView.setText(getLang("Parent"));
            parentEdit.setupAccounts(this);
            typeSpinner = (EventSpinner) findViewById(R.id.spinnerType);
            // The selected index of accountTypes is what is stored in the Type column.
            typeSpinner.bindAdapter(this, null, null, OptionLabels.accountTypes, null, null);
            findViewById(R.id.buttonTree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(CardAccounts.this, AccountsTree.class));
                    } catch (Exception e) {
                        ArbGlobal.addError("Crd102", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Crd103", e);
        }
        // This call sits outside the try, so the base setup still runs if looking up a view
        // failed.
        super.startSetting();
    }

    @Override
    public void clearFields(boolean focus) {
        super.clearFields(focus);
        try {
            parentEdit.setGUID(AppHelper.EMPTY_GUID);
            // A new account starts with the first kind in accountTypes.
            typeSpinner.setIndex(0);
        } catch (Exception e) {
            ArbGlobal.addError("Crd104", e);
        }
    }

    @Override
    public void readExtraColumns(ArbDbCursor cursor) {
        try {
            parentEdit.setGUID(cursor.getGuid("ParentGUID"));
            // The stored Type is used directly as the spinner index, so it must stay within the
            // range of accountTypes.
            typeSpinner.setIndex(cursor.getInt("Type"));
        } catch (Exception e) {
            ArbGlobal.addError("Crd105", e);
        }
    }

    /**
     * An account cannot hang under itself.
     */
    @Override
    public boolean checkCanModify() {
        // A new record still has the empty GUID, so only a saved account can be caught as its own
        // parent. Example: editing account A with A picked as parent shows the message and blocks
        // the save.
        if (!recordGuid.equals(AppHelper.EMPTY_GUID) && parentEdit.getGUID().equals(recordGuid)) {
            showMesDialog(R.string.meg_check_branch_account);
            return false;
        }
        return super.checkCanModify();
    }

    public final void readParent() throws SQLException {
        // Quotes are doubled so the GUID fits inside the SQL literal.
        String where = "GUID = '" + parentEdit.getGUID().replace("'", "''") + "'";
        finalGuid = AppHelper.getDb().getValueGuid("Accounts", "FinalGUID", where);
        // When the parent is not found the result is empty. It is replaced by EMPTY_GUID so the
        // FinalGUID column never gets an empty string.
        if (finalGuid.equals(""))
            finalGuid = AppHelper.EMPTY_GUID;
        typeBalance = AppHelper.getDb().getValueInt("Accounts", "TypeBalance", where, 0);
    }

    @Override
    public boolean saveBaseRecord(boolean notUpdate, boolean addNew) throws SQLException {
        // The parent is read before the base save so that the binds made during the save use its
        // current values.
        readParent();
        return super.saveBaseRecord(notUpdate, addNew);
    }

    @Override
    public boolean saveRecordDetails(boolean notUpdate, boolean addNew) throws SQLException {
        // The update path refreshes the parent's values too, because the parent may have been
        // changed on screen.
        readParent();
        return super.saveRecordDetails(notUpdate, addNew);
    }

    public final int bindColumns(ArbDbStatement statement, int index) {
        // Each bind pre-increments the index, so the first value lands at index + 1. Example:
        // index 5 binds positions 6 to 9 and returns 9.
        statement.bindGuid(++index, parentEdit.getGUID());
        statement.bindGuid(++index, finalGuid);
        statement.bindInt(++index, typeSpinner.getIndex());
        statement.bindInt(++index, typeBalance);
        return index;
    }

    @Override
    public void bindExtraValues(ArbDbStatement statement, int indexStart) {
        // The insert path does not use the returned index.
        bindColumns(statement, indexStart);
    }

    @Override
    public int bindUpdateExtra(ArbDbStatement statement, int index) {
        return bindColumns(statement, index);
    }
}
