/*
 * Edits an account link in one of two modes chosen by a checkbox. When it is checked, saving
 * creates a new account under the chosen parent; when it is clear, saving renames an existing
 * account picked in the account field and sets its balance type. clearFields and readExtraColumns
 * choose the mode, and refreshEnabledState enables only the field and label of that mode.
 * startSetting binds the views that the other methods read. checkCanModify checks that the active
 * field holds a non-zero GUID, and saveAccount returns the GUID of the account it created or
 * updated.
 */
package app.pos;

import acc.app.acclib.AccountsEdit;
import acc.db.arbdatabase.SearchEditText;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.GeneralCardEditor;
import app.core.GuidItem;
import app.core.SettingsStore;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public class AccountEditPage extends GeneralCardEditor {
    /**
     * Parent picker for creation mode; startSetting limits its search to rows with IsView = 1.
     */
    public AccountsEdit parentEdit;
    /**
     * Picker for an existing account, used in update mode when the checkbox is clear.
     */
    public AccountsEdit accountEdit;
    public CheckBox isParentBox;
    public TextView parentLabel;
    public TextView accountLabel;

    @Override // app.core.GeneralCardEditor
    public void clearFields(boolean makeClear) {
        // The base class always gets true here, whatever value the caller passed.
        super.clearFields(true);
        try {
            // Resets to creation mode: default parent, zero account GUID, checkbox ticked.
            this.parentEdit.setGUID(getDefaultParentGuid());
            this.accountEdit.setGUID("00000000-0000-0000-0000-000000000000");
            this.isParentBox.setChecked(true);
            refreshEnabledState();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc176", ex);
        }
    }

    @Override // app.core.GeneralCardEditor
    public void readExtraColumns(ArbDbCursor cur) {
        try {
            // A record whose AccountGUID is all zeros opens in creation mode with the default
            // parent. Any other GUID opens in update mode with that account selected and the
            // parent text cleared.
            String accGuid = cur.getGuid("AccountGUID");
            this.accountEdit.setGUID(accGuid);
            if (accGuid.equals("00000000-0000-0000-0000-000000000000")) {
                this.parentEdit.setGUID(getDefaultParentGuid());
                this.isParentBox.setChecked(true);
            } else {
                this.parentEdit.setText("");
                this.isParentBox.setChecked(false);
            }
            refreshEnabledState();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc177", ex);
        }
    }

    /**
     * It is public and not final, so a subclass can supply another parent; clearFields and
     * readExtraColumns both read it.
     */
    public String getDefaultParentGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * saveAccount reads this only when SettingsStore.isPartCostCenter is set. While it returns the
     * zero GUID, the cost-center update is skipped.
     */
    public String getCostGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    @Override // app.core.GeneralCardEditor
    public boolean isBeforeTransaction() throws SQLException {
        // Passes the base result through unchanged.
        boolean result = super.isBeforeTransaction();
        if (!result) {
            return false;
        }
        return true;
    }

    /**
     * Creation mode calls createAccount with the parent GUID, the trimmed names, accGroup and a
     * fresh GUID, then returns the GUID it yields. Update mode writes the names and TypeBalance =
     * accGroup to the selected account and returns that account's GUID.
     */
    public final String saveAccount(int accGroup) throws SQLException {
        if (this.isParentBox.isChecked()) {
            String accGuid = new PosAppHelper().createAccount(this.parentEdit.getGUID(), this.nameEdit.getStr().trim(), this.latinNameEdit.getStr().trim(), accGroup, ArbSQLGlobal.newGuid(), true);
            if (SettingsStore.isPartCostCenter) {
                String costGuid = getCostGuid();
                // The account is forced to the cost center only when both the new account GUID and
                // the cost GUID are non-zero.
                if (!accGuid.equals("00000000-0000-0000-0000-000000000000") && !costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    String sql = "update Accounts set ";
                    String sql2 = (sql + " IsForceCostCenter = " + PosAppHelper.boolToFlag(true)) + " , CostGUID = " + PosAppHelper.quoteGuid(costGuid);
                    AppHelper.getDbConnection().execSQL((sql2 + " where GUID = " + PosAppHelper.quoteGuid(accGuid)));
                }
            }
            return accGuid;
        }
        String accGuid2 = this.accountEdit.getGUID();
        String name = this.nameEdit.getStr().trim();
        String latinName = this.latinNameEdit.getStr().trim();
        // An empty latin name falls back to the name, so Name "Cash" with LatinName "" stores
        // "Cash" in both columns.
        if (latinName.equals("")) {
            latinName = name;
        }
        try {
            // Single quotes are doubled so names such as O'Neil stay valid SQL
            AppHelper.getDbConnection().execSQL(" update Accounts set  Name = '" + name.replace("'", "''") + "', LatinName = '" + latinName.replace("'", "''") + "', TypeBalance = " + Integer.toString(accGroup) + " where GUID = '" + accGuid2.replace("'", "''") + "'");
        } catch (Exception ex) {
            // Failures are logged and passed on to the caller.
            ArbGlobal.addError("Acc349", ex);
            // The cause is wrapped so the caller gets the SQLException that saveAccount declares.
            throw new SQLException(ex);
        }
        return accGuid2;
    }

    /**
     * Empty hook. The parent picker's listener, attached in startSetting, calls it with each newly
     * set GUID.
     */
    public void onParentGuidChanged(String parentGuid) {
    }

    @Override // app.core.GeneralCardEditor
    public boolean checkCanModify() {
        try {
            // The field of the active mode must be set. With it zero, there is nothing to
            // create under or nothing to update.
            if (this.isParentBox.isChecked() ? !this.parentEdit.getGUID().equals("00000000-0000-0000-0000-000000000000") : !this.accountEdit.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
                return super.checkCanModify();
            }
            showMesDialog(R.string.meg_check_branch_account);
            return false;
        } catch (Exception ex) {
            // Any exception blocks the save by returning false after logging.
            ArbGlobal.addError("Acc349", ex);
            return false;
        }
    }

    @Override
    public void startSetting() {
        try {
            // The pickers and labels are bound before super.startSetting() runs, and both
            // listeners are attached after it.
            this.isParentBox = (CheckBox) findViewById(R.id.checkIsParent);
            this.parentLabel = (TextView) findViewById(R.id.textParent);
            this.accountLabel = (TextView) findViewById(R.id.textAccount);
            this.parentEdit = (AccountsEdit) findViewById(R.id.editParent);
            this.parentEdit.labelView = (TextView) findViewById(R.id.textParent);
            this.parentEdit.initSearchWhere(this, "(IsView = 1)");
            this.accountEdit = (AccountsEdit) findViewById(R.id.editAccount);
            this.accountEdit.labelView = (TextView) findViewById(R.id.textAccount);
            this.accountEdit.initSearch(this);
            super.startSetting();
            // Each tap on the checkbox switches which field and label are enabled.
            this.isParentBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    AccountEditPage.this.refreshEnabledState();
                }
            });
            this.parentEdit.setOnSetGuid(new SearchEditText.OnGuidSetListener() {
                @Override // acc.db.arbdatabase.SearchEditText.OnGuidSetListener
                public final void onGuidSet(GuidItem gi, String titleName) {
                    AccountEditPage.this.onParentGuidChanged(gi.guid);
                }
            });
        } catch (Exception ex) {
            ArbGlobal.addError("Acc175", ex);
        }
    }

    /**
     * The parent pair and the account pair are always set to opposite states. Ticked enables only
     * the parent pair; clear enables only the account pair.
     */
    public final void refreshEnabledState() {
        this.parentEdit.setEnabled(this.isParentBox.isChecked());
        this.accountEdit.setEnabled(!this.isParentBox.isChecked());
        this.parentLabel.setEnabled(this.isParentBox.isChecked());
        this.accountLabel.setEnabled(!this.isParentBox.isChecked());
    }
}
