/*
 * Dialog click handler that passes the number typed into an EditText to the activation screen's
 * activate call.
 */
package app.activation.tasks;

import acc.app.acclva.ActivationActivity;

import android.content.DialogInterface;
import android.widget.EditText;

import arb.mhm.arbstandard.ArbConvert;

public final class ActivationClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final ActivationActivity activity;

    public ActivationClickListener(ActivationActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // The typed text is converted with ArbConvert.StrToInt and passed between two false flags.
        // The pressed button (which) is ignored, so every dialog button triggers the same call.
        activity.activate(false, ArbConvert.StrToInt(
                input.getText().toString()), false);
    }
}
