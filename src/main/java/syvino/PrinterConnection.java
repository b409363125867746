/*
 * Holds one printer link over Bluetooth RFCOMM (connectionType 1), USB (3) or a TCP socket (any
 * other value) and writes raw bytes to it. open() connects by type, and send() reopens through
 * closeConnection() and open() whenever connected is false. For USB, open() only asks permission;
 * usbReceiver later sets usbDevice and connected. Network links also start a ReaderThread that
 * reports loss through host.
 */
package syvino;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

import app.printer.BasePrinter;
import app.printer.GoldenReadyAdapter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;
import java.util.UUID;

public final class PrinterConnection {
    public UsbManager usbManager;
    public UsbDevice usbDevice;
    /**
     * Set by open() alongside registering usbReceiver; closeConnection and a repeated USB open
     * test it before unregistering.
     */
    public PendingIntent permissionIntent;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothSocket bluetoothSocket;

    public final byte[] cutCommand = new byte[]{0x1b, 0x69};

    /**
     * Standard Serial Port Profile UUID for the RFCOMM socket.
     */
    public final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * log() writes nothing while this is null and casts it to GoldenReadyAdapter otherwise.
     */
    public PrinterCallback reader;
    /**
     * Set by a Bluetooth or network open and by a granted USB permission; cleared by
     * closeConnection and ReaderThread.
     */
    public boolean connected = false;
    /**
     * ReaderThread reports a closed socket only when this is set; ConnectResultTask casts it to
     * GoldenStatusAdapter.
     */
    public PrinterHost host;
    public String address = "";
    public int model = 0;
    public ArbCompatActivity activity;

    public int connectionType;


    /**
     * Stores settings and logs a brand prefix with the address; nothing connects until open() or
     * send().
     */
    public PrinterConnection(final ArbCompatActivity activity, final int conType, final String address, final int model) {
        this.activity = activity;
        this.address = address;
        this.model = model;

        connectionType = conType;
        connected = false;

        String mp = "";
        if (isBixolon()) {
            mp = "Bixolon: ";
        } else if (isEpson()) {
            mp = "Epson: ";
        } else {
                                 boolean sunmi = model == 6 || model == 7 || model == 8 || model == 11|| model == 9;
            if (sunmi) {
                mp = "Sunmi: ";
            }
        }
        ArbGlobal.addMes( mp + address);

    }

    /**
     * Models 1 and 7 threshold with no offset, and 14 dithers centred, both through
     * toPrinterBytes. Models 12 and 13 threshold and dither without positioning. Any other model
     * uses BitmapEncoder and yields null if it throws.
     */
    public final byte[] encodeBitmap(Bitmap bitmap) {


        if (model == 1) {
            ArbGlobal.addMes( "xprinterID");
            return new EscPosImageEncoder().toPrinterBytes(bitmap, 1);
        } else if (model == 7) {
            return new EscPosImageEncoder().toPrinterBytes(bitmap, 1);
        } else if (model == 12) {
            ArbGlobal.addMes( "");
            return new EscPosImageEncoder().toPrinterBytesBasic(bitmap, 1);
        } else if (model == 13) {
            ArbGlobal.addMes( "");
            return new EscPosImageEncoder().toPrinterBytesBasic(bitmap, 2);
        } else if (model == 14) {
            ArbGlobal.addMes( "xprinterMPTIIID");
            return new EscPosImageEncoder().toPrinterBytes(bitmap, 2);
        }
            BitmapEncoder encoder = new BitmapEncoder();

            byte[] bytes = null;
            try {
                bytes = encoder.encodeImage(encoder.encodeBitmap(bitmap));
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            return bytes;

    }
    /**
     * Type 1 closes the Bluetooth socket; every other type, USB included, closes the network
     * socket if one exists.
     */
    public final void closeConnection() throws IOException {
        connected = false;
        // The permission receiver that open() registered for USB goes with the connection.
        if (connectionType == 3 && permissionIntent != null) {
            // Nulling permissionIntent marks the receiver as unregistered, so a second close skips
            // this.
            activity.unregisterReceiver(usbReceiver);
            permissionIntent = null;
        }
        if (connectionType == 1) {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } else {
            if (socket != null) {
                socket.close();
            }
        }


    }
    /**
     * True for model 3 or 59 to 85 inclusive, as 68 + 18 = 86 is the first excluded.
     */
    public final boolean isBixolon() {
        if (model == 3) {
            return true;
        }
        if (model < 59 || model >= 68+18) {
            return false;
        }
        return true;
    }
    /**
     * True for model 4 or any model from 86 up, starting where the isBixolon range ends.
     */
    public final boolean isEpson() {
        if (model == 4) {
            return true;
        }
        if (model < 86) {
            return false;
        }
        return true;
    }
    public final void open() throws IOException {
        if (connected) {
            closeConnection();
        }
        if (connectionType == 1) {
            log("Open: Bluetooth_" + address, null);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // An invalid address returns quietly with connected still false, so the next send()
            // calls open() again.
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

                bluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid);

                bluetoothSocket.connect();
                inputStream = bluetoothSocket.getInputStream();
                outputStream = bluetoothSocket.getOutputStream();
                connected = true;

            }

        } else if (connectionType == 3) {
            log("Open: USB_" + address, null);
            String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
            // An open that did not connect leaves its receiver registered: it is replaced.
            if (permissionIntent != null)
                activity.unregisterReceiver(usbReceiver);
            permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName()), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            activity.registerReceiver(usbReceiver, filter);
            usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            // usbDevice takes each device in turn, so afterwards it holds the last one listed even
            // if not a printer; permission is asked once per printer-class interface.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                usbDevice = device;
                int count = usbDevice.getInterfaceCount();

