/*
 * Runs one bitmap job on an EpsonPrinter2 off the calling thread. It marks the printer busy,
 * creates it, queues the page with autoCut, connects and sends, then waits for the completion
 * callback to clear busy2. Fixed sleepThread pauses surround the queuing step. The progress dialog
 * is cancelled in every case, including early returns and exceptions.
 */
package app.printer;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import arb.mhm.arbstandard.ArbGlobal;

// Run Epson printing in a background thread
public final class PrintJobThread extends Thread {
    public final Bitmap bitmap;
    public final EpsonPrinter2 printer;
    public final android.app.ProgressDialog progressDialog;

    public PrintJobThread(EpsonPrinter2 printer, Bitmap bitmap, android.app.ProgressDialog progressDialog) {
        this.printer = printer;
        this.bitmap = bitmap;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        try {
            printer.busy2 = true;
            ArbGlobal.sleepThread(50);
            if (!printer.createPrinter()) {
                return;
            }
            ArbGlobal.sleepThread(500);
            if (bitmap != null) {
                printer.printPage(bitmap, true);
            }
            ArbGlobal.sleepThread(500);
            boolean c = printer.connectAndSend();
            if (!c) {
                printer.closePrinter();
                return;
            }
            printer.waitWhilePrinting();
        } catch (Exception e) { 
            ArbGlobal.addError("Printer007", e); 
        } finally {
            progressDialog.cancel();
        }
    }
}
