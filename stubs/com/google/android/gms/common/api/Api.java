package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api token (which API a client is built for); it only names it.
 */
public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
