/*
 * Drives a printer through a syvino PrinterConnection. The constructor maps the connection type,
 * builds the driver and attaches the status and ready adapters. openPort opens the driver and
 * waits for driver.connected, sendBitmap encodes and sends images, and finishJob pauses, cuts and
 * optionally sounds the buzzer. Commands go out through driver.send as each method runs. connected
 * tracks whether the port is open; close and disconnect clear it, and openPort returns early while
 * it is set.
 */
package app.printer;

import android.graphics.Bitmap;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import syvino.PrinterConnection;

import java.util.Objects;

public final class GoldenPrinter extends BasePrinter {

    public PrinterConnection driver = null; // Driver object

    // Constructor
    public GoldenPrinter(ArbCompatActivity a, String printerAddress, int modelIndex, int connectionType, int cutMode) {

        log("ArbPrinterGolden: "+ printerAddress +"____"+ Integer.toString(modelIndex));
        this.activity = a;
        this.connectionType = connectionType;
        this.address = printerAddress.trim();
        this.modelIndex = modelIndex;
        this.cutMode = cutMode;

        reset();
        driver = null;
        connected = false; // Set connected flag to false

        // Connection Type Constants
        int TYPE_BLUETOOTH = 1;
        int TYPE_NETWORK = 2;
        int TYPE_USB = 3;

        // Type 2 selects network and 3 selects USB; any other value, including 1, falls back to
        // Bluetooth.
        int driverConType = TYPE_BLUETOOTH;
        if (connectionType == 2) {
            driverConType = TYPE_NETWORK;
        } else if (connectionType == 3) {
            driverConType = TYPE_USB;
        }

        try {
            driver = new PrinterConnection(activity, driverConType, printerAddress, modelIndex);
            // Only network printers change autoClose. Model 5 turns it off and is logged as fast,
            // and any other model turns it on. For other connection types, autoClose keeps
            // whatever reset left.
            if (connectionType == 2) {
                autoClose = modelIndex == 5 ? false : true;
            }
            {
                if (!autoClose) ArbGlobal.addMes("Printer Fast:" + printerAddress);
            }

            // Assign the adapter objects
            driver.host = new GoldenStatusAdapter(this);
            driver.reader = new GoldenReadyAdapter();
        } catch (Exception e) {
            log("_"+ printerAddress);
            ArbGlobal.addError("Printer032", e);
        }

    }

    // Open cash drawer
    @Override
    public final void openCashDrawer() {
        try {
            log("openCashDrawer");
            driver.flushPrinter();
        } catch (Exception e) {
            ArbGlobal.addError("Drawer", e);
        }
    }

    // Cutpaper
    @Override
    public final void cutPaper() {
        // Models 6 and 7 get no cut at all. Model 10 waits 1000 and model 11 waits 100 through
        // sleepThread before the cut command is sent.
        if (!(modelIndex == 6 || modelIndex == 7)) {
            if (modelIndex == 10) {
                ArbGlobal.sleepThread(1000);
                ArbGlobal.addMes("cut:TA Pos-80xID");
            }
            if (modelIndex == 11) {
                ArbGlobal.sleepThread(100);
                ArbGlobal.addMes("cut:Thermal Cut");
            }
            driver.send(driver.cutCommand);
        }
    }

    // Close port
    @Override
    public final boolean close() {
        // Clears connected and closes the driver if there is one. It returns true even when
        // closing throws.
        try {
            connected = false;
            if (driver != null) {
                driver.closeConnection();
            }
            log("PortClose: "+ address);
        } catch (Exception e) { ArbGlobal.addError("Printer014", e); }
        return true;
    }

    // Disconnect from the printer
    @Override
    public final void disconnect() {
        // Does nothing unless connected is set, and then clears the flag; close clears it
        // unconditionally.
        if (!connected) {
            return;
        }
        connected = false;
        try {
            if (driver != null) {
                driver.closeConnection();
            }
        } catch (Exception e) { ArbGlobal.addError("Printer014", e); }
    }

