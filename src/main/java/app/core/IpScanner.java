/*
 * Finds a device on the local network by trying TCP connections to one port. findDeviceIp first
 * tries the configured SettingsStore.settingIp, then scans the local subnet in three widening
 * passes, each starting from an offset that getHostOffset derives from this device's own last
 * address byte. isReachable reports every address to the optional Callback before trying it, which
 * lets a caller show progress. Setting cancelled stops the scan after the current probe, and the
 * scan then returns an empty string.
 */
package app.core;

import app.pos.PosAppHelper;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import java.net.InetSocketAddress;
import java.net.Socket;

final public class IpScanner {

    public boolean cancelled;
    public Callback menu;
    public int port;

    public IpScanner(int portNumber) {
        super();
        port = portNumber;
        cancelled = false;
    }

    /**
     * Any failure, including a timeout, a refused connection or a bad host, counts as unreachable;
     * a callback error is logged as DB195 and does not stop the probe.
     */
    final public boolean isReachable(String host, int timeout) {
        try {
            try {
                if (menu != null) {
                    menu.accept(host);
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB195", e);
            }
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.close();
            return true;
        } catch (Exception e) {
            return false; // Host not reachable
        }
    }

    final public String findDeviceIp() {
        try {
            // قراءة الإعداد الكلي
            if (!SettingsStore.settingIp.equals("")) {
                if (isReachable(SettingsStore.settingIp, 1000)) {
                    ArbGlobal.addMes("SettingIP: " + SettingsStore.settingIp);
                    return SettingsStore.settingIp;
                }
            }
            Thread.sleep(1);
            // Fallback prefix, used when the local address has no dot after its first character or
            // cannot be read.
            String network_Name = "192.168.2.";
            try {
                String localIp = PosAppHelper.getIpAddress(AppHelper.mainActivity);
                if (localIp.indexOf(".") > 0) {
                    String networkName = localIp;
                    while (networkName.indexOf(".") >= 0) {
                        networkName = networkName.substring(networkName.indexOf(".") + 1, networkName.length());
                    }
                    network_Name = localIp.substring(0, localIp.length() - networkName.length());
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB077", e);
            }
            // With a local byte of 37, offset 12 makes this pass probe .13 to .62 with 100 ms
            // timeouts; the second pass gets offset 0 from 37 - 50 and probes .1 to .100, and the
            // third probes .1 to .255.
            int offset_Zero = getHostOffset(25);
            Thread.sleep(1000);
            for (int i = 1; i <= 50; i++) {
                String address = network_Name + Integer.toString(offset_Zero + i);
                boolean reach = isReachable(address, 100);
                if (reach) {
                    return address;
                }
                if (cancelled) {
                    return "";
                }
                Thread.sleep(100);
            }
            Thread.sleep(1000);
            offset_Zero = getHostOffset(50);
            for (int i = 1; i <= 100; i++) {
                String address = network_Name + Integer.toString(offset_Zero + i);
                boolean reach = isReachable(address, 150);
                if (reach) {
                    return address;
                }
                if (cancelled) {
                    return "";
                }
                Thread.sleep(50);
            }
            Thread.sleep(1000);
            offset_Zero = getHostOffset(255);
            for (int i = 1; i <= 255; i++) {
                String address = network_Name + Integer.toString(offset_Zero + i);
                boolean reach = isReachable(address, 200);
                if (reach) {
                    return address;
                }
                if (cancelled) {
                    return "";
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB012", e);
        }
        // Reached when no address answers, or after an exception, which is logged as DB012.
        return "";
    }

    /**
     * Returns the local last byte minus zeroValue, raised to 0 when not positive, or 0 when the
     * address has no dot after its first character; if reading or converting the address throws,
     * the error is logged as DB047 and 1 is returned.
     */
    final public int getHostOffset(int zeroValue) {
        int offsetZero = 0;
        try {
            String networkName = PosAppHelper.getIpAddress(AppHelper.mainActivity);
            if (networkName.indexOf(".") > 0) {
                while (networkName.indexOf(".") >= 0) {
                    networkName = networkName.substring(networkName.indexOf(".") + 1, networkName.length());
                }
                offsetZero = ArbConvert.StrToInt(networkName) - zeroValue;
                if (offsetZero <= 0) {
                    offsetZero = 0;
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB047", e);
            offsetZero = 1;
        }
        return offsetZero;
    }

    public interface Callback {

        void accept(String address);
    }
}
