/*
 * Sends every focus change of the view it listens to on to the ClearableEditText's clickFocus,
 * passing whether focus was gained.
 */
package app.core;

import android.view.View;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final ClearableEditText host;

    public FocusChangeHandler(ClearableEditText host2) {
        this.host = host2;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        this.host.clickFocus(hasFocus);
    }
}
