package app.pos;

import app.core.EventSpinner;

/**
 * Holds the listener type EventSpinner calls when the user picks an item.
 */
public final class SpinnerScreen {
    /** Set with EventSpinner.setOnSetSpinner; onSetSpinner runs after a user selection. */
    public interface SetSpinnerListener extends EventSpinner.SelectionListener {
        void onSetSpinner();
    }
}
