package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Databases management (main menu "databases_management", the login's Cancel, after a restore):
 * the list of connections in the table db of the local database (DatabaseListAdapter) with add,
 * edit, delete and open. A connection is a local SQLite database or a server: MySQL, MSSQL, Web or
 * another device's LAN server (ClientSQL). Opening one makes it the chosen database
 * (SettingsStore.indexSelectDB, the entry's Number - 1) and runs the startup again from its
 * database step, so the login follows on it. Passwords are kept encrypted (AppHelper.encrypt);
 * ArbDbSQL decrypts them when it connects.
 */
public final class DatabaseDialog {

    /** The Type column of table db is the index in this list (DatabaseListAdapter reads it so). */
    public static final ArbSQLClass.TypeSQL[] TYPES = {ArbSQLClass.TypeSQL.SQLite2, ArbSQLClass.TypeSQL.MySQL,
            ArbSQLClass.TypeSQL.MSSQL, ArbSQLClass.TypeSQL.Web, ArbSQLClass.TypeSQL.ClientSQL};
    public static final String[] TYPE_NAMES = {"SQLite", "MySQL", "MSSQL", "Web", "LAN"};

    /** The list of connections. */
    public ArabicAlignDialog dialog;
    /** The form of one connection (add or edit). */
    public ArabicAlignDialog infoDialog;
    public DatabaseListAdapter adapter;
    public ListView listView;
    public Button checkButton;
    /** The server field of the form; IpSearchThread fills it with the address it finds. */
    public EditText serverEdit;
    public ProgressBar progressBar;
    /** The LAN scan that runs for the form (IpSearchThread). */
    public IpScanner activeState;
    /** Opened from the running app (main menu) rather than from the login or a restore. */
    public boolean isStart;
    public AppActivity activity;

    // ---------------------------------------------------------------- the list of connections

    /**
     * The local database that holds the list of connections (AppHelper.localDatabase), opened
     * once. A new list starts with the first local database, "data".
     */
    public static ArbDbSQL openLocalDatabase(Context context) {
        try {
            if (AppHelper.localDatabase != null)
                return AppHelper.localDatabase;
            ArbDbSQL db = new ArbDbSQL(context, "databases", false);
            if (!db.open())
                return null;
            db.execSQL("create table if not exists db (Number int, GUID varchar(36), Text varchar(250), Server varchar(250), "
                    + "Database varchar(250), Username varchar(250), Password varchar(250), Date datetime, Type int, Port int, IsView int)");
            if (db.getCount("db") == 0) {
                ArbSQLClass.TConnection first = new ArbSQLClass.TConnection(0);
                insertEntry(db, 1, first.text, "", first.database, "", AppHelper.encrypt("").trim(), 0, 0);
            }
            AppHelper.localDatabase = db;
        } catch (Exception e) {
            ArbGlobal.addError("DBM001", e);
        }
        return AppHelper.localDatabase;
    }

    private static void insertEntry(ArbDbSQL db, int number, String text, String server, String database,
                                    String username, String password, int type, int port) {
        ArbDbStatement statement = db.compileStatement("insert into db (Number, GUID, Text, Server, Database, Username, "
                + "Password, Date, Type, Port, IsView) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)");
        statement.bindInt(1, number);
        statement.bindGuid(2, ArbSQLGlobal.newGuid());
        statement.bindStr(3, text);
        statement.bindStr(4, server);
        statement.bindStr(5, database);
        statement.bindStr(6, username);
        statement.bindStr(7, password);
        statement.bindDateTime(8, ArbSQLGlobal.getDateTimeNow());
        statement.bindInt(9, type);
        statement.bindInt(10, port);
        statement.executeInsert();
    }

    public static ArbSQLClass.TypeSQL getType(int code) {
        if (code > 0 && code < TYPES.length)
            return TYPES[code];
        return ArbSQLClass.TypeSQL.SQLite2;
    }

    public static int getTypeCode(ArbSQLClass.TypeSQL type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type)
                return i;
        }
        return 0;
    }

    /**
     * The connection of the list entry with Number index + 1 (MainActivity opens it at startup);
     * the local database of that index when the list has no such entry. The password stays
     * encrypted, as ArbDbSQL expects it.
     */
    public static ArbSQLClass.TConnection getConnection(Context context, int index) {
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(index);
        ArbDbCursor cursor = null;
        try {
            ArbDbSQL db = openLocalDatabase(context);
            if (db == null)
                return connection;
            cursor = db.rawQuery("select Text, Server, Database, Username, Password, Type, Port from db where Number = "
                    + Integer.toString(index + 1));
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                connection.type = getType(cursor.getInt("Type"));
                connection.text = cursor.getStr("Text");
                if (!cursor.getStr("Database").equals(""))
                    connection.database = cursor.getStr("Database");
                connection.server = cursor.getStr("Server");
                connection.username = cursor.getStr("Username");
                connection.password = cursor.getStr("Password");
                connection.port = cursor.getInt("Port");
            }
        } catch (Exception e) {
            ArbGlobal.addError("DBM002", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return connection;
    }

    // ---------------------------------------------------------------- the dialog

    /** Shows the list; message (e.g. after a restore) is shown with it when not empty. */
    public void open(boolean isStart, String message) {
        try {
            this.isStart = isStart;
            activity = AppHelper.activity;
            openLocalDatabase(activity);
            dialog = new ArabicAlignDialog(activity, R.layout.arb_db_database_management, R.string.databases_management);
            dialog.setCancelable(false);
            listView = (ListView) dialog.findViewById(R.id.listDatabases);
            checkButton = (Button) dialog.findViewById(R.id.buttonCheck);
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkSelected(false);
                }
            });
            dialog.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatabaseInfo(-1);
                }
            });
            dialog.findViewById(R.id.buttonOpen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSelected();
                }
            });
            // Cancel opens the chosen database again: the menu closed it, and after a restore it
            // must be opened anew.
            dialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        startDatabase();
                    } catch (Exception e) {
                        ArbGlobal.addError("DBM003", e);
                    }
                }
            });
            refreshList(false, false);
            dialog.show();
            if (message != null && !message.equals(""))
                AppHelper.showMessage(message);
        } catch (Exception e) {
            ArbGlobal.addError("DBM004", e);
        }
    }

    /**
     * Reads the list again. selectLast selects the last entry (the one just added), otherwise the
     * chosen database is selected; isOpen then opens the selected entry.
     */
    public void refreshList(boolean selectLast, boolean isOpen) {
        try {
            adapter = new DatabaseListAdapter(activity, listView, this, checkButton);
            if (selectLast && adapter.count > 0) {
                adapter.selectedIndex = adapter.count - 1;
            } else if (adapter.count > 1) {
                // The adapter starts from the stored index, which counts hidden entries too.
                adapter.selectedIndex = -1;
                for (int i = 0; i < adapter.count; i++) {
                    if (adapter.entries[i] != null && adapter.entries[i].index == SettingsStore.indexSelectDB)
                        adapter.selectedIndex = i;
                }
            }
            adapter.updateButtonState();
            listView.setAdapter(adapter);
            if (isOpen)
                openSelected();
        } catch (Exception e) {
            ArbGlobal.addError("DBM005", e);
        }
    }

    public DatabaseListAdapter.DatabaseEntry getSelected() {
        if (adapter == null || adapter.selectedIndex < 0 || adapter.selectedIndex >= adapter.count)
            return null;
        return adapter.entries[adapter.selectedIndex];
    }

    /** Opens the selected entry once its connection answers. */
    public void openSelected() {
        checkSelected(true);
    }

    /**
     * Tries the selected entry's connection off the UI thread. A failure is shown and the list
     * stays; with isOpen a connection that answers becomes the chosen database and the startup
     * runs again from its database step, otherwise success is shown.
     */
    public void checkSelected(final boolean isOpen) {
        try {
            final DatabaseListAdapter.DatabaseEntry entry = getSelected();
            if (entry == null)
                return;
            final ArbSQLClass.TConnection connection = getConnection(activity, entry.index);
            final ProgressDialog progress = ProgressDialog.show(activity, "", AppHelper.getString(R.string.meg_open_please_wait), true);
            new Thread() {
                @Override
                public void run() {
                    boolean isOk = false;
                    try {
                        ArbDbSQL db = new ArbDbSQL(activity, connection, false);
                        isOk = db.open();
                        if (isOk)
                            db.close();
                    } catch (Exception e) {
                        ArbGlobal.addError("DBM006", e);
                    }
                    final boolean isConnected = isOk;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progress.dismiss();
                                if (!isConnected) {
                                    AppHelper.showMessage(R.string.meg_error_connecting_database);
                                } else if (isOpen) {
                                    SettingsStore.indexSelectDB = entry.index;
                                    SettingsStore.savePreferences();
                                    dialog.dismiss();
                                    startDatabase();
                                } else {
                                    AppHelper.showMessage(R.string.successfully);
                                }
                            } catch (Exception e) {
                                ArbGlobal.addError("DBM007", e);
                            }
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("DBM008", e);
        }
    }

    /**
     * The startup again from its database step (mark 50, MainActivity.openConnection): the chosen
     * database opens, then its language and the login follow. The user of the database before
     * is logged out.
     */
    public void startDatabase() {
        if (AppHelper.mainActivity != null)
            AppHelper.mainActivity.closeDB();
        AppHelper.userGuid = AppHelper.EMPTY_GUID;
        PosAppHelper.currentUser = new ConfigData2();
        activity.isShowProgram = false;
        activity.timeStart = 49;
        activity.startTimer(20);
    }

    // ---------------------------------------------------------------- one connection

    /** The form of entry i of the list (its edit icon), or of a new entry when i is -1 (Add). */
    public void showDatabaseInfo(final int i) {
        try {
            final DatabaseListAdapter.DatabaseEntry entry = i >= 0 ? adapter.entries[i] : new DatabaseListAdapter.DatabaseEntry();
            infoDialog = new ArabicAlignDialog(activity, R.layout.arb_db_database_info, R.string.databases_management);
            final EditText nameEdit = (EditText) infoDialog.findViewById(R.id.editName);
            final Spinner typeSpinner = (Spinner) infoDialog.findViewById(R.id.spinnerType);
            final View serverLayout = infoDialog.findViewById(R.id.layoutServer);
            final View searchImage = infoDialog.findViewById(R.id.imageSearch);
            final EditText portEdit = (EditText) infoDialog.findViewById(R.id.editPort);
            final EditText usernameEdit = (EditText) infoDialog.findViewById(R.id.editUsername);
            final EditText passwordEdit = (EditText) infoDialog.findViewById(R.id.editPassword);
            final EditText databaseEdit = (EditText) infoDialog.findViewById(R.id.editDatabase);
            serverEdit = (EditText) infoDialog.findViewById(R.id.editServer);
            progressBar = (ProgressBar) infoDialog.findViewById(R.id.progressSearch);

            ArrayAdapter<String> types = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, TYPE_NAMES);
            types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(types);
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A local database has a file name only; the LAN scan is for the LAN server.
                    serverLayout.setVisibility(TYPES[position] == ArbSQLClass.TypeSQL.SQLite2 ? View.GONE : View.VISIBLE);
                    searchImage.setVisibility(TYPES[position] == ArbSQLClass.TypeSQL.ClientSQL ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            nameEdit.setText(entry.title);
            typeSpinner.setSelection(getTypeCode(entry.sqlType));
            serverEdit.setText(entry.server);
            portEdit.setText(entry.port == 0 ? "" : Integer.toString(entry.port));
            usernameEdit.setText(entry.username);
            passwordEdit.setText(i >= 0 ? ArbSQLGlobal.decrypt(entry.password) : "");
            databaseEdit.setText(entry.databaseName);

            searchImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int port = ArbConvert.StrToInt(portEdit.getText().toString().trim());
                        serverEdit.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);
                        new IpSearchThread(DatabaseDialog.this, port != 0 ? port : SettingsStore.portSQL).start();
                    } catch (Exception e) {
                        ArbGlobal.addError("DBM009", e);
                    }
                }
            });
            infoDialog.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        saveDatabaseInfo(entry, i < 0, nameEdit.getText().toString().trim(),
                                TYPES[typeSpinner.getSelectedItemPosition()], serverEdit.getText().toString().trim(),
                                ArbConvert.StrToInt(portEdit.getText().toString().trim()), databaseEdit.getText().toString().trim(),
                                usernameEdit.getText().toString().trim(), passwordEdit.getText().toString());
                        stopSearch();
                        infoDialog.dismiss();
                        refreshList(i < 0, false);
                    } catch (Exception e) {
                        ArbGlobal.addError("DBM010", e);
                    }
                }
            });
            infoDialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSearch();
                    infoDialog.dismiss();
                }
            });
            infoDialog.show();
        } catch (Exception e) {
            ArbGlobal.addError("DBM011", e);
        }
    }

    public void stopSearch() {
        if (activeState != null)
            activeState.cancelled = true;
    }

    /**
     * Writes the form to table db: a new entry takes the next Number (hidden entries keep theirs),
     * and a new local database without a name gets the file name of its index (data02...).
     */
    public void saveDatabaseInfo(DatabaseListAdapter.DatabaseEntry entry, boolean isNew, String text, ArbSQLClass.TypeSQL type,
                                 String server, int port, String database, String username, String password) throws Exception {
        ArbDbSQL db = AppHelper.localDatabase;
        String passwordStored = AppHelper.encrypt(password).trim();
        if (isNew) {
            int number = db.getValueMax("db", "Number", "") + 1;
            if (database.equals("") && type == ArbSQLClass.TypeSQL.SQLite2)
                database = new ArbSQLClass.TConnection(number - 1).database;
            if (text.equals(""))
                text = database;
            insertEntry(db, number, text, server, database, username, passwordStored, getTypeCode(type), port);
        } else {
            ArbDbStatement statement = db.compileStatement("update db set Text = ?, Server = ?, Database = ?, Username = ?, "
                    + "Password = ?, Type = ?, Port = ?, Date = ? where GUID = ?");
            statement.bindStr(1, text);
            statement.bindStr(2, server);
            statement.bindStr(3, database);
            statement.bindStr(4, username);
            statement.bindStr(5, passwordStored);
            statement.bindInt(6, getTypeCode(type));
            statement.bindInt(7, port);
            statement.bindDateTime(8, ArbSQLGlobal.getDateTimeNow());
            statement.bindGuid(9, entry.guid);
            statement.executeUpdate();
        }
    }
}
