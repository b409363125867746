package app.core;

/**
 * The licence state of this device (PosAppHelper.licenseInfo), filled by
 * PosAppHelper.validateLicenseKey: a full version or the remaining trial days, and the licensed
 * options.
 */
public final class LicenseInfo2 {
    public boolean isFullVersion = false;
    public boolean isCopyLicence = false;
    public boolean isPrintLicence = false;
    public boolean hasServerLicence = false;
    public int licenseDays = 0;
    /** Set when the vendor's support has blocked this copy; the login then offers demo mode only. */
    public boolean supportBlocked = false;
}
