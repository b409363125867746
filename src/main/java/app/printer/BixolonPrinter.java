/*
 * Drives a Bixolon printer through the JavaPOS wrapper JposPrinter, filling in the device steps
 * that BasePrinter's print thread calls for each queued page. openPort opens the device under the
 * model's logical name and records the result in the shared status list. Each page goes out as
 * prepare (clear ready), an optional drawer pulse, the image written to a cache file, the cut and
 * buzzer, then endSession, which waits for ready. close and disconnect both end in closePrinter
 * and clear connected.
 */
package app.printer;

import android.graphics.Bitmap;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.io.FileOutputStream;

import jpos.POSPrinterConst;

/**
 * Bixolon printer over JavaPOS (JposPrinter). The model index picks the logical name that the
 * config entry and the device are opened under; JposPrinter's events set connected,
 * statusReceived (status update) and ready (output complete).
 */
public final class BixolonPrinter extends BasePrinter {

    // Logical names by model index, in the order JposPrinter.detectModel knows them
    public static final String[] models = new String[]{
            "SPP-R200II", "SPP-R200III", "SPP-R210", "SPP-R215", "SPP-R220", "SPP-R300", "SPP-R310",
            "SPP-R318", "SPP-R400", "SPP-R410", "SPP-R418", "SRP-350III", "SRP-352III", "SRP-350plusIII",
            "SRP-352plusIII", "SRP-380", "SRP-382", "SRP-383", "SRP-340II", "SRP-342II", "SRP-Q300",
            "SRP-Q302", "SRP-QE300", "SRP-QE302", "SRP-E300", "SRP-E302", "SRP-330II", "SRP-332II",
            "SRP-S300", "SRP-F310II", "SRP-F312II", "SRP-F313II", "SRP-275III", "BK3-3"};

    /**
     * Stays null if JposPrinter's constructor throws; openPort then fails inside its try, shows
     * the connect error and returns false.
     */
    public JposPrinter jpos = null;
    public boolean ready = false;
    public boolean statusReceived = false;

    public BixolonPrinter(ArbCompatActivity activity, String addr, int modelIndex, int connectionType, int cutMode) {
        log("ArbPrinterBixolon: " + addr);
        this.activity = activity;
        this.connectionType = connectionType;
        this.address = addr.trim();
        this.modelIndex = modelIndex;
        this.cutMode = cutMode;
        // Gives the printer an empty page queue before any job can be added.
        reset();
        connected = false;
        try {
            jpos = new JposPrinter(activity, this);
        } catch (Exception e) {
            log("_" + addr);
            ArbGlobal.addError("Printer049", e);
        }
    }

    public final String getModelName() {
        // An index outside the table's 34 entries falls back to the first name, so modelIndex 40
        // opens as "SPP-R200II".
        if (modelIndex >= 0 && modelIndex < models.length)
            return models[modelIndex];
        return models[0];
    }

    @Override
    public final boolean openPort() {
        try {
            // An open link is reused, so a printer with autoClose off skips reopening on the next
            // job.
            if (connected)
                return true;
            statusReceived = false;
            if (!jpos.openPrinter(connectionType, getModelName(), address)) {
                setStatus(address, false, R.string.printer_is_offline);
                showMessage(R.string.connect_the_printer_error);
                // Returning false makes printAllSlots stop at once, so every slot stays pending
                // for the next job.
                return false;
            }
            log("portOpen OK: " + address);
            setStatus(address, true, R.string.successfully_connect_printer);
            connected = true;
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Printer050", e);
            showMessage(R.string.connect_the_printer_error);
        }
        return false;
    }

    @Override
    public final boolean close() {
        try {
            // Cleared before closePrinter, so even if closing throws, the next openPort opens the
            // device again.
            connected = false;
            if (jpos != null)
                jpos.closePrinter();
            log("PortClose: " + address);
        } catch (Exception e) {
            ArbGlobal.addError("Printer051", e);
        }
        return true;
    }

    @Override
    public final void disconnect() {
        // Calls this class's close, which does not call disconnect back, so the two overrides do
        // not recurse.
        close();
    }

    @Override
    public final void prepare() {
        // Cleared before each page so that endSession waits for this page's output complete event
        // and not an earlier one.
        ready = false;
    }

    // The page goes to the device as an image file in the cache folder
    @Override
    public final void sendBitmap(Bitmap bitmap) {
        try {
            // One fixed file name, overwritten by each page; the file path is what printBitmap
            // takes.
            File file = new File(activity.getCacheDir(), "bixolon_page.png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            jpos.posPrinter.printBitmap(POSPrinterConst.PTR_S_RECEIPT, file.getAbsolutePath(),
                    POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so printPage still reports the page as sent and
            // its slot is recycled.
            ArbGlobal.addError("Printer052", e);
        }
    }

    @Override
    public final void cutPaper() {
        try {
            log("cutPaper");
            // In JavaPOS the argument is the cut percentage; 100 asks for a full cut.
            jpos.posPrinter.cutPaper(100);
        } catch (Exception e) {
            ArbGlobal.addError("Printer053", e);
        }
    }

    // ESC p 0 25 250: drawer pulse on pin 2
    @Override
    public final void openCashDrawer() {
        try {
            log("openCashDrawer");
            jpos.posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT,
                    new String(new char[]{27, 112, 0, 25, 250}));
        } catch (Exception e) {
            ArbGlobal.addError("Drawer", e);
        }
    }

    @Override
    public final void sendBuzzer() {
        try {
            log("sendBuzzer");
            jpos.posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, new String(new char[]{7}));
        } catch (Exception e) {
            ArbGlobal.addError("Printer054", e);
        }
    }

    // Waits for the output complete event of the job (async mode), at most about 10 seconds
    @Override
    public final void endSession() {
        int i = 0;
        while (!ready) {
            ArbGlobal.sleepThread(1);
            i++;
            // After 10000 one-millisecond sleeps the wait gives up quietly; printPage still
            // returns true.
            if (i > 10000) {
                log("Bixolon: no output complete: " + address);
                return;
            }
        }
    }
}
