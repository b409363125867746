/*
 * Runnable that, when run, opens a message dialog on the main activity with a limited-version
 * title and a contact-to-activate message followed by the stored activation number; any exception
 * is logged under its own code instead of being thrown.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ActivationBillingTask implements Runnable {
	public final int activationNumber;

	public ActivationBillingTask(int number) {
		activationNumber = number;
	}

	@Override
	public final void run() {
		try {
			new MessageDialogLauncher(
					AppHelper.mainActivity,
					false,
					AppHelper.getString(R.string.limited_version),
					AppHelper.getString(R.string.mes_please_contact_activate_billing) + " "
							+ Integer.toString(activationNumber));
		} catch (Exception e) {
			ArbGlobal.addError("DB407", e);
		}
	}
}
