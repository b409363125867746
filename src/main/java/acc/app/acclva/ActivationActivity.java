/*
 * Manages licence activation rows in the "activates" table of
 * AppContext.activationManager.database, one row at a time, chosen by the number in idEdit.
 * loadActivation reads a row into an ActivationRecord and fills the form. applyFlags turns the
 * stored type into module checkbox states, and buildFlagsKey turns the checkboxes back into a hex
 * key, which activate combines with the IMEI to write a full or day-limited key. Block, unblock,
 * delete and transfer also act on the row named by idEdit, which is why transferActivation
 * rewrites idEdit before each reload. Most writes end in sendActivationUpdate, whose background
 * threads take turns through the shared syncing flag.
 */
package acc.app.acclva;

import acc.app.accapp.SettingsActivity;
import acc.app.acclib.CustomersEdit;
import acc.app.acclib.GeneralSpinner;
import acc.app.acclib.UsersEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.BaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activation.tasks.ActivationClickListener;
import app.activation.tasks.ButtonsEnabler;
import app.activation.tasks.CustomerSyncThread;
import app.activation.tasks.DailyCleanupThread;
import app.pos.DialogCancelListener;

import app.core.AppHelper;
import app.core.SettingsStore;

import app.pos.AppContext;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbDateTime;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;

