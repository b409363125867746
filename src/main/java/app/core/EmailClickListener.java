/*
 * On each click, opens the text currently shown in the given TextView through ArbInternet.openURL;
 * the text is read at click time, so later changes to the view take effect.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbInternet;

public final class EmailClickListener implements View.OnClickListener {
    public final Context context;
    public final TextView textView;

    public EmailClickListener(final Context context, final TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    @Override
    public final void onClick(final View v) {
        ArbInternet.openURL(context, textView.getText().toString());
    }
}