                for (int i = 0; i < count; i++) {
                    UsbInterface intf = usbDevice.getInterface(i);
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        // request permission for the printer interface
                        usbManager.requestPermission(usbDevice, permissionIntent);

                    }

                }
            }
        } else {
            log("Open: Network_" + address, null);
            // An address ending in :9101 connects to port 9101; one with no colon after its first
            // character uses 9100; a non-numeric port throws NumberFormatException.
            int colon = address.lastIndexOf(':');
            socket = colon > 0 ? new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1).trim()))
                    : new Socket(address, 9100);

            connected = true;
            new ReaderThread(this).start();
        }
    }
    /**
     * Every branch sends the same ESC p 0 25 250, the ESC/POS pulse command for pin 0 with on-time
     * 25 and off-time 250.
     */
    public final void flushPrinter() {
        if (isBixolon()) {
            send(new byte[]{27, 112, 0, 25, (byte) 250});
        } else if (isEpson()) {
            send(new byte[]{27, 112, 0, 25, (byte) 250});
        } else {
            if (model == 6 || model == 7 || model == 8) {   //sunmi
                send(new byte[]{27, 112, 0, 25, (byte) 250});
            } else {
                send(new byte[]{27, 112, 0, 25, (byte) 250});
            }
        }
    }
    public final void send(byte[] data) {
        try {
            // A failed reopen is only logged; the write below is still tried and may then throw.
            if (!connected) {
                try {
                    closeConnection();
                    open();
                } catch (Exception ef) {
                    log("EroroMhm01", ef);
                }
            }
            if (connectionType == 1) {
                outputStream.write(data);
                outputStream.flush();
            } else if (connectionType == 3) {
                if (usbDevice != null) {
                    UsbDeviceConnection connection = null;

                    UsbEndpoint epOut = null;
                    UsbEndpoint epIn = null;
                    UsbInterface usbInterface = null;
                    int totalEndpoint = 0;

                    // Interfaces with at least two endpoints are searched for bulk OUT and IN
                    // endpoints; later matches overwrite earlier ones, and usbInterface ends as
                    // the last interface scanned.
                    for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                        usbInterface = usbDevice.getInterface(i);
                        totalEndpoint = usbInterface.getEndpointCount();
                        if (totalEndpoint >= 2) {
                            for (int j = 0; j < totalEndpoint; j++) {
                                if (usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                                        epOut = usbInterface.getEndpoint(j);
                                    } else if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                                        epIn = usbInterface.getEndpoint(j);
                                    }
                                }
                            }
                        }
                    }
                    if (epOut == null) {
                        return;
                    }


                    // The device is opened and the interface force-claimed on every send, then
                    // released and closed.
                    connection = usbManager.openDevice(usbDevice);


                    connection.claimInterface(usbInterface, true);
                    if (data.length > 5000) {
                        // send in chunks of at most 5000 bytes
                        byte[] sdata = null;
                        // temp is the index of the last byte copied: 12000 bytes go as 5000, 5000
                        // and 2000, while exactly 5000 takes the single-transfer branch.
                        int temp = -1;

                        while (data.length > temp + 1) {
                            sdata = new byte[5000];
                            if (data.length - 1 - temp < 5000) {
                                sdata = new byte[data.length - 1 - temp];
                            }

                            for (int s = 0; s < sdata.length; s++) {
                                temp++;
                                sdata[s] = data[temp];
                            }
                            // A timeout of 0 waits without limit.
                            connection.bulkTransfer(epOut, sdata, sdata.length, 0);

                        }


                    } else {
                        connection.bulkTransfer(epOut, data, data.length, 0);

                    }
                    connection.releaseInterface(usbInterface);
                    connection.close();


                }
            } else {
                OutputStream outputStream = new DataOutputStream(socket.getOutputStream());

                outputStream.write(data, 0, data.length);
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException leave unchanged though send() declares none.
            throw rethrow(thrown);
        }
    }
    /**
     * Stores the device and sets connected only when the grant is true and UsbManager confirms
     * permission; "device" and "permission" are the values of UsbManager.EXTRA_DEVICE and
     * EXTRA_PERMISSION_GRANTED.
     */
    public BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("com.android.example.USB_PERMISSION".equals(action)) {
                    synchronized (this) {
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                        boolean granted = intent.getBooleanExtra("permission", false);
                        if (device != null && granted && usbManager != null && usbManager.hasPermission(device)) {
                            usbDevice = device;

                            connected = true;
                        }

                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {

                    usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                }
            } catch (Exception ef) {
                log("EroroMhm02", ef);
            }
        }
    };
    public static abstract interface PrinterCallback {
    }

    public static abstract interface PrinterHost {
    }
    /**
     * Appends the error text after a colon; a reader that is not a GoldenReadyAdapter makes the
     * cast throw ClassCastException.
     */
    public final void log(String message, Exception error) {
        PrinterCallback reader = this.reader;
        if (reader != null) {
            Objects.requireNonNull((GoldenReadyAdapter) reader);
            if (error != null) {
                message = message + ":" + error.getMessage();
            }
            BasePrinter.log(message);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
