/*
 * Runnable that enables or disables the activation screen's transfer, full and day buttons
 * together, using the flag fixed at construction.
 */
package app.activation.tasks;

import acc.app.acclva.ActivationActivity;
import acc.db.arbdatabase.ArbDbButton;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ButtonsEnabler implements Runnable {
    public final ActivationActivity activity;
    public final boolean enabled;

    public ButtonsEnabler(ActivationActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        try {
            ArbDbButton button1 = (ArbDbButton) activity.findViewById(R.id.buttonTransferActivation);
            ArbDbButton button2 = (ArbDbButton) activity.findViewById(R.id.buttonFull);
            ArbDbButton button3 = (ArbDbButton) activity.findViewById(R.id.buttonDay);
            // Android views must be changed on the UI thread, so this has to run there. If a
            // lookup or cast throws, the error is logged as Acc1130, and any button already set
            // keeps its new state.
            button1.setEnabled(enabled);
            button2.setEnabled(enabled);
            button3.setEnabled(enabled);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1130", e);
        }
    }
}
