package acc.app.accapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.core.DatabaseDialogTest;
import app.pos.MainActivity;

import org.robolectric.Robolectric;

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

    /** The home screen's button with this caption. */
    public static Button part(MainActivity main, String caption) {
        Button button = find(main.getWindow().getDecorView(), caption);
        assertNotNull("no part " + caption, button);
        return button;
    }

    /** Presses the part and returns the intent of the screen it starts. */
    public static Intent open(MainActivity main, String caption) {
        part(main, caption).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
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
