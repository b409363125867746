package arb.mhm.arbstandard;

/**
 * Holder of the framework's small data classes: a location fix, the fields of a bill's TLV QR code
 * (filled by ArbConvert.getQrBill) and the hex text of a string (ArbConvert.strToHex_B).
 */
public class ArbClass {

    public static class ArbTLocation {
        public double lat = 0;
        public double lon = 0;
    }

    // Each tag has its text and, with the suffix Hex, its whole record as hex (tag, length, value).
    public static class TFullQR {
        public String companyName = "";
        public String companyNameHex = "";
        public String taxNumber = "";
        public String taxNumberHex = "";
        public String datetime = "";
        public String datetimeHex = "";
        public double totalFinal = 0;
        public String totalFinalHex = "";
        public double totalVat = 0;
        public String totalVatHex = "";
        public String hash = "";
        public String hashHex = "";
        public String signature = "";
        public String signatureHex = "";
        public String key = "";
        public String keyHex = "";
        public String zatca = "";
        public String zatcaHex = "";
        public String billGUID = "";
        public String billGUIDHex = "";
        public boolean isEnable = false;

        public TFullQR() {
        }
    }

    // text: lower-case hex of the UTF-8 bytes; len: the number of those bytes.
    public static class THexRes {
        public String text = "";
        public int len = 0;
    }
}
