/*
 * Requests a location through ArbLocation for an activity and passes a non-null result to the
 * callback field; a null result shows the not-found string instead. Permission prompts go to
 * LocationPermissionListener.
 */
package app.core;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbClass;
import arb.mhm.arbstandard.ArbLocation;

import com.Q_Link.smartpos.R;

public final class AppHolder {
    public LocationCallback callback;

    public final boolean fetchLocation(ArbCompatActivity activity) {
        try {
            ArbLocation arbLocation = new ArbLocation();
            arbLocation.setOnLocation(new ArbLocation.OnLocation() {
                @Override
                public final void onLocation(ArbClass.ArbTLocation arbTLocation) {
                    if (arbTLocation != null) {
                        // callback must be assigned before fetchLocation, or a found location
                        // throws NullPointerException here.
                        AppHolder.this.callback.onLocationFound(arbTLocation);
                    } else {
                        AppHelper.showMessage(R.string.not_found);
                    }
                }
            });
            arbLocation.setOnPermission(new LocationPermissionListener());
            // Returns what execute reports; an exception during setup yields false.
            return arbLocation.execute(activity);
        } catch (Exception e) {
            return false;
        }
    }

    public static interface LocationCallback {
        void onLocationFound(ArbClass.ArbTLocation location);
    }
}
