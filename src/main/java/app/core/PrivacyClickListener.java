/*
 * On each click, hands ArbInternet.openURL the stored context and an empty string; nothing from
 * the clicked view is read.
 */
package app.core;

import android.content.Context;
import android.view.View;

import arb.mhm.arbstandard.ArbInternet;

public final class PrivacyClickListener implements View.OnClickListener {
    public final Context context;

    public PrivacyClickListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(final View v) {
        ArbInternet.openURL(context, "");
    }
}
