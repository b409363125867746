/*
 * On a long press, opens an empty string through ArbInternet.openURL and returns true, marking the
 * press as handled so no click follows it.
 */
package app.core;

import android.content.Context;
import android.view.View;

import arb.mhm.arbstandard.ArbInternet;

public final class ReviewLongClickListener implements View.OnLongClickListener {
    public final Context context;

    public ReviewLongClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final boolean onLongClick(View view) {
        ArbInternet.openURL(context, "");
        return true;
    }
}
