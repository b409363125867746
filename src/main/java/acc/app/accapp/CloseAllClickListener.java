package acc.app.accapp;

import app.pos.AppContext;

import android.content.DialogInterface;

/** Closes everything when the dialog button is clicked. */
public final class CloseAllClickListener implements DialogInterface.OnClickListener {
	
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        AppContext.mainActivity.closeAll();
    }
}
