package app.pos;

import acc.app.accapp.PosTouchBase;

/**
 * Runnable that clears the POS note text.
 */
public final class ClearPosNoteTask implements Runnable {

    public final PosTouchBase posTouch;

    public ClearPosNoteTask(PosTouchBase posTouch) {
        this.posTouch = posTouch;
    }

    @Override
    public void run() {
        // Only resets the field; no view is updated here.
        posTouch.noteText = "";
    }
}
