/*
 * Searches for a device listening on port 9100 without blocking the UI thread, and writes the
 * address it finds into the CardPrinters screen's IP field. The scanner is stored on that screen.
 * Its callback pushes each value it reports into the field, while the blocking search result
 * decides the final state. Whether a device is found, not found, or the search throws, the thread
 * re-enables the field and hides the progress view on the UI thread.
 */
package app.pos;

import acc.app.accapp.CardPrinters;

import android.view.View;

import app.core.AppHelper;
import app.core.IpScanner;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Background thread that searches for a server on port 9100 with {@link IpScanner}
 * and puts the found IP address into the CardPrinters activity.
 */
public final class IpSearchThread extends Thread {

    public final CardPrinters printers;

    public IpSearchThread(CardPrinters printers) {
        this.printers = printers;
    }

    @Override
    public void run() {
        try {
            // Create the scanner on port 9100
            printers.ipScanner = new IpScanner(9100);
            // Each value handed to the callback is posted to the UI thread, because views must
            // only be changed there and this code runs on a background thread.
            printers.ipScanner.menu = new IpScanner.Callback() {
                @Override
                public void accept(final String obj) {
                    AppHelper.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            printers.ipEdit.setText(obj);
                        }
                    });
                }
            };
            // Blocks this thread until the scan returns; an empty string is treated as no server
            // found.
            String ip = printers.ipScanner.findDeviceIp();

            // The not-found path also clears any address the callback wrote into the field during
            // the scan.
            if (ip.equals("")) {
                // No device found - show error and reset UI
                AppHelper.showMessage(R.string.meg_not_found_server);
                AppHelper.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        printers.ipEdit.setText("");
                        printers.ipEdit.setEnabled(true);
                        printers.progressView.setVisibility(View.GONE);
                    }
                });
            } else {
                // Found a device - update the UI
                ArbGlobal.addMes("ip: " + ip);
                final String deviceIp = ip;
                AppHelper.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        printers.ipEdit.setText(deviceIp);
                        printers.ipEdit.setEnabled(true);
                        printers.progressView.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc315", e);
            AppHelper.showMessage(R.string.meg_not_found_server);
            // Unlike the other paths, this one posts through the CardPrinters screen itself and
            // leaves the field's text as it is.
            printers.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printers.ipEdit.setEnabled(true);
                    printers.progressView.setVisibility(View.GONE);
                }
            });
        }
    }
}
