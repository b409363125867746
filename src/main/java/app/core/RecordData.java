/*
 * Plain mutable holder for a record's header values. The four GUID fields share one zero-filled
 * default, text fields start empty, and discount and tax start at zero.
 */
package app.core;

public final class RecordData {

    public String guid = "00000000-0000-0000-0000-000000000000";
    public String parentGuid = "00000000-0000-0000-0000-000000000000";
    public String code = "";
    public String ownerGuid = "00000000-0000-0000-0000-000000000000";
    public String storeGuid = "00000000-0000-0000-0000-000000000000";
    public double discount = 0.0;
    public double tax = 0.0;
    public String remark = "";
    public String reference = "";
    public String label = "";
}
