package app.core;

import android.view.View;

/**
 * Layout handler of a ClearableEditText: until the view has had a real height, each layout pass
 * runs setup again so the clear icon is sized to that height.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final ClearableEditText host;

    public LayoutChangeListener(ClearableEditText host) {
        this.host = host;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (host.needsLayoutRefresh)
            host.setup();
    }
}
