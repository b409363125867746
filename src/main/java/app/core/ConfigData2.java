/*
 * Holds a user name and password, a set of GUID identifiers, four mode flags, two integer markers
 * and a zoom percentage as public mutable fields with defaults. The class itself never reads or
 * writes them, so callers set and read the fields directly.
 */
package app.core;

public final class ConfigData2 {
    public String userName = "";
    public String userPassword = "";
    /**
     * Every GUID field starts as the all-zero GUID text rather than null, so equals calls on an
     * untouched field cannot throw.
     */
    public String machineGuid = "00000000-0000-0000-0000-000000000000";
    public String databaseGuid = "00000000-0000-0000-0000-000000000000";
    public String companyGuid = "00000000-0000-0000-0000-000000000000";
    public String branchGuid = "00000000-0000-0000-0000-000000000000";
    public String storeGuid = "00000000-0000-0000-0000-000000000000";
    public String terminalGuid = "00000000-0000-0000-0000-000000000000";

    public String sessionGuid = "00000000-0000-0000-0000-000000000000";
    public String deviceGuid = "00000000-0000-0000-0000-000000000000";
    public String syncGuid = "00000000-0000-0000-0000-000000000000";
    public String licenseGuid = "00000000-0000-0000-0000-000000000000";
    public String backupGuid = "00000000-0000-0000-0000-000000000000";

    public boolean offlineMode = false;
    public boolean debugMode = false;
    public boolean encrypted = true;
    public boolean checkUpdates = false;

    public int lastSelectedId = -1;
    public int lastVersion = -1;

    public double zoomPercent = 100;
}
