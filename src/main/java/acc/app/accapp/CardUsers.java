/*
 * Edits one row of the Users table together with the user's permission rows in UserPower.
 * onPrepare registers Password and StoreGUID. startSetting builds the permission key list once:
 * the fixed keys first, then the visible rows of the pattern tables. Each time a user is cleared
 * or read, a new UserPowerAdapter is built over those keys for that user. Saving deletes the
 * user's UserPower rows and has the adapter write them again, and deleting removes them before the
 * user row.
 */
package acc.app.accapp;

import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.ArbDBEditText;

import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.GeneralCardEditor;
import app.pos.UserPowerAdapter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.ArrayList;

/**
 * User card: login name and password (stored encrypted, as the login compares it), the user's
 * store, and the user's permissions: for every screen and action key, and for every pattern
 * (its GUID is its key), whether the user may view, add, modify, delete and browse
 * (UserPowerAdapter over UserPower; PosAppHelper.loadUserPermissions reads them at login).
 */
public class CardUsers extends GeneralCardEditor {
    /**
     * The permission keys of the screens and actions, and their captions.
     */
    public static final String[] powerKeys = {
            "card_materials", "card_customers", "card_accounts", "card_employees", "card_users",
            "card_printers", "card_groups", "card_stores", "card_cost_centers", "card_tables",
            "card_waiters", "card_notes", "card_taxes", "appointments", "entry_bonds",
            "bills_patterns", "offers_materials", "trial_balance", "report_ledger",
            "bond_movement_report_acc", "materials_inventory_report", "article_movement_report",
            "bond_movement_report_pos", "recycle_bin_pos_report", "pos_items_report", "preview_prices_report",
            "visited_list", "activation", "activation_report", "activation_options", "setting",
            "confidentiality", "search_window", "hold_bill", "allow_cancel_order",
            "allow_price_change", "allow_discount", "allow_modife_disc", "allow_extra",
            "allow_modife_extra", "allow_futures", "allow_payment_cash", "allow_payment_bank",
            "allow_payment_card", "allow_payment_gift", "allow_payment_paypal",
            "show_cost_prices_materials", "merger_and_send_user_billing"};
    /**
     * Parallel to powerKeys by position: loadKeys reads powerNames[i] for every index of
     * powerKeys. This array must be at least as long and in the same order, or the captions are
     * misplaced or the loop throws.
     */
    public static final String[] powerNames = {
            "Material card", "Customer card", "Account card", "Employee card", "User card",
            "Printer card", "Group card", "Store card", "Cost center card", "Table card",
            "Waiter card", "Note card", "Tax card", "Appointments", "Entry bonds",
            "Bills patterns", "Offers materials", "Trial balance", "Ledger",
            "Bonds movement", "Materials inventory", "Article movement",
            "POS bonds movement", "POS recycle bin", "Sold items", "Prices report",
            "Visited list", "Activation", "Activation report", "Activation options", "Settings",
            "Confidentiality", "Search window", "Hold bill", "Cancel order",
            "Change price", "Discount", "Modify discount", "Extra",
            "Modify extra", "Futures sale", "Cash payment", "Bank payment",
            "Card payment", "Gift card payment", "PayPal payment",
            "Show cost prices", "Merge and send billing"};
    /**
     * The pattern tables whose rows are permission keys too.
     */
    public static final String[] patternTables = {"PosPatterns", "PosBondsPatterns", "BillsPatterns", "BondsPatterns"};

    public ArbDBEditText passwordEdit;
    public StoresEdit storeEdit;
    public ListView powersList;
    public UserPowerAdapter powersAdapter;
    /**
     * Parallel arrays filled by loadKeys: position i of names is the caption of key i.
     */
    public String[] keys;
    public String[] names;

    @Override
    public void onPrepare() {
        tableName = "Users";
        title = getLang(R.string.user);
        addExtraField("Password", 0);
        addExtraField("StoreGUID", 0);
        applyAccessRights("card_users", false, false);
    }

    @Override
    public void initViews() {
        try {
            setContentView(R.layout.card_users);
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Crd401", e);
        }
    }

    @Override
    public void startSetting() {
        try {
            passwordEdit = (ArbDBEditText) findViewById(R.id.editPassword);
            storeEdit = (StoresEdit) findViewById(R.id.editStore);
            storeEdit.labelView = (TextView) findViewById(R.id.textStore);
            storeEdit.labelView.setText(getLang("Store"));
            storeEdit.setup(this);
            powersList = (ListView) findViewById(R.id.listPowers);
            loadKeys();
        } catch (Exception e) {
            ArbGlobal.addError("Crd402", e);
        }
        super.startSetting();
    }