    // Open port
    @Override
    public final boolean openPort() {

        boolean result = false;

        try {
            // An already connected port is reused without reopening.
            if (connected) {
                return true;
            }

            driver.open();

            // After driver.open, polls driver.connected with sleepThread(1) between checks. After
            // 50,000 checks the printer is marked offline and false is returned, with connected
            // still false.
            int i = 0;
            while (!driver.connected) {
                i++;
                ArbGlobal.sleepThread(1);
                if (i > 50000) {
                    setStatus(address, false, R.string.printer_is_offline);
                    return result;
                }
            }

            log("portOpen OK: "+ address);

            setStatus(address, true, R.string.successfully_connect_printer);
            connected = true;
            result = true;

        } catch (Exception e) {
            ArbGlobal.addError("Printer040", e);
            showMessage(R.string.connect_the_printer_error);
            log("namePrinter: "+ address);
            setStatus(address, false, R.string.printer_is_offline);
        }

        return result;
    }

    // Send a Bitmap to the printer
    @Override
    public final void sendBitmap(Bitmap bitmap) {
        byte[] bitmapCommands = null;
        int ilen = 500;
        PrinterConnection pc = driver;
        Objects.requireNonNull(pc);
        // Bitmaps of 500 rows or more are sent as 500-row strips with a 200 pause after each,
        // unless the driver model is 7, 8, 9 or 11. For a height of 1200, the strips are rows
        // 0-499 and 500-999. Then p1 reaches 1500, so the last strip shrinks to the remaining 200
        // rows and the loop stops. A height of 1000 ends on a full strip without an empty one.
        if (bitmap.getHeight() >= ilen) {
            // Send tall bitmaps in strips of 500 rows, except for these models
            if (!(pc.model == 7 || pc.model == 8 || pc.model == 11 || pc.model == 9)) {
                int p0 = 0;
                boolean ok = true;
                while (ok) {
                    int p1 = p0 + ilen;
                    if (p1 >= bitmap.getHeight()) {
                        ilen = bitmap.getHeight() - p0;
                        ok = false;
                    }
                    Bitmap scaled = Bitmap.createBitmap(bitmap, 0, p0, bitmap.getWidth(), ilen);
                    bitmapCommands = pc.encodeBitmap(scaled);
                    pc.send(bitmapCommands);
                    ArbGlobal.sleepThread(200);
                    try {
                        // Each strip is a new bitmap, recycled once its bytes have been sent.
                        scaled.recycle();
                    } catch (Exception e) {
                        ArbGlobal.addError("Error:Printer", e);
                    }
                    p0 = p1;
                }
                return;
            }
        }
        bitmapCommands = pc.encodeBitmap(bitmap);
        pc.send(bitmapCommands);
    }

    // Finish the printing job
    @Override
    public final void finishJob() {
        // Models 2, 6, 7, 8, 9 and 11 get a 400 pause before the cut, and all others get 10.
        // cutPaper still skips models 6 and 7, so for them only the pause and the buzzer apply.
        int d = 10;
        if (modelIndex == 2 || modelIndex == 11 || modelIndex == 8 || modelIndex == 9 || modelIndex == 6 || modelIndex == 7) {
            d = 400;
        }
        ArbGlobal.sleepThread((long) d);

        cutPaper();
        if (cutAfterPrint && buzzerPage) {
            sendBuzzer();
        }
    }

    // Send Buzzer command
    @Override
    public final void sendBuzzer() {
        try {
            PrinterConnection pc = this.driver;
            // Bixolon and Epson drivers get a one-byte command and every other printer gets a
            // four-byte one. A null driver is caught and logged.
            if (pc.isBixolon()) { // If printer is Bixolon
                pc.send(new byte[]{7});
            } else if (pc.isEpson()) { // If printer is Epson
                pc.send(new byte[]{7});
            } else { // If printer is something else
                pc.send(new byte[]{27, 66, 1, 3});
            }
        } catch (Exception e) {
            ArbGlobal.addError("Printer016", e);
        }
    }

}
