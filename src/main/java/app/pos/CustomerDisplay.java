/*
 * Drives a second-screen presentation that mirrors the current order for the customer.
 * handleUpdate parses a "position;guid" message, switches between the totals layout, the start
 * screen and the details list, and passes real rows to showDetails, which refills the adapter,
 * writes the formatted total and moves the item panel to the matching material. onCreate builds
 * the panel and adapter, loading the pattern flags first because the adapter is configured with
 * them, then starts a one-second tick that reschedules itself and counts ticks in idleCount. After
 * enough ticks with no update, the tick calls restartScreen to bring back the start screen, and
 * dismiss clears orderEnabled so the next tick stops rescheduling.
 */
package app.pos;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.accapp.SettingsActivity;

import app.core.AppHelper;
import app.core.BillSettings;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(17)
public final class CustomerDisplay extends Presentation {
    /**
     * Created and configured in onCreate; showDetails reparses it for each row and reattaches it
     * to detailsList.
     */
    public PosItemsAdapter detailsAdapter;
    /**
     * A space plus the default currency code, appended after every formatted total shown on this
     * screen.
     */
    public String customerLabel = "";
    /**
     * Position from the last handleUpdate; -1 means the previous message carried no row, which
     * decides between the totals layout and a restart.
     */
    public int lastRow = 0;
    public PosScreen itemPanel;
    public ListView detailsList;
    /**
     * Set in onCreate and cleared in dismiss; every tick checks it before doing anything.
     */
    public boolean orderEnabled = true;
    public BillSettings patternSettings = new BillSettings();
    /**
     * Reset to 0 by handleUpdate and restartScreen, and incremented once per tick until it passes
     * the screen saver limit.
     */
    public int idleCount = 0;

    public CustomerDisplay(Context context, Display display) {
        super(context, display);
    }

