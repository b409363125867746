/*
 * Loads the POS materials of one group as item buttons and turns taps into text entries on the
 * owning PosMenuBase. Add, click and long click all go through loadAsync, which runs applyFilter
 * either on the calling thread or on a new thread behind a wait dialog. onRowBound can replace
 * each row's price with a branch price, and onBeforeLoad sets columnCount to pageSize.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;
import android.app.ProgressDialog;
import app.core.AppHelper;
import app.core.DbRowAdapter;
import app.core.GuidItem;
import app.core.MaterialPrices;
import app.core.SettingsStore;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class PaginatedListLoader extends DbRowAdapter {
    public PosMenuBase listAdapter;
    public ProgressDialog progressDialog;
    /**
     * Read from SettingsActivity.materialCount when the loader is created and used unchanged by
     * onBeforeLoad.
     */
    public int pageSize = SettingsActivity.materialCount;

    /** The POS materials of a group, with priceColumn as their Price, loaded for owner's item buttons. */
    public static PaginatedListLoader groupMaterials(PosMenuBase owner, String groupGuid, String priceColumn) {
        // Single quotes in groupGuid are doubled, so a value containing ' still forms one SQL
        // string literal; rows come back ordered by Number.
        String sql = " select GUID, Number, Code, " + AppHelper.getNameField() + " as Name, " + priceColumn
                + " as Price from Materials where (IsView = 1) and (IsViewPos = 1) and GroupGUID = '" + groupGuid.replace("'", "''")
                + "' order by Number ";
        PaginatedListLoader materials = new PaginatedListLoader();
        materials.listAdapter = owner;
        materials.loadRows(owner, null, AppHelper.materialsDb(), sql, true, "", "Name", -1, SettingsStore.isShowImagePOS);
        return materials;
    }

    @Override
    public final ArbDbSQL getDatabase() {
        return AppHelper.materialsDb();
    }

    /**
     * The three gestures differ only in their flags: add sets isAdd, click sets neither, and long
     * click sets isChild.
     */
    @Override
    public final void onRowAdd(GuidItem item) {
        loadAsync(item.code, false, true);
    }

    @Override
    public final void onRowClick(GuidItem item) {
        loadAsync(item.code, false, false);
    }

    @Override
    public final void onRowLongClick(GuidItem item) {
        loadAsync(item.code, true, false);
    }

    @Override
    public final void onRowBound(ArbDbCursor arbDbCursor, int i) {
        try {
            // Only when useBranchPrices is on and the current user's branchGuid is not the
            // all-zero GUID is the row's price text converted with StrToDouble, passed with the
            // material code to MaterialPrices.getBranchPrice, and the result formatted back into
            // items[i].price; otherwise the loaded Price stays.
            if (SettingsStore.useBranchPrices && !PosAppHelper.currentUser.branchGuid.equals("00000000-0000-0000-0000-000000000000")) {
                items[i].price = PosAppHelper.formatAmountWithSettings(MaterialPrices.getBranchPrice(items[i].code, 6, 0, ArbConvert.StrToDouble(items[i].price)), false);
            }

        } catch (Exception ex) {
            ArbGlobal.addError("Acc254", ex);
        }
    }

    @Override
    public final void onBeforeLoad() {
        columnCount = pageSize;
        defaultImageRes = R.drawable.material;
    }

    @Override
    public final boolean usesSubAdapter() {
        return true;
    }

    /**
     * يشغّل تصفية/عرض المواد في خيط مستقل عند الحاجة، لمنع تجميد واجهة المستخدم.
     */
    public final void loadAsync(final String code, final boolean isChild, final boolean isAdd) {
        if (SettingsStore.enableOptionH && !SettingsStore.isServerSQLReady()) {
            if (SettingsStore.enableOptionH) {
                progressDialog = ProgressDialog.show(host, "", AppHelper.getLang(R.string.meg_add_please_wait), true);
            }

            // The method returns as soon as the thread starts, so callers do not wait for
            // applyFilter, and the dialog is cancelled in finally even when applyFilter throws.
            new Thread() {
                @Override
                public final void run() {
                    try {
                        applyFilter(code, isChild, isAdd);
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc254", ex);
                    } finally {
                        if (SettingsStore.enableOptionH) {
                            progressDialog.cancel();
                        }
                    }
                }
            }.start();
            return;
        }
        try {
            applyFilter(code, isChild, isAdd);

        } catch (Exception ex) {
            ArbGlobal.addError("Acc254", ex);
        }

    }

    /**
     * With isAdd the code always goes to onTextEntered; otherwise it goes only when
     * canHandle(code) is false. Each onTextEntered call resets selectedIndex to -1, and a null
     * listAdapter does nothing.
     */
    public final void applyFilter(String code, boolean isChild, boolean isAdd) {
        PosMenuBase posMenuBase = listAdapter;
        if (posMenuBase != null) {
            if (isAdd) {
                posMenuBase.onTextEntered(code, isChild);

                selectedIndex = -1;
                return;
            }
            if (!posMenuBase.canHandle(code)) {
                listAdapter.onTextEntered(code, isChild);

                selectedIndex = -1;
            }
        }
    }
}
