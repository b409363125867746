package acc.app.accapp;

import acc.db.arbdatabase.SearchDialog;

import com.Q_Link.smartpos.R;

/** Triggers background loading of color options. */
public final class SecondaryLoader implements Runnable {
	public final PosBillActivity owner;
	public final String title;
	public final String materialGuid;
	public final SearchDialog dialog;

    /** Constructs the background color loader trigger. */
	public SecondaryLoader(PosBillActivity owner, String title, String materialGuid, SearchDialog dialog) {
		this.owner = owner;
		this.title = title;
		this.materialGuid = materialGuid;
		this.dialog = dialog;
	}

    /** Shows the progress indicator and starts loading on a background thread. */
	@Override
	public final void run() {
		this.owner.showProgress(null, R.string.loading_please_wait, true);
		new SecondaryLoaderThread(this).start();
	}
}
