package app.core;

public final class LocationRecord {
    /**
     * Defaults until filled in: accuracy -1, zero coordinates, empty name and an all-zero guid.
     */
    public double accuracy = -1.0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String name = "";
    public String guid = "00000000-0000-0000-0000-000000000000";
}
