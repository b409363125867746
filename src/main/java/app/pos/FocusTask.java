/*
 * Runnable that marks the POS input as focused, moves focus to its edit field and clears the text;
 * any failure is logged.
 */
package app.pos;

import acc.app.accapp.PosTouchBase;

import arb.mhm.arbstandard.ArbGlobal;

public final class FocusTask implements Runnable {
    public final PosTouchBase activity;

    public FocusTask(PosTouchBase activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            PosTouchBase target = activity;
            target.inputFocused = true;
            target.inputEdit.requestFocus();
            target.inputEdit.setValue("", false);
        }
        catch (Exception e) {ArbGlobal.addError("Acc667", e);}
    }
}
