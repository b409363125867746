/*
 * Opens the setting constants screen for its record edit activity on any click, whatever the
 * button or dialog; failures are logged under a fixed code, not thrown.
 */
package app.core;

import acc.db.arbdatabase.RecordEditActivity;

import android.content.DialogInterface;

import arb.mhm.arbstandard.ArbGlobal;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final RecordEditActivity owner;

    public SettingsClickListener(RecordEditActivity owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface p1, int p2) {
        try {
            AppHelper.activity.openSettingConstants(owner);
        } catch (Exception e) {
            ArbGlobal.addError("DB189", e);
        }
    }

}
