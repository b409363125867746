/*
 * Loads the POS groups as grid buttons and forwards a tapped group to the owning PosMenuBase. A
 * tap is handled at once or, when enableOptionH is on and the server SQL is not ready, on a new
 * thread behind a wait dialog. onBeforeLoad sizes the grid from the count of visible groups.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;
import android.app.ProgressDialog;
import app.core.AppHelper;
import app.core.DbRowAdapter;
import app.core.GuidItem;
import app.core.SettingsStore;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ItemsListLoader extends DbRowAdapter {
    public PosMenuBase listAdapter;
    public ProgressDialog progressDialog;
    /**
     * Copied from SettingsActivity.groupCount when the loader is created, so later changes to that
     * setting do not reach an existing loader.
     */
    public int pageSize = SettingsActivity.groupCount;
    public boolean selectFirstOnEmpty = false;

    /** The POS's groups (their GUID as the row code, which the buttons do not show), loaded for owner's group buttons. */
    public static ItemsListLoader posGroups(PosMenuBase owner) {
        String sql = " select GUID, Number, GUID as Code, " + AppHelper.getNameField() + " as Name from Groups "
                + " where (IsView = 1) and (IsViewPos = 1) order by Ord, Number ";
        ItemsListLoader groups = new ItemsListLoader();
        groups.listAdapter = owner;
        groups.loadRows(owner, null, AppHelper.groupsDb(), sql, true, "", "Name", -1, SettingsStore.isShowImagePOS);
        groups.showCode = false;
        return groups;
    }

    /**
     * If the readiness check throws, the code falls through to the threaded path: the dialog
     * appears only when enableOptionH is on, but selectItem still runs on a new thread, and the
     * dialog is cancelled in that thread's finally block.
     */
    @Override
    public final void onRowClick(GuidItem item) {
        final GuidItem item2 = item;

        try {
            if (!SettingsStore.enableOptionH || SettingsStore.isServerSQLReady()) {
                selectItem(item2);

                return;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc235", e);
        }
        if (SettingsStore.enableOptionH) {
            progressDialog = ProgressDialog.show(host, "", AppHelper.getLang(R.string.meg_get_please_wait), true);
        }
        new Thread() {
            @Override
            public final void run() {
                try {
                    sleep(1);
                    selectItem(item2);
                } catch (Exception e) {
                    ArbGlobal.addError("Acc254", e);
                } finally {
                    if (SettingsStore.enableOptionH) {
                        progressDialog.cancel();
                    }
                }
            }
        }.start();
    }

    public final void selectItem(GuidItem item) {
        // selectFirstOnEmpty starts false; only when it is set and parentGuid is the all-zero GUID
        // does the tap go to onGuidSelected instead of onCodeSelected.
        if (selectFirstOnEmpty && item.parentGuid.equals("00000000-0000-0000-0000-000000000000")) {
            listAdapter.onGuidSelected(item.code);
        } else if (listAdapter != null) {
            listAdapter.onCodeSelected(item.code);
        }
    }

    @Override
    public final ArbDbSQL getDatabase() {
        return AppHelper.groupsDb();
    }

    @Override
    public final void onBeforeLoad() {
        try {
            String str = PosAppHelper.appType == 2 ? " (IsView = 1) and (IsViewPos = 1) " + " and (IsViewWaiters = 1) " : " (IsView = 1) and (IsViewPos = 1) ";
            int count = AppHelper.groupsDb().getCount("Groups", str);
            int i = pageSize;
            // columnCount is the visible group count capped at pageSize; for example 12 groups
            // with pageSize 8 give 8, and 5 groups give 5. With appType 2 only groups also flagged
            // IsViewWaiters are counted.
            columnCount = count > i ? i : count;
            defaultImageRes = R.drawable.group;
        } catch (Exception e) {
            ArbGlobal.addError("Acc234", e);
        }
    }
}
