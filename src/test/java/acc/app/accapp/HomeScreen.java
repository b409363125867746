package acc.app.accapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.core.AppHelper;
import app.core.DatabaseDialogTest;
import app.pos.MainActivity;

import com.Q_Link.smartpos.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * A launcher variant started as a launcher starts it (a new database, Admin logged in), and its
 * home screen's part buttons pressed as a user presses them.
 */
public final class HomeScreen {
    private HomeScreen() {
    }

    /** com.taldavik.<variant>.Main once its startup has run and Admin is logged in. */
    static MainActivity start(Class<? extends MainActivity> variant) throws Exception {
        return DatabaseDialogTest.startApp(variant);
    }

    /** Logged out, then logged in as the user with the password in the login dialog. */
    public static void login(MainActivity main, String user, String password) throws Exception {
        main.logout();
        DatabaseDialogTest.waitFor("the login", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.editPassword) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editUsername)).setText(user);
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.findViewById(R.id.buttonOK).performClick();
        DatabaseDialogTest.waitFor("logged in", () -> !dialog.isShowing() && !AppHelper.userGuid.equals(AppHelper.EMPTY_GUID));
    }

    /**
     * The button of the window (the home screen's parts, a screen's buttons) with this caption; the
     * pattern parts come when the login's afterLogin builds the home again.
     */
    public static Button part(final Activity main, final String caption) throws Exception {
        DatabaseDialogTest.waitFor("the part " + caption, () -> find(main.getWindow().getDecorView(), caption) != null);
        return find(main.getWindow().getDecorView(), caption);
    }

    /**
     * Presses the part and returns the intent of the screen it starts (an intent that names no
     * screen, as a storage permission request that the app makes in the background, is passed
     * over).
     */
    public static Intent open(MainActivity main, String caption) throws Exception {
        part(main, caption).performClick();
        Intent intent;
        do
            intent = shadowOf(main).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null);
        assertNotNull("nothing started by " + caption, intent);
        return intent;
    }

    /** The screen the intent names, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T show(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Button find(View view, String caption) {
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(caption))
            return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), caption);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
