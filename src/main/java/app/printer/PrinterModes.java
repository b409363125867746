package app.printer;

/**
 * Connection types of the Printers table. The Contact column holds the position in
 * OptionLabels.connectionTypes (0 Bluetooth, 1 Network, 2 USB); the printer classes number them
 * 1 Bluetooth, 2 Network, 3 USB.
 */
public final class PrinterModes {

    public static int rotateConnectionType(int contact) {
        switch (contact) {
            case 0: return 1;
            case 2: return 3;
            default: return 2;
        }
    }
}
