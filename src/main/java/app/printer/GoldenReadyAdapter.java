package app.printer;

import syvino.PrinterConnection;

// Golden Ready Adapter PrinterCallback class
public final class GoldenReadyAdapter implements PrinterConnection.PrinterCallback {
}
