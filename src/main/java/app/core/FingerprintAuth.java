/*
 * Runs a fingerprint prompt on Android M and later. authenticate checks the sensor, the
 * permission, enrolled fingerprints and a secure lockscreen, reporting problems through
 * errorListener. It then creates a keystore AES key, initialises a Cipher with it and starts
 * FingerprintManager.authenticate with a FingerprintCallback. The callback turns each system event
 * into one ResultListener call with a localized message, which authenticate forwards to this
 * object's resultListener. createKey has to run before the cipher step because it assigns
 * keyStore. Below M, authenticate and createKey both return without doing anything.
 */
package app.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import arb.mhm.arbactivity.ArbCompatActivity;

import com.Q_Link.smartpos.R;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class FingerprintAuth {
    /**
     * Set by createKey and reloaded by authenticate before the key is read; if createKey failed it
     * stays null, and the cipher step then reports an error.
     */
    public KeyStore keyStore;
    public KeyGenerator keyGenerator;
    public Cipher cipher;
    public FingerprintManager fingerprintManager;
    public KeyguardManager keyguardManager;
    public FingerprintManager.CryptoObject cryptoObject;
    /**
     * Receives every outcome forwarded from the callback. It is read when each callback fires, so
     * it may be set after authenticate returns; null drops the outcomes.
     */
    public ResultListener resultListener;
    /**
     * Receives each setup problem that authenticate reports; null drops them.
     */
    public ErrorListener errorListener;

    public interface ErrorListener {
        void onError(final String errorMessage);
    }
    public interface ResultListener{
        void onResult(final boolean success, final String message);
    }

    /**
     * Turns each FingerprintManager event into one deliver call with a localized message, and only
     * onAuthenticationSucceeded reports true. Help and failed events do not end the scan, so a
     * listener can receive several false results before a success or an error.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        public Context context;
        /**
         * Created by authenticate and passed to FingerprintManager.authenticate; calling cancel on
         * it stops the scan.
         */
        public CancellationSignal cancellationSignal;
        public ResultListener listener;

        public FingerprintCallback(final Context context) {
            this.context = context;
        }

        /**
         * Listener exceptions are swallowed so they never propagate back into the framework
         * callback.
         */
        public final void deliver(final boolean success, final String message) {
            try {
                if (this.listener != null) {
                    this.listener.onResult(success, message);
                }
            } catch (Exception exception) {
                // Do nothing
            }
        }

        @Override
        public void onAuthenticationError(int errMsgID, CharSequence errString) {
            // The error id and the system text are dropped; only the generic localized message is
            // sent.
            this.deliver(false, AppGlobal.getLang(R.string.authentication_error));
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            this.deliver(true, AppGlobal.getLang(R.string.success));
        }

        @Override
        public void onAuthenticationFailed() {
            this.deliver(false, AppGlobal.getLang(R.string.authentication_failed));
        }

        @Override
        public void onAuthenticationHelp(int helpMsgID, CharSequence helpString) {
            // Unlike the other callbacks, this one passes the system's help text on, after the
            // localized prefix and a newline.
            this.deliver(false, AppGlobal.getLang(R.string.authentication_help) + "\n" + helpString);
        }
    }

    /**
     * Only a null FingerprintManager returns early. The hardware, permission and enrollment checks
     * just report and fall through, so one call can emit several errors. A lockscreen that is not
     * secure skips key, cipher and scan setup entirely.
     */
    public final void authenticate(final ArbCompatActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        ////1. Check if the phone has fingerprint sensor
        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null) {
            this.reportError("Your device doesn't support fingerprint authentication");
            return;
        }
        //Check whether the device has a Fingerprint sensor.
        if (!fingerprintManager.isHardwareDetected()) {
            this.reportError("Your device doesn't support fingerprint authentication");
        }
        //Check whether the user has granted your app the USE_FINGERPRINT permission.
        if (activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            this.reportError("Please enable the fingerprint permission");
        }
        //Check that the user has registered at least one fingerprint
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            this.reportError("No fingerprint configured. Please register at least one fingerprint in your device's Settings");
        }
        //Check that the lockscreen is secured
        if (!keyguardManager.isKeyguardSecure()) {
            this.reportError("Please enable lockscreen security in your device's Settings");
        } else {
            //2. Initialize the Cipher and its key
            boolean initCipher = false;
            // The key is generated again on every call under the same alias; a failure here is
            // ignored and shows up in the next block.
            try {
                this.createKey();
            } catch (Exception e) {
                // Do nothing
            }
            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey("golden_accounting", null);
                // Any exception in this block, such as a missing key or a null keyStore, produces
                // the single initialisation error, and no scan starts.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                //Indicate that the cipher has been initialised successfully
                initCipher = true;
            } catch (Exception e) {
                this.reportError("Failed to initialise fingerprint authentication");
            }
            //3. Create a CryptoObject and initialize a FingerprintCallback object
            if (initCipher) {
                this.cryptoObject = new FingerprintManager.CryptoObject(cipher);
                final FingerprintCallback fingerprintCallback = new FingerprintCallback(activity);
                fingerprintCallback.listener = new ResultListener() {
                    @Override
                    public void onResult(final boolean success, final String message) {
                        try {
                            if (resultListener != null) {
                                resultListener.onResult(success, message);
                            }
                        } catch (Exception exception) {
                            // Do nothing
                        }
                    }
                };
                //Initiate the cancellation signal
                fingerprintCallback.cancellationSignal = new CancellationSignal();
                //Authenticate only if the fingerprint permission has been granted
                if (fingerprintCallback.context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    fingerprintManager.authenticate(this.cryptoObject, fingerprintCallback.cancellationSignal, 0, fingerprintCallback, null);
                }
            }
        }
    }

    /**
     * Creates, under the alias golden_accounting, an AES key for CBC with PKCS7 padding that
     * requires user authentication. The key can therefore be used only through a cipher unlocked
     * by a successful scan on the CryptoObject. Failures are swallowed and can leave keyStore or
     * keyGenerator null.
     */
    public final void createKey() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        //Generate the AES key in the Android keystore that the fingerprint cipher uses.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("golden_accounting",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            // Do nothing
        }
    }

    public final void reportError(final String errorMessage) {
        try {
            if (this.errorListener != null) {
                this.errorListener.onError(errorMessage);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
}
