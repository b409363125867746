/*
 * Builds a printer object for one printer and prints the first test-page bitmap on it. companyType
 * 2 gives GoldenPrinter. 5 gives SunmiPrinter, or GoldenPrinter with the model mapped by
 * SunmiPrinter.mapIndexToCode when SettingsActivity.isUsePrinterSunmiOld is set. 3 gives
 * EpsonPrinter, or EpsonPrinter2 when isUsePrinterEpsonOld is set. Any other value creates nothing
 * and prints nothing.
 */
package app.pos;

import android.graphics.Bitmap;

import acc.app.accapp.SettingsActivity;

import app.printer.BasePrinter;
import app.printer.EpsonPrinter;
import app.printer.EpsonPrinter2;
import app.printer.GoldenPrinter;
import app.printer.SunmiPrinter;

import arb.mhm.arbstandard.ArbGlobal;

public final class PrinterPrintRunnable implements Runnable {
    public final int companyType;
    public final String server;
    public final int model;
    public final int connectionType;
    public final boolean buzzer;
    public final boolean openDrawer;
    public final Bitmap[] bitmaps;

    public PrinterPrintRunnable(final int companyType, final String server, final int model, final int connectionType, final boolean buzzer, final boolean openDrawer, final Bitmap[] bitmaps) {
        this.companyType = companyType;
        this.server = server;
        this.model = model;
        this.connectionType = connectionType;
        this.buzzer = buzzer;
        this.openDrawer = openDrawer;
        this.bitmaps = bitmaps;
    }

    @Override
    public void run() {
        try {

            BasePrinter printer = null;

            if (companyType == 2)
                printer = new GoldenPrinter(AppHolder.mainActivity, server, model, connectionType, 2);
            else if (companyType == 5) {
                if (!SettingsActivity.isUsePrinterSunmiOld)
                    printer = new SunmiPrinter(AppHolder.mainActivity, server, model, connectionType, 2);
                else
                    printer = new GoldenPrinter(AppHolder.mainActivity, server, SunmiPrinter.mapIndexToCode(model), connectionType, 2);
            } else if (companyType == 3) {
                if (!SettingsActivity.isUsePrinterEpsonOld)
                    printer = new EpsonPrinter(AppHolder.mainActivity, server, model, connectionType, 3);
                else
                    printer = new EpsonPrinter2(AppHolder.mainActivity, server, model, connectionType, 3);
            }

            if (printer != null) {
                // The buzzer and openDrawer values are stored in the printer's cutAfterPrint and
                // reconnectFirst fields before testPrint runs.
                printer.cutAfterPrint = buzzer;
                printer.reconnectFirst = openDrawer;
                // Only bitmaps[0] is printed, even if the test page produced more images.
                printer.testPrint(bitmaps[0]);
            }
        } catch (Exception ex) {
            // Construction or printing failures are logged as Acc573 and not rethrown.
            ArbGlobal.addError("Acc573", ex);
        }
    }
}
