/*
 * Worker thread that checks whether the panel button at position is the current user's favorite,
 * then posts the answer to the UI thread.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

final class FavCheckThread extends Thread {
    final PartPanel panel;
    final int position;

    FavCheckThread(PartPanel panel, int position) {
        this.panel = panel;
        this.position = position;
    }

    @Override
    public void run() {
        try {
            // Quotes in the guid are doubled to keep the SQL literal intact. A count above 0 means
            // the favorite exists.
            boolean exists = AppHelper.getDatabase().getCount("Fav", "ButGUID = '" + panel.buttons[position].username.replace("'", "''") + "' and UserGUID = '" + AppHelper.userGuid + "'") > 0;
            panel.runOnUiThread(new FavResultRunnable(this, exists));
        } catch (Exception e) {
            ArbGlobal.addError("DB385", e);
        }
    }
}
