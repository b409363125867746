package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OAuth Scope; it only holds the scope URI.
 */
public final class Scope {
    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
