package app.printer;

import syvino.PrinterConnection;

// Golden Status Adapter PrinterHost class
public final class GoldenStatusAdapter implements PrinterConnection.PrinterHost {
    /**
     * Back-reference to the printer this host serves.
     */
    public final app.printer.GoldenPrinter owner;

    public GoldenStatusAdapter(app.printer.GoldenPrinter owner) {
        this.owner = owner; // Assign printer object
    }  
}
