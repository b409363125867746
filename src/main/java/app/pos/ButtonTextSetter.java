/*
 * Runnable that, when run, sets the captured text on the captured button; Android views must be
 * updated on their UI thread.
 */
package app.pos;

import android.widget.Button;

public final class ButtonTextSetter implements Runnable {
    public final Button button;
    public final String text;

    public ButtonTextSetter(Button button, String text) {
        this.button = button;
        this.text = text;
    }

    public final void run() {
        this.button.setText(this.text);
    }
}
