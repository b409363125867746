package com.google.android.gms.common;

import android.app.Activity;

/**
 * Stand-in for Google Play services' ConnectionResult. The stand-in client always connects, so a
 * failure result carries only an error code and has no resolution to start.
 */
public class ConnectionResult {
    public final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