    public void showDetails(int position, String guid) {
        try {
            findViewById(R.id.layoutDetails).setVisibility(View.VISIBLE);
            // parseItems returns the GUID of the item to highlight, which is matched against the
            // panel's materials below.
            String selectedGuid = detailsAdapter.parseItems(position, guid);
            detailsList.setAdapter(detailsAdapter);
            detailsList.setSelection(position);

            // The total is formatted once and reused for both the company name line and the total
            // line.
            final String ncr = PosAppHelper.formatNumberSimple(detailsAdapter.computeTotals().total, true);

            // A failure on the company name line is logged on its own so the total line below is
            // still written.
            try {
                itemPanel.companyNameTextView.setVisibility(View.VISIBLE);
                itemPanel.companyNameTextView.setText(ncr + itemPanel.title);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc052", ex);
            }
            itemPanel.totalTextView.setText(ncr + customerLabel);

            // select the panel item matching the parsed GUID; the panel then advances to it
            try {
                for (int i = 0; i < itemPanel.materials.length; i++) {
                    if (itemPanel.materials[i].guid.equals(selectedGuid)) {
                        // For example, a match at i = 3 sets index to 2, and showNextMaterial then
                        // shows material 3.
                        itemPanel.index = i - 1;
                        itemPanel.showNextMaterial();
                        // Stops at the first match; if no material matches, the panel keeps its
                        // current item.
                        return;
                    }
                }
            } catch (Exception ex) {
                ArbGlobal.addError("Acc262", ex);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc695", ex);
        }
    }

    /**
     * Copies IsUnity and IsNotes for the pattern whose GUID is SettingsActivity.posPatternsDef
     * into patternSettings and unlocks both flags; if no row is found, the settings keep their
     * previous values.
     */
    public void loadPatterns() {
        try {
            String sql;
            ArbDbCursor cu = null;
            sql = " select IsUnity, IsNotes from PosPatterns "
                    + " where PosPatterns.GUID = '" + SettingsActivity.posPatternsDef + "' ";
            try {
                cu = AppHelper.queryDatabase().rawQuery(sql);
                cu.moveToFirst();

                if (!cu.isAfterLast()) {
                    this.patternSettings.unityLocked = false;
                    this.patternSettings.isUnity = cu.getBool("IsUnity"); //0
                    this.patternSettings.notesLocked = false;
                    this.patternSettings.isNotes = cu.getBool("IsNotes"); //1
                    ArbGlobal.addMes("isAfterLast");
                }
                ArbGlobal.addMes("IsUnity: " + ArbConvert.BoolToSql(this.patternSettings.isUnity));
            } finally {
                if (cu != null)
                    cu.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc939", ex);
        }
    }

    public void restartScreen() {
        try {
            String line;
            // Zeroing the counter here means the next screen saver restart needs a full limit of
            // ticks again.
            idleCount = 0;
            line = "restartScreen";
            ArbGlobal.addMes(line);
            this.itemPanel.autoRefresh = true;
            (this.findViewById(R.id.layoutTotalAll)).setVisibility(View.GONE);
            (this.findViewById(R.id.layoutScreen)).setVisibility(View.VISIBLE);
            (this.findViewById(R.id.layoutDetails)).setVisibility(View.GONE);
            itemPanel.updateLogoText();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc698", ex);
        }
    }

    public void handleUpdate(String msg) {
        try {
            int n;
            int position;
            String guid;
            n = msg.indexOf(";");
            // For "3;abc" n is 1, position is 3 and guid is "abc"; a message without ';' makes
            // substring throw, which is caught and logged.
            position = ArbConvert.StrToInt(msg.substring(0, n).trim());
            guid = msg.substring(n + 1, msg.length());
            idleCount = 0;
            itemPanel.autoRefresh = false;
            // Two row-less messages in a row return to the start screen.
            if (position == -1 && lastRow == -1) {
                restartScreen();
                return;
            }
            // The first row-less message after a real row shows the totals layout, unless no total
            // has been written yet, in which case the start screen is shown.
            if (position == -1 && lastRow != -1) {
                lastRow = position;
                if (itemPanel.totalTextView.getText().toString().equals("")) {
                    restartScreen();
                    return;
                } else {
                    (this.findViewById(R.id.layoutTotalAll)).setVisibility(View.VISIBLE);
                    (this.findViewById(R.id.layoutScreen)).setVisibility(View.GONE);
                    return;
                }
            }
            (this.findViewById(R.id.layoutTotalAll)).setVisibility(View.GONE);
            (this.findViewById(R.id.layoutScreen)).setVisibility(View.VISIBLE);
            lastRow = position;
            // A real row hides the totals layout and shows the screen before the details are
            // filled in.
            showDetails(position, guid);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc694", ex);
        }
    }

    @Override
    public void dismiss() {
        try {
            ArbGlobal.addMes("PosCustomer: dismiss");
            ArbGlobal.addMes("isEnableOrder: False");
            // Cleared before anything else so a pending tick returns without rescheduling;
            // super.dismiss runs even when the panel's dismiss throws, because it is outside the
            // try.
            this.orderEnabled = false;
            itemPanel.dismiss();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc698", ex);
        }
        super.dismiss();
    }

    // ticks once a second; after the screen saver limit the start screen is shown again
    public void scheduleRefresh() {
        // The Handler is bound to the calling thread's looper, so the posted check and
        // restartScreen run on that thread rather than on the Timer thread.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // Each Timer fires once and is cancelled in its own task; the next tick gets a
                // fresh Timer from the recursive scheduleRefresh call.
                timer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!orderEnabled) {
                                ArbGlobal.addMes("Exit isEnableOrder: False");
                                return;
                            }
                            // With timerScreenSaver at 10 the limit is 100, so restart happens on
                            // the 101st tick since the last reset, and restartScreen puts the
                            // count back to 0.
                            if (++idleCount > SettingsActivity.timerScreenSaver * 10) {
                                restartScreen();
                            }
                            // Rescheduling happens after a restart too, so the tick keeps running
                            // until orderEnabled is cleared.
                            scheduleRefresh();
                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc696", ex);
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A negative limit is replaced with 10 before the first tick reads it.
            if (SettingsActivity.timerScreenSaver < 0) {
                SettingsActivity.timerScreenSaver = 10;
            }
            setContentView(R.layout.pos_display);
            boolean isSecondConfig = SettingsActivity.isActiveCallLog;
            customerLabel = " " + AppHelper.defaultCurrency.code;

            itemPanel = new PosScreen(null, this, "Consumer");
            itemPanel.title = customerLabel;

            // labelInvoice
            TextView textInvoiceDetails = this.findViewById(R.id.textInvoiceDetails);
            String label = AppHelper.getString(R.string.invoice_details);
            textInvoiceDetails.setText(label);
            AppContext.customerDisplay = this;
            this.detailsList = this.findViewById(R.id.listDetails);

            // Must run before configure, which receives patternSettings.
            loadPatterns();
            this.detailsAdapter = new PosItemsAdapter(null, this.detailsList);
            this.detailsAdapter.hideButtons = true;
            this.detailsAdapter.configure(null,
                    "00000000-0000-0000-0000-000000000000", R.layout.box_details_touch,
                    "Consumer", false, this.patternSettings,
                    true, false);

            // Set before scheduleRefresh so the first tick does not stop at the orderEnabled
            // check.
            this.orderEnabled = true;
            ArbGlobal.addMes("PosCustomer: Create");
            ArbGlobal.addMes("isEnableOrder: true");
            scheduleRefresh();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc697", ex);
        }
    }
}
