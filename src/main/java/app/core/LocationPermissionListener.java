/*
 * Answers ArbLocation's permission request by asking AppHelper.activity for coarse location
 * permission.
 */
package app.core;

import arb.mhm.arbstandard.ArbLocation;

public final class LocationPermissionListener implements ArbLocation.OnPermission {
    @Override
    public final void onPermission() {
        AppHelper.activity.permissionACCESS_COARSE_LOCATION();
    }
}
