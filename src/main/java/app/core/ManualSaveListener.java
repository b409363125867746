/*
 * Dialog click handler that, whichever button is pressed, asks the host RecordEditActivity to show
 * the mes_please_click_save_manually message.
 */
package app.core;

import android.content.DialogInterface;

import acc.db.arbdatabase.RecordEditActivity;

import com.Q_Link.smartpos.R;

public final class ManualSaveListener implements DialogInterface.OnClickListener {
    public final RecordEditActivity host;

    public ManualSaveListener(final RecordEditActivity host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.host.showMes(R.string.mes_please_click_save_manually);
    }
}
