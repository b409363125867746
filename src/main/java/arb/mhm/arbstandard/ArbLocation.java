/*
 * Handles one location request: execute checks the permissions and picks a provider, then
 * sendLocation turns an Android Location into ArbClass.ArbTLocation or passes null. Both callbacks
 * are public fields read only when they are needed. They must therefore be set before execute, and
 * for a single update before the listener fires. With no callback set, results are dropped
 * silently.
 */
package arb.mhm.arbstandard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import arb.mhm.arbactivity.ArbCompatActivity;

/**
 * One location fix. execute asks for it: without a location permission OnPermission runs; else
 * OnLocation gets the provider's last known location at once, or the next one it reports (on the
 * main thread), or null at once when no provider is enabled.
 */
public class ArbLocation {

    public interface OnLocation {
        void onLocation(ArbClass.ArbTLocation location);
    }

    public interface OnPermission {
        void onPermission();
    }

    public OnLocation onLocation;
    public OnPermission onPermission;

    public void setOnLocation(OnLocation onLocation) {
        this.onLocation = onLocation;
    }

    public void setOnPermission(OnPermission onPermission) {
        this.onPermission = onPermission;
    }

    private boolean isGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void sendLocation(Location location) {
        // Only latitude and longitude are copied, and a null Location stays null, so the callback
        // must handle null.
        ArbClass.ArbTLocation result = null;
        if (location != null) {
            result = new ArbClass.ArbTLocation();
            result.lat = location.getLatitude();
            result.lon = location.getLongitude();
        }
        if (onLocation != null)
            onLocation.onLocation(result);
    }

    // False when the permission is missing or the request could not start.
    @SuppressWarnings("MissingPermission")
    public boolean execute(ArbCompatActivity activity) {
        try {
            // Either permission is enough; the permission callback runs only when both are
            // missing.
            if (!isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !isGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (onPermission != null)
                    onPermission.onPermission();
                return false;
            }
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // The network answers fast indoors; GPS is the fallback.
            String provider = null;
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                provider = LocationManager.NETWORK_PROVIDER;
            else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                provider = LocationManager.GPS_PROVIDER;
            // With no enabled provider the callback still gets null at once, and true is returned
            // because the request has finished.
            if (provider == null) {
                sendLocation(null);
                return true;
            }
            // A cached fix, which may be old, is sent at once and no update is requested.
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                sendLocation(last);
                return true;
            }
            // Otherwise one update is requested on the main looper, so onLocation runs later on
            // the main thread even when execute was called from another thread; the other listener
            // methods are required by the interface and do nothing.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    sendLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
            return true;
        } catch (Exception e) {
            // Any failure, such as a SecurityException, is logged and reported as false.
            ArbGlobal.addError("ArbLocation001", e);
            return false;
        }
    }
}