import com.Q_Link.smartpos.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivationActivity
        extends BaseActivity {
    /**
     * Running log shown to the operator; appendMessage and showMessage add one line each, passing
     * the text through getLang first.
     */
    public TextView messageText;
    /**
     * Holds the ID of the row that loadActivation, activate and the click handlers act on; several
     * methods change it before reloading.
     */
    public ArbDBEditText idEdit;
    public ArbDBEditText customerTextEdit;
    public ArbDBEditText notesEdit;
    /**
     * Price read by clickUnBlock, activate and the info writer and written into the row;
     * loadActivation fills it from the row's Price.
     */
    public ArbDBEditTotal priceEdit;
    public CustomersEdit customersEdit;
    public GeneralSpinner agentSpinner;
    public TextView systemText;
    public UsersEdit usersEdit;

    /**
     * Module checkboxes; buildFlagsKey reads them in a fixed order that sets each bit position of
     * the key, and applyFlags sets them from a parsed key.
     */
    public CheckBox readOnlyCheck,
            accountingCheck,
            posCheck,
            hrCheck,
            manufactureCheck,
            distributionsCheck,
            subscriptionsCheck,
            hotelsCheck,
            assetsCheck,
            emrCheck,
            shoppingCheck;
    /**
     * Further flag checkboxes; androidCheck must be checked for any non-Windows key, and
     * supportCheck adds a support notice after an activation.
     */
    public CheckBox deleteFinalCheck,
            modifiedBillCheck,
            extraDllCheck,
            androidCheck,
            supportCheck,
            allTaxCheck,
            backupCheck;

    /**
     * Upper bound on the days of one daily activation; activate clamps to it, and onCreate
     * replaces it with 400, SettingsActivity.maxActDay, or at most 35.
     */
    public int maxDay = 35;

    /**
     * Day count passed by clickFull; activate ignores the day count for a full activation and
     * stores 0 days.
     */
    public static final int NO_ARG = 0;

    /**
     * Snapshot of one activates row built by loadActivation; isFull is only computed when
     * loadActivation is called with setCustomer true, otherwise it stays false.
     */
    public final class ActivationRecord {
        /**
         * Days granted so far; activate compares it with SettingsActivity.lastActDay before a
         * daily activation.
         */
        public int dailyTotal = 0;
        public int id = 0;
        public String joinDate = "";
        public String imei = "";
        /**
         * The Bills value with its prefix removed by stripPrefix; applyFlags treats "google",
         * "demo" and "" as trial types.
         */
        public String type = "";
        public String bills = "";
        public String country = "";
        public String countryRegister = "";
        public String agent = "";
        public String appId = "";
        /**
         * True only when AppID is "com.linkdream.windows"; it switches the checkbox layout and the
         * validation rules in buildFlagsKey.
         */
        public boolean isWindows = false;
        public boolean isFull = false;
        /**
         * Set when either IsBlock or IsBlockFull is true, so a row blocked either way counts as
         * blocked here.
         */
        public boolean isBlocked = false;
        public String address = "";
        public String typeLabel = "";
    }

    /**
     * Set while a sendActivationUpdate thread runs syncMovement; other such threads poll it and
     * wait until it is cleared.
     */
    public boolean syncing = false;

    // view events
    public void clickGetInfo(View view) {
        messageText.setText("Get Info");
        loadActivation(true, true);
    }

    /**
     * Re-keys in one pass up to 100 rows of the current agent that still carry unblocked full V2
     * keys, rewriting each through a silent full activation.
     */
    public void clickUpdateActive(View view) {
        try {
            // Holds the row ID read from the cursor, despite its name.
            int imei;
            String agent;
            String sql;

            appendMessage(getLang(R.string.activation_update));

            agent = AppContext.activationManager.getAgentName();

            sql = " select ID, Customer, Name, CustomerGUID from activates ";

            // Filters to rows that have a key, are not blocked either way, have full V2 bills and
            // a V2 key, and belong to this agent.
            sql = sql + " where (Key1 <> '') ";
            sql = sql + " and (IsBlock = 0) ";
            sql = sql + " and (IsBlockFull = 0) ";

            sql = sql + " and (Bills like 'full_%') ";
            sql = sql + " and (Bills like '%V2_%') ";
            sql = sql + " and (Key1 like 'V2_%') ";

            sql = sql + " and (Agent = '" + sqlText(agent) + "') ";

            sql = sql + " LIMIT 100 ";

            ArbDbCursor cursor = AppContext.activationManager.database.rawQuery(sql);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                imei = cursor.getInt("ID");

                appendMessage("id: " + imei);

                // Each row is made the current one so that loadActivation and activate act on it.
                idEdit.setInt(imei);
                // setCustomer true runs applyFlags, so the checkboxes reflect this row's stored
                // type before activate builds the new key from them.
                loadActivation(true, true);

                // Silent mode skips the blocked-row refusal and the IsBlock filter in the update,
                // shows no dialogs, and sends no sync update.
                activate(true, 0, true);

                cursor.moveToNext();
            }
            appendMessage("End");
        } catch (Exception ex) {
            ArbGlobal.addError("Acc866", ex);
        }
    }

    /**
     * Blocks the current row by setting IsBlock and Price -1, then syncs with the unchanged bills
     * given as both old and new values.
     */
    public void clickBlock(View view) {
        messageText.setText("Block");
        try {
        // setCustomer false keeps the operator's field values; showBlockMessage true warns if the
        // row is already blocked.
        ActivationRecord iActivation = loadActivation(false, true);
        if (iActivation == null)
        {
            appendMessage("ID: Error Server");
            return;
        }

        if (!(checkPermission(iActivation)))
            return;

        String sql = " update activates ";
        sql = sql + " set ";
        sql = sql + " IsBlock = 1, ";
        sql = sql + " Price = -1, ";
        sql += " DateKey = '" + ArbSQLGlobal.getDateTimeNow() + "' ";

        sql += " where (ID = " + Integer.toString(iActivation.id) + ") ";
        AppContext.activationManager.database.execSQL(sql);

        appendMessage("Block: OK " + Integer.toString(iActivation.id));

        // The customer GUID comes from the form, which loadActivation only fills when the field
        // was empty.
        sendActivationUpdate(iActivation.id, iActivation.bills, iActivation.bills, customersEdit.getGUID(), iActivation.appId, "Block");
        } catch (Exception ex) {
            ArbGlobal.addError("Acc646", ex);
        }
    }

    /**
     * Clears IsBlock and restores the price from priceEdit; the load passes showBlockMessage false
     * because the row is expected to be blocked.
     */
    public void clickUnBlock(View view) {
        messageText.setText("UnBlock");
        try {
        ActivationRecord iActivation = loadActivation(false, false);
        if (iActivation == null)
        {
            appendMessage("ID: Error Server");
            return;
        }

        if (!(checkPermission(iActivation)))
            return;

        String sql = " update activates ";
        sql = sql + " set ";
        sql = sql + " IsBlock = 0, ";
        // The price typed in the form replaces the -1 that clickBlock stored.
        sql = sql + " Price = " + priceEdit.getDouble() + ", ";
        sql += " DateKey = '" + ArbSQLGlobal.getDateTimeNow() + "' ";

        sql += " where (ID = " + Integer.toString(iActivation.id) + ") ";
        AppContext.activationManager.database.execSQL(sql);

        appendMessage("UnBlock: OK " + Integer.toString(iActivation.id));

        sendActivationUpdate(iActivation.id, iActivation.bills, iActivation.bills, customersEdit.getGUID(), iActivation.appId, "UnBlock");
        } catch (Exception ex) {
            ArbGlobal.addError("Acc646", ex);
        }
    }

    /**
     * Moves a full, unblocked activation to another row whose ID the operator types;
     * transferActivation does the checks and writes.
     */
    public void clickTransferActivation(View view) {
        ActivationRecord iActivation = loadActivation(true, true);
        if (iActivation == null) {
            showMessage("Error: ID: Error Server");
            return;
        }
        if (!(checkPermission(iActivation))) return;

        // isFull is valid here because loadActivation was called with setCustomer true, which runs
        // applyFlags.
        if (!(iActivation.isFull)) {
            showMessage("Error: Not Full Active");
            return;
        }

        if (iActivation.isBlocked) {
            showMessage("Error: Block " + Integer.toString(iActivation.id));
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getLang(R.string.transfer_activation));
        alert.setMessage(getLang(R.string.id_new));

        alert.setCancelable(false);

        // Numeric-only input for the target ID; an unparsable value or a failing transfer is
        // caught and ignored without any message.
        final EditText transferInput = new EditText(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 10);
        // Add Text Box Layout Params to the input box
        transferInput.setLayoutParams(lp);
        // Add Input Box to Dialog Box
        transferInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        transferInput.setText("");
        alert.setView(transferInput);

        // ok
        alert.setPositiveButton(getLang(arb.mhm.arbbarcode.R.string.arb_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                int newID = 0;
                try {
                    newID = ArbConvert.StrToInt(transferInput.getText().toString());
                    transferActivation(iActivation, newID);
                } catch (Exception ex) {
                }
            }
        });
        // cancel
        alert.setNegativeButton(getLang(arb.mhm.arbbarcode.R.string.arb_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancelled
            }
        });
        alert.create().show();
    }

    /**
     * After confirmation, writes a full key for the current row from the checked modules; see
     * activate.
     */
    public void clickFull(View view) {
        messageText.setText(getLang(R.string.full));
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(getLang(R.string.mes_sure_want_activate_full_version));
        alert.setCancelable(false);

        alert.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isFull = true;

                // NO_ARG gives 0 days, which activate accepts only because isFull is true.
                activate(isFull, NO_ARG, false);
            }
        });

        alert.setNegativeButton(getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancelled
            }
        });
        alert.create().show();
    }

    /**
     * Asks for the number of days of a daily activation; the OK handler is an
     * ActivationClickListener that receives the input box.
     */
    public void clickDay(View view) {
        messageText.setText("Day");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getLang(R.string.daily_activation));
        alert.setMessage(getLang(arb.mhm.arbbarcode.R.string.arb_days));

        alert.setCancelable(false);

        final EditText alertInput = new EditText(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 10);
        // Add Text Box Layout Params to the input box
        alertInput.setLayoutParams(lp);
        // Add Input Box to Dialog Box
        alertInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        alertInput.setText("");
        alert.setView(alertInput);

        alert.setPositiveButton(getLang(arb.mhm.arbbarcode.R.string.arb_ok), new ActivationClickListener(this, alertInput));
        alert.setNegativeButton(getLang(arb.mhm.arbbarcode.R.string.arb_cancel), new DialogCancelListener());
        alert.create().show();
    }

    /**
     * Removes the current row after the permission check, then sends a "Delete" sync with the old
     * bills.
     */
    public void clickDelete(View view) {
        messageText.setText(getLang(R.string.delete));
        try {
        ActivationRecord iActivation = loadActivation(false, true);
        if (iActivation == null)
        {
            appendMessage("ID: Error Server");
            return;
        }

        if (!(checkPermission(iActivation)))
            return;

        String sql = " delete from activates ";

        sql += " where (ID = " + Integer.toString(iActivation.id) + ") ";
        AppContext.activationManager.database.execSQL(sql);

        appendMessage("Delete: OK " + Integer.toString(iActivation.id));

        sendActivationUpdate(iActivation.id, iActivation.bills, iActivation.bills, customersEdit.getGUID(), iActivation.appId, "Delete");
        } catch (Exception ex) {
            ArbGlobal.addError("Acc646", ex);
        }
    }

    public void clickCustomersVerification(View view) {
        new CustomerSyncThread(this).start();
    }

    public void clickDailyDelete(View view) {
        new DailyCleanupThread(this).start();
    }

    /**
     * Two-step flow: with empty notes it starts a scan with request code 56, and onActivityResult
     * puts the result into notes and calls this method again.
     */
    public void clickPasswordRecovery(View view) {
        try {
        String reportLine;
        if (notesEdit.getStr().equals("")) {
            // The return also skips the notes clear at the end of the method.
            AppHelper.startScan(this, 56);
            return;
        }

        reportLine = notesEdit.getStr();
        // The scanned or typed text goes to shareActivation, whose returned text replaces the log.
        reportLine = AppContext.activationManager.shareActivation(this, reportLine);
        messageText.setText(reportLine);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc042", ex);
        }
        // Notes are cleared after every attempt with text, including failed ones.
        notesEdit.setText("");
    }

    /**
     * Posts the update to the UI thread, so worker threads such as sendActivationUpdate's may call
     * it; the log gets the translated text, addMes the raw one.
     */
    public final void appendMessage(String reportLine)
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    messageText.setText(messageText.getText().toString() + "\n" + getLang(reportLine));

                    ArbGlobal.addMes(reportLine);
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc866", ex);
                }
            }
        });
    }

    // Doubles single quotes so the text can be embedded in an SQL string literal.
    private static String sqlText(String value)
    {
        // A null value passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Registers a scanned device code: finds or inserts its row, loads it into the form, and, if
     * the row already has a usable key, shares an encrypted record of it.
     */
    public final void registerScannedImei(String scannedImei)
    {
        try {
        int idValue = 0;
        boolean isBlockValue = false;
        boolean fullBlockValue = false;

        String internalKey = "";
        String internalCountry = "";
        String agentValue = "";
        String sql = "";

        // parseActivation returning null means the scan is not usable, and nothing further
        // happens.
        ActivationManager.ActivationInfo info = AppContext.activationManager.parseActivation(scannedImei);
        if (info == null)
            return;

        messageText.setText(info.activationId);
        // The second call replaces the first, so the log shows the type.
        messageText.setText(info.type);

        sql = " select ID, Key1, IsBlock, IsBlockFull, IMEI, Country, Agent, IsSubscription, DeviceGUID, ChangeDevice from activates ";
        sql = sql + " where (IMEI = '" + sqlText(info.activationId) + "') ";

        ArbDbCursor cursor = AppContext.activationManager.database.rawQuery(sql);
        cursor.moveToFirst();
        // Only the first row with this IMEI is used; with none, idValue stays 0 and the defaults
        // below stay empty.
        if (!cursor.isAfterLast()) {

            idValue = cursor.getInt("ID");
            internalKey = cursor.getStr("Key1");
            isBlockValue = cursor.getBool("IsBlock");
            fullBlockValue = cursor.getBool("IsBlockFull");
            internalCountry = cursor.getStr("Country");
            agentValue = cursor.getStr("Agent");
        }

        // No row yet for this device, so a new one is inserted.
        if (idValue == 0) {

            sql = "insert into activates ";
            sql = sql + " (";
            sql = sql + "IMEI, ";
            sql = sql + "IMEI2, ";
            sql = sql + "AppID, ";
            sql = sql + "Version, ";
            sql = sql + "Date, ";
            sql = sql + "Modify, ";
            sql = sql + "OrderNumber, ";
            sql = sql + "Key1, ";
            sql = sql + "Notes, ";
            sql = sql + "Name, ";
            sql = sql + "Phone, ";
            sql = sql + "Email, ";
            sql = sql + "Address, ";
            sql = sql + "Country, ";
            sql = sql + "Requests, ";
            sql = sql + "Agent, ";
            sql = sql + "Customer, ";
            sql = sql + "OrderID, ";
            sql = sql + "IsBlock, ";
            sql = sql + " IndexBlock, ";

            sql = sql + "BillCount, ";
            sql = sql + "Bills, ";
            sql = sql + "DeviceGUID, ";
            sql = sql + "IsBlockFull, ";
            sql = sql + "CountryRegister ";

            sql = sql + ")";
            sql = sql + " values ";
            // Twenty-five placeholders, matching the twenty-five listed columns; bind indexes 1 to
            // 25 follow the column order.
            sql = sql + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ";
            sql = sql + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ";
            sql = sql + " ?, ?, ?, ?, ?";
            sql = sql + ")";

            ArbDbStatement setStatement = AppContext.activationManager.database.compileStatement(sql);

            setStatement.bindStr(1, info.activationId);
            setStatement.bindStr(2, info.type);
            setStatement.bindStr(3, info.code);
            setStatement.bindStr(4, info.userName);
            setStatement.bindDate(5, ArbSQLGlobal.getDateTimeNow());
            setStatement.bindDate(6, ArbSQLGlobal.getDateTimeNow());

            setStatement.bindStr(7, "start");
            // On this path no row was found, so the key, country and agent bound here are the
            // empty defaults.
            setStatement.bindStr(8, internalKey);
            setStatement.bindStr(9, "");
            setStatement.bindStr(10, info.mobile);

            setStatement.bindStr(11, info.email);
            setStatement.bindStr(12, info.company);

            setStatement.bindStr(13, "");
            setStatement.bindStr(14, internalCountry);
            setStatement.bindInt(15, 0);
            setStatement.bindStr(16, agentValue);

            setStatement.bindStr(17, "");
            setStatement.bindStr(18, "No");
            setStatement.bindBool(19, isBlockValue);
            setStatement.bindInt(20, 0);
            setStatement.bindInt(21, info.quantity);

            // bills
            setStatement.bindStr(22, "demo");
            setStatement.bindGuid(23, SettingsStore.deviceGUID);
            setStatement.bindBool(24, false);
            setStatement.bindStr(25, AppHelper.getCountry(true));

            setStatement.executeInsert();

            // The new ID is read back by IMEI; 0 means the insert did not produce a findable row
            // and no success dialog is shown.
            idValue = AppContext.activationManager.database.getValueInt("activates", "ID", "(IMEI = '" + sqlText(info.activationId) + "')", 0);

            if (idValue != 0)
                showMesDialog(getLang(R.string.meg_successfully_registered));
        }

        if (idValue != 0)
        {
            idEdit.setInt(idValue);
            // Reloads the row into the form with its customer and flags.
            clickGetInfo(null);
        }

        // share the active key
        if (!(internalKey.equals(""))) {
            if (!(isBlockValue)) {
                if (!(fullBlockValue)) {
                    String text = "";

                    // Seven fields, each ending in ';': a new GUID, the row ID, the key, country,
                    // agent, today's date and the device code.
                    text = text + ArbSQLGlobal.newGuid() + ";";

                    text = text + idValue + ";";

                    text = text + internalKey + ";";
                    text = text + internalCountry + ";";
                    text = text + agentValue + ";";

                    text = text + AppHelper.getDateNow() + ";";

                    text = text + info.activationId + ";";

                    ArbAES encryption = new ArbAES();
                    // The plain record is encrypted with ArbAES before ArbInternet.shareText hands
                    // it to another app.
                    String encryptedPayload = encryption.encrypt(text, "ENCRYPTION_KEY_PLACEHOLDER");
                    ArbInternet.shareText(this, "", encryptedPayload);
                }
            }
        }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc866", ex);
        }
    }

    @Override
    public final void errorSettingClose()
    {
        try {
        showMes(R.string.mes_please_check_the_settings);
        finish();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc866", ex);
        }
    }

    /**
     * Decides whether this operator may change a row, in order: a whitelisted device always may; a
     * matching non-empty agent may; the "com.linkdream.shop" app or a different non-empty agent is
     * refused; otherwise the country rules decide. Example: empty agent, country "Jordan", manager
     * country "UAE" gives true; country "Saudi Arabia" gives false and logs both country values.
     */
    public final boolean checkPermission(ActivationRecord iActivation)
    {
        if (AppContext.activationManager.deviceWhitelisted)
            return true;
        if (AppContext.activationManager.agentMain.equals(iActivation.agent) && !(iActivation.agent.equals("")))
            return true;
        if (iActivation.appId.equals("com.linkdream.shop")) {
            showMessage(getLang(R.string.mes_you_permission));
            appendMessage("Agent: " + iActivation.agent);
            return false;
        } else if (!(AppContext.activationManager.agentMain.equals(iActivation.agent)) && !(iActivation.agent.equals("")))
        {
            showMessage(getLang(R.string.mes_you_permission));

            appendMessage("Agent: " + iActivation.agent);

            return false;
        } else {
            // check Country
            String checkCountry = iActivation.country;
            String checkRegister = iActivation.countryRegister;

            // Blank values become "NotFound" so that they match no real country.
            if (checkCountry.trim().equals(""))
                checkCountry = "NotFound";
            if (checkRegister.trim().equals(""))
                checkRegister = "NotFound";

            // Any name containing "United Arab Emirates" becomes "UAE" to match the manager's
            // short country value.
            if (checkCountry.contains("United Arab Emirates"))
                checkCountry = "UAE";
            if (checkRegister.contains("United Arab Emirates"))
                checkRegister = "UAE";

            // A row in the operator's own country, by either field, is always allowed.
            if (AppContext.activationManager.country.equals(checkCountry) || AppContext.activationManager.country.equals(checkRegister))
                return true;

            // Outside the operator's country, a row is refused only when its country contains
            // "Saudi".
            boolean allowed = !checkCountry.contains("Saudi");

            if (checkCountry.contains("Saudi"))
                allowed = false;
            if (checkCountry.contains("Saudi"))
                allowed = false;
            if (checkCountry.contains("Saudi"))
                allowed = false;
            if (checkCountry.contains("Saudi"))
                allowed = false;
            if (checkCountry.contains("Saudi"))
                allowed = false;
            if (checkCountry.contains("Saudi"))
                allowed = false;

            // The registration country is checked only when the country reads exactly "" or "Not
            // Found".
            if (checkCountry.equals("") || checkCountry.equals("Not Found"))
            {
                if (checkRegister.contains("Saudi"))
                    allowed = false;
                if (checkRegister.contains("Saudi"))
                    allowed = false;
                if (checkRegister.contains("Saudi"))
                    allowed = false;
                if (checkRegister.contains("Saudi"))
                    allowed = false;
                if (checkRegister.contains("Saudi"))
                    allowed = false;
                if (checkRegister.contains("Saudi"))
                    allowed = false;
                if (checkRegister.contains("Saudi"))
                    allowed = false;
            }

            if (!allowed) {
                showMessage(getLang(R.string.mes_you_permission));

                appendMessage("Country: " + checkCountry);
                appendMessage("CountryRegister: " + checkRegister);

                return false;
            }

        }

        return true;
    }

    /**
     * Shows a row's stored type on the checkboxes and returns whether it counts as full. Trial
     * types use the fixed key "10000000"; others go through toBinaryKey. The string is padded to
     * 24 characters and parsed by parseFlags. It returns true only for a non-trial type whose
     * flags.active is false.
     */
    public final boolean applyFlags(ActivationRecord record)
    {
        String binaryStr;
        String systemMessage;
        int dayNumber = 0;
        boolean isFull = false;

        ArbGlobal.addMes("setTypeActive: " + record.type);

        String text;
        // The Android checkbox label names the app; Windows rows keep the existing label.
        if (!record.isWindows) {
            text = getLang(R.string.active) + " " + record.typeLabel;
            androidCheck.setText(text);
        }

        // google, demo and empty types are trial versions
        if (record.type.equals("google") || record.type.equals("demo") || record.type.equals("")) {
            dayNumber = 1;
        }

        if (dayNumber != 0)
        {
            binaryStr = "10000000";
        }
        else
            binaryStr = AppContext.activationManager.toBinaryKey(record.type);

        // Appends zeros while the length is 23 or less, so the result is 24 characters; "10000000"
        // gains 16 zeros.
        for (int i = binaryStr.length(); i <= 23; i += 1) {
            binaryStr = binaryStr + "0";
        }

        ArbGlobal.addMes("binaryStr: " + binaryStr);

        ActivationManager.ActivationFlags flags = AppContext.activationManager.parseFlags(binaryStr);

        readOnlyCheck.setChecked(flags.readOnly);
        accountingCheck.setChecked(flags.accounting);

        posCheck.setChecked(flags.pos);
        hrCheck.setChecked(flags.humanResources);
        manufactureCheck.setChecked(flags.manufacture);
        distributionsCheck.setChecked(flags.distributions);
        subscriptionsCheck.setChecked(flags.subscriptions);
        hotelsCheck.setChecked(flags.hotels);
        assetsCheck.setChecked(flags.assets);

        emrCheck.setChecked(flags.reserved9);
        shoppingCheck.setChecked(flags.shopping);

        deleteFinalCheck.setChecked(flags.reserved11);
        modifiedBillCheck.setChecked(flags.reserved12);

        extraDllCheck.setChecked(flags.reserved14);

        androidCheck.setChecked(flags.fullVersion);

        supportCheck.setChecked(flags.reserved16);

        allTaxCheck.setChecked(flags.reserved18);

        backupCheck.setChecked(flags.reserved19);

        // Shows the Windows or the Android module layout to match the row.
        setLayoutVisibility(record.isWindows);

        if (dayNumber != 0) {
            // Trial rows get modifiedBillCheck ticked unless the agent is a particular main agent
            // or the current database name contains "saudi".
            if (!(AppContext.activationManager.agentMain.equals("Sample Agent One")) && !(AppHelper.getCurrentDb().getDatabaseName().contains("saudi"))) {
                modifiedBillCheck.setChecked(true);
            }
            systemMessage = record.typeLabel + "\n" + getLang(R.string.trial_version);
        } else {
            // A non-trial key with flags.active set is shown as a daily activation; otherwise it
            // is full and isFull becomes true.
            if (flags.active)
                systemMessage = record.typeLabel + "\n" + getLang(R.string.daily_activation);
            else {
                systemMessage = record.typeLabel + "\n" + getLang(R.string.full_activation);
                isFull = true;
            }
        }

        systemText.setText(systemMessage);

        return isFull;
    }

    /**
     * Writes a new key for the row in idEdit. In order, it clamps days, loads the row, checks the
     * daily total, the block state, the checkbox selection, the customer and permissions, then
     * composes key and bills and updates the row. Silent mode, used by the batch and transfer
     * paths, skips the block refusal, the dialogs and the sync. Returns false on any refusal or
     * exception, otherwise true.
     */
    public final boolean activate(final boolean isFull, final int dayNumber, boolean silent)
    {
        try {
            int dayNumberValue = dayNumber;

            String key;
            String bills;

            // Example: with maxDay 35, a request for 40 days becomes 35.
            if (dayNumberValue > maxDay)
                dayNumberValue = maxDay;

            // Zero or negative days are refused for a daily activation and allowed for a full one.
            if (dayNumberValue <= 0) {
                if (!isFull) {
                    showMessage("Day: Error");
                    return false;
                }
            }

            // In silent mode the already-blocked warning is suppressed.
            ActivationRecord iActivation = loadActivation(false, !silent);
            if (iActivation == null)
            {
                appendMessage("ID: Error Server");
                return false;
            }

            if (!(isFull)) {
                // When lastActDay is positive and this row's dailyTotal already exceeds it, a
                // whitelisted device is refused, while other devices only get a warning and
                // continue.
                if (SettingsActivity.lastActDay > 0) {
                    if (SettingsActivity.lastActDay < iActivation.dailyTotal)
                    {
                        if (AppContext.activationManager.deviceWhitelisted)
                        {
                            String reportLine = getLang(R.string.mes_customer_daily_activation_grace_has_been_exceeded) + "\n" + getLang(R.string.join_date) + " " + PosAppHelper.toDateOnly(iActivation.joinDate);

                            reportLine = reportLine + "\n" + getLang(R.string.number) + " " + Integer.toString(iActivation.dailyTotal);

                            showMessage(reportLine);

                            return false;
                        }
                        else {
                            String reportLine = getLang(R.string.mes_please_note_joining_date_is) + " " + PosAppHelper.toDateOnly(iActivation.joinDate);

                            reportLine = reportLine + "\n" + getLang(R.string.number) + " " + Integer.toString(iActivation.dailyTotal);

                            appendMessage(reportLine);
                            showMes(reportLine);
                        }
                    }
                }
            }

            boolean permissionUser = true;

            // A whitelisted device doing a non-silent daily activation of a blocked row clears
            // permissionUser, which lets it go past the block check below.
            if (AppContext.activationManager.deviceWhitelisted && iActivation.isBlocked)
            {
                if (!silent && !isFull)
                    permissionUser = false;
            }

            // A blocked row stops a non-silent activation unless the whitelisted exception above
            // applies; silent calls never stop here.
            if (iActivation.isBlocked) {
                if (!silent) {
                    if (permissionUser) {
                        return false;
                    }
                }
            }

            // Hex key of the checked modules; the daily bit is set when isFull is false, and an
            // empty result means an invalid selection.
            String historyString = buildFlagsKey(iActivation, !(isFull));
            if (historyString.equals("")) {

                showMessage(getLang(R.string.meg_please_check_activation_boxes));
                return false;
            }

            String customerGUID = customersEdit.getGUID();
            String userGUID = usersEdit.getGUID();
            // A full activation needs a customer; an all-zero customer GUID stops it.
            if (isFull && customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
                showMessage(getLang(R.string.meg_check_customer));

                return false;
            }

            // With no user picked, the default user GUID is stored.
            if (userGUID.equals("00000000-0000-0000-0000-000000000000"))
                userGUID = AppHelper.defaultUserGuid;

            String customerString = customerTextEdit.getStr().trim();
            String customerName = customersEdit.getName();
            String notes = notesEdit.getStr().trim();
            double price = priceEdit.getDouble();

            // A note left by a past transfer is not copied into the new activation.
            if (notes.contains("Activation transfer:"))
                notes = "";

            // With no customer text typed, the selected customer's display text is used.
            if (customerString.equals("") && !(customerGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                customerString = customersEdit.getStr();
            }

            if (!(checkPermission(iActivation)))
                return false;

            // Without a whitelisted device, a daily activation with read-only unchecked is allowed
            // only for "google" or "demo" types or types containing 2022 through 2025.
            if (!isFull) {
                if (!AppContext.activationManager.deviceWhitelisted)
                    if (!readOnlyCheck.isChecked()) {
                        if (!(iActivation.type.equals("google"))) {
                            if (!(iActivation.type.equals("demo"))) {
                                if ((!(iActivation.type.contains("2022"))) && (!(iActivation.type.contains("2023"))) && (!(iActivation.type.contains("2024"))) && (!(iActivation.type.contains("2025")))) {
                                    showMessage(getLang(R.string.mes_not_have_permission_change_activation_type));

                                    return false;
                                }
                            }
                        }
                    }
            }

            String sql = "";
            if (isFull) {
                ArbGlobal.addMes("*.*-----" + iActivation.imei + "V3_" + historyString);

                // Full key: "V3_", the hex flags, then encryptText of IMEI plus "V3_" plus the
                // flags; the bills keep "full_V3_" and the flags.
                key = "V3_" + historyString + PosAppHelper.encryptText(iActivation.imei + "V3_" + historyString);
                bills = "full_V3_" + historyString;

                ActivationManager manager = AppContext.activationManager;
                // describeModules is given the modules decoded from the new flags.
                manager.describeModules(manager.parseFlags(manager.toBinaryKey(historyString)), false);

                // A full activation adds no days to DailyTotal.
                dayNumberValue = 0;
            } else {
                Date today = new Date();
                // The expiry date is computed in yyyy-MM-dd with the US locale so the text does
                // not depend on the device locale; incDay then adds the day count.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String strDate = formatter.format(today);

                strDate = ArbDateTime.incDay(strDate, dayNumberValue);

                // Daily key: "V3_", the hex flags, then encryptConcat of the IMEI text and the
                // expiry date; bills end with the date.
                key = "V3_" + historyString + PosAppHelper.encryptConcat(iActivation.imei + "V3_" + historyString, strDate);
                bills = "V3_" + historyString + strDate;
            }

            if (key.equals(""))
            {
                appendMessage("Key: Error");
                return false;
            }

            // A whitelisted device records the agent picked in the spinner; others record their
            // own main agent.
            String subscriptionAgent = AppContext.activationManager.agentMain;
            if (AppContext.activationManager.deviceWhitelisted)
                subscriptionAgent = agentSpinner.getGUID();

            // save
            sql = " update activates ";
            sql = sql + " set ";
            sql = sql + " Key1 = '" + sqlText(key) + "' , ";
            sql = sql + " Bills = '" + sqlText(bills) + "' , ";
            sql = sql + " Customer = '" + sqlText(customerString) + "' , ";
            sql = sql + " Licensed = '" + sqlText(customerName) + "' , ";
            sql = sql + " Notes = '" + sqlText(notes) + "' , ";

            sql = sql + " CustomerGUID = '" + sqlText(customerGUID) + "' , ";
            sql = sql + " UserGUID = '" + sqlText(userGUID) + "' , ";

            sql = sql + " Agent = '" + sqlText(subscriptionAgent) + "' , ";
            sql = sql + " Country = '" + sqlText(iActivation.country) + "' , ";

            sql = sql + " Price = " + price + " , ";

            // Every activation clears the device-change marker, the old IMEI and the block flag.
            sql = sql + " ChangeDevice = 0, ";
            sql = sql + " imei_old = '', ";

            sql = sql + " IsBlock = 0, ";

            // For example, a 10-day activation adds 10, and a full one adds 0.
            sql = sql + " DailyTotal = DailyTotal + " + Integer.toString(dayNumberValue) + ", ";

            sql += " DateKey = '" + ArbSQLGlobal.getDateTimeNow() + "' ";

            sql = sql + " where (ID = " + Integer.toString(iActivation.id) + ") ";
            // Rows with IsBlockFull are never updated; a non-silent call without the whitelisted
            // exception also skips rows with IsBlock set.
            sql = sql + " and (IsBlockFull = 0) ";

            if (!silent) {
                if (permissionUser)
                    sql = sql + " and (IsBlock = 0) ";
            }

            AppContext.activationManager.database.execSQL(sql);

            // Only non-silent calls notify; transferActivation sends its own sync after its silent
            // call.
            if (!silent) {
                String activationType = "Activation";

                if (isFull)
                    showMesDialog(R.string.mes_activate_successfully);
                else
                {
                    showMesDialog(R.string.mes_activate_successfully);
                    activationType = "Daily";
                }

                // The sync receives the bills as loaded and the new bills, labelled "Daily" or
                // "Activation".
                sendActivationUpdate(iActivation.id, iActivation.bills, bills, customerGUID, iActivation.appId, activationType);

                if (supportCheck.isChecked()) showMesDialog(R.string.mes_please_contact_technical_support_activated);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc866", ex);
            return false;
        }
        return true;
    }

    /**
     * Reads the row in idEdit into a new ActivationRecord and fills the form. setCustomer true
     * first clears the customer, notes and price, then overwrites all fields with the row,
     * resolves the country and runs applyFlags. With false, only blank fields are filled and the
     * checkboxes keep their states. Returns null for a blank or zero ID, a missing row, an unknown
     * customer, or any exception.
     */
    public final ActivationRecord loadActivation(boolean setCustomer, boolean showBlockMessage)
    {
        try {
        ActivationRecord iActivation = new ActivationRecord();

        if (setCustomer) {
            customersEdit.setGUID("00000000-0000-0000-0000-000000000000");
            customerTextEdit.setText("");
            notesEdit.setText("");
            priceEdit.setText("");
        }

        if (idEdit.getStr().trim().equals("")) {
            appendMessage("ID: Error");
            return null;
        }

        int idValue = idEdit.getInt();
        // A non-numeric or zero ID is treated as missing.
        if (idValue == 0) {
            appendMessage("ID: Error");
            return null;
        }

        String sql = " select ID, Date, DateKey, IMEI, IMEI2, Bills, DailyTotal, Agent, Country, Price, Customer, Name, AppID, CustomerGUID, UserGUID, Notes, Address, IsBlock, IsBlockFull, CountryRegister ";
        sql = sql + " from activates ";
        sql = sql + " where (ID = " + idValue + ") ";

        ArbDbCursor cursor = AppContext.activationManager.database.rawQuery(sql);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {

            // A non-zero customer GUID that is absent from the main Customers table stops the
            // load.
            String customerGUID = cursor.getGuid("CustomerGUID");
            if (!(customerGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                if (AppHelper.getMainDb().getCount("Customers", "GUID = '" + sqlText(customerGUID) + "'") == 0) {
                    showMes("Not Found CustomerGUID: " + cursor.getGuid("customerGUID"));
                    appendMessage("Not Found CustomerGUID: " + cursor.getGuid("customerGUID"));
                    return null;
                }
            }

            appendMessage("Get Info: " + cursor.getStr("ID"));
            appendMessage("Join Date: " + cursor.getDate("Date", false));
            appendMessage("Activation date: " + cursor.getDate("DateKey", false));
            appendMessage("Country: " + cursor.getStr("Country"));

            iActivation.id = cursor.getInt("ID");
            iActivation.joinDate = cursor.getDate("Date");

            iActivation.imei = cursor.getStr("IMEI");
            cursor.getStr("IMEI2");
            iActivation.bills = cursor.getStr("Bills");
            iActivation.country = cursor.getStr("Country");

            iActivation.countryRegister = cursor.getStr("CountryRegister");

            iActivation.agent = cursor.getStr("Agent");
            iActivation.appId = cursor.getStr("AppID");

            iActivation.address = cursor.getStr("Address");

            cursor.getDouble("Price");
            iActivation.dailyTotal = cursor.getInt("DailyTotal");

            // Either block flag makes the row count as blocked.
            iActivation.isBlocked = cursor.getBool("IsBlock") || cursor.getBool("IsBlockFull");

            String userGUID = cursor.getGuid("UserGUID");

            iActivation.isWindows = iActivation.appId.equals("com.linkdream.windows");

            if (iActivation.isBlocked) {
                if (showBlockMessage) showMessage(getLang(R.string.mes_block_is_been_deactivated) + ": " + Integer.toString(iActivation.id));
            }

            // The type is derived from the bills, so a full bills value and a daily bills value
            // give different types.
            iActivation.type = AppContext.activationManager.stripPrefix(iActivation.bills);

            iActivation.typeLabel = "";

            if (iActivation.isWindows)
                iActivation.typeLabel = getLang(R.string.windows);
            else
                iActivation.typeLabel = AppContext.activationManager.getAppName(iActivation.appId);

            // Fields already holding a value keep it; this lets transferActivation load the target
            // row without losing the source row's values.
            if (customersEdit.isEmpty())
                customersEdit.setGUID(customerGUID);
            if (usersEdit.isEmpty())
                usersEdit.setGUID(userGUID);

            if (customerTextEdit.getStr().equals("")) {
                // Customer
                if (!(cursor.getStr("Customer").equals("")))
                    customerTextEdit.setText(cursor.getStr("Customer"));
                else
                    customerTextEdit.setText(cursor.getStr("Name"));
            }

            if (notesEdit.getStr().equals("")) {
                notesEdit.setText(cursor.getStr("Notes"));
            }
            if (priceEdit.getStr().equals(""))
                priceEdit.setStr(PosAppHelper.formatAmountWithSettings(cursor.getDouble("Price"), true));

            // Only this branch replaces fields that already hold values, looks up the country, and
            // sets isFull.
            if (setCustomer)
            {
                customersEdit.setGUID(customerGUID);
                usersEdit.setGUID(userGUID);
                if (!(cursor.getStr("Customer").equals("")))
                    customerTextEdit.setText(cursor.getStr("Customer"));
                else
                    customerTextEdit.setText(cursor.getStr("Name"));

                // May make a network request and update the row's Country; see resolveCountry.
                iActivation.country = resolveCountry(iActivation);

                String agentValue = cursor.getStr("Agent");
                // A row without an agent shows the operator's own agent in the spinner.
                if (agentValue.equals(""))
                    agentValue = AppContext.activationManager.getAgentName();

                agentSpinner.selectGUID(agentValue);

                priceEdit.setStr(PosAppHelper.formatAmountWithSettings(cursor.getDouble("Price"), true));

                notesEdit.setText(cursor.getStr("Notes"));

                iActivation.isFull = applyFlags(iActivation);

                if (AppContext.activationManager.deviceWhitelisted) {
                    // Whitelisted devices also see the IMEI2 value in the log.
                    appendMessage(cursor.getStr("IMEI2"));
                }
            }
        } else {
            systemText.setText("Not Found: " + idValue);
            appendMessage("Not Found");
            return null;
        }
        return iActivation;
        } catch (Exception ex) {
            ArbGlobal.addError("Acc866", ex);
            return null;
        }
    }

    // Builds the hex key of the checked modules; empty when the selection is not valid.
    public final String buildFlagsKey(ActivationRecord record, boolean isDaily)
    {
        String flags = "";

        // accounting or pos is required on windows
        if (record.isWindows) {
            if (!(accountingCheck.isChecked()) && !(posCheck.isChecked()))
                return "";
        }

        // Android rows need androidCheck, which carries the full-version flag.
        if (!(record.isWindows) && !(androidCheck.isChecked()))
            return "";

        if (record.isWindows) {
            if (manufactureCheck.isChecked() && !(accountingCheck.isChecked()))
                return "";
            if (distributionsCheck.isChecked() && !(accountingCheck.isChecked()))
                return "";
        }

        // A leading 1 keeps the leading zero flags from disappearing in the hex form. Twenty flag
        // characters follow, padded to 24. Example: daily with nothing else checked gives "11" and
        // 22 zeros, which is 0xC00000, so the result is "c00000".
        String text = "1";

        // Each value is parsed as one binary digit below, so BoolToSql must give "0" or "1";
        // anything else makes parseInt fail and the method returns "".
        text = text + ArbConvert.BoolToSql(isDaily);

        text = text + ArbConvert.BoolToSql(readOnlyCheck.isChecked());

        text = text + ArbConvert.BoolToSql(accountingCheck.isChecked());

        text = text + ArbConvert.BoolToSql(posCheck.isChecked());
        text = text + ArbConvert.BoolToSql(hrCheck.isChecked());
        text = text + ArbConvert.BoolToSql(manufactureCheck.isChecked());
        text = text + ArbConvert.BoolToSql(distributionsCheck.isChecked());
        text = text + ArbConvert.BoolToSql(subscriptionsCheck.isChecked());

        text = text + ArbConvert.BoolToSql(emrCheck.isChecked());
        text = text + ArbConvert.BoolToSql(shoppingCheck.isChecked());

        text = text + ArbConvert.BoolToSql(deleteFinalCheck.isChecked());
        text = text + ArbConvert.BoolToSql(modifiedBillCheck.isChecked());

        text = text + ArbConvert.BoolToSql(androidCheck.isChecked());
        text = text + ArbConvert.BoolToSql(extraDllCheck.isChecked());

        text = text + ArbConvert.BoolToSql(hotelsCheck.isChecked());

        text = text + ArbConvert.BoolToSql(supportCheck.isChecked());
        text = text + ArbConvert.BoolToSql(assetsCheck.isChecked());
        text = text + ArbConvert.BoolToSql(allTaxCheck.isChecked());
        text = text + ArbConvert.BoolToSql(backupCheck.isChecked());

        while (text.length() < 24) {
            String temp = "0";
            text = text + temp;
        }

        try {
            flags = Integer.toString(Integer.parseInt(text, 2), 16);
        } catch (Exception ex) {
        }

        return flags;
    }

    /**
     * Shows either the Android layout or the Windows module layouts, never both. The EMR, extra
     * DLL and all-tax layouts change only on a whitelisted device, and the delete-final and
     * modified-bill layouts always stay visible.
     */
    public final void setLayoutVisibility(boolean isWindows)
    {
        int removeC = View.GONE;

        if (isWindows) {
            findViewById(R.id.layoutAndroid).setVisibility(View.GONE);
            removeC = View.VISIBLE;
        } else
            findViewById(R.id.layoutAndroid).setVisibility(View.VISIBLE);

        findViewById(R.id.layoutReadOnly).setVisibility(removeC);
        findViewById(R.id.layoutAccounting).setVisibility(removeC);

        findViewById(R.id.layoutPOS).setVisibility(removeC);
        findViewById(R.id.layoutHR).setVisibility(removeC);
        findViewById(R.id.layoutManufacture).setVisibility(removeC);
        findViewById(R.id.layoutDistributions).setVisibility(removeC);
        findViewById(R.id.layoutSubscriptions).setVisibility(removeC);
        findViewById(R.id.layoutHotels).setVisibility(removeC);

        findViewById(R.id.layoutAssets).setVisibility(removeC);
        findViewById(R.id.layoutShopping).setVisibility(removeC);

        if (AppContext.activationManager.deviceWhitelisted == true) {
            findViewById(R.id.layoutEMR).setVisibility(removeC);
            findViewById(R.id.layoutExtraDLL).setVisibility(removeC);
            findViewById(R.id.layoutAllTax).setVisibility(removeC);
        }

        findViewById(R.id.layoutDeleteFinal).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutModifiedBill).setVisibility(View.VISIBLE);
    }

    /**
     * Moves a full activation from the row of iActivation1 to targetId. It checks both rows, loads
     * the source's values into the form, points the form at the target, and runs a silent full
     * activation. Only if that succeeds is the source blocked with price -1 and a transfer note.
     * An Android account, business or POS app may move to Windows; any other move needs the same
     * platform and app ID.
     */
    public final void transferActivation(ActivationRecord iActivation1, int targetId)
    {
        if (iActivation1.id == 0)
            return;
        if (targetId == 0)
            return;

        // The target becomes the current row so that the reload and the later activate act on it.
        idEdit.setInt(targetId);

        ActivationRecord iActivation2 = loadActivation(true, false);
        if (iActivation2 == null) {
            showMessage("ID: Error Server");
            return;
        }
        // Both rows must pass checkPermission.
        if (!(checkPermission(iActivation2))) return;
        if (!(checkPermission(iActivation1))) return;

        // an android activation of these apps may move to windows
        boolean isConvert = false;

        if (!(iActivation2.isWindows == iActivation1.isWindows))
        {
            if (!(iActivation1.isWindows))
            {
                if (iActivation1.appId.equals("com.linkdream.account") ||
                        iActivation1.appId.equals("com.linkdream.business") ||
                        iActivation1.appId.equals("com.linkdream.pos"))
                {
                    isConvert = true;
                }
            }
        }

        if (!(isConvert)) {
            if (!(iActivation2.isWindows == iActivation1.isWindows)) {
                showMessage("Error: Not Type Windows");
                return;
            }
            if (!(iActivation2.appId.equals(iActivation1.appId))) {
                showMessage("Error: Not Type: " + iActivation2.appId);
                return;
            }
        }

        // A target that is already fully active is refused unless it is blocked.
        if (iActivation2.isFull)
        {
            if (!(iActivation2.isBlocked)) {
                showMessage("Error: Is Full: " + iActivation2.id);
                return;
            }
        }

        // The source is loaded with setCustomer true so its customer, price, notes and checkboxes
        // fill the form.
        idEdit.setInt(iActivation1.id);
        this.loadActivation(true, false);

        // The target is loaded with setCustomer false, which keeps the source's values in the form
        // while idEdit names the target for activate.
        idEdit.setInt(iActivation2.id);
        this.loadActivation(false, false);

        // On an Android-to-Windows move, all module boxes are cleared and set from the source app:
        // account gives accounting and POS, business gives accounting, and pos gives POS.
        if (isConvert)
        {
            setLayoutVisibility(true);

            androidCheck.setChecked(false);

            readOnlyCheck.setChecked(false);
            accountingCheck.setChecked(false);
            posCheck.setChecked(false);
            hrCheck.setChecked(false);
            manufactureCheck.setChecked(false);
            distributionsCheck.setChecked(false);
            subscriptionsCheck.setChecked(false);
            hotelsCheck.setChecked(false);
            assetsCheck.setChecked(false);

            emrCheck.setChecked(false);
            shoppingCheck.setChecked(false);

            extraDllCheck.setChecked(false);

            supportCheck.setChecked(false);
            allTaxCheck.setChecked(false);
            backupCheck.setChecked(false);

            if (iActivation1.appId.equals("com.linkdream.account"))
            {
                accountingCheck.setChecked(true);
                posCheck.setChecked(true);
            }
            if (iActivation1.appId.equals("com.linkdream.business"))
            {
                accountingCheck.setChecked(true);
            }
            if (iActivation1.appId.equals("com.linkdream.pos"))
            {
                posCheck.setChecked(true);
            }
        }

        boolean isFull = true;
        // Silent mode skips the target's block refusal and allows an update of a target with
        // IsBlock set.
        if (activate(isFull, 0, true))
        {
            // block the old activation
            String sql = " update activates ";
            sql += " set ";
            sql += " IsBlock = 1, ";
            sql += " Price = -1, ";

            sql += " DateKey = '" + ArbSQLGlobal.getDateTimeNow() + "', ";

            // activate clears notes containing this text, so the note does not spread to later
            // activations.
            sql += " Notes = 'Activation transfer: " + targetId + "' ";
            sql += " where (ID = " + Integer.toString(iActivation1.id) + ") ";
            AppContext.activationManager.database.execSQL(sql);

            appendMessage("Active: " + Integer.toString(iActivation2.id));
            appendMessage("Block: " + Integer.toString(iActivation1.id));

            String ss = getLang(R.string.mes_transfer_activation_successfully) + "\n" + iActivation1.id + ">>" + iActivation2.id;
            showMesDialog(ss);

            // The sync names the target row, the source's bills as both old and new, and the
            // source ID in the activity text.
            sendActivationUpdate(iActivation2.id, iActivation1.bills, iActivation1.bills, customersEdit.getGUID(), iActivation2.appId, "Transfer:" + iActivation1.id);
        }
    }

    /**
     * Runs on the UI thread and reports through showMes, the log, addMes and a dialog.
     */
    public final void showMessage(final String text)
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    showMes(text);
                    messageText.setText(messageText.getText().toString() + "\n" + getLang(text));

                    ArbGlobal.addMes(text);

                    showMesDialog(text);

                } catch (Exception ex) {
                    ArbGlobal.addError("Acc866", ex);
                }
            }
        });
    }

    // sync
    public static void setBusy(final ActivationActivity form, final boolean isEnabled) {
        form.runOnUiThread(new ButtonsEnabler(form, isEnabled));
    }

    /**
     * Sends one movement record to syncMovement on a new thread, so the UI thread is not blocked.
     * Each thread polls syncing every millisecond until no other sync runs, disables the buttons
     * during its call, and always clears the flag and re-enables them in finally, even when
     * syncMovement throws.
     */
    public final void sendActivationUpdate(final int activationId, final String oldBills, final String newBills, final String customerGUID, final String appIdentifier, final String activityText)
    {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    while(syncing) {
                        ArbGlobal.sleepThread(1L);
                    }

                    syncing = true;

                    setBusy(ActivationActivity.this, false);

                    AppContext.activationManager.syncMovement(ActivationActivity.this, activationId, oldBills, newBills, customerGUID, activityText, appIdentifier);
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc1130", ex);
                } finally {
                    syncing = false;

                    setBusy(ActivationActivity.this, true);
                }
            }
        };
        thread.start();
    }

    /**
     * Returns the row's country and may look it up first. The lookup runs only when the row has an
     * address, its country is "" or "Not Found", and its agent is not the operator's main agent. A
     * non-blank answer from ArbInternet.getURL, with a 30000 timeout, is trimmed, stored in the
     * record and saved to the row's Country. Any exception is ignored and the current country is
     * returned.
     */
    public final String resolveCountry(ActivationRecord record)
    {
        try {
            if (record.address.equals(""))
                return record.country;
            if (!(record.country.equals(""))) {
                if (!(record.country.equals("Not Found"))) {
                    return record.country;
                }
            }
            if (AppContext.activationManager.agentMain.equals(record.agent)) return record.country;

            String resolved = ArbInternet.getURL("Sudai" + record.address, "", 30000, false);
            if (!(resolved.trim().equals("")))
            {
                record.country = resolved.trim();

                String sql = "";
                sql = " update activates set ";
                sql = sql + "Country = '" + sqlText(record.country) + "'";
                sql = sql + " where (ID = " + record.id + ") ";
                AppContext.activationManager.database.execSQL(sql);
                appendMessage("Update Country: " + record.country);
            }
        } catch (Exception innerEx) {
        }
        return record.country;
    }

    /**
     * Long-pressing the log shares its whole text.
     */
    public final class ShareTextLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            ArbInternet.shareText(ActivationActivity.this, "", messageText.getText().toString());
            return true;
        }
    }

    /**
     * Long-pressing the info button shows the delete layout, but only on a whitelisted device.
     */
    public final class DeleteLayoutLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            if (AppContext.activationManager.deviceWhitelisted)
                findViewById(R.id.layoutDelete).setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * Saves customer, user, price, notes and agent to the current row without changing its key.
     * The checked modules are only validated, as a daily selection. The fixed-language text is
     * used when indexLangUser is 1. An empty customer text stops the save with no log line, and
     * IsBlockFull rows are never changed.
     */
    public final class WritingInfoClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
            appendMessage("set Info");

            ActivationRecord iActivation = loadActivation(false, true);
            String historyString;
            if (iActivation == null) {
                historyString = "ID: Error Server";
            } else if (buildFlagsKey(iActivation, true).equals("")) {
                if (SettingsStore.indexLangUser == 1)
                    historyString = "يرجى التحقق من مربعات التنشيط";
                else
                    historyString = "Please check the activation boxes";
            } else {
                String customerGUID = customersEdit.getGUID();
                String userGUID = usersEdit.getGUID();
                String customerString = customerTextEdit.getStr().trim();
                String notes = notesEdit.getStr().trim();
                double price = priceEdit.getDouble();

                if (customerString.equals("") && !(customerGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                    customerString = customersEdit.getStr();
                }

                if (userGUID.equals("00000000-0000-0000-0000-000000000000"))
                    userGUID = AppHelper.defaultUserGuid;

                if (!(checkPermission(iActivation)))
                    return;

                String agent = AppContext.activationManager.agentMain;
                if (AppContext.activationManager.deviceWhitelisted)
                    agent = agentSpinner.getGUID();

                if (customerString.equals(""))
                    return;

                String sql = " update activates ";
                sql = sql + " set ";
                sql += " UserGUID = '" + sqlText(userGUID) + "' , ";
                sql += " Price = " + price + " , ";

                sql += " Notes = '" + sqlText(notes) + "' , ";
                sql += " Agent = '" + sqlText(agent) + "' , ";

                sql += " Customer = '" + sqlText(customerString) + "' , ";
                sql += " CustomerGUID = '" + sqlText(customerGUID) + "' ";

                sql += " where (ID = " + Integer.toString(iActivation.id) + ") ";
                sql += " and (IsBlockFull = 0) ";

                // Without a whitelisted device, rows with IsBlock set are not updated either.
                if (!AppContext.activationManager.deviceWhitelisted)
                    sql = sql + " and (IsBlock = 0) ";

                AppContext.activationManager.database.execSQL(sql);

                historyString = "Info: Success";
            }
            appendMessage(historyString);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc866", ex);
            }
        }
    }

    /**
     * Starts a scan with request code 57, which onActivityResult sends to registerScannedImei.
     */
    public final class ScanButtonClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            AppHelper.startScan(ActivationActivity.this, 57);
        }
    }

    /**
     * Routes scan results by request code: 56 puts the scanned text into notes and reruns
     * clickPasswordRecovery, and 57 registers the scanned device code. A cancelled scan shows a
     * message, and any exception is logged.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            switch (requestCode) {
                case 56:
                    if (resultCode == Activity.RESULT_OK) {
                        String result = intent.getStringExtra("SCAN_RESULT").trim();
                        if(!result.trim().equals("")) {
                            notesEdit.setText(result.trim());
                            clickPasswordRecovery(null);
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        showMes(R.string.cancel_barcode);
                    }
                    break;
                case 57:
                    if (resultCode == Activity.RESULT_OK) {
                        String result = intent.getStringExtra("SCAN_RESULT");
                        if(!result.trim().equals("")) {
                            registerScannedImei(result);
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        showMes(R.string.cancel_barcode);
                    }
                    break;
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc347", ex);
        }
    }

    /**
     * Asks the main activity to reload its balance before this screen closes.
     */
    @Override
    public final void finish() {
        try {
            AppHelper.mainActivity.reloadBalance("report");
            super.finish();
        } catch (Exception ex) {
            ArbGlobal.addError("DB202", ex);
        }
    }

    /**
     * Binds the widgets and applies the visibility rules for the device, balance and country, then
     * loads the row whose ID is passed in the intent. The activation controls stay hidden unless
     * isWhitelisted is true and the database exists.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_main);
        try  {
            findViewById(R.id.layoutActive).setVisibility(View.GONE);

            // With no database, errorSettingClose calls finish, but the rest of the setup still
            // runs.
            if (AppContext.activationManager.database == null)
            {
                errorSettingClose();
            }

            setLayoutColorAndLang();
            ImageView imgMenu = (ImageView) findViewById(R.id.imageMenu);
            imgMenu.setOnClickListener(new BaseActivity.CloseClickListener());

            messageText = (TextView)findViewById(R.id.textMessage);

            idEdit = (ArbDBEditText) findViewById(R.id.editID);
            customerTextEdit = (ArbDBEditText) findViewById(R.id.editCustomerText);
            notesEdit = (ArbDBEditText) findViewById(R.id.editNotes);
            priceEdit = (ArbDBEditTotal) findViewById(R.id.editPrice);

            idEdit.setText("");

            customersEdit = (CustomersEdit) findViewById(R.id.editCustomers);
            customersEdit.labelView = (TextView) findViewById(R.id.textCustomers);
            customersEdit.setup(this);

            agentSpinner = ((GeneralSpinner) findViewById(R.id.spinnerAgent));
            // The agent spinner lists AppContext.activationManager.slots; activate saves its
            // selection on whitelisted devices.
            agentSpinner.setup(this, AppContext.activationManager.slots);

            systemText = (TextView)findViewById(R.id.textSystem);

            usersEdit = (UsersEdit) findViewById(R.id.editUsers);
            usersEdit.setup(this);

            readOnlyCheck = (CheckBox)findViewById(R.id.checkReadOnly);
            accountingCheck = (CheckBox)findViewById(R.id.checkAccounting);
            androidCheck = (CheckBox)findViewById(R.id.checkAndroid);

            posCheck = (CheckBox)findViewById(R.id.checkPOS);
            hrCheck = (CheckBox)findViewById(R.id.checkHR);
            manufactureCheck = (CheckBox)findViewById(R.id.checkManufacture);
            distributionsCheck = (CheckBox)findViewById(R.id.checkDistributions);
            subscriptionsCheck = (CheckBox)findViewById(R.id.checkSubscriptions);
            hotelsCheck = (CheckBox)findViewById(R.id.checkHotels);
            assetsCheck = (CheckBox)findViewById(R.id.checkAssets);

            emrCheck = (CheckBox)findViewById(R.id.checkEMR);
            shoppingCheck = (CheckBox)findViewById(R.id.checkShopping);

            deleteFinalCheck = (CheckBox)findViewById(R.id.checkDeleteFinal);
            modifiedBillCheck = (CheckBox)findViewById(R.id.checkModifiedBill);

            extraDllCheck = (CheckBox)findViewById(R.id.checkExtraDLL);
            supportCheck = (CheckBox)findViewById(R.id.checkSupport);
            allTaxCheck = (CheckBox)findViewById(R.id.checkAllTax);
            backupCheck = (CheckBox)findViewById(R.id.checkBackup);

            if (AppContext.activationManager.isWhitelisted(this)) {
                if (AppContext.activationManager.database != null)
                    findViewById(R.id.layoutActive).setVisibility(View.VISIBLE);
            }

            TextView textView = (TextView)findViewById(R.id.textTitle);

            String s = "";
            if (AppContext.activationManager.agentMain.equals("Sample Agent Two"))
                s = "Kurdistan Version: " + ArbGlobal.getVersionName(this);
            else
                s = AppContext.activationManager.country + " Version: " + ArbGlobal.getVersionName(this);

            textView.setText(s);

            textView.setOnClickListener(new BaseActivity.ProcessorClickListener());
            textView.setOnLongClickListener(new BaseActivity.ProcessorLongClickListener());

            gravityTextView(R.id.layoutActive);

            final ArbDbButton arbDbButtonContacts = (ArbDbButton) findViewById(R.id.buttonWritingInfo);
            arbDbButtonContacts.setOnClickListener(new WritingInfoClickListener());
            arbDbButtonContacts.setOnLongClickListener(new DeleteLayoutLongClickListener());

            final ArbDbButton arbDbButtonMenual = (ArbDbButton)findViewById(R.id.buttonMenual);
            arbDbButtonMenual.setOnClickListener(new ScanButtonClickListener());

            if (AppContext.activationManager.deviceWhitelisted == true)
            {
                findViewById(R.id.textAgent).setVisibility(View.VISIBLE);
                findViewById(R.id.spinnerAgent).setVisibility(View.VISIBLE);

                findViewById(R.id.textPrice).setVisibility(View.VISIBLE);
                findViewById(R.id.editPrice).setVisibility(View.VISIBLE);

                findViewById(R.id.layoutEMR).setVisibility(View.VISIBLE);

                findViewById(R.id.layoutExtraDLL).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutAllTax).setVisibility(View.VISIBLE);
            }

            // system text size
            systemText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            systemText.setGravity(Gravity.CENTER);

            ArbDbButton arbDbButtonFull = (ArbDbButton)findViewById(R.id.buttonFull);
            double balance = SettingsStore.lastFastBalance;
            // Example: with maxActBalance 10000, a balance of 10000 or more turns the full button
            // green on a whitelisted device and hides it elsewhere, together with the transfer
            // button when isActHideTransfer is set. A balance from 9500 up to 10000 turns it red.
            if (balance >= SettingsActivity.maxActBalance) {
                if (AppContext.activationManager.deviceWhitelisted)
                    arbDbButtonFull.setTextColor(Color.GREEN);
                else {
                    arbDbButtonFull.setVisibility(View.GONE);
                    if (SettingsActivity.isActHideTransfer) findViewById(R.id.buttonTransferActivation).setVisibility(View.GONE);
                }
            } else if (balance >= (SettingsActivity.maxActBalance - 500)) {
                arbDbButtonFull.setTextColor(Color.RED);
            }

            // This day limit is what activate clamps to.
            if (AppContext.activationManager.deviceWhitelisted)
                maxDay = 400;
            else
                maxDay = SettingsActivity.maxActDay;

            // Saudi
            if (AppContext.activationManager.country.equals("Saudi Arabia")) {
                // For Saudi Arabia, the activation options are hidden unless the user may view
                // "activation_options".
                if (PosAppHelper.canView("activation_options") == false) {
                    // activation options
                    findViewById(R.id.layoutActiveMain).setVisibility(View.GONE);
                }
            }

            // Saudi
            if (AppContext.activationManager.country.equals("Saudi Arabia")) {
                if (PosAppHelper.canView("activation_report") == false) {
                    // full activation
                    findViewById(R.id.buttonFull).setVisibility(View.GONE);
                    // transfer
                    findViewById(R.id.buttonTransferActivation).setVisibility(View.GONE);

                    findViewById(R.id.textCustomers).setVisibility(View.GONE);
                    findViewById(R.id.editCustomers).setVisibility(View.GONE);

                    findViewById(R.id.textUsers).setVisibility(View.GONE);
                    findViewById(R.id.editUsers).setVisibility(View.GONE);

                    // Without "activation_report", the full and transfer buttons and the customer
                    // and user pickers are hidden, and days are capped at 35.
                    if (maxDay > 35) maxDay = 35;
                }
            }

            ArbGlobal.addMes("maxDay:" + maxDay);

            messageText.setOnLongClickListener(new ShareTextLongClickListener());

        } catch (Exception ex) {
            ArbGlobal.addError("Acc866", ex);
            errorSettingClose();
        }

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                // A positive ID extra loads that row with its customer and flags; any failure here
                // is ignored.
                int value = extras.getInt("ID");
                if (value > 0) {
                    idEdit.setInt(value);
                    this.loadActivation(true, true);
                }
            }
        } catch (Exception ex) {}
    }
}
