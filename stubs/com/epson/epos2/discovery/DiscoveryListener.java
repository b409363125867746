package com.epson.epos2.discovery;

/**
 * Stand-in for the discovery callback of the Epson ePOS2 SDK.
 */
public interface DiscoveryListener {

    void onDiscovery(DeviceInfo deviceInfo);
}
