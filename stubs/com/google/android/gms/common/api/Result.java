package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result of an asynchronous call.
 */
public interface Result {
    Status getStatus();
}
