package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import app.pos.MainActivity;
import app.pos.PosAppHelper;

import com.Q_Link.smartpos.R;
import com.taldavik.StartApp;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Activation (main menu id 5 -> MainActivity.openActive1 -> ActivationDialog): on an unlicensed
 * app the dialog shows the trial status; the licence server's host is hidden in the code, so
 * the check reaches no server and every way to activate (Register, then the manual activation by
 * QR on a long press) ends in the code's own refusal. The app stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationDialogTest {

    private static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }

    @Test
    public void activationOnAnUnlicensedAppShowsTheStatusAndEndsInTheRefusal() throws Exception {
        final MainActivity main = DatabaseDialogTest.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(PosAppHelper.isLicenseExpired());

        DatabaseDialogTest.menu(main, R.string.active);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final TextView info = (TextView) dialog.findViewById(R.id.textInfo);
        final TextView message = (TextView) dialog.findViewById(R.id.textMessageActive);
        final String noConnection = main.getLang(R.string.mes_please_check_internet_connection);
        DatabaseDialogTest.waitFor("the silent check", new Callable<Boolean>() {
            public Boolean call() {
                return info.getText().length() > 0 && message.getText().toString().equals(noConnection);
            }
        });
        // The trial status: entries used out of the trial's limit.
        assertEquals(AppHelper.getResString(R.string.used_entry) + ": " + AppHelper.getUsedEntryCount() + " "
                + AppHelper.getResString(R.string.from_) + " " + AppPaths.getMaxRows(), info.getText().toString());
        assertEquals("", ((TextView) dialog.findViewById(R.id.editDeviceID)).getText().toString());
        StartApp.screenshot("activation_dialog", dialog.getWindow().getDecorView());

        // Register: the check runs again and refuses with the connection message.
        ShadowToast.reset();
        dialog.findViewById(R.id.buttonRegister).performClick();
        final String refused = main.getLang(R.string.meg_please_check_connection_settings);
        DatabaseDialogTest.waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return toast().equals(refused);
            }
        });
        assertTrue(PosAppHelper.isLicenseExpired());
        assertEquals("", SettingsStore.keyRegister);

        // The manual activation: a long press on Register shows the QR for the vendor; its OK asks
        // the server again and gets the refusal.
        dialog.findViewById(R.id.buttonRegister).performLongClick();
        final Dialog manual = ShadowDialog.getLatestDialog();
        assertTrue(manual != dialog && manual.isShowing());
        assertNotNull(((ImageView) manual.findViewById(R.id.imageQR)).getDrawable());
        ShadowToast.reset();
        manual.findViewById(R.id.buttonOK).performClick();
        final String contact = main.getLang(R.string.meg_please_contact_activate_version);
        DatabaseDialogTest.waitFor("the manual refusal", new Callable<Boolean>() {
            public Boolean call() {
                return toast().equals(contact);
            }
        });
        assertTrue(PosAppHelper.isLicenseExpired());
        assertEquals("", SettingsStore.keyRegister);
        assertEquals(0, SettingsStore.activityID);
    }
}
