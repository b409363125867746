/*
 * Wraps the Epson ePOS2 Printer so the app can print bitmaps, cut paper, sound the buzzer and open
 * the cash drawer. Each job runs in two phases. First, createPrinter builds a Printer, and
 * printPage, cutPaper, openCashDrawer and sendBuzzer add commands to its buffer. Then
 * connectAndSend connects, checks the status and sends the whole buffer. Completion arrives later
 * in onPtrReceive, which ends the transaction, disconnects, closes the printer and clears busy2;
 * the job starters set busy2 and waitWhilePrinting polls it. A discovery listener can fill
 * address, label, model and connection type from a discovered device.
 */
package app.printer;

import android.graphics.Bitmap;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

public final class EpsonPrinter2 extends BasePrinter implements ReceiveListener {

    // Instance variables
    public Printer printer; // Printer object
    /**
     * Set true by printAllSlots, openDrawerInBackground and PrintJobThread before work starts, and
     * cleared by closePrinter, including the call onPtrReceive makes on a worker thread. It is
     * volatile because waitWhilePrinting reads it in a loop from a different thread.
     */
    public volatile boolean busy2; // Whether printer is busy or not
    public boolean discovering; // Whether discovering or not
    public DiscoveryListener discoveryListener; // DiscoveryListener object

