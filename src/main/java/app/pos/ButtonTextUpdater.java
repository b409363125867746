/*
 * Wraps a button and a fixed text as a Runnable, so setting the text can be handed to anything
 * that runs Runnables. Running it applies the text once.
 */
package app.pos;

import android.widget.Button;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Sets a Button's text, logging any failure.
 */
public final class ButtonTextUpdater implements Runnable {

    /*
     * ========================================
     * FIELDS
     * ========================================
     */

    public final Button button;
    public final String text;

    /*
     * ========================================
     * CONSTRUCTOR
     * ========================================
     */

    public ButtonTextUpdater(Button button, String text) {
        this.button = button;
        this.text = text;
    }

    /*
     * ========================================
     * EXECUTE
     * ========================================
     */

    @Override
    public void run() {
        try {
            button.setText(text);
        } catch (Exception e) {
            // The exception is logged under Acc790 and not rethrown, so whoever runs this never
            // sees it.
            ArbGlobal.addError("Acc790", e);
        }
    }
}
