package app.core;

import android.content.Intent;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import acc.app.accapp.SettingMain;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.RecordEditActivity;
import app.pos.PosAppHelper;
import app.pos.ServerListAdapter;

import com.Q_Link.smartpos.R;

/**
 * The main activity's base on the start chain (MainActivity, PosServer, AppActivity, StartupActivity):
 * the login, the demo state, the title and the screens the main activity opens for others.
 */
public class AppActivity extends StartupActivity {

    /** The server icon was tapped; PosServer shows the state of its servers. */
    public void clickSocket() {
    }

    /**
     * Logs in: the user is found by its name (or its name in the other language) and the stored,
     * encrypted password. On success the session takes the user, with its permissions.
     */
    public boolean setUserSql(String name, String localName, String password) {
        ArbDbCursor cursor = null;
        try {
            String passwordSql = AppHelper.encrypt(password).trim().replace("'", "''");
            String sql = "select GUID, Name from Users where (Name = '" + name.replace("'", "''")
                    + "' or LatinName = '" + name.replace("'", "''") + "' or Name = '" + localName.replace("'", "''")
                    + "') and Password = '" + passwordSql + "'";
            cursor = AppHelper.getDb().rawQuery(sql);
            cursor.moveToFirst();
            if (cursor.isAfterLast())
                return false;
            String guid = cursor.getGuid("GUID");
            ConfigData2 config = new ConfigData2();
            config.userName = cursor.getStr("Name");
            config.userPassword = password;
            AppHelper.userGuid = guid;
            SettingsStore.lastLoginUser = config.userName;
            // The built-in administrator (the user the login offers first) holds every permission.
            boolean isAdmin = config.userName.equalsIgnoreCase("Admin") || config.userName.equals("مدير");
            PosAppHelper.loadUserPermissions(isAdmin, guid, config);
            // The user's host (Hosts: the waiters and drivers) by its name: the host this
            // device's orders and branch go to (SaveDeliveryThread, applyBranchSetting).
            AppHelper.hostGuid = AppHelper.EMPTY_GUID;
            cursor.close();
            cursor = null;
            cursor = AppHelper.getDb().rawQuery("select GUID, Name, LatinName from Hosts");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                if (cursor.getStr("Name").equals(config.userName) || cursor.getStr("LatinName").equals(config.userName))
                    AppHelper.hostGuid = cursor.getGuid("GUID");
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("App001", e);
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void setDemo() {
        AppHelper.isTrialMode = true;
        reloadTitle();
    }

    public void reloadTitle() {
        try {
            String title = getLang(R.string.app_name);
            if (PosAppHelper.currentUser != null && !PosAppHelper.currentUser.userName.equals(""))
                title += " - " + PosAppHelper.currentUser.userName;
            if (AppHelper.isTrialMode)
                title += " (" + getLang(R.string.limited_version) + ")";
            setTitle(title);
        } catch (Exception e) {
            ArbGlobal.addError("App002", e);
        }
    }

    /** The databases management (DatabaseDialog), kept in MainActivity.databaseManagement. */
    public void showDatabaseManagement(boolean isStart, String databaseName) {
        try {
            AppHelper.mainActivity.databaseManagement = new DatabaseDialog();
            AppHelper.mainActivity.databaseManagement.open(isStart, databaseName);
        } catch (Exception e) {
            ArbGlobal.addError("App005", e);
        }
    }

    /** Opens the screen that the connection was made for, once ConnectThread has connected. */
    public void showActivity(Class activityClass, ServerListAdapter.ServerInfo[] servers) {
        try {
            startActivity(new Intent(this, activityClass));
        } catch (Exception e) {
            ArbGlobal.addError("App003", e);
        }
    }

    /** The settings screen, where the fiscal year and closing date are kept ("go to settings"). */
    public void openSettingConstants(RecordEditActivity activity) {
        showSettingFolder(activity);
    }

    /** The settings screen, opened over the given screen. */
    public void showSettingFolder(BaseActivity activity) {
        try {
            activity.startActivity(new Intent(activity, SettingMain.class));
        } catch (Exception e) {
            ArbGlobal.addError("App006", e);
        }
    }

    /** After an activation the permissions and licence state are read again. */
    public void reloadSecurity() {
        try {
            PosAppHelper.reloadPermissions(this);
            reloadTitle();
        } catch (Exception e) {
            ArbGlobal.addError("App004", e);
        }
    }
}
