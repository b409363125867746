/*
 * Wraps an Epson ePOS2 Printer as a BasePrinter. openPort connects over Bluetooth, network or USB,
 * using the label as the target. The add methods (prepare, sendBitmap, cutPaper, openCashDrawer,
 * sendBuzzer) queue commands in the SDK buffer, and endSession sends that buffer and blocks until
 * onPtrReceive reports back through two volatile flags. Failure paths in openPort and endSession
 * call disconnect, which nulls _mPrinter so the next openPort builds a fresh Printer. A discovery
 * listener can instead fill address, label, model and connection type from a found device, using
 * parseModel to map its name to an SDK model constant.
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

import lombok.SneakyThrows;

/**
 * Registers itself as the receive listener of each Printer it creates, so send results arrive in
 * onPtrReceive.
 */
public final class EpsonPrinter extends BasePrinter implements ReceiveListener {
    /**
     * Null after disconnect or a failed construction; openPort recreates it when null, but prepare
     * and sendBitmap use it without a null check, so openPort must run first.
     */
    public Printer _mPrinter;
    /**
     * Set false by endSession before sending and true by onPtrReceive once a result arrives;
     * volatile so the polling thread sees the callback's write.
     */
    public volatile boolean _receiveDone;
    /**
     * Meaningful only once _receiveDone is true; onPtrReceive sets it true when the status is
     * missing, disconnected or offline.
     */
    public volatile boolean _isPrintError;
    /**
     * Set only in the network branch of openPort; together with connected it lets later openPort
     * calls skip reconnecting.
     */
    public boolean _networkOpened;
    /**
     * Cleared by stopDiscovery.
     */
    public boolean _discovering;

    /**
     * Leaves _mPrinter null, so a Printer is created on the first openPort using the inherited
     * model index and activity.
     */
    public EpsonPrinter(ArbCompatActivity mainActivity) {
        super(mainActivity);
        _mPrinter = null;
        _receiveDone = false;
        _isPrintError = false;
        _networkOpened = false;
        _discovering = false;
    }
    /**
     * Builds a printer for a known target: the trimmed address serves as both address and label,
     * and the SDK Printer is created at once for the given model.
     */
    public EpsonPrinter(ArbCompatActivity mainActivity, String addr, int modelIndex, int connectionType, int cutMode) {
        super();
        ArbGlobal.addMes("ArbPrinterEpson New: " + addr);
        this.activity = mainActivity;
        _mPrinter = null;
        _receiveDone = false;
        _isPrintError = false;
        _networkOpened = false;
        _discovering = false;
        this.connectionType = connectionType;
        this.address = addr.trim();
        this.modelIndex = modelIndex;
        this.cutMode = cutMode;

        this.label = addr.trim();
        this.reset();

        _mPrinter = null;
        this.connected = false;
        // connection type 2 = network
        if (this.connectionType == 2) {
            // For network printers the SDK target needs a "TCP:" prefix, so a bare label gets one;
            // an empty label is left as is, and a label already containing "TCP:" in any case is
            // not prefixed twice.
            if (!this.label.equals("") && !this.label.toUpperCase().contains("TCP:")) {
                this.label = "TCP:" + this.label;
            }
        }
        try {
            // If creation fails the error is logged and _mPrinter stays null, leaving openPort to
            // try again.
            _mPrinter = new Printer(modelIndex, 0, this.activity);
            _mPrinter.setReceiveEventListener(this);

            log("ArbPrinterEpson2: Create");
        } catch (Exception ex) {
            log("_" + addr);
            ArbGlobal.addError("Printer037", ex);
        }
    }

    @Override
    public final void prepare() {
        // Discards commands queued from an earlier job so endSession sends only what is added
        // after this call.
        _mPrinter.clearCommandBuffer();
    }

    @Override
    public final void cutPaper() {
        try {
            log("cutPaper:00");
            // Queues a feed-and-cut; nothing reaches the printer until endSession sends the
            // buffer.
            _mPrinter.addCut(Printer.CUT_FEED);
            log("cutPaper:01");
        } catch (Exception ex) {
            ArbGlobal.addError("Printer016", ex);
        }
    }

