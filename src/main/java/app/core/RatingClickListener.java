/*
 * Passes the stored context to ArbInternet.reatingApp on each click; the clicked view is not used.
 */
package app.core;

import android.content.Context;
import android.view.View;

import arb.mhm.arbstandard.ArbInternet;

public final class RatingClickListener implements View.OnClickListener {
    public final Context context;

    public RatingClickListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(final View view) {
        ArbInternet.reatingApp(context);
    }
}
