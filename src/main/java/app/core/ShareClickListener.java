package app.core;

import android.content.Context;
import android.view.View;

import arb.mhm.arbstandard.ArbInternet;

public final class ShareClickListener implements View.OnClickListener {
    public final Context context;

    public ShareClickListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        // Uses the dialog's context so ArbInternet can start sharing from it.
        ArbInternet.shareApp(context);
    }
}
