package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult. The stand-in calls finish at once, so the
 * callback runs as soon as it is set, on the caller's thread.
 */
public final class PendingResult<R extends Result> {
    public final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
