/*
 * Calls showNewWhat(false) on AppHelper.mainActivity; the listener keeps no state.
 */
package app.core;

import android.view.View;

public final class WhatsNewClickListener implements View.OnClickListener {
    @Override
    public final void onClick(final View v) {
        AppHelper.mainActivity.showNewWhat(false);
    }
}
