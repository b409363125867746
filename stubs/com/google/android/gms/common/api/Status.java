package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status of a finished call.
 */
public final class Status {
    public static final Status SUCCESS = new Status(true);
    public static final Status FAILURE = new Status(false);

    public final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
