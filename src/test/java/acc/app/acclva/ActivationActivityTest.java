package acc.app.acclva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.DatabaseDialogTest;
import app.pos.AppContext;
import app.pos.MainActivity;
import app.pos.PosAppHelper;

import com.Q_Link.smartpos.R;
import com.taldavik.StartApp;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The activation admin (the activation variant, appType 15): its database is the vendor's licence
 * server, whose host is hidden in the code; after the login the version check (tasks.
 * VersionChecker) reaches no server, so the admin screen and the activation sales report, opened
 * from their parts on the home screen, answer with the code's refusal and close, with nothing of
 * a device loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationActivityTest {

    private static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }

    /** The button of a part on the home screen, by its caption. */
    private static View part(View view, String caption) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(caption) && view.hasOnClickListeners())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = part(((ViewGroup) view).getChildAt(i), caption);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The screen the click started, built as the system would. */
    private static <T extends android.app.Activity> T open(MainActivity main, View button, Class<T> screen) {
        button.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ShadowToast.reset();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theAdminAndItsReportRefuseWithoutTheLicenceServer() throws Exception {
        final MainActivity main = DatabaseDialogTest.startApp(com.taldavik.activation.Main.class);
        assertEquals(15, PosAppHelper.appType);
        assertTrue(PosAppHelper.isLicenseExpired());
        // The version check after the login finds no server: the admin's database stays unset.
        final long end = System.currentTimeMillis() + 3000;
        DatabaseDialogTest.waitFor("the version check", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        assertNull(AppContext.activationManager.database);

        final String refused = main.getLang(R.string.mes_please_check_the_settings);
        View activation = part(main.layoutParts, main.getLang(R.string.active));
        assertNotNull(activation);
        final ActivationActivity admin = open(main, activation, ActivationActivity.class);
        DatabaseDialogTest.waitFor("the admin's refusal", new Callable<Boolean>() {
            public Boolean call() {
                return toast().equals(refused);
            }
        });
        assertTrue(admin.isFinishing());
        assertEquals("", admin.idEdit.getText().toString());
        assertEquals("", admin.systemText.getText().toString());
        // Get info with an ID typed: the lookup asks no server, so nothing of the device loads.
        admin.idEdit.setText("7");
        admin.findViewById(R.id.buttonGetInfo).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Get Info", admin.messageText.getText().toString());
        assertEquals("", admin.systemText.getText().toString());
        // The screen as a whitelisted device shows it: the lookup, then its activation part.
        View root = admin.getWindow().getDecorView();
        StartApp.screenshot("activation_admin", root);
        admin.findViewById(R.id.layoutActive).setVisibility(View.VISIBLE);
        StartApp.screenshot("activation_admin_active", root);

        View report = part(main.layoutParts, main.getLang(R.string.activation_report));
        assertNotNull(report);
        final SalesActiveReport sales = open(main, report, SalesActiveReport.class);
        DatabaseDialogTest.waitFor("the report's refusal", new Callable<Boolean>() {
            public Boolean call() {
                return toast().equals(refused);
            }
        });
        assertTrue(sales.isFinishing());
        assertTrue(PosAppHelper.isLicenseExpired());
    }
}