    @Override
    public final void disconnect() {
        // Marked disconnected first so openPort's reuse check cannot pass even if the calls below
        // throw.
        this.connected = false;
        try {
            // Each SDK call sits in its own try so a failure in ending the transaction or
            // detaching the listener does not skip the actual disconnect; only the last call's
            // error is logged.
            if (_mPrinter != null)
                _mPrinter.endTransaction();
        } catch (Exception e) {
        }
        try {
            if (_mPrinter != null)
                _mPrinter.setReceiveEventListener(null);
        } catch (Exception e) {
        }
        try
        {
            if (_mPrinter != null)
                _mPrinter.disconnect();
        } catch (Exception ex) {
            ArbGlobal.addError("Printer015", ex);
        }
        // Dropping the instance forces openPort to create, register and connect a new Printer.
        _mPrinter = null;
        log("*****----*****disconnectEpson: set Null");

    }

    @Override
    @SneakyThrows
    public final void endSession() {
        // Sends the queued commands and polls until onPtrReceive answers; time counts calls to
        // ArbGlobal.sleepThread(1), and after more than 500 * 500 = 250,000 of them without an
        // answer the method gives up.
        int time = 0;
        try {
            // Flags are cleared before sendData so a result left from an earlier job cannot be
            // read as this one's.
            _receiveDone = false;
            _isPrintError = false;
            _mPrinter.sendData(Printer.PARAM_DEFAULT);
            // wait for onPtrReceive to report the result
            while (true) {
                // onPtrReceive writes _isPrintError before _receiveDone, so once done is seen the
                // error flag already holds this job's outcome.
                if (_receiveDone) {
                    if (_isPrintError) {
                        log("****isErrorPrintEpson:OK");
                        throw new Exception( "Printer communication error");
                    }
                    break;
                }
                ArbGlobal.sleepThread(1);
                time++;
                if (time > 500 * 500) {
                    throw new Exception( "Printer communication error");
                }

            }
        } catch (Exception ex) {
            // Any failure here, including both thrown above and a failing sendData, is logged,
            // closes the connection and is rethrown wrapped; @SneakyThrows lets the checked
            // exception leave without a throws clause.
            ArbGlobal.addError("Printer035", ex);
            disconnect();
            throw new Exception(ex);
        }
    }

