/*
 * Dialog click listener that calls finishWithChangeSetting on its SettingsActivity for whichever
 * button it is attached to, ignoring the button index.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;
import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public ConfirmClickListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finishWithChangeSetting();
    }
}
