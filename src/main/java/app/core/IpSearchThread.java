/*
 * Searches for a server address on a background thread for a DatabaseDialog and shows the result
 * in its server field. It stores a new IpScanner in host.activeState, and the scanner's callback
 * passes text into the field. The field then gets the address found or, if the search returns
 * nothing, AppSettings.serverDB. Every view change goes through runOnUiThread.
 */
package app.core;

import android.view.View;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class IpSearchThread extends Thread {
    public final DatabaseDialog host;
    public final int index;
    /**
     * index is passed to IpScanner and logged. host must already have serverEdit and progressBar
     * set.
     */
    public IpSearchThread(DatabaseDialog dialog, int index) {
        host = dialog;
        this.index = index;
    }
    @Override
    public final void run() {
        try {
            ArbGlobal.addMes("searchIP: " + Integer.toString(index));
            host.activeState = new IpScanner(index);
            host.activeState.menu = new IpScanner.Callback() {
                @Override
                public final void accept(String text) {
                    AppContext.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            host.serverEdit.setText(text);
                        }
                    });
                }
            };
            // The search runs on this thread, so the UI thread stays free while it lasts.
            final String foundIp = host.activeState.findDeviceIp();
            // An empty result means no server was found: the field goes back to
            // AppSettings.serverDB. Both outcomes re-enable the field and hide the
            // progress bar.
            if (foundIp.equals("")) {
                AppContext.showToast(R.string.meg_not_found_server);
                AppContext.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        host.serverEdit.setText(AppSettings.serverDB);
                        host.serverEdit.setEnabled(true);
                        host.progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                ArbGlobal.addMes("ip: " + foundIp);
                AppContext.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        host.serverEdit.setText(foundIp);
                        host.serverEdit.setEnabled(true);
                        host.progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            // An exception is only logged; the field and the progress bar then keep whatever state
            // they had.
            ArbGlobal.addError("DB172", e);
        }
    }
}
