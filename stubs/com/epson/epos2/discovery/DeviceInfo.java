package com.epson.epos2.discovery;

/**
 * Stand-in for a discovered device of the Epson ePOS2 SDK: its connection target (such as
 * "TCP:192.168.1.20") and its name.
 */
public class DeviceInfo {

    private final String target;
    private final String deviceName;

    public DeviceInfo(String target, String deviceName) {
        this.target = target;
        this.deviceName = deviceName;
    }

    public String getTarget() {
        return target;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
