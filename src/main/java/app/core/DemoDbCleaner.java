/*
 * Asks the user to confirm removing demo data, in a dialog that back and outside touches cannot
 * dismiss. On OK it deletes the data directly with SQL and logs out. Deletion happens only if one
 * specific marker material row exists, but the isDemoDB setting is cleared first either way. Any
 * exception, whether while building the dialog or during the deletes, is swallowed, so a failure
 * partway leaves the earlier deletes in place.
 */
package app.core;

import android.app.AlertDialog;

import acc.db.arbdatabase.BaseActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class DemoDbCleaner {
    public DemoDbCleaner(BaseActivity activity) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(AppHelper.getResString(R.string.meg_use_demo_database));
            dialog.setCancelable(false);
            dialog.setPositiveButton(AppHelper.getResString(R.string.acc_ok), (dialog1, which) -> {
                try {
                    ArbGlobal.addMes("deleteDemoDB:Start");
                    // Cleared before the marker check, so the flag goes false even when no demo
                    // rows are found.
                    SettingsStore.setBoolForUser("isDemoDB", Boolean.FALSE, "00000000-0000-0000-0000-000000000000");

                    if (AppHelper.getDatabase().getCount("Materials", "GUID = 'B7B163A7-C2B3-4644-881C-A257E2FB8DC4'") > 0) {
                        ArbGlobal.addMes("deleteDemoDB:Ok");
                        // Accounts go first because their subquery reads Customers, which the next
                        // statement empties except for the one kept customer.
                        AppHelper.getDatabase().execSQL("delete from Accounts where GUID in ( select AccountGUID from Customers where GUID <> 'E7F21F09-86BA-4784-BE31-7E13BB6A9492' )");
                        AppHelper.getDatabase().execSQL("delete from Customers where GUID <> 'E7F21F09-86BA-4784-BE31-7E13BB6A9492'");

                        // Materials in the five demo groups are removed before the groups
                        // themselves.
                        AppHelper.getDatabase().execSQL("delete from Materials where GroupGUID = 'F26CA28A-7B3D-4D95-86B4-858FB903B692'");
                        AppHelper.getDatabase().execSQL("delete from Materials where GroupGUID = '2456B9CA-B5CF-4787-BB41-4673B6652E78'");
                        AppHelper.getDatabase().execSQL("delete from Materials where GroupGUID = '0AFAB7A5-BDAC-42E4-AD38-DBED3A71D283'");
                        AppHelper.getDatabase().execSQL("delete from Materials where GroupGUID = '9FAEAFD2-6325-4BF5-81E7-D89F633C3428'");
                        AppHelper.getDatabase().execSQL("delete from Materials where GroupGUID = 'BECAD942-6795-40B1-A1FD-D5DE549BCC44'");

                        AppHelper.getDatabase().execSQL("delete from Groups where GUID = 'F26CA28A-7B3D-4D95-86B4-858FB903B692'");
                        AppHelper.getDatabase().execSQL("delete from Groups where GUID = '2456B9CA-B5CF-4787-BB41-4673B6652E78'");
                        AppHelper.getDatabase().execSQL("delete from Groups where GUID = '0AFAB7A5-BDAC-42E4-AD38-DBED3A71D283'");
                        AppHelper.getDatabase().execSQL("delete from Groups where GUID = '9FAEAFD2-6325-4BF5-81E7-D89F633C3428'");
                        AppHelper.getDatabase().execSQL("delete from Groups where GUID = 'BECAD942-6795-40B1-A1FD-D5DE549BCC44'");

                        // Drops every host except one listed GUID, then every row of the note,
                        // part, table, POS, entry, bill and bond tables.
                        AppHelper.getDatabase().execSQL("delete from Hosts where GUID <> '935FE445-F40F-4246-96A5-703A24198D81'");
                        AppHelper.getDatabase().execSQL("delete from Notes");
                        AppHelper.getDatabase().execSQL("delete from Parts");
                        AppHelper.getDatabase().execSQL("delete from Tables");
                        AppHelper.getDatabase().execSQL("delete from Pos");
                        AppHelper.getDatabase().execSQL("delete from PosItems");
                        AppHelper.getDatabase().execSQL("delete from EntryBondsItems");
                        AppHelper.getDatabase().execSQL("delete from EntryBonds");
                        AppHelper.getDatabase().execSQL("delete from BillItems");
                        AppHelper.getDatabase().execSQL("delete from Bills");
                        AppHelper.getDatabase().execSQL("delete from Bonds");

                        // Logout runs only on the marker path; without the marker, the dialog just
                        // closes.
                        AppHelper.mainActivity.logout();

                    }

                } catch (Exception ignored) {
                }
            });
            dialog.setNeutralButton(AppHelper.getResString(R.string.acc_cancel), new CancelClickListener());
            dialog.create().show();
        } catch (Exception ignored) {

        }
    }
}
