/*
 * Prints bitmaps, cuts paper and opens the drawer on a device's built-in printer through
 * SunmiConnection. openPort binds the service and waits for the connection callback. The cut,
 * drawer and bitmap methods read connection.service and skip their work when it is null, so
 * openPort must succeed first. sendBitmap chooses between label printing and plain printing by the
 * inherited hasPending flag. Failures are logged or swallowed rather than thrown, apart from
 * message dialogs for the offline and wrong-mode cases.
 */
package app.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.Arrays;

public final class SunmiPrinter extends BasePrinter {

    public SunmiConnection connection = null;
    public String modelName = "";
    /**
     * Counts openPort calls made while already connected with autoClose on; it drives the periodic
     * rebind there.
     */
    public int callCount = 0;

    // ##################################################################################
    public SunmiPrinter(ArbCompatActivity activity, String name, int modelIndex, int connectionType, int cutMode) {
        BasePrinter.log("ArbPrinterSunmi: " + name);
        this.activity = activity;
        this.connectionType = connectionType;
        this.address = name.trim();
        this.modelIndex = modelIndex;
        this.cutMode = cutMode;
        // reset runs before the connection is created. The connection is assigned before the model
        // lookup, so a modelIndex outside the resource array, which makes get throw, still leaves
        // a usable connection and only leaves modelName empty.
        reset();
        connection = null;
        connected = false;
        try {
            connection = new SunmiConnection(activity, this);
            modelName = Arrays.asList(activity.getResources().getStringArray(R.array.printer_list_sunmi))
                    .get(modelIndex);
            BasePrinter.log("modelPrinter: " + modelName);
        } catch (Exception e) {
            BasePrinter.log("_" + name);
            ArbGlobal.addError("Printer037", e);
        }
    }

    // ##################################################################################
    public static int mapIndexToCode(int index) {
        // Index 1 or 4 gives 7, index 2 or 5 gives 8, and 0, 3 or any other value, negatives
        // included, gives 6.
        switch (index) {
            case 1:
            case 4:
                return 7;

            case 2:
            case 5:
                return 8;

            case 0:
            case 3:
            default:
                return 6;
        }
    }

    // ##################################################################################
    @Override
    public final void cutPaper() {
        try {
            BasePrinter.log("cutPaper");
            // Without a bound service the cut is skipped silently; a RemoteException from the
            // service is also swallowed.
            SunmiPrinterService service = connection.service;
            if (service != null)
                try {
                    service.cutPaper(null);
                } catch (RemoteException e) {
                }
        } catch (Exception e) {
            ArbGlobal.addError("Printer016", e);
        }
    }

    // ##################################################################################
    @Override
    public final void disconnect() {
        // Skips unbinding when not connected, whereas close clears connected and unbinds
        // regardless.
        if (!connected) {
            return;
        }
        try {
            if (connection != null) {
                connection.unbind();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Printer014", e);
        }
    }

    // ##################################################################################
    @Override
    public final void openCashDrawer() {
        try {
            BasePrinter.log("openCashDrawer Sunmi");

            if (connection.service == null)
                return;

            try {
                connection.service.openDrawer(null);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            ArbGlobal.addError("Drawer", e);
        }
    }

    @Override
    public final boolean close() {
        BasePrinter.log("Close Sunmi: " + address);
        try {
            // connected is cleared before unbind so it stays false even if unbind throws; the
            // method returns true in every case.
            connected = false;
            if (connection != null) {
                connection.unbind();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Printer014", e);
        }
        return true;
    }

    @Override
    public final boolean openPort() {
        try {
            BasePrinter.log("portOpen: 00");
            // With autoClose off and already connected, the method returns true at once without
            // touching the service.
            if (autoClose || !connected) {
                BasePrinter.log("portOpen: 01");

                if (connected) {
                    // Rebind the service on every 50th call while connected
                    callCount++;
                    if (callCount % 50 == 0) {
                        BasePrinter.log("portClose: Auto");
                        close();
                        ArbGlobal.sleepThread(100);
                    } else
                        return true;
                }

                BasePrinter.log("portOpen: 02");
                ArbGlobal.addMes("printerOpen");
                try {
                    // A bind failure is only printed; the wait below then runs out and reports the
                    // printer offline.
                    InnerPrinterManager.getInstance().bindService(connection.context, connection.callback);
                } catch (InnerPrinterException e) {
                    e.printStackTrace();
                }

                // Wait for the service callback to report the connection
                int count = 0;
                // connected is set from SunmiConnection's callback, so the loop polls it with up
                // to 5000 sleepThread(1) pauses; if the flag is still false after that, the
                // offline message is shown and the method returns false.
                while (!connected) {
                    count++;
                    ArbGlobal.sleepThread(1);
                    if (count > 5000) {
                        break;
                    }
                }
                if (!connected) {
                    showMessage(R.string.printer_is_offline);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Printer038", e);
            showMessage(R.string.connect_the_printer_error);
            BasePrinter.log("namePrinter: " + address);
        }
        return false;
    }

    @Override
    public final void sendBitmap(Bitmap image) {
        BasePrinter.log("printBmp Start");
        // hasPending selects label printing, which needs the service to report printer mode 2; a
        // null service or a RemoteException leaves isOn false and ends with the label-mode
        // message.
        if (hasPending) {
            BasePrinter.log("**************isBarcodeMode");

            boolean isOn = false;
            SunmiPrinterService service = connection.service;
            if (service == null)
                ArbGlobal.addMes("sunmiPrinterService:NULL");
            else
                try {
                    if (service.getPrinterMode() == 2)
                        isOn = true;
                } catch (RemoteException ignored) {
                }

            if (!isOn) {
                showMessage(R.string.please_printer_label_mode);
                return;
            }
            // A zero or negative copies value is raised to 1 in the inherited field itself, so
            // later calls also see 1.
            if (copies <= 0)
                copies = 1;
            int labelCount = copies;
            if (connection.service != null) {
                try {
                    ArbGlobal.addMes("Sunmi PrintBarcode:" + labelCount);
                    // Each copy locates the next label, prints the bitmap and feeds one line, and
                    // labelOutput runs once after the loop; a RemoteException stops the remaining
                    // copies and skips labelOutput.
                    for (int ii = 0; ii < labelCount; ii++) {
                        connection.service.labelLocate();
                        connection.service.printBitmap(image, null);
                        // The field is read again because onDisconnected can set it to null
                        // between calls; a null here only skips the line feed.
                        SunmiPrinterService current = connection.service;
                        if (current != null)
                            try {
                                current.lineWrap(1, null);
                            } catch (Exception ignored) {
                            }
                    }
                    connection.service.labelOutput();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Plain mode prints once with one line feed regardless of copies; without a service, only
        // the log lines are written.
        if (connection.service != null)
            try {
                ArbGlobal.addMes("Sunmi PrintBitmap");
                connection.service.printBitmap(image, null);
                SunmiPrinterService current = connection.service;
                if (current != null)
                    try {
                        current.lineWrap(1, null);
                    } catch (Exception ignored) {
                    }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        BasePrinter.log("printBmp End");
    }

    @Override
    public final void sendBuzzer() {
        try {
            // Only logs; no buzzer command is sent to the service.
            BasePrinter.log("sendBuzzer");
        } catch (Exception e) {
            ArbGlobal.addError("Printer016", e);
        }
    }
}
