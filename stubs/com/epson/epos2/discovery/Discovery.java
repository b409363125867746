package com.epson.epos2.discovery;

import com.epson.epos2.Epos2Exception;

/**
 * Stand-in for the printer discovery of the Epson ePOS2 SDK. Discovery is never started here, so
 * stopping has nothing to stop.
 */
public class Discovery {

    public static void stop() throws Epos2Exception {
    }
}