    @Override
    public final void openCashDrawer() {
        try {
            log("openCashDrawer");
            byte[] commandOpen;
            // Selects the drawer command by model index: indices 6, 8 and 18 use one five-byte
            // sequence, and every other index, including 7 and any index above 19, gets the same
            // sequence as 0 to 5.
            if (this.modelIndex == 0)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 1)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 2)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 3)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 4)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 5)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 6)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 48;
                commandOpen[3] = (byte) 55;
                commandOpen[4] = (byte) 121;
            }
            else if (this.modelIndex == 8)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 48;
                commandOpen[3] = (byte) 55;
                commandOpen[4] = (byte) 121;
            }
            else if (this.modelIndex == 9)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 10)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 11 || this.modelIndex == 19)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 12)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 13)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 14)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 15)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 16)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 17)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            else if (this.modelIndex == 18)
            {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 48;
                commandOpen[3] = (byte) 55;
                commandOpen[4] = (byte) 121;
            }
            else {
                commandOpen = new byte[5];
                commandOpen[0] = (byte) 27;
                commandOpen[1] = (byte) 112;
                commandOpen[2] = (byte) 0;
                commandOpen[3] = (byte) 25;
                commandOpen[4] = (byte) 250;
            }
            // Like the other add methods this only queues the bytes; a failure is logged under
            // "Drawer" and not rethrown.
            _mPrinter.addCommand(commandOpen);
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("Drawer", ex);
        }
    }

    @Override
    public final boolean close() {
        // Always reports success, since disconnect swallows or logs its own errors.
        this.disconnect();
        return true;
    }

    @Override
    public final boolean openPort() {
        try
        {
            // After disconnect the instance is null, so a new Printer is created with the current
            // model index and re-registered as listener before connecting.
            if (_mPrinter == null)
            {
                log("***********mPrinter: Create Printer New");
                _mPrinter = new Printer(this.modelIndex, 0, this.activity);
                _mPrinter.setReceiveEventListener(this);
                ArbGlobal.sleepThread(100);
            }
            // Reuse needs autoClose off, an earlier network connect, and no disconnect since then.
            if (!this.autoClose)
            {
                if (_networkOpened && this.connected)
                {
                    return true;
                }
            }
            // connection types: 1 = Bluetooth, 2 = network, 3 = USB
            if (this.connectionType == 1) {
                // Bluetooth (1), network (2) and USB (3) all pass the label to connect; they
                // differ only in the TCP prefix and the network bookkeeping.
                _mPrinter.connect(this.label, Printer.PARAM_DEFAULT);
                this.setStatus(address, true, R.string.successfully_connect_printer);
            } else if (this.connectionType == 2) {
                if (!this.label.toUpperCase().contains("TCP:"))
                    this.label = "TCP:" + this.label;
                log("OpenNetwork: " + this.label);
                // Turning autoClose off here means the next openPort returns early while the
                // connection is still marked connected.
                this.autoClose = false;
                _mPrinter.connect(this.label, Printer.PARAM_DEFAULT);
                this.setStatus(address, true, R.string.successfully_connect_printer);
                _networkOpened = true;
            }
            else if (this.connectionType == 3) {
                log("connectPrinter: USB");
                _mPrinter.connect(this.label, Printer.PARAM_DEFAULT);
                this.setStatus(address, true, R.string.successfully_connect_printer);
            }
            // Reached only if connect did not throw.
            this.connected = true;
            return true;
        }
        catch (Exception ex)
        {
            // On failure the user is shown an error, the instance is torn down via disconnect, and
            // false tells the caller the port is not open.
            ArbGlobal.addError("Printer038", ex);
            showMessage(R.string.connect_the_printer_error);
            log("namePrinter: " + this.address);
            this.disconnect();
            return false;
        }
    }

    @Override
    public final void onPtrReceive(final Printer printer,
                             final int code,
                             final PrinterStatusInfo status,
                             final String printJobId) {
        log("/////////onPtrReceive: 00");
        try {
            // Called by the SDK after sendData; the job counts as good only when a status exists
            // and reports both connected and online, so an online value of 0 yields an error even
            // when the connection is up.
            boolean connect = true;
            boolean online = true;
            if (status != null) {
                if (status.getConnection() == 0)
                    connect = false;
                if (status.getOnline() == 0)
                    online = false;
            } else {
                connect = false;
                online = false;
            }

            if (connect && online)
            {
                _isPrintError = false;
            }
            else
            {
                // disconnect nulls _mPrinter here; endSession then calls disconnect again, and
                // each step there checks for null.
                disconnect();
                this._isPrintError = true;
            }

            // Set last so the polling loop in endSession sees the error flag already updated.
            _receiveDone = true;
        } catch (Exception ex) {
            // If anything above throws, _receiveDone stays false and endSession keeps polling
            // until its limit.
            ArbGlobal.addError("Printer037", ex);
        }
    }

    @Override
    public final void sendBitmap(Bitmap bmp) {
        log("printBmp:00");
        // Queues the whole bitmap from its origin at full size as one-colour monochrome with
        // dithering and automatic compression; no try block surrounds it, unlike the other add
        // methods.
        _mPrinter.addImage(bmp, 0, 0,
                bmp.getWidth(),
                bmp.getHeight(),
                Printer.COLOR_1,
                Printer.MODE_MONO,
                Printer.HALFTONE_DITHER,
                (double)Printer.PARAM_DEFAULT,
                Printer.COMPRESS_AUTO);

        log("printBmp:01");
    }

    @Override
    public final void sendBuzzer() {
        try {
            log("sendBuzzer");
            byte[] commandBuzzer;

            // A single-byte command queued like the others; errors are logged under the same code
            // as cutPaper.
            commandBuzzer = new byte[1];
            commandBuzzer[0] = (byte) 7;
            _mPrinter.addCommand(commandBuzzer);
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("Printer016", ex);
        }
    }

    /**
     * Discovery.stop is retried for as long as the SDK reports ERR_PROCESSING; any other error
     * ends the loop, and _discovering is cleared either way.
     */
    public final void stopDiscovery() {
        while(true) {
            try {
                Discovery.stop();
                break;
            } catch (Epos2Exception e) {
                ArbGlobal.addError("Printer012", e);

                if (e.getErrorStatus() == Epos2Exception.ERR_PROCESSING) {
                    continue;
                }
                break;
            }
        }
        _discovering = false;
    }

    /**
     * Handles found devices on the UI thread; each device handled overwrites address, label, model
     * and connection type, and discovery is stopped after it.
     */
    public DiscoveryListener discoveryCallback = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    address = deviceInfo.getDeviceName();
                    label = deviceInfo.getTarget();
                    // The model comes from the device name, while label and deviceName take the
                    // target string that connect later uses.
                    modelIndex = parseModel(deviceInfo.getDeviceName());
                    deviceName = deviceInfo.getTarget();
                    // The connection type is read from the uppercased target: one containing "USB"
                    // gives 3, else one containing "TCP:" gives 2, else 1 for Bluetooth; a "TCP:"
                    // target thus becomes a network printer.
                    if ((deviceName).toUpperCase().contains("USB"))
                        connectionType = 3;
                    else if ((deviceName).toUpperCase().contains("TCP:"))
                        connectionType = 2;
                    else
                        connectionType = 1;
                    stopDiscovery();
                }
            });
        }
    };

    /**
     * Maps a model name to an SDK model constant by prefix match; unknown names give TM_T70.
     */
    public final int parseModel(String model) {
        // "TM-" is removed before uppercasing, so only the exact uppercase prefix is stripped;
        // "tm-t20" becomes "TM-T20", matches no prefix and yields TM_T70.
        model = model.replace("TM-", "");
        model = model.toUpperCase();

        ArbGlobal.addMes(model);
        // Longer names are tested before their shorter prefixes: "T83III" before "T83", "P60II"
        // before "P60", "T90KP" before "T90"; "TM-T83III" becomes "T83III", which would otherwise
        // match "T83".
        if (model.indexOf("M10") == 0) {
            return Printer.TM_M10;
        }
        else if (model.indexOf("M30") == 0) {
            return Printer.TM_M30;
        }
        else if (model.indexOf("P20") == 0) {
            return Printer.TM_P20;
        }
        else if (model.indexOf("P60II") == 0) {
            return Printer.TM_P60II;
        }
        else if (model.indexOf("P60") == 0) {
            return Printer.TM_P60;
        }
        else if (model.indexOf("P80") == 0) {
            return Printer.TM_P80;
        }
        else if (model.indexOf("T20") == 0) {
            return Printer.TM_T20;
        }
        else if (model.indexOf("T60") == 0) {
            return Printer.TM_T60;
        }
        else if (model.indexOf("T70") == 0) {
            return Printer.TM_T70;
        }
        else if (model.indexOf("T81") == 0) {
            return Printer.TM_T81;
        }
        else if (model.indexOf("T82") == 0) {
            return Printer.TM_T82;
        }
        else if (model.indexOf("T83III") == 0) {
            return Printer.TM_T83III;
        }
        else if (model.indexOf("T83") == 0) {
            return Printer.TM_T83;
        }
        else if (model.indexOf("T88") == 0) {
            return Printer.TM_T88;
        }
        else if (model.indexOf("T90KP") == 0) {
            return Printer.TM_T90KP;
        }
        else if (model.indexOf("T90") == 0) {
            return Printer.TM_T90;
        }
        else if (model.indexOf("U220") == 0) {
            return Printer.TM_U220;
        }
        else if (model.indexOf("U330") == 0) {
            return Printer.TM_U330;
        }
        else if (model.indexOf("L90") == 0) {
            return Printer.TM_L90;
        }
        else if (model.indexOf("H6000") == 0) {
            return Printer.TM_H6000;
        }
        else if (model.indexOf("T100") == 0) {
            return Printer.TM_T100;
        }
        else
            return Printer.TM_T70;
    }

}
