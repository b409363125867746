/*
 * Sends the app name and details through ArbError.uploadInfo on its own thread and, when the reply
 * starts with "true;VersionLow:" followed by a number, stores that number as VersionAppMini unless
 * it equals the running versionCode.
 */
package app.pos;

import app.core.AppHelper;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbError;
import arb.mhm.arbstandard.ArbGlobal;

public final class VersionChecker extends Thread {
    @Override
    public final void run() {
        try {
            ArbError error = new ArbError();
            String data = PosAppHelper.getAppName();
            String res = error.uploadInfo(data, AppHelper.appInfo.details);
            if (res.indexOf("true") == 0) {
                res = res.replace("true;", "");
                if (res.indexOf("VersionLow:") == 0) {
                    res = res.replace("VersionLow:", "");
                    int output = ArbConvert.StrToInt(res);
                    if (output != AppHelper.versionCode)
                        SettingsStore.setIntForUser("VersionAppMini", output, "00000000-0000-0000-0000-000000000000");

                }
            }
        } catch (Exception error) {
            // Any failure, including a null reply, is only logged under code Acc998.
            ArbGlobal.addError("Acc998", error);
        }
    }
}
