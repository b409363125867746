/*
 * Refreshes the navigation buttons of a record editor, then hides its first, prior, number, next
 * and last layouts. It enables the grid image unless browsing is blocked. Any error, such as a
 * missing view, is logged and skips the remaining steps.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import acc.db.arbdatabase.RecordEditActivity;

/**
 * Hides the record navigation layouts and updates the grid image state.
 */
public final class LayoutHider implements Runnable {

    public final RecordEditActivity activity;

    public LayoutHider(RecordEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            RecordEditActivity.updateNavButtons(activity);
            activity.findViewById(R.id.layoutLast).setVisibility(android.view.View.GONE);
            activity.findViewById(R.id.layoutNext).setVisibility(android.view.View.GONE);
            activity.findViewById(R.id.layoutNumber).setVisibility(android.view.View.GONE);
            activity.findViewById(R.id.layoutPrior).setVisibility(android.view.View.GONE);
            activity.findViewById(R.id.layoutFirst).setVisibility(android.view.View.GONE);

            // The grid image is enabled for every access level except Block.
            if (activity.browseAccess == AccessLevel.Block) {
                activity.gridImage.setEnabled(false);
            } else {
                activity.gridImage.setEnabled(true);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB149", ex);
        }
    }
}
