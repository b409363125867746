package app.core;

import android.view.View;

public final class SalesCenterClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // Delegates to AppHelper, so this listener keeps no context: the sales centre is the
        // activation (register / buy) dialog over the main activity.
        new ActivationDialog(AppHelper.mainActivity);
    }
}
