/*
 * Plain holder of document fields, with no behaviour. The ID fields start as all-zero GUID
 * strings, the text fields as empty strings rather than null, the balances at 0, and exchangeRate
 * and factor at 1.
 */
package app.core;

final public class DocumentRecord {

    public String parentId = "00000000-0000-0000-0000-000000000000";
    public String companyId = "00000000-0000-0000-0000-000000000000";
    public String code = "";
    public String userId = "00000000-0000-0000-0000-000000000000";
    public double openingBalance = 0;
    public double closingBalance = 0;
    public String accountId = "00000000-0000-0000-0000-000000000000";
    public String costCenterId = "00000000-0000-0000-0000-000000000000";
    public String currencyId = "00000000-0000-0000-0000-000000000000";
    public double exchangeRate = 1;
    public String note = "";
    public String reference = "";
    public String description = "";
    public double factor = 1;
    public String sourceId = "00000000-0000-0000-0000-000000000000";
}
