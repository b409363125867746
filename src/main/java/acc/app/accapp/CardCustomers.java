/*
 * Edits a Customers row: contact, tax, map position and POS-visibility columns, plus the
 * customer's own account. Both save paths first call AccountEditPage's saveAccount with the
 * balance side of the parent or chosen account. They store the returned GUID in accountGuid, and
 * the base save then binds it as the first extra column through bindColumns. The location, map and
 * information buttons pass the card's fields to CustomerLocationSetter, MapLinkClickListener and
 * TableSelector. Deleting removes the customer row and then its account through
 * DeleteAccountThread.
 */
package acc.app.accapp;

import acc.db.arbdatabase.ArbDBEditText;

import android.view.View;
import android.widget.CheckBox;

import app.core.AppHelper;
import app.core.AppHolder;
import app.core.SettingsStore;
import app.pos.AccountEditPage;
import app.pos.CustomerLocationSetter;
import app.pos.DeleteAccountThread;
import app.pos.MapLinkClickListener;
import app.pos.TableSelector;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * Customer card: contacts, address and map position, and the customer's own account. A new
 * customer gets a new account under the customers' parent account (AccountEditPage); the
 * location button fills the position from the device's GPS, the map button shows it, and the
 * information button lists the contacts to message, map or copy.
 */
public class CardCustomers extends AccountEditPage {
    public ArbDBEditText phoneEdit;
    public ArbDBEditText mobileEdit;
    public ArbDBEditText emailEdit;
    public ArbDBEditText addressEdit;
    public ArbDBEditText taxNumberEdit;
    /**
     * Latitude and longitude both shown blank stand for no position; a save then binds whatever
     * getDouble returns for them.
     */
    public ArbDBEditText latitudeField;
    public ArbDBEditText longitudeField;
    /**
     * Holds IsViewPos; a cleared card starts with it checked.
     */
    public CheckBox viewPosCheck;
    /**
     * The customer's account, worked out by the save just before the row is written.
     */
    public String accountGuid = AppHelper.EMPTY_GUID;

    @Override
    public void onPrepare() {
        tableName = "Customers";
        title = getLang(R.string.customer);
        // These nine fields are registered in the same order that bindColumns binds them, with the
        // account first.
        addExtraField("AccountGUID", 0);
        addExtraField("Phone", 0);
        addExtraField("Mobile", 0);
        addExtraField("Email", 0);
        addExtraField("Address", 0);
        addExtraField("TaxNumber", 0);
        addExtraField("Latitude", 0);
        addExtraField("Longitude", 0);
        addExtraField("IsViewPos", 0);
        // A customer with bills or POS sales cannot be deleted.
        referencedItems = new SearchItem[2];
        setItemWithGuid(0, "Bills", "CustGUID");
        setItemWithGuid(1, "Pos", "CustomerGUID");
        applyAccessRights("card_customers", false, false);
    }

    @Override
    public void initViews() {
        try {
            setContentView(R.layout.card_customers);
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Crd201", e);
        }
    }

