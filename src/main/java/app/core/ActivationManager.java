/*
 * Checks this device's activation against a remote activates table, then copies the server's
 * answer into SettingsStore. checkActivation first opens a connection: it tries the SSL web
 * server, and if that will not open it switches once to a second server. It then looks up the row
 * whose IMEI matches the device key, and either inserts a new row or updates the existing one,
 * counting requests and device changes. It returns a SyncStatus whose status, message, isFailed
 * and isSynced come from that row's ID, Key1, IsBlock and IsBlockFull columns. The db connection
 * and the useWebServer choice are fields, so they carry over between calls on one instance.
 */
package app.core;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbSecurity;
import arb.mhm.arbstandard.ArbSystem;

import acc.db.arbdatabase.BaseActivity;

import app.pos.PosAppHelper;

import com.Q_Link.smartpos.R;

public final class ActivationManager {
    /**
     * Picks which server a new connection is built for. Once a failed open sets it false, it stays
     * false for this instance.
     */
    public boolean useWebServer = true;
    /**
     * Rebuilt only while null, so a connection built by an earlier call is reused as it is.
     */
    public ArbDbSQL db = null;

    public boolean needsRefresh = false;

    /**
     * Returns a SyncStatus left at its defaults if no connection opens or the open throws. If the
     * device keys are empty it returns with isCancelled set. Otherwise it returns the row's values
     * after the insert or update.
     */
    public final SyncStatus checkActivation(BaseActivity activity, boolean showResult) {
        SyncStatus result = new SyncStatus();
        ArbSQLClass.TConnection conn;
        // Try the web server first; if it cannot be opened, fall back once to the second server
        while (true) {
            try {
                if (db == null) {
                    if (useWebServer) {
                        // The server value is passed through AppHelper.decrypt before use.
                        // isStartSSL follows useWebServer, so it is true here and false in the
                        // second-server branch.
                        String server = AppHelper.decrypt("qEtBOK+TEpdsQiTcbD6j2R58u4MLm6CjKIT5jMJWEUc=");
                        conn = new ArbSQLClass.TConnection(0);
                        conn.type = ArbSQLClass.TypeSQL.Web;
                        conn.server = server;
                        conn.isStartSSL = useWebServer;
                        // postAdd sends the stored activity ID and agent, plus a license flag as 1
                        // or 0 from ArbConvert.BoolToInt.
                        conn.postAdd = "&activity_id = " + SettingsStore.activityID + "&activity_agent=" + SettingsStore.agent + "&activity_is=" + ArbConvert.BoolToInt(!PosAppHelper.isLicenseExpired());
                        db = new ArbDbSQL(activity, conn, false);
                        db.isMesError = false;
                    } else {
                        String server = AppHelper.decrypt("2fnSmMvsG7BHBaHZBDRyQ0dbkn7SYhtiSFSF0dRHXxY=");
                        conn = new ArbSQLClass.TConnection(0);
                        conn.type = ArbSQLClass.TypeSQL.Web;
                        conn.server = server;
                        conn.isStartSSL = useWebServer;
                        // Only the second-server connection sets a fileName.
                        conn.fileName = "client_sql";
                        db = new ArbDbSQL(activity, conn, false);
                        db.isMesError = false;
                    }
                }

                // On the web server, a failed open clears db and flips useWebServer, so the next
                // pass of the loop builds the second connection. On the second server it logs,
                // optionally shows a message, and returns the default result. The break on a
                // successful open is the only way on to the queries.
                if (!db.open()) {
                    if (!useWebServer) {
                        ArbGlobal.addMes("Open Active: false");
                        if (showResult) {
                            AppHelper.showMessage(R.string.meg_please_check_connection_settings);
                        }
                        return result;
                    } else {
                        useWebServer = false;
                        db = null;
                    }
                } else {
                    break;
                }
            } catch (Exception ex) {
                ArbGlobal.addError("DB055", ex);
                return result;
            }
        }

        try {
            int version = db.getVersion();
            boolean isExpired;
            // versionLow only ever rises. A stored 3 with server 5 saves 5, and a server 2 leaves
            // 3.
            if (SettingsStore.versionLow < version) {
                SettingsStore.versionLow = version;
                SettingsStore.savePreferences();
            }

            // Status 0 stands for "no row yet". A found row replaces it with its ID, and an insert
            // replaces it with the new ID.
            result.status = 0;
            String IMEI = PosAppHelper.buildDeviceKey(activity);
            String KEY2 = PosAppHelper.getManualSerial(activity);
            // isExpired is true when the text from ArbSecurity.getIMEI contains "NotAll" or when
            // reading it throws SecurityException. It gates the device-change update below.
            try {
                isExpired = ArbSecurity.getIMEI(activity).contains("NotAll");
            } catch (SecurityException ex) {
                ArbGlobal.addError("DB413", ex);
                isExpired = true;
            }

            // Without both keys, nothing is queried or written on the server.
            if (IMEI.equals("") || KEY2.equals("")) {
                result.isCancelled = true;
                return result;
            }

            String appID = activity.getPackageName();
            String version2 = ArbSystem.getVersionName(activity);
            String name = SettingsStore.customerRegister;
            String phone = SettingsStore.phoneRegister;
            String email = SettingsStore.emailRegister;
            String guid = "00000000-0000-0000-0000-000000000000";

            int changeDevice;

            // A cached count of 0 is reloaded from AppHelper.loadBillCount. If that throws, 0 is
            // written.
            int billCount = AppHelper.billCount;
            if (billCount == 0) {
                try {
                    billCount = AppHelper.loadBillCount();
                } catch (Exception ex2) {
                    ArbGlobal.addError("DB055", ex2);
                }
            }

            // These defaults hold when no row is found.
            result.isFailed = false;
            result.isSynced = false;

            // The device key is embedded as a quoted literal, using quoteText, rather than bound.
            ArbDbCursor csr = db.rawQuery(
                    " select ID, Key1, IsBlock, IsBlockFull, IMEI, Country, Agent, IsSubscription, DeviceGUID, ChangeDevice from activates " +
                            " where (IMEI = " + quoteText(IMEI) + ") "
            );

            if (!csr.isAfterLast()) {
                result.status = csr.getInt("ID");
                result.message = csr.getStr("Key1");
                result.isFailed = csr.getBool("IsBlock");
                result.isSynced = csr.getBool("IsBlockFull");
                guid = csr.getGuid("DeviceGUID");
                csr.getStr("IMEI");
                changeDevice = csr.getInt("ChangeDevice");

                // Country and Agent are saved only when the server value differs from the stored
                // one.
                if (!SettingsStore.country.equals(csr.getStr("Country"))) {
                    SettingsStore.country = csr.getStr("Country");
                    SettingsStore.savePreferences();
                }
                if (!SettingsStore.agent.equals(csr.getStr("Agent"))) {
                    SettingsStore.agent = csr.getStr("Agent");
                    SettingsStore.savePreferences();
                }
            } else {
                guid = "00000000-0000-0000-0000-000000000000";
                changeDevice = 0;
            }

            String bills;
            boolean billsChanged = false;
            // When the license is not expired and no key is stored, the row is marked blocked with
            // Bills "google". billsChanged makes the update below write both IsBlock and Bills.
            if (!PosAppHelper.isLicenseExpired() && SettingsStore.keyRegister.equals("")) {
                bills = "google";
                result.isFailed = true;
                billsChanged = true;
            } else {
                bills = "demo";
            }

            // A registered, unblocked row with a key, whose DeviceGUID is neither the placeholder
            // nor this device's GUID, moves to this device. Each move adds one to ChangeDevice.
            // For example, 9 becomes 10 and the GUID is rebound. At 10 or more the message is
            // cleared, which wipes the stored key further down.
            if (isExpired && result.status != 0 && !result.isSynced && !result.isFailed && !result.message.equals("") && !guid.equals("00000000-0000-0000-0000-000000000000") && !guid.equals(SettingsStore.deviceGUID)) {
                ArbGlobal.addMes(guid + "<>" + SettingsStore.deviceGUID);
                if (changeDevice >= 10) {
                    result.message = "";
                    AppHelper.showMessage(R.string.mes_exceeded_number_allowed_activate);
                } else {
                    ArbDbStatement chg = db.compileStatement("update activates set ChangeDevice = ChangeDevice + 1, DeviceGUID = ? where ID = ?");
                    chg.bindGuid(1, SettingsStore.deviceGUID);
                    chg.bindInt(2, result.status);
                    chg.executeUpdate();
                }
            }

            String sql;
            // A new row is inserted with Key1 empty and all 25 placeholders bound in order. Its ID
            // is then read back by IMEI, and the read falls back to 0 if no row matches.
            if (result.status == 0) {
                result.message = "";
                String ip = db.getIP();
                ArbDbStatement ins = db.compileStatement(
                        "insert into activates (IMEI, IMEI2, AppID, Version, Date, Modify, OrderNumber, Key1, Notes, Name, Phone, Email, Address, Country, Requests, Agent, Customer, OrderID, IsBlock,  IndexBlock, BillCount, Bills, DeviceGUID, IsBlockFull, CountryRegister) " +
                                " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                );
                ins.bindStr(1, IMEI);
                ins.bindStr(2, KEY2);
                ins.bindStr(3, appID);
                ins.bindStr(4, version2);
                ins.bindDate(5, ArbSQLGlobal.getDateTimeNow());
                ins.bindDate(6, ArbSQLGlobal.getDateTimeNow());
                ins.bindStr(7, "start");
                ins.bindStr(8, result.message);
                ins.bindStr(9, "");
                ins.bindStr(10, name);
                ins.bindStr(11, phone);
                ins.bindStr(12, email);
                ins.bindStr(13, ip);
                ins.bindStr(14, "");
                ins.bindInt(15, 0);
                ins.bindStr(16, "");
                ins.bindStr(17, "");
                ins.bindStr(18, "No");
                ins.bindBool(19, result.isFailed);
                ins.bindInt(20, 0);
                ins.bindInt(21, billCount);
                ins.bindStr(22, bills);
                ins.bindGuid(23, SettingsStore.deviceGUID);
                ins.bindBool(24, false);
                ins.bindStr(25, AppHelper.getCountry(true));
                ins.executeInsert();

                if (showResult) {
                    AppHelper.showMessage(R.string.meg_successfully_registered);
                }
                result.status = db.getValueInt("activates", "ID", "(IMEI = " + quoteText(IMEI) + ")", 0);
            } else {
                // Every optional SET piece ends with a comma, and "Requests = Requests + 1" closes
                // the list. Any combination therefore stays valid SQL.
                if (result.isFailed) {
                    sql = " update activates set "
                            + " AppID = ?, "
                            + " Modify = ?, "
                            + " Name = ?, "
                            + " Phone = ?, "
                            + " Email = ?, "
                            + " Version = ?, "
                            + " OrderID = ?, "
                            + " OrderNumber = ?, "
                            + " BillCount = ?, "
                            + " DeviceGUID = ?, "
                            + " IsBlock = ?, ";
                } else {
                    sql = " update activates set "
                            + " AppID = ?, "
                            + " Modify = ?, "
                            + " Name = ?, "
                            + " Phone = ?, "
                            + " Email = ?, "
                            + " Version = ?, "
                            + " OrderID = ?, "
                            + " OrderNumber = ?, "
                            + " BillCount = ?, "
                            + " DeviceGUID = ?, ";
                }

                if (billsChanged) {
                    sql += " Bills = ?, ";
                }

                // This increment has no placeholder, so it does not shift the bind indexes.
                if (!PosAppHelper.isLicenseExpired()) {
                    sql += " IndexBlock = IndexBlock + 1, ";
                }

                sql += " Requests = Requests + 1 "
                        + " where ID = ? ";

                ArbDbStatement upd = db.compileStatement(sql);
                upd.bindStr(1, appID);
                upd.bindDate(2, ArbSQLGlobal.getDateTimeNow());
                upd.bindStr(3, name);
                upd.bindStr(4, phone);
                upd.bindStr(5, email);
                upd.bindStr(6, version2);
                upd.bindStr(7, "No");
                upd.bindStr(8, "update");
                upd.bindInt(9, billCount);
                upd.bindGuid(10, SettingsStore.deviceGUID);

                // Placeholders 1 to 10 are fixed, then IsBlock if isFailed, then Bills if
                // billsChanged, and the ID comes last. With both set, IsBlock is 11, Bills 12 and
                // ID 13. With neither, ID is 11. The appended order must match these index steps.
                int idx = 10;
                if (result.isFailed) {
                    idx++;
                    upd.bindBool(idx, result.isFailed);
                }
                if (billsChanged) {
                    idx++;
                    upd.bindStr(idx, bills);
                }

                upd.bindInt(idx + 1, result.status);
                upd.executeUpdate();
            }

            // An active row's key is adopted. A changed key also stores the ID and reloads
            // permissions. An unchanged key only resyncs a differing ID.
            if (!result.isSynced && !result.isFailed && !result.message.equals("")) {
                if (!result.message.equals(SettingsStore.keyRegister)) {
                    SettingsStore.keyRegister = result.message;
                    SettingsStore.activityID = result.status;
                    SettingsStore.savePreferences();
                    ArbGlobal.addMes("Update Active: " + result.status);
                    PosAppHelper.reloadPermissions(activity);
                } else if (SettingsStore.activityID != result.status) {
                    SettingsStore.activityID = result.status;
                    SettingsStore.savePreferences();
                    ArbGlobal.addMes("Update ID: " + result.status);
                }
            }

            // The three clean-ups run in turn. An empty key clears the stored key. A block also
            // clears the ID. A full block additionally saves the license flag as true.
            if (result.message.equals("")) {
                SettingsStore.keyRegister = "";
                SettingsStore.savePreferences();
            }
            if (result.isFailed) {
                SettingsStore.keyRegister = "";
                SettingsStore.activityID = 0;
                SettingsStore.savePreferences();
            }
            if (result.isSynced) {
                SettingsStore.keyRegister = "";
                SettingsStore.activityID = 0;
                SettingsStore.savePreferences();
                PosAppHelper.saveLicenseFlag(true);
            }

            ArbGlobal.addMes("Open Active: true");
        } catch (Exception ex3) {
            ArbGlobal.addError("DB055", ex3);
        }

        return result;
    }

    /**
     * Doubles each single quote and wraps the value in quotes, so O'Neil becomes 'O''Neil'. Null
     * becomes ''.
     */
    private static String quoteText(String value) {
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }
}
