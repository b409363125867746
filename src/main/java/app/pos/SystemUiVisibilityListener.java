package app.pos;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final View view;

    public SystemUiVisibilityListener(View view) {
        this.view = view;
    }

    public final void onSystemUiVisibilityChange(int visibility) {
        // Re-apply full screen once the fullscreen flag has been cleared
        if ((visibility & 4) == 0) {
            this.view.setSystemUiVisibility(5894);
        }

    }
}