    @Override
    public void startSetting() {
        try {
            phoneEdit = (ArbDBEditText) findViewById(R.id.editPhone);
            mobileEdit = (ArbDBEditText) findViewById(R.id.editMobile);
            emailEdit = (ArbDBEditText) findViewById(R.id.editEmail);
            addressEdit = (ArbDBEditText) findViewById(R.id.editAddress);
            taxNumberEdit = (ArbDBEditText) findViewById(R.id.editTaxNumber);
            latitudeField = (ArbDBEditText) findViewById(R.id.editLatitude);
            longitudeField = (ArbDBEditText) findViewById(R.id.editLongitude);
            viewPosCheck = (CheckBox) findViewById(R.id.checkIsViewPos);
            viewPosCheck.setText(getLang("Show in POS"));
            findViewById(R.id.buttonLocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchLocation();
                }
            });
            findViewById(R.id.buttonMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is built at click time, so it gets the coordinates and address
                    // as currently typed rather than as loaded.
                    new MapLinkClickListener(latitudeField.getStr(), longitudeField.getStr(), addressEdit.getStr(), CardCustomers.this).onClick(v);
                }
            });
            findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContacts();
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Crd202", e);
        }
        // The base page's setup runs after this card's own views are found. Its checkbox and
        // labels are relabelled only after that call, in a separate try.
        super.startSetting();
        try {
            isParentBox.setText(getLang("New account"));
            parentLabel.setText(getLang("Parent"));
            accountLabel.setText(getLang(R.string.account));
        } catch (Exception e) {
            ArbGlobal.addError("Crd207", e);
        }
    }

    /**
     * New customers hang under the customers' account of the settings.
     */
    @Override
    public String getDefaultParentGuid() {
        // AccountEditPage uses this as the parent for a new customer's account.
        return SettingsStore.parentCustomerDef;
    }

    /**
     * The device's position goes into the latitude and longitude fields (CustomerLocationSetter).
     */
    public final void fetchLocation() {
        try {
            // Each press uses a new holder. Its callback, CustomerLocationSetter, puts the
            // device's position into the latitude and longitude fields.
            AppHolder holder = new AppHolder();
            holder.callback = new CustomerLocationSetter(this);
            holder.fetchLocation(this);
        } catch (Exception e) {
            ArbGlobal.addError("Crd203", e);
        }
    }

    /**
     * The saved customer's phone, mobile, address and notes (TableSelector's information dialog).
     */
    public final void showContacts() {
        try {
            // An unsaved customer has nothing to list, so the button does nothing.
            if (recordGuid.equals(AppHelper.EMPTY_GUID))
                return;
            // The notes come from the screen, so unsaved edits to them are shown.
            new TableSelector().showCustomerInfo(this, recordGuid, notesEdit.getStr(), "");
        } catch (Exception e) {
            ArbGlobal.addError("Crd204", e);
        }
    }

    @Override
    public void clearFields(boolean makeClear) {
        super.clearFields(makeClear);
        try {
            phoneEdit.setText("");
            mobileEdit.setText("");
            emailEdit.setText("");
            addressEdit.setText("");
            taxNumberEdit.setText("");
            latitudeField.setText("");
            longitudeField.setText("");
            // A new customer is shown in the POS unless unchecked.
            viewPosCheck.setChecked(true);
        } catch (Exception e) {
            ArbGlobal.addError("Crd205", e);
        }
    }

    @Override
    public void readExtraColumns(ArbDbCursor cursor) {
        super.readExtraColumns(cursor);
        try {
            phoneEdit.setText(cursor.getStr("Phone"));
            mobileEdit.setText(cursor.getStr("Mobile"));
            emailEdit.setText(cursor.getStr("Email"));
            addressEdit.setText(cursor.getStr("Address"));
            taxNumberEdit.setText(cursor.getStr("TaxNumber"));
            // A position of 0 is no position.
            double latitude = cursor.getDouble("Latitude");
            double longitude = cursor.getDouble("Longitude");
            // Both values must be 0 to count as no position. Example: 0 and 0 shows two blank
            // fields, while 24.5 and 0 shows both numbers.
            if (latitude == 0 && longitude == 0) {
                latitudeField.setText("");
                longitudeField.setText("");
            } else {
                latitudeField.setDouble2(latitude);
                longitudeField.setDouble2(longitude);
            }
            viewPosCheck.setChecked(cursor.getBool("IsViewPos"));
        } catch (Exception e) {
            ArbGlobal.addError("Crd206", e);
        }
    }

    /**
     * The balance side of the account the customer's account is created under or renamed in.
     */
    public final int getTypeBalance() throws SQLException {
        // With the "New account" box ticked, the balance side comes from the parent the new
        // account is created under; otherwise it comes from the existing account that was picked.
        String guid = isParentBox.isChecked() ? parentEdit.getGUID() : accountEdit.getGUID();
        // Gives 0 when no account row matches the GUID.
        return AppHelper.getDb().getValueInt("Accounts", "TypeBalance", "GUID = '" + guid.replace("'", "''") + "'", 0);
    }

    @Override
    public boolean saveBaseRecord(boolean notUpdate, boolean addNew) throws SQLException {
        // The account is saved before the customer row, so accountGuid holds its GUID when
        // bindColumns runs during the base save.
        accountGuid = saveAccount(getTypeBalance());
        return super.saveBaseRecord(notUpdate, addNew);
    }

    @Override
    public boolean saveRecordDetails(boolean notUpdate, boolean addNew) throws SQLException {
        // The update path also saves the account first, so a changed name or account choice is
        // written before the customer row.
        accountGuid = saveAccount(getTypeBalance());
        return super.saveRecordDetails(notUpdate, addNew);
    }

    public final int bindColumns(ArbDbStatement statement, int index) {
        // Each bind pre-increments the index, so the first value lands at index + 1 and the return
        // is the last position used (index + 9).
        statement.bindGuid(++index, accountGuid);
        // Text fields are trimmed, so surrounding spaces are never stored.
        statement.bindStr(++index, phoneEdit.getStr().trim());
        statement.bindStr(++index, mobileEdit.getStr().trim());
        statement.bindStr(++index, emailEdit.getStr().trim());
        statement.bindStr(++index, addressEdit.getStr().trim());
        statement.bindStr(++index, taxNumberEdit.getStr().trim());
        statement.bindDouble(++index, latitudeField.getDouble());
        statement.bindDouble(++index, longitudeField.getDouble());
        statement.bindBool(++index, viewPosCheck.isChecked());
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
     * The customer's account goes with it, unless entries, bonds or bills use the account
     * (DeleteAccountThread, run here inside the delete's transaction).
     */
    @Override
    public void deleteRecord() throws SQLException {
        // The account is looked up before the base delete, because once the row is gone its
        // AccountGUID can no longer be read.
        String account = AppHelper.getDb().getValueGuid(tableName, "AccountGUID", "GUID = '" + recordGuid.replace("'", "''") + "'");
        super.deleteRecord();
        // Nothing is done when no account is linked. run is called directly, so the account
        // deletion finishes on this thread before deleteRecord returns.
        if (!account.equals("") && !account.equals(AppHelper.EMPTY_GUID))
            new DeleteAccountThread(account).run();
    }
}
