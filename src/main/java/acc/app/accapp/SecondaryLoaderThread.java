package acc.app.accapp;

import arb.mhm.arbstandard.ArbGlobal;

/** Loads color options on a background thread. */
public final class SecondaryLoaderThread extends Thread {
	public final SecondaryLoader loader;

    /** Constructs the background color loader. */
	public SecondaryLoaderThread(SecondaryLoader loader) {
		super();
		this.loader = loader;
	}

	@Override
	public final void run() {
		try {
			this.loader.owner.loadColorOptions(loader.materialGuid, loader.dialog);
		} catch (Exception ex) {
            ArbGlobal.addError("Acc713", ex);
		} finally {
			this.loader.owner.enableDialogOld(null, true);
			loader.owner.colorLoading = false;
		}
	}
}
