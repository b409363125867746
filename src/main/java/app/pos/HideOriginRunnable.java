/*
 * Hides the bonds screen's layoutOrigin view by setting it to GONE, so the view also gives up its
 * space in the layout.
 */
package app.pos;

import acc.app.accapp.BondsSmart;

import android.view.View;

import com.Q_Link.smartpos.R;

/** Hides the origin layout of the bonds screen. */
public final class HideOriginRunnable implements Runnable
{
    public final BondsSmart screen;

    public HideOriginRunnable(BondsSmart screen)
    {
        this.screen = screen;
    }

    public final void run()
    {
        screen.findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
    }
}
