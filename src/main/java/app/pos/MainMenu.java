/*
 * Builds the main menu and dispatches its clicks. startMenu adds rows under numeric ids, choosing
 * which appear from PosAppHelper.appType, permissions, the connection type and the sync and
 * printing flags. clickMenu maps the same ids to actions on AppContext.mainActivity or to dialogs.
 * The ids are the only link between the two methods, so a row added in startMenu needs a matching
 * branch in clickMenu, because an id with no branch does nothing.
 */
package app.pos;

import acc.app.accapp.ChangeFingerprint;

import android.app.ProgressDialog;
import android.widget.TextView;

import app.core.AboutDialog;
import app.core.AppHelper;
import app.core.DatabaseDialog;
import app.core.LaunchMode;
import app.core.SettingsStore;
import app.core.DataSync;
import app.core.SyncThread;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbMenu;

import com.Q_Link.smartpos.R;

public final class MainMenu extends ArbMenu {
    public MainMenu() {
        isListMenu = false;
    }

    @Override
    public void clickMenu(int idMenu) {
        // Any exception from the chosen action is logged rather than propagated to the menu.
        try {
            if (idMenu == 3) {
                AppContext.mainActivity.showSetting();
            } else if (idMenu == 2) {
                AppContext.mainActivity.quit();
            } else if (idMenu == 1) {
                new AboutDialog(AppHelper.activity);
            } else if (idMenu == 4) {
                AppContext.mainActivity.logout();
            } else if (idMenu == 0) {
                AppContext.mainActivity.showSync(false);
            } else if (idMenu == 8) {
                DataSync manager2 = new DataSync();
                // The indeterminate progress dialog is shown before the sync thread starts and is
                // handed to it.
                ProgressDialog dialog = ProgressDialog.show(AppContext.mainActivity, "", AppHelper.getString(R.string.sync_please_wait), true);
                new SyncThread(manager2, dialog).start();
            } else if (idMenu == 9) {
                new DataSync().showSyncReportDialog(AppContext.mainActivity);
            } else if (idMenu == 10) {
                AppContext.mainActivity.showActivityReconnect(ChangeFingerprint.class);
            } else if (idMenu == 5) {
                AppContext.mainActivity.openActive1();
            } else if (idMenu == 11) {
                AppContext.mainActivity.clickPrinter();
            } else if (idMenu == 12) {
                AppContext.mainActivity.checkUpdate(LaunchMode.Manual);
            } else if (idMenu == 7) {
                AppContext.mainActivity.showRepairDatabase(null);
            } else if (idMenu == 6) {
                // The current database is closed and automatic login is turned off before the
                // database management dialog is opened.
                AppContext.mainActivity.closeDB();
                SettingsStore.setLogAutomatically(false);
                AppContext.mainActivity.databaseManagement = new DatabaseDialog();
                AppContext.mainActivity.databaseManagement.open(true, "");
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc351", ex);
        }
    }

    @Override
    public void setSizeTextView(TextView view) {
        AppHelper.applyTextSize(view);
    }

    @Override
    public void startMenu() {
        try {
            this.menu = AppHelper.getString(R.string.acc_menu);
            // App type 14 leaves out logout, database management and printer status, and together
            // with types 7 and 4 it leaves out the database update.
            if (PosAppHelper.appType != 14) {
                this.addRow(4, AppHelper.getString(R.string.logout));
            }
            if (PosAppHelper.canView("setting") ||
                    PosAppHelper.canView("bills_patterns")) {
                this.addRow(3, AppHelper.getString(R.string.settings_tools));
            }
            // Database update is offered only on non-MSSQL connections to users who may manage
            // databases.
            if (AppHelper.connection.type != ArbSQLClass.TypeSQL.MSSQL && AppHelper.canManageDatabase()) {
                if (PosAppHelper.appType != 7 && PosAppHelper.appType != 14 && PosAppHelper.appType != 4) {
                    addRow(7, AppHelper.getString(R.string.update_database));
                }
            }
            if (AppHelper.canManageDatabase() && PosAppHelper.appType != 14) {
                addRow(6, AppHelper.getString(R.string.databases_management));
            }
            // Sync is shown when sync is enabled or when the connection is anything other than
            // SQLite2.
            if (AppHelper.isSyncEnabled || AppHelper.connection.type != ArbSQLClass.TypeSQL.SQLite2) {
                addRow(0, AppHelper.getString(R.string.sync));
            }
            if (AppHelper.isSyncEnabled && (
                    AppHelper.connection.type == ArbSQLClass.TypeSQL.ClientSQL ||
                            AppHelper.connection.type == ArbSQLClass.TypeSQL.MSSQL)) {
                addRow(8, AppHelper.getString(R.string.sync_image));
            }
            if (AppHelper.isSyncEnabled && AppHelper.connection.type == ArbSQLClass.TypeSQL.MSSQL) {
                addRow(9, AppHelper.getString(R.string.sync_reports));
            }
            // Types 7, 10 and 15 get the fingerprint row on any connection; otherwise it needs
            // MSSQL and type 1, 12 or 11, because 15 is already taken by the first branch.
            if (PosAppHelper.appType == 7 || PosAppHelper.appType == 10 || PosAppHelper.appType == 15) {
                addRow(10, AppHelper.getString(R.string.add_user_fingerprint));
            } else if (AppHelper.connection.type == ArbSQLClass.TypeSQL.MSSQL &&
                    (PosAppHelper.appType == 1 ||
                            PosAppHelper.appType == 12 ||
                            PosAppHelper.appType == 15 ||
                            PosAppHelper.appType == 11)) {
                this.addRow(10, AppHelper.getString(R.string.add_user_fingerprint));
            }
            if (!AppHelper.isPrintingDisabled() && PosAppHelper.appType != 14) {
                addRow(11, AppHelper.getString(R.string.printers_status));
            }
            // Active and exit rows are added unconditionally, so they appear whenever no earlier
            // step throws.
            addRow(5, AppHelper.getString(R.string.active));
            // The update check is offered only while the license has not expired.
            if (!PosAppHelper.isLicenseExpired()) {
                addRow(12, AppHelper.getString(R.string.check_update));
            }
            if (PosAppHelper.appType != 4) {
                addRow(1, AppHelper.getString(R.string.about));
            }
            addRow(2, AppHelper.getString(R.string.acc_exit));
        } catch (Exception ex) {
            ArbGlobal.addError("Acc462", ex);
        }
    }
}
