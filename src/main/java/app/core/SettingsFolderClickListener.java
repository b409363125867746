/*
 * Dialog click listener that calls AppHelper.activity.showSettingFolder with the stored
 * BaseActivity; any exception from that call goes to ArbGlobal.addError and does not escape the
 * click handler.
 */
package app.core;

import android.content.DialogInterface;

import acc.db.arbdatabase.BaseActivity;
import arb.mhm.arbstandard.ArbGlobal;

public final class SettingsFolderClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity settingsTarget;

    public SettingsFolderClickListener(BaseActivity baseActivity) {
        this.settingsTarget = baseActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            AppHelper.activity.showSettingFolder(this.settingsTarget);
        } catch (Exception e) {
            ArbGlobal.addError("DB396", e);
        }
    }
}
