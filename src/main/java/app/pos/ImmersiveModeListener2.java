/*
 * Keeps a view in full-screen sticky immersive mode: whenever the system reports that the
 * fullscreen flag has been cleared, the listener sets the navigation-hiding, fullscreen,
 * layout-stable and sticky immersive flags on the view again.
 */
package app.pos;

import android.view.View;

public final class ImmersiveModeListener2 implements View.OnSystemUiVisibilityChangeListener {
    public final View view;

    public ImmersiveModeListener2(View view) {
        this.view = view;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Re-enter sticky immersive mode as soon as the status bar becomes visible
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