    /**
     * The fixed keys, then the visible patterns of the four pattern tables.
     */
    public final void loadKeys() {
        ArrayList<String> keyList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();
        for (int i = 0; i < powerKeys.length; i++) {
            keyList.add(powerKeys[i]);
            // Fixed captions go through getLang, while pattern names come from the database in the
            // language column that AppHelper.getNameField picks.
            nameList.add(getLang(powerNames[i]));
        }
        for (String table : patternTables) {
            ArbDbCursor cursor = null;
            try {
                // Only rows with IsView = 1 become keys, ordered by Number within each table. A
                // failing table is logged as Crd403 and the loop goes on to the next one, keeping
                // whatever rows it had already added.
                cursor = AppHelper.getDb().rawQuery("select GUID, " + AppHelper.getNameField() + " as Name from " + table + " where IsView = 1 order by Number");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    keyList.add(cursor.getGuid("GUID"));
                    nameList.add(cursor.getStr("Name"));
                }
            } catch (Exception e) {
                ArbGlobal.addError("Crd403", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // Fixed after startSetting: later loadPowers calls reuse these arrays, so patterns added
        // while the card is open do not appear.
        keys = keyList.toArray(new String[0]);
        names = nameList.toArray(new String[0]);
    }

    /**
     * The permissions of the user on screen; a new user starts with every permission.
     */
    public final void loadPowers(String userGuid) {
        try {
            // A fresh adapter replaces the previous one on every call, so the list always belongs
            // to the given user.
            powersAdapter = new UserPowerAdapter(this, userGuid, names, keys, null, true);
            powersList.setAdapter(powersAdapter);
        } catch (Exception e) {
            ArbGlobal.addError("Crd404", e);
        }
    }

    /**
     * A toggled permission is a change to save.
     */
    public final void setModified(boolean modified) {
        setChanged(modified);
    }

    @Override
    public void clearFields(boolean focus) {
        super.clearFields(focus);
        try {
            passwordEdit.setText("");
            storeEdit.setGUID(AppHelper.EMPTY_GUID);
            // EMPTY_GUID loads the permissions of a user that has not been saved yet.
            loadPowers(AppHelper.EMPTY_GUID);
        } catch (Exception e) {
            ArbGlobal.addError("Crd405", e);
        }
    }

    @Override
    public void readExtraColumns(ArbDbCursor cursor) {
        try {
            String password = cursor.getStr("Password");
            // An empty stored password stays empty; any other value is decrypted so the field
            // shows the plain text.
            passwordEdit.setText(password.equals("") ? "" : AppHelper.decrypt(password));
            storeEdit.setGUID(cursor.getGuid("StoreGUID"));
            // recordGuid is the user whose row the cursor holds.
            loadPowers(recordGuid);
        } catch (Exception e) {
            ArbGlobal.addError("Crd406", e);
        }
    }

    public final int bindColumns(ArbDbStatement statement, int index) {
        // The password is trimmed, encrypted and trimmed again before it is stored.
        statement.bindStr(++index, AppHelper.encrypt(passwordEdit.getStr().trim()).trim());
        statement.bindGuid(++index, storeEdit.getGUID());
        return index;
    }

    @Override
    public void bindExtraValues(ArbDbStatement statement, int indexStart) {
        bindColumns(statement, indexStart);
    }

    @Override
    public int bindUpdateExtra(ArbDbStatement statement, int index) {
        return bindColumns(statement, index);
    }

    /**
     * Runs in the save's transaction: the user's permission rows are written again.
     */
    @Override
    public void onSaved(String guid) {
        // Clearing the old rows first means the saved set holds exactly what the adapter now has,
        // with no stale or duplicate rows. Exceptions are not caught here, so they reach the save.
        ArbDbStatement statement = AppHelper.getDb().compileStatement("delete from UserPower where ParentGUID = ?");
        statement.bindGuid(1, guid);
        statement.executeUpdate();
        powersAdapter.saveUserPowers(guid);
    }

    @Override
    public void deleteRecord() throws java.sql.SQLException {
        // The permission rows go before the user row itself. A failure throws before
        // super.deleteRecord runs.
        ArbDbStatement statement = AppHelper.getDb().compileStatement("delete from UserPower where ParentGUID = ?");
        statement.bindGuid(1, recordGuid);
        statement.executeUpdate();
        super.deleteRecord();
    }
}
