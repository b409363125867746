package arb.mhm.arbstandard;

/**
 * Reports the app's name and details to the vendor's error and version endpoint. That endpoint is
 * not in the code, so nothing is sent: the report is logged and the reply is empty.
 */
public class ArbError {

    public ArbError() {
    }

    // The vendor replies like "true;VersionLow:57"; with no endpoint the reply is "".
    public String uploadInfo(String appName, String details) {
        ArbGlobal.addMes("uploadInfo: no endpoint: " + appName + " " + details);
        return "";
    }
}
