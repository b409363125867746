package acc.app.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.FingerprintAuth;
import app.pos.FingerprintLoader;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Registers the logged-in user's fingerprint for the login (main menu "add_user_fingerprint"):
 * once the user's finger is accepted by the sensor, this device's fingerprint id
 * (PosAppHelper.getFingerprint) is stored in Users.Mac, where DatabaseLogin looks it up.
 * FingerprintLoader reads the id already stored and the screen shows whether it is this device's.
 */
public class ChangeFingerprint extends BaseActivity {

    /** The id stored for the user (Users.Mac), set by FingerprintLoader. */
    public String macValue = "";
    /** This device's fingerprint id. */
    public String fingerprintId = "";
    public ImageView imageFingerprint;
    public TextView textFingerprint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arb_db_change_fingerprint);
        try {
            imageFingerprint = (ImageView) findViewById(R.id.imageFingerprint);
            textFingerprint = (TextView) findViewById(R.id.textFingerprint);
            ((TextView) findViewById(R.id.textName)).setText(PosAppHelper.currentUser.userName);
            fingerprintId = PosAppHelper.getFingerprint(this);
            findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    authenticate();
                }
            });
            findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            new FingerprintLoader(this).start();
        } catch (Exception e) {
            ArbGlobal.addError("Fing001", e);
        }
    }

    /** FingerprintLoader read the stored id: the screen shows whether it is this device's. */
    public void onMacLoaded() {
        try {
            boolean isRegistered = !macValue.equals("") && macValue.equals(fingerprintId);
            imageFingerprint.setImageResource(isRegistered ? R.drawable.arb_db_fingerprint_true : R.drawable.arb_db_fingerprint_false);
            textFingerprint.setText(isRegistered ? getLang(R.string.meg_successfully_registered) : "");
        } catch (Exception e) {
            ArbGlobal.addError("Fing002", e);
        }
    }

    /** The sensor checks the finger; an accepted finger registers this device for the user. */
    public void authenticate() {
        try {
            FingerprintAuth fingerprintAuth = new FingerprintAuth();
            fingerprintAuth.errorListener = new FingerprintAuth.ErrorListener() {
                @Override
                public void onError(String error) {
                    textFingerprint.setText(error);
                }
            };
            fingerprintAuth.resultListener = new FingerprintAuth.ResultListener() {
                @Override
                public void onResult(boolean isSuccess, String text) {
                    if (isSuccess) {
                        register();
                    } else {
                        imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_false);
                        textFingerprint.setText(text);
                    }
                }
            };
            fingerprintAuth.authenticate(this);
        } catch (Exception e) {
            ArbGlobal.addError("Fing003", e);
        }
    }

    /** Stores this device's fingerprint id for the logged-in user. */
    public void register() {
        try {
            ArbDbStatement statement = AppHelper.getDb().compileStatement("update Users set Mac = ? where GUID = ?");
            statement.bindStr(1, fingerprintId);
            statement.bindGuid(2, AppHelper.userGuid);
            statement.executeUpdate();
            macValue = fingerprintId;
            onMacLoaded();
            showMes(R.string.meg_successfully_registered);
        } catch (Exception e) {
            ArbGlobal.addError("Fing004", e);
        }
    }
}
