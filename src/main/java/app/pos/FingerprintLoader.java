/*
 * Worker thread that waits one second, then reads the Mac column of the Users row whose GUID
 * equals AppHelper.userGuid. Only when that read returns a non-empty string does it store the
 * value in macValue and post onMacLoaded to the UI thread; macValue is set before posting, so
 * onMacLoaded already sees it. Errors log Acc346.
 */
package app.pos;

import acc.app.accapp.ChangeFingerprint;
import app.core.AppHelper;
import arb.mhm.arbstandard.ArbGlobal;

public final class FingerprintLoader extends Thread {
    public final ChangeFingerprint fingerprint;

    public FingerprintLoader(ChangeFingerprint changeFingerprint) {
        super();
        this.fingerprint = changeFingerprint;
    }

    @Override
    public final void run() {
        try {
            ArbGlobal.sleepThread(1000L);
            String str = AppHelper.db().getValueStr("Users", "Mac", "GUID = '" + AppHelper.userGuid + "'", "");
            if (!str.equals("")) {
                final ChangeFingerprint changeFingerprint = fingerprint;
                changeFingerprint.macValue = str;
                changeFingerprint.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        fingerprint.onMacLoaded();
                    }
                });
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc346", e);
        }
    }
}
