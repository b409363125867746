package acc.app.accapp;

import acc.db.arbdatabase.ArbDbTreeActivity;

import android.content.Intent;

import app.core.AccountTree;
import app.core.AppHelper;
import app.core.LicenseInfo;
import app.core.RowRecord;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * The chart of accounts as a tree: every account under its parent, depth first (AccountTree).
 * Tapping the selected account again opens its card.
 */
public class AccountsTree extends ArbDbTreeActivity {
    /**
     * The accounts in the order of nodes; accounts[i] is the account of nodes[i].
     */
    public LicenseInfo[] accounts;

    @Override
    public void fillNodes() {
        try {
            AccountTree tree = new AccountTree(0);
            tree.loadChildren(AppHelper.EMPTY_GUID, -1);
            LicenseInfo[] items = (LicenseInfo[]) tree.accounts;
            // count is the index of the last filled slot.
            int count = items == null ? 0 : tree.count + 1;
            accounts = new LicenseInfo[count];
            nodes = new RowRecord[count];
            for (int i = 0; i < count; i++) {
                accounts[i] = items[i];
                nodes[i] = new RowRecord();
                nodes[i].code = items[i].code;
                nodes[i].name = SettingsStore.isUseLatinName ? items[i].notes : items[i].name;
                nodes[i].count = items[i].status;
                // An account with sub-accounts shows the parent icon.
                nodes[i].flag = items[i].active;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Crd111", e);
            nodes = new RowRecord[0];
        }
    }

    @Override
    public void onNodeSelected(RowRecord node) {
        try {
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] == node) {
                    Intent intent = new Intent(this, CardAccounts.class);
                    intent.putExtra("GUID", accounts[i].guid);
                    startActivity(intent);
                    return;
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Crd112", e);
        }
    }
}
