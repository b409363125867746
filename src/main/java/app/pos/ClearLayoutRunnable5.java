/*
 * Empties the LinearLayout passed to the constructor of all its child views each time it runs.
 */
package app.pos;

import android.widget.LinearLayout;

public final class ClearLayoutRunnable5 implements Runnable {

    public final LinearLayout layout;

    public ClearLayoutRunnable5(LinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.removeAllViews();
    }

}
