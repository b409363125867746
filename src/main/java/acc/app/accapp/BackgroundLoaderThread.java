/*
 * Runs the owner's size-option load for the loader's material GUID and dialog off the UI thread,
 * logs any failure, and in every case re-enables the dialog and clears the owner's sizeLoading
 * flag.
 */
package acc.app.accapp;

import arb.mhm.arbstandard.ArbGlobal;

/** Loads size options on a background thread. */
public final class BackgroundLoaderThread extends Thread {
	public final BackgroundLoader loader;

    /** Constructs the background size loader. */
	public BackgroundLoaderThread(BackgroundLoader loader) {
		super();
		this.loader = loader;
	}

	@Override
	public final void run() {
		try {
			this.loader.owner.loadSizeOptions(this.loader.materialGuid, this.loader.dialog);
		} catch (Exception ex) {
            ArbGlobal.addError("Acc713", ex);
		} finally {
			this.loader.owner.enableDialogOld(null, true);
			this.loader.owner.sizeLoading = false;
		}
	}
}