    // OLD Constructor
    public EpsonPrinter2(ArbCompatActivity a, String printerAddress, int modelIndex, int connectionType, int cutMode) {

        // Initial setup and assigning objects
        printer = null;
        busy2 = false;
        discovering = false;
        discoveryListener = new DiscoveryListener() {
            @Override
            public final void onDiscovery(final DeviceInfo deviceInfo) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final synchronized void run() {
                        // The device name becomes address and is parsed for the model, while the
                        // target becomes both label, which connectAndSend connects to, and
                        // deviceName.
                        address = deviceInfo.getDeviceName();
                        label = deviceInfo.getTarget();
                        EpsonPrinter2.this.modelIndex = parseModel(deviceInfo.getDeviceName());
                        deviceName = deviceInfo.getTarget();
                        // The test ignores case and checks "USB" first, so a target containing
                        // both strings counts as USB (3). "TCP:" gives 2, and anything else falls
                        // back to 1.
                        if (deviceName.toUpperCase().indexOf("USB") >= 0) {
                            EpsonPrinter2.this.connectionType = 3;
                        } else if (deviceName.toUpperCase().indexOf("TCP:") >= 0) {
                            EpsonPrinter2.this.connectionType = 2;
                        } else {
                            EpsonPrinter2.this.connectionType = 1;
                        }
                        // Discovery ends once this device has been taken; stopDiscovery also
                        // clears discovering.
                        stopDiscovery();
                    }
                });
            }
        }; // Initialize the discoveryListener

        ArbGlobal.addMes("ArbPrinterEpson OLD: " + printerAddress);
        activity = a;
        this.connectionType = connectionType;
        address = printerAddress.trim();
        label = printerAddress.trim();
        this.modelIndex = modelIndex;
        this.cutMode = cutMode;
        // For a network printer, connect needs the "TCP:" prefix. A non-blank address without it,
        // such as a bare IP, becomes "TCP:" followed by the address, and one already carrying the
        // prefix in any case is kept as it is. address keeps the unprefixed, trimmed form.
        if (this.connectionType == 2) { // TCP connection
            if (!label.equals("") && label.toUpperCase().indexOf("TCP:") < 0) { // IP address
                StringBuilder buf = new StringBuilder();
                buf.append("TCP:").append(label);
                label = buf.toString();
            }
        }

        // reset comes from BasePrinter; busy2 is cleared again after it so a new instance starts
        // idle.
        reset();
        busy2 = false; // Set busy2 to false

    }

    // Log warnings related to paper or battery status
    public final void reportWarnings(PrinterStatusInfo status) {

        // Joins the localized paper and battery near-end texts with no separator and logs them
        // only when at least one applies. A null status returns early, which covers connectAndSend
        // and onPtrReceive passing whatever status they received.
        String warningsMsg = "";

        if (status == null) {
            return;
        }
        if (status.getPaper() == 1) { // Paper near end
            StringBuilder buf = new StringBuilder();
            buf.append(warningsMsg);
            buf.append(activity.getString(R.string.handlingmsg_warn_receipt_near_end));
            warningsMsg = buf.toString();
        }
        if (status.getBatteryLevel() == 1) { // Battery near end
            StringBuilder buf = new StringBuilder();
            buf.append(warningsMsg);
            buf.append(activity.getString(R.string.handlingmsg_warn_battery_near_end));
            warningsMsg = buf.toString();
        }
        if (!warningsMsg.equals("")) {
            log("------dispPrinterWarnings: " + warningsMsg);
        }

    }

    // Stop Epson discovery
    public final void stopDiscovery() {
        // Discovery.stop is retried at once for as long as it fails with error status 6. Any other
        // failure is logged and ends the loop, so discovering is cleared even when stopping
        // failed.
        while (true) {
            try {
                Discovery.stop();
            } catch (Epos2Exception e) {
                ArbGlobal.addError("Printer012", e);
                if (e.getErrorStatus() == 6) { // If discovery is still processing, keep trying
                    continue;
                }
            }
            break;
        }
        discovering = false;
    }

    /**
     * "TM-" is removed and the rest uppercased. A code counts wherever it appears in the remaining
     * text, including at its start. Longer names (P60II, T83III, T90KP)
     * are tested before their shorter prefixes so the prefix does not claim them. With no match
     * the result is 8.
     */
    public final int parseModel(String device) {
        int dev = 8;
        // Removing "TM-" is case-sensitive but matching is not. For example, "tm-t88v" keeps its
        // prefix, becomes "TM-T88V", and still matches T88 to give 12. T70 and unknown names both
        // yield 8.
        String mn = device.replace("TM-", "").toUpperCase();
        if (mn.indexOf("M10") >= 0) {
            dev = 0;
        } else if (mn.indexOf("M30") >= 0) {
            dev = 1;
        } else if (mn.indexOf("P20") >= 0) {
            dev = 2;
        } else if (mn.indexOf("P60II") >= 0) {
            dev = 4;
        } else if (mn.indexOf("P60") >= 0) {
            dev = 3;
        } else if (mn.indexOf("P80") >= 0) {
            dev = 5;
        } else if (mn.indexOf("T20") >= 0) {
            dev = 6;
        } else if (mn.indexOf("T60") >= 0) {
            dev = 7;
        } else if (mn.indexOf("T70") >= 0) {
            dev = 8;
        } else if (mn.indexOf("T81") >= 0) {
            dev = 9;
        } else if (mn.indexOf("T82") >= 0) {
            dev = 10;
        } else if (mn.indexOf("T83III") >= 0) {
            dev = 19;
        } else if (mn.indexOf("T83") >= 0) {
            dev = 11;
        } else if (mn.indexOf("T88") >= 0) {
            dev = 12;
        } else if (mn.indexOf("T90KP") >= 0) {
            dev = 14;
        } else if (mn.indexOf("T90") >= 0) {
            dev = 13;
        } else if (mn.indexOf("U220") >= 0) {
            dev = 15;
        } else if (mn.indexOf("U330") >= 0) {
            dev = 16;
        } else if (mn.indexOf("L90") >= 0) {
            dev = 17;
        } else if (mn.indexOf("H6000") >= 0) {
            dev = 18;
        } else if (mn.indexOf("T100") >= 0) {
            dev = 20;
        } else {
            dev = 8;
        }
        return dev;
    }

    /**
     * Passes modelIndex and 0 to a new Printer and registers this object, so onPtrReceive fires
     * when sent data finishes. If construction throws, it returns false and the printer field is
     * not reassigned.
     */
    public final boolean createPrinter() {
        try {
            printer = new Printer(modelIndex, 0, activity);
        } catch (Exception e) {
            ArbGlobal.addError("Printer001", e);
            return false;
        }
        printer.setReceiveEventListener(this);
        return true;
    }

    /**
     * Drops queued commands and detaches the listener, then nulls printer and clears busy2, which
     * ends the loop in waitWhilePrinting. printer is nulled even if clearing throws. When printer
     * is already null, the method returns at once without touching busy2.
     */
    public final void closePrinter() {
        try {
            if (printer == null) {
                return;
            }
            printer.clearCommandBuffer();
            printer.setReceiveEventListener(null);
        } catch (Exception e) {
            ArbGlobal.addError("Printer007", e);
        }
        printer = null;
        busy2 = false;
    }

    /**
     * Returns true once the buffer has been handed to sendData; the print itself finishes later in
     * onPtrReceive. The steps run in a fixed order: connect to label, begin a transaction, require
     * a usable status, then send. A failure after connecting leads to disconnect. A false return
     * leaves printer set, so callers call closePrinter themselves.
     */
    public final boolean connectAndSend() {
        if (printer == null) {
            return false;
        }
        boolean ok = false;
        try {
            // The prefix is checked again because onDiscovery can replace label after the
            // constructor ran.
            if (connectionType == 2 && label.toUpperCase().indexOf("TCP:") < 0) {
                label = "TCP:" + label;
            }
            printer.connect(label, Printer.PARAM_DEFAULT);
            // The success status is shown once the connect attempt has succeeded.
            setStatus(address, true, R.string.successfully_connect_printer);
            ok = true;
        } catch (Exception e) {
            ArbGlobal.addError("Printer031", e);
            showMessage(R.string.connect_the_printer_error);
            log("Connect printer error: " + label);
        }
        if (!ok) {
            return false;
        }
        try {
            printer.beginTransaction();
        } catch (Exception e) {
            ArbGlobal.addError("Printer005", e);
            disconnect();
        }
        // Warnings are logged before the readiness check. A null status, or a zero connection or
        // online value, counts as not ready.
        PrinterStatusInfo status = printer.getStatus();
        reportWarnings(status);
        boolean statusOK = (status != null && status.getConnection() != 0 && status.getOnline() != 0);
        if (!statusOK) {
            disconnect();
            return false;
        }
        try {
            printer.sendData(Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            ArbGlobal.addError("Printer003", e);
            disconnect();
            return false;
        }
        return true;
    }


    /**
     * Blocks the caller until closePrinter clears busy2, normally from onPtrReceive, calling
     * sleepThread(1) between checks. After 100,000 checks it returns even if busy2 is still set,
     * so the caller cannot tell a finished job from a timeout.
     */
    public final void waitWhilePrinting() {
        try {
            int i = 0;
            while (busy2) {
                ArbGlobal.sleepThread(1);
                i++;
                if (i > 100000) {
                    return;
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Printer024", e);
        }
    }

    // Cut system
    public final void cutPaper(boolean outCash) {
        // Queues a cut. When outCash is set, it also queues a follow-up chosen by flags:
        // reconnectFirst queues the drawer command, otherwise cutAfterPrint queues the buzzer,
        // otherwise nothing. The commands reach the device only on the next sendData. A null
        // printer throws into the catch and is only logged.
        try {
            log("cutPaper");
            printer.addCut(1);
            if (outCash) {
                if (this.reconnectFirst) {
                    openCashDrawer();
                } else if (this.cutAfterPrint) {
                    sendBuzzer();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Printer016", e);
        }
    }

    // Cut paper overloaded method
    @Override
    public final void cutPaper() {
        // The public cut always allows the drawer or buzzer follow-up; printPage passes false
        // instead, because it has already queued that follow-up.
        cutPaper(true);
    }

    // Disconnect from the printer
    @Override
    public final void disconnect() {
        // connected is cleared only when printer.disconnect returns normally. Any failure,
        // including a null printer, is swallowed and leaves the flag unchanged.
        try {
            printer.disconnect();
            connected = false;
        } catch (Exception e) { /* ignore this error */ }
    }

    // ReceiveListener methods
    @Override
    public final void onPtrReceive(Printer dispPrinter, int code, PrinterStatusInfo status,
            String printJobId) {

        // Log warnings related to paper or battery
        activity.runOnUiThread(new Runnable() {
            @Override
            public final synchronized void run() {
                // Warnings are handled on the UI thread, and the teardown below runs on a new
                // thread rather than the UI thread.
                reportWarnings(status);
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // The transaction is ended before disconnecting, and closePrinter then
                        // clears the buffer, nulls printer and clears busy2, which releases
                        // waitWhilePrinting.
                        if (!(printer == null)) {
                            try {
                                printer.endTransaction();
                            } catch (Exception e) {
                                ArbGlobal.addError("Printer006", e);
                            }
                            disconnect();
                            closePrinter();
                            busy2 = false;
                        }
                    }
                }).start();
            }
        });
    }

    // Open the cash drawer
    @Override
    public final void openCashDrawer() {
        try {
            log("openCashDrawer");
            // Chooses a five-byte command by modelIndex and queues it with addCommand; it goes out
            // with the next sendData. Models 6, 8 and 18 share one sequence, and every other
            // index, including 7 and the fallback branch, uses the other.
            int dev = modelIndex;
            byte[] command = new byte[5];
            if (dev == 0) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 1) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 2) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 3) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 4) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 5) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 6) {
                command[0] = 27; command[1] = 112; command[2] = 48; command[3] = 55; command[4] = 121;
            } else if (dev == 8) {
                command[0] = 27; command[1] = 112; command[2] = 48; command[3] = 55; command[4] = 121;
            } else if (dev == 9) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 10) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 11) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 19) { // T83 III
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 12) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 13) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 14) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 15) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 16) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 17) {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            } else if (dev == 18) {
                command[0] = 27; command[1] = 112; command[2] = 48; command[3] = 55; command[4] = 121;
            } else {
                command[0] = 27; command[1] = 112; command[2] = 0; command[3] = 25; command[4] = -6;
            }
            this.printer.addCommand(command);
        } catch (Exception ex) {
            ArbGlobal.addError("Printer019", ex);
        }
    }

    // Open drawer in background thread
    @Override
    public final void openDrawerInBackground() {
        // Runs a drawer-only job off the calling thread: mark busy, create the printer, queue the
        // drawer command, then connect and send. On success the thread ends without waiting and
        // onPtrReceive tears the printer down; on a send failure the printer is closed here.
        new Thread() {
            @Override
            public final void run() {
                try {

                    EpsonPrinter2.this.busy2 = true;
                    if (!EpsonPrinter2.this.createPrinter()) {
                        return;
                    }
                    EpsonPrinter2.this.openCashDrawer();
                    if (!EpsonPrinter2.this.connectAndSend()) {
                        EpsonPrinter2.this.closePrinter();
                        return;
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Printer007", e);
                }
            }
        }.start();
    }

    // Print all the pending bitmaps
    @Override
    public final boolean printAllSlots() {
        boolean ok = true;
        super.printAllSlots();
        try {
            busy2 = true;
            if (!createPrinter()) {
                return false;
            }
            // sent records the slot indexes that were queued. For example, pending slots 0 and 2
            // give sent {0, 2} and lastSent 1, so later steps touch exactly those slots. The array
            // has MAX_SLOTS entries, which is enough while lastIndex stays below MAX_SLOTS.
            int[] sent = new int[MAX_SLOTS];
            int lastSent = -1;
            for (int i = 0; i <= lastIndex; ++i) {
                if (pageSlots[i].pending) {
                    // A slot that fails to queue stays pending, and the method returns false at
                    // the end even if the send succeeds.
                    if (!printPage(pageSlots[i].bitmap, pageSlots[i].autoCut)) {
                        pageSlots[i].pending = true;
                        closePrinter();
                        ok = false;
                    } else {
                        lastSent++;
                        sent[lastSent] = i;
                    }
                }
            }
            // All queued pages go out in a single send. On failure every queued slot is marked
            // pending again, so a later call can retry it.
            boolean sentOk = connectAndSend();
            if (!sentOk) {
                log("---------------Error: printData---------------");
                for (int i = 0; i <= lastSent; ++i) {
                    pageSlots[sent[i]].pending = true;
                }
                closePrinter();
                return false;
            }
            // Slots are recycled only after waitWhilePrinting returns and the printer has been
            // closed.
            waitWhilePrinting();
            closePrinter();
            for (int i = 0; i <= lastSent; ++i) {
                recycleSlot(sent[i]);
            }
        } catch (Exception e) { 
            ArbGlobal.addError("Printer015", e); 
            return false;
        }
        return ok;
    }

    // Print a bitmap
    @Override
    public final boolean printPage(Bitmap bm, boolean autoCut) {
        // Only queues commands; nothing is sent here. A null printer fails, while a null or
        // recycled bitmap returns true as nothing to print, so printAllSlots counts that slot as
        // sent and later recycles it.
        boolean result = false;
        if (printer == null) {
            return false;
        }
        if (bm == null) {
            return true;
        }
        if (bm.isRecycled()) {
            return true;
        }
        try {
            // With autoCut, the drawer or buzzer command is queued ahead of the image, so it
            // reaches the device before the page.
            if (autoCut) {
                if (this.reconnectFirst) {
                    openCashDrawer();
                } else if (this.cutAfterPrint) {
                    sendBuzzer();
                }
            }
            // The whole bitmap is queued from its origin at its full width and height.
            printer.addImage(bm, 0, 0, bm.getWidth(), bm.getHeight(), 1, 0, 0, -2.0d, 2);
            cutPaper(false);
            result = true;
        } catch (Exception e) { 
            ArbGlobal.addError("Printer011", e); 
        }
        return result;
    }

    // Send Buzzer command
    @Override
    public final void sendBuzzer() {
        try {
            log("sendBuzzer");
            byte[] command = new byte[1];
            command[0] = 7;
            // The single byte goes out with the next sendData; a null printer is caught and
            // logged.
            this.printer.addCommand(command);
        } catch (Exception ex) {
            ArbGlobal.addError("Printer016", ex);
        }
    }

}
