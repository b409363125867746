package acc.app.accapp;

import app.printer.BasePrinter;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Runs on the UI thread, where printer instances are created: takes the cached (or a new) printer
 * for the record and opens its cash drawer.
 */
public final class OpenDrawerTask implements Runnable {

    public final PrintManager2 manager;
    public final PrintManager2.PrinterRecord record;

    public OpenDrawerTask(PrintManager2 manager, PrintManager2.PrinterRecord record) {
        this.manager = manager;
        this.record = record;
    }

    @Override
    public final void run() {
        try {
            BasePrinter printer = PrintManager2.getOrCreatePrinter(manager, record);
            printer.openDrawerInBackground();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7001", e);
        }
    }
}
